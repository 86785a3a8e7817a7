/*
 * Resolves the application's display name, preferring the string resource behind the manifest
 * label and falling back to the label the package manager loads.
 */
package com.NorriRix.healty.chudev;

import android.content.Context;
import android.content.res.Resources;

/**
 * The app's name, as the manifest labels the application.
 */
public class AppInfo {

    /**
     * The string resource of the application label, -1 when the label is not a resource.
     */
    public static int getNameId(Context context) {
        int labelRes = context.getApplicationInfo().labelRes;
        // labelRes is 0 when the label is a literal string or absent; -1 then tells getName to ask
        // the package manager.
        return labelRes != 0 ? labelRes : -1;
    }

    /**
     * The string of nameId, or the label the package manager gives when nameId is -1 or unknown.
     */
    public static String getName(Context context, int nameId) {
        if( nameId != -1 ) {
            try {
                return context.getString(nameId);
            }
            catch( Resources.NotFoundException e ) {
                // Falls back to the label below.
            }
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
