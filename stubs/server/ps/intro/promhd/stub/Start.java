/*
 * Starts StubServer on the port of the app's server URL, runs M3UListActivity under Robolectric,
 * prints its shown texts and field hints depth-first, then stops the server.
 */
package ps.intro.promhd.stub;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;

import java.net.URI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ps.intro.promhd.UrlBuilder;
import ps.intro.promhd.ui.activity.M3UListActivity;

/**
 * The start, a stand-in for the device: with the stand-in server up, it runs the launcher
 * activity in Robolectric and prints what its screen shows. README: mvn -q test -Dtest=Start ...
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Robolectric.setupContentProvider(PicassoProvider.class);
        UrlBuilder settings = new UrlBuilder();
        StubServer server = new StubServer(URI.create(settings.getServerUrl()).getPort(), settings.getCodeString());
        server.start();
        try {
            Activity activity = Robolectric.buildActivity(M3UListActivity.class).setup().get();
            System.out.println("Screen: " + activity.getClass().getSimpleName());
            print(activity.getWindow().getDecorView());
        } finally {
            server.stop();
        }
    }

    private static void print(View view) {
        if (!view.isShown()) return;
        if (view instanceof EditText) {
            System.out.println("[field: " + ((EditText) view).getHint() + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
