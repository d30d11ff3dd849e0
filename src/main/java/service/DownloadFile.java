/*
 * Downloads a URL to a local file in the background and hands a DownloadResult to a listener on
 * the UI thread. doInBackground reads three params: the URL, the local file's current length as a
 * nullable decimal string, and the destination path. It copies the body only when that length
 * differs from the server's content length and the response is 200. onPostExecute passes the
 * result to the listener given at construction.
 */
package service;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

//--------------------------------------------------------------------------------------------------
public class DownloadFile extends AsyncTask<String,Void,DownloadResult> {

    /**
     * Callback that receives the result of one download on the UI thread; it may be null, and then
     * no one is notified.
     */
    public interface DownloadCompleteListener {
        void onComplete(DownloadResult result);
    }


//　members

    private DownloadCompleteListener listener;
    /**
     * Copy buffer of 8192 bytes, reused for every read of one download.
     */
    private final int BUFFER_LEN = 8 * 1024;

//　constructor

    public DownloadFile(DownloadCompleteListener listener){
        this.listener = listener;
    }

    @Override
    public DownloadResult doInBackground(String... params) {
        // Stays at length 0 and an empty error when the download is skipped or the status is not
        // 200, so a caller can only tell success by a non-zero length.
        DownloadResult result = new DownloadResult(0,"");

        try {
            URL geturl = new URL(params[0]);
            // A null length becomes 0, so the comparison below still runs against the server's
            // length.
            long fileLength =
                    params[1] == null ? 0L : Long.parseLong(params[1]);
            String path = params[2];

            HttpURLConnection conn = (HttpURLConnection) geturl.openConnection();
            int timeout = 5000;
            conn.setConnectTimeout(timeout);
            // Connect timeout is 5000 ms and read timeout is 30000 ms.
            conn.setReadTimeout(6 * timeout);
            conn.connect();
            // getContentLength gives -1 when the server sends no length, which never equals a
            // non-negative local length, so such files are always fetched.
            long length = conn.getContentLength();
            // skip the download when the local file already has the remote length
            if (fileLength != length) {
                int code = conn.getResponseCode();
                if (HttpURLConnection.HTTP_OK == code) {

                    byte[] buf = new byte[BUFFER_LEN];
                    BufferedInputStream is = new BufferedInputStream(conn.getInputStream());
                    OutputStream os = new FileOutputStream(path);

                    int len;
                    // Reads until end of stream; the streams are closed whether or not the copy
                    // ends in an exception.
                    try {
                        while ((len = is.read(buf)) >= 0) {
                            os.write(buf,0,len);
                        }
                    } finally {
                        is.close();
                        os.close();
                    }

                    // Records the header length, not a count of bytes actually written.
                    result.length = length;
                }
            }
            conn.disconnect();

        } catch (Exception e) {
            // Any failure (bad URL, unparsable length, missing params, I/O) ends up here, leaving
            // length at 0.
            result.error = e.getLocalizedMessage();
        }

        return result;
    }

    @Override
    public void onPostExecute(DownloadResult res) {
        if (listener != null) {
            listener.onComplete(res);
        }
    }

}
//　end of DownloadFile
