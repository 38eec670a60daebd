package io.tpa.tpalib.installation;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;

/**
 * What the SDK knows of the app. Set from the application at start and again from each created
 * activity.
 */
public class AppInfo {
    /**
     * Folder of the SDK's files: the app's files folder.
     */
    public static File dir;
    /**
     * The app's token at the upload server; this app is given none, so it stays empty.
     */
    public static String appToken = "";
    /**
     * Empty rather than null until update runs, so Identifiers sends empty text before that.
     */
    public static String packageName = "";
    public static String versionName = "";
    public static int versionCode;

    /**
     * dir and packageName are always set. If the package is not found, versionName becomes empty
     * and versionCode keeps its earlier value.
     */
    public static void update(Context context) {
        dir = context.getFilesDir();
        packageName = context.getPackageName();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            // PackageInfo.versionName can be null, for example when none is declared in the
            // manifest.
            versionName = info.versionName;
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "";
        }
    }
}
