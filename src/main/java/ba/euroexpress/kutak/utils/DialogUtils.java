/*
 * Scales the height of the default display's window into dialog and banner sizes of 80% and 30%,
 * truncated toward zero; for example, a 1920-pixel height gives 1536 and 576.
 */
package ba.euroexpress.kutak.utils;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * Dialog sizes in pixels, taken from the height of the activity's window.
 */
public class DialogUtils {

    public static int getPreferredDialogHeight(Activity activity) {
        return (int) (getWindowHeight(activity) * 0.8f);
    }

    public static int getPreferredBannerHeight(Activity activity) {
        return (int) (getWindowHeight(activity) * 0.3f);
    }

    private static int getWindowHeight(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.heightPixels;
    }
}
