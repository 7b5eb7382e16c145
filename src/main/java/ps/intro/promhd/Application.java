package ps.intro.promhd;

import android.content.Context;

/**
 * Holds the application context and the login state that the screens share: the activation mode
 * chosen in the chooser and the content server's base URL.
 */
public class Application extends android.app.Application {
    private static Context context;
    public static int activationMode;
    public static String host;

    public static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }
}
