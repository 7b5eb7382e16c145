/*
 * Robolectric tests for the launcher choosers, M3UListActivity and M3UListActivityTV. They check
 * that the login buttons and the playlist field show. Each button must start LoginActivity with
 * one layout and set Application.activationMode. Remembered credentials in AppPrefs must forward
 * the chooser at once, and an empty playlist link must only show a toast. The helper follow does
 * the shared check: it takes the chooser's next started intent, builds LoginActivity from it and
 * compares the visibility of all three layouts. The server and waitFor are inherited from
 * AppTestBase.
 */
package ps.intro.promhd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ps.intro.myhdtv.R;
import ps.intro.promhd.ui.activity.LoginActivity;
import ps.intro.promhd.ui.activity.M3UListActivity;
import ps.intro.promhd.ui.activity.M3UListActivityTV;

public class LauncherTest extends AppTestBase {
    /**
     * The three LoginActivity layouts that exclude each other; the second column of the choice
     * table indexes this array (0 code, 1 username and password, 2 host).
     */
    private static final int[] LAYOUTS = {R.id.code_activation_layout, R.id.login_activation_layout, R.id.login_m3u_layout};

    @Test
    public void launcherShowsTheThreeLoginChoicesAndThePlaylistField() {
        M3UListActivity activity = Robolectric.buildActivity(M3UListActivity.class).setup().get();
        // Each of the four buttons must be VISIBLE itself, and isShown also requires every
        // ancestor to be visible and attached to a window.
        for (int id : new int[]{R.id.btn_activation_code_login, R.id.btn_user_password_login, R.id.btn_host_login, R.id.btn_activate}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
            assertTrue(activity.findViewById(id).isShown());
        }
        assertTrue(activity.findViewById(R.id.txt_m3u_list) instanceof EditText);
        assertTrue(activity.findViewById(R.id.txt_m3u_list).isShown());
    }

    /** Follows the chooser to LoginActivity and checks that only the given layout shows. */
    private static LoginActivity follow(Activity chooser, int layout) {
        Intent next = shadowOf(chooser).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // Starting the login screen must also finish the chooser, which is why every test builds a
        // fresh chooser per click.
        assertTrue(chooser.isFinishing());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        for (int id : LAYOUTS) {
            // Exactly one layout is VISIBLE; the other two must be GONE, not INVISIBLE.
            assertEquals(id == layout ? View.VISIBLE : View.GONE, login.findViewById(id).getVisibility());
        }
        return login;
    }

    @Test
    public void eachLoginChoiceOpensLoginWithItsOwnLayout() {
        // Each row is {button, index into LAYOUTS, expected activationMode}. The code and username
        // rows cross over: the code button gives layout 0 but mode 1, the username button layout 1
        // but mode 0.
        int[][] phone = {{R.id.btn_activation_code_login, 0, 1}, {R.id.btn_user_password_login, 1, 0}, {R.id.btn_host_login, 2, 2}};
        for (int[] choice : phone) {
            M3UListActivity chooser = Robolectric.buildActivity(M3UListActivity.class).setup().get();
            chooser.findViewById(choice[0]).performClick();
            assertEquals(choice[2], Application.activationMode);
            follow(chooser, LAYOUTS[choice[1]]);
        }
        // The TV chooser is checked only for the first two choices, and its activationMode is not
        // asserted.
        for (int[] choice : new int[][]{phone[0], phone[1]}) {
            M3UListActivityTV chooser = Robolectric.buildActivity(M3UListActivityTV.class).setup().get();
            chooser.findViewById(choice[0]).performClick();
            follow(chooser, LAYOUTS[choice[1]]);
        }
    }

    @Test
    public void aRememberedLoginForwardsAtOnceAndSignsInAgain() throws Exception {
        // With the remember flag and stored credentials, the chooser skips straight to the
        // username layout and the login sends itself with no click.
        AppPrefs.getPrefs(Application.getContext()).edit().putBoolean("SP_VAR_REMEMBER_ME_USER_PASS", true)
                .putString("SP_VAR_ACTIVATION_USERNAME", "alice").putString("SP_VAR_ACTIVATION_PASSWORD", "secret").apply();
        follow(Robolectric.buildActivity(M3UListActivity.class).setup().get(), R.id.login_activation_layout);
        // The appearance of an alert dialog marks the end of the round trip, after which the
        // recorded request body can be read.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        JSONObject sent = new JSONObject(server.lastActivationRequest());
        assertEquals("login", sent.getString("mode"));
        assertEquals("alice", sent.getString("user"));

        // Editor.clear() is applied before the puts in the same edit, so only the plain remember
        // flag survives and both chooser types forward to the code layout.
        AppPrefs.getPrefs(Application.getContext()).edit().clear().putBoolean("SP_VAR_REMEMBER_ME", true).apply();
        follow(Robolectric.buildActivity(M3UListActivity.class).setup().get(), R.id.code_activation_layout);
        follow(Robolectric.buildActivity(M3UListActivityTV.class).setup().get(), R.id.code_activation_layout);
    }

    @Test
    public void anEmptyPlaylistLinkShowsItsToast() {
        for (Class<? extends Activity> type : new Class[]{M3UListActivity.class, M3UListActivityTV.class}) {
            Activity chooser = Robolectric.buildActivity(type).setup().get();
            chooser.findViewById(R.id.btn_activate).performClick();
            assertEquals("Enter the m3u list link", ShadowToast.getTextOfLatestToast());
            // An empty link must start nothing at all.
            assertNull(shadowOf(chooser).getNextStartedActivity());
        }
    }
}
