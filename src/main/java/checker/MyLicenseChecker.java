/*
 * Declares the result-code constants, public state fields and a listener interface for a license
 * check; the constructor keeps neither argument, isAdvanced always returns false and onDestroy
 * does nothing.
 */
package checker;

import android.content.Context;

public class MyLicenseChecker {
   public static final int RESULT_INIT = 0;
   public static final int RESULT_ILLEGAL = 1;
   public static final int RESULT_LEGAL = 2;
   public static final int RESULT_RETRY = 3;

   public Boolean complete = false;
   public String result = "";
   public Integer status = 0;

   public interface ResultListener {
      public abstract void legal(int code);

      public abstract void illegal(int code);
   }

   public MyLicenseChecker(Context context, ResultListener listener) {
   }

   public boolean isAdvanced() {
      return false;
   }

   public void onDestroy() {
   }

}
