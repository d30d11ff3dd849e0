/*
 * Carries a download outcome: length holds the remote content length after a write, and error
 * holds an exception message or stays empty.
 */
package service;

//--------------------------------------------------------------------------------------------------
public class DownloadResult {

//　members

    public long length;
    public String error;

//　constructor

    public DownloadResult(long len,String err){
        length = len;
        error = err;
    }
}
//　end of DownloadResult
