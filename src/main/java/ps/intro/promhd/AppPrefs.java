/*
 * Gives the app one private SharedPreferences file, two device identifiers, and alert dialogs with
 * either an OK button or OK and Cancel buttons.
 */
package ps.intro.promhd;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import android.app.AlertDialog;

/**
 * The app's own preferences file and the small dialogs that the screens show.
 */
public class AppPrefs {
    private static final String PREFS_NAME = "APP_PREFS";

    public static SharedPreferences getPrefs(Context context) {
        // MODE_PRIVATE limits the file to this app, and every caller gets the same APP_PREFS file,
        // so a key written by one screen can be read by another.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getSerialNumber(Context context) {
        // Concatenating an empty string turns a null ANDROID_ID into the text "null", so this
        // method never returns null.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) + "";
    }

    public static String getMacAddress(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Returns an empty string when no WifiManager service is available.
        return wifi == null ? "" : wifi.getConnectionInfo().getMacAddress();
    }

    /**
     * A null listener on OK only dismisses the dialog.
     */
    public static void showDialog(Context context, String title, String message) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    public static void showDialog(Context context, String title, String message,
                                  DialogInterface.OnClickListener ok, DialogInterface.OnClickListener cancel) {
        // ok and cancel run on the matching button; either may be null, which only dismisses the
        // dialog.
        new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, ok)
                .setNegativeButton(android.R.string.cancel, cancel).show();
    }
}
