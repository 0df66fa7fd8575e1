package uk.co.tallevel.fliplayer.service;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Various helper functions to support showing club apps.
 */
public class ClubAppService {


    /**
     * Work out if a prompt should be shown for the given packageName on the current
     * device, i.e. the name is set and the package is not installed.
     *
     * @param packageName
     * @param context
     * @return
     */
    public static boolean shouldShowClubAppPrompt(String packageName, Context context) {
        // Throws on a null packageName; an empty name means no prompt is shown.
        return !packageName.isEmpty() && !isPackageInstalled(packageName, context);
    }

    /*
     * Check if a package is installed
     */
    private static boolean isPackageInstalled(String packageName, Context context) {

        PackageManager pm = context.getPackageManager();
        boolean installed = true;
        try {
            // Only used for its exception; a missing package throws NameNotFoundException.
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }
}
