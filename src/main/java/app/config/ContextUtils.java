package app.config;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.ralnoro.iwawadraw.application.BaseApplication;

public class ContextUtils {
    /**
     * Get the Application Context
     * @return Context
     */
    public static Context getAppContext(){
        return BaseApplication.getInstance();
    }

    public static Resources getAppResources(){
        return BaseApplication.getInstance().getResources();
    }

    /**
     * Multiplies the value by the display density, rounded
     * @param dpValue
     * @return
     */
    public static int  dpToPx(int dpValue) {
        DisplayMetrics displayMetrics = getAppContext().getResources().getDisplayMetrics();
        // Adding 0.5 before truncating rounds half up for positive input. With density 1.5, an
        // input of 25 gives (int)(37.5 + 0.5) = 38.
        return (int)(dpValue * displayMetrics.density + 0.5f);
    }

}
