/*
 * Tests LoginActivity's three forms (activation code, username and password, host), each opened
 * through the launcher button as a user would, with the intro skipped. The requests are checked
 * through the JSON body that the test server records. Replies are read from the latest showing
 * AlertDialog or toast, and remembered state from AppPrefs. A successful host login is followed to
 * NChannelsActivity and then VideoActivity. There the private libVLC mediaPlayer field is read by
 * reflection to confirm the URI being played.
 */
package ps.intro.promhd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.videolan.libvlc.MediaPlayer;

import ps.intro.myhdtv.R;
import ps.intro.promhd.ui.activity.LoginActivity;
import ps.intro.promhd.ui.activity.M3UListActivity;
import ps.intro.promhd.ui.activity.NChannelsActivity;
import ps.intro.promhd.ui.activity.VideoActivity;

/** Activation (code, username and password) and host login, from the launcher to the server. */
public class LoginTest extends AppTestBase {
    /** Opens the login screen as the launcher's button does, and skips the intro. */
    private static LoginActivity open(int button) {
        M3UListActivity chooser = Robolectric.buildActivity(M3UListActivity.class).setup().get();
        chooser.findViewById(button).performClick();
        // LoginActivity is built from the intent the chooser started, so it gets whatever extras
        // select its layout.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(chooser).getNextStartedActivity()).setup().get();
        // Skipping the intro hides it (the first test asserts GONE), so the form fields are shown.
        login.findViewById(R.id.btn_skip).performClick();
        return login;
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no dialog was ever built or the latest one was dismissed, so waiting for
        // non-null waits for a dialog that is up now.
        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
    }

    private static SharedPreferences prefs() {
        return AppPrefs.getPrefs(Application.getContext());
    }

    @Test
    public void activationCodeReachesTheServerWhichRefusesIt() throws Exception {
        LoginActivity login = open(R.id.btn_activation_code_login);
        assertEquals(View.GONE, login.findViewById(R.id.intro).getVisibility());
        assertTrue(login.findViewById(R.id.txt_code).isShown());
        ((CompoundButton) login.findViewById(R.id.switch_remember_me)).setChecked(true);
        // Switching remember-me on writes the preference at once, before any request.
        assertTrue(prefs().getBoolean("SP_VAR_REMEMBER_ME", false));
        type(login, R.id.txt_code, "1234567890");
        login.findViewById(R.id.btn_activate).performClick();
        // The spinner shows as soon as the click happens, before the server replies.
        assertEquals(View.VISIBLE, login.findViewById(R.id.pbar_login).getVisibility());
        waitFor(() -> dialogMessage() != null);

        JSONObject sent = new JSONObject(server.lastActivationRequest());
        assertEquals("active", sent.getString("mode"));
        assertEquals("1234567890", sent.getString("code"));
        assertEquals("true", sent.getString("remember_me"));
        assertEquals("Invalid activation code", dialogMessage());
        // After a refusal the stored code is the empty string, not absent; the null default would
        // make a missing key fail.
        assertEquals("", prefs().getString("SP_VAR_ACTIVATION_CODE", null));
        // The activate button is shown again so the user can retry.
        assertEquals(View.VISIBLE, login.findViewById(R.id.btn_activate).getVisibility());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void refusedUsernameAndPasswordAreClearedAndTheMessageShows() throws Exception {
        LoginActivity login = open(R.id.btn_user_password_login);
        ((CompoundButton) login.findViewById(R.id.switch_remember_me_login)).setChecked(true);
        assertTrue(prefs().getBoolean("SP_VAR_REMEMBER_ME_USER_PASS", false));
        type(login, R.id.txt_username, "alice");
        type(login, R.id.txt_password, "secret");
        login.findViewById(R.id.btn_login).performClick();
        waitFor(() -> dialogMessage() != null);

        JSONObject sent = new JSONObject(server.lastActivationRequest());
        assertEquals("login", sent.getString("mode"));
        assertEquals("alice", sent.getString("user"));
        assertEquals("secret", sent.getString("pass"));
        assertEquals("Invalid username or password", dialogMessage());
        // Both stored credentials are reset to "" after the refusal.
        assertEquals("", prefs().getString("SP_VAR_ACTIVATION_USERNAME", null));
        assertEquals("", prefs().getString("SP_VAR_ACTIVATION_PASSWORD", null));
        assertEquals(View.VISIBLE, login.findViewById(R.id.btn_login).getVisibility());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void hostLoginListsTheAccountsLiveChannelsAndPlaysOne() throws Exception {
        LoginActivity login = open(R.id.btn_host_login);
        ((CompoundButton) login.findViewById(R.id.switch_remember_me_login_m3u)).setChecked(true);
        type(login, R.id.txt_host, host);
        type(login, R.id.txt_username_m3u, "demo");
        type(login, R.id.txt_password_m3u, "demo123");
        login.findViewById(R.id.btn_login_m3u).performClick();
        // peek does not consume the intent, so getNextStartedActivity below still returns it.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);

        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(NChannelsActivity.class.getName(), next.getComponent().getClassName());
        // After a successful host login the remember flag stays true; the wrong-password test
        // shows it turning false.
        assertTrue(prefs().getBoolean("SP_VAR_REMEMBER_ME_M3U", false));
        NChannelsActivity channels = Robolectric.buildActivity(NChannelsActivity.class, next).setup().get();
        RecyclerView grid = channels.findViewById(R.id.rv_channels);
        // The adapter must hold all seven channels before the grid is laid out.
        waitFor(() -> grid.getAdapter().getItemCount() == 7);
        // With no real window, the grid is measured and laid out by hand so that view holders
        // exist; 1080x1920 is enough to place position 0.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        View cell = grid.findViewHolderForAdapterPosition(0).itemView;
        assertTrue(((TextView) cell.findViewById(R.id.txt_item_name)).getText().length() > 0);
        cell.findViewById(R.id.holder).performClick();

        Intent play = shadowOf(channels).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), play.getComponent().getClassName());
        // The first cell's URL is the host followed by username, password and stream id 11.
        assertEquals(host + "/demo/demo123/11", play.getStringExtra("M3U_CHANNEL"));
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, play).setup().get();
        // The private mediaPlayer field is read by reflection; the media URI loaded into it must
        // equal the extra exactly.
        Field player = VideoActivity.class.getDeclaredField("mediaPlayer");
        player.setAccessible(true);
        assertEquals(play.getStringExtra("M3U_CHANNEL"), ((MediaPlayer) player.get(video)).getMedia().getUri().toString());
    }

    @Test
    public void wrongHostPasswordClearsRememberAndBringsTheButtonBack() throws Exception {
        LoginActivity login = open(R.id.btn_host_login);
        ((CompoundButton) login.findViewById(R.id.switch_remember_me_login_m3u)).setChecked(true);
        type(login, R.id.txt_host, host);
        type(login, R.id.txt_username_m3u, "demo");
        type(login, R.id.txt_password_m3u, "wrong");
        login.findViewById(R.id.btn_login_m3u).performClick();
        // The button hides as soon as it is clicked and comes back when the login fails, so its
        // return is what the test waits for.
        assertEquals(View.GONE, login.findViewById(R.id.btn_login_m3u).getVisibility());
        waitFor(() -> login.findViewById(R.id.btn_login_m3u).getVisibility() == View.VISIBLE);

        assertEquals(View.GONE, login.findViewById(R.id.pbar_login_login_m3u).getVisibility());
        assertEquals("Activation failed", ShadowToast.getTextOfLatestToast());
        // The default here is true, so the assertion passes only if false was actually stored.
        assertFalse(prefs().getBoolean("SP_VAR_REMEMBER_ME_M3U", true));
        assertNull(shadowOf(login).getNextStartedActivity());

        // Signed in, but the live streams request fails: the spinner stops and the failure shows.
        Application.host = host + "/gone";
        NChannelsActivity channels = Robolectric.buildActivity(NChannelsActivity.class,
                new Intent(login, NChannelsActivity.class).putExtra("IS_HOST_LOGIN", true)).setup().get();
        waitFor(() -> "Failed to load the channels".equals(ShadowToast.getTextOfLatestToast()));
        // The spinner must be GONE after the failure as well as after a success.
        assertEquals(View.GONE, channels.findViewById(R.id.channels_pbar).getVisibility());
    }

    @Test
    public void emptyFieldsShowTheirOwnMessagesAndSendNothing() {
        LoginActivity code = open(R.id.btn_activation_code_login);
        // An empty code gives the validation message, and the spinner staying GONE shows that no
        // request started.
        code.findViewById(R.id.btn_activate).performClick();
        assertEquals("Please enter the activation code", dialogMessage());
        assertEquals(View.GONE, code.findViewById(R.id.pbar_login).getVisibility());

        LoginActivity user = open(R.id.btn_user_password_login);
        user.findViewById(R.id.btn_login).performClick();
        assertEquals("Please enter the username", dialogMessage());
        // The username alone passes the first check, so the password message proves the fields are
        // checked in order.
        type(user, R.id.txt_username, "alice");
        user.findViewById(R.id.btn_login).performClick();
        assertEquals("Please enter the password", dialogMessage());
        assertEquals(View.GONE, user.findViewById(R.id.pbar_login_login).getVisibility());

        LoginActivity hostLogin = open(R.id.btn_host_login);
        // Username and password are filled in so that only the host check can fail.
        type(hostLogin, R.id.txt_username_m3u, "demo");
        type(hostLogin, R.id.txt_password_m3u, "demo123");
        hostLogin.findViewById(R.id.btn_login_m3u).performClick();
        assertEquals("Enter the host address", dialogMessage());
        assertEquals(View.GONE, hostLogin.findViewById(R.id.pbar_login_login_m3u).getVisibility());
    }
}
