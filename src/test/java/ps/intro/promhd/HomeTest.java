/*
 * Robolectric tests of two home screens, NMasterActivity and MasterActivity, after signIn has
 * stored the account values. open creates the activity and makes it visible, lets 100 ms of
 * main-looper time pass and only then starts and resumes it. cell waits until a list's adapter
 * holds the asked-for position and returns the bound row. clickOpens and confirm drive taps and
 * dialog buttons, idling the looper so posted work runs before the checks.
 */
package ps.intro.promhd;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ps.intro.myhdtv.R;
import ps.intro.promhd.data.*;
import ps.intro.promhd.data.model.*;
import ps.intro.promhd.ui.activity.*;

/** Jobs 5 and 6: the main menu and the older home screen, with the values activation stores. */
public class HomeTest extends AppTestBase {

    /** Starts the screen laid out first, as a device draws it before the server's replies arrive. */
    private static <T extends Activity> T open(Class<T> type) {
        // visible attaches the window right after create, so layout happens before start and
        // resume.
        ActivityController<T> c = Robolectric.buildActivity(type).create().visible();
        // Running 100 ms of posted main-looper work lets the first layout pass complete before
        // start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return c.start().postCreate(null).resume().get();
    }

    /** The list's cell at pos, once the reply has filled it. */
    private static View cell(Activity a, int list, int pos) throws InterruptedException {
        RecyclerView rv = a.findViewById(list);
        // Position pos needs a count above it; for pos 0 at least one item must have arrived.
        waitFor(() -> rv.getAdapter().getItemCount() > pos);
        // The extra idle lets the RecyclerView lay out and bind the new items; an unbound position
        // has no view holder.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return rv.findViewHolderForAdapterPosition(pos).itemView;
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static Intent clickOpens(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Returns null when the tap started no activity, which the YouTube checks rely on.
        return shadowOf(a).getNextStartedActivity();
    }

    private static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling after the tap lets the positive button's handler and its posted work run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void mainMenuShowsExpiryAndRowsWhoseItemsOpenTheirDetails() throws Exception {
        signIn();
        // The two seeded favorites, a type 2 movie and a type 3 series, are the titles the
        // most-watched rows expect first.
        ChannelRepository.getInstance().addFavorite(new Favorite(0, 251, "Night Signal", "", "", 2));
        ChannelRepository.getInstance().addFavorite(new Favorite(0, 411, "Flatmates", "", "", 3));
        NMasterActivity a = open(NMasterActivity.class);
        assertEquals("2030-01-01", text(a.findViewById(R.id.txt_expire_date)));
        // Each entry pairs a row's list id with the title expected in its first cell.
        Object[][] rows = {{R.id.rv_latest_movies, "Fast Road"}, {R.id.rv_latest_series, "City Lights"},
                {R.id.rv_most_watched_movies, "Night Signal"}, {R.id.rv_most_watched_series, "Flatmates"}};
        for (Object[] row : rows) {
            View first = cell(a, (Integer) row[0], 0);
            assertEquals(row[1], text(first.findViewById(R.id.title)));
            first.performClick();
            Intent next = shadowOf(a).getNextStartedActivity();
            // The details class is taken from the started intent's component, so any row's target
            // screen can be built the same way.
            Activity details = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            // The row works only if the opened screen loads the same title that was tapped.
            waitFor(() -> row[1].equals(text(details.findViewById(R.id.txt_title))));
        }
    }

    @Test
    public void mainMenuTilesOpenLiveActivityModesAndYouTubeFallsBackToAMessage() {
        signIn();
        NMasterActivity a = open(NMasterActivity.class);
        // Tile order matters: the i-th tile must send ACTIVITY_MODE i + 1, from 1 for live to 7.
        int[] tiles = {R.id.main_menu_item_live, R.id.main_menu_item_movies, R.id.main_menu_item_series, R.id.main_menu_item_movies_series,
                R.id.main_menu_item_holy_quran, R.id.main_menu_item_shahid, R.id.main_menu_item_wrestling};
        for (int i = 0; i < tiles.length; i++) {
            Intent next = clickOpens(a, tiles[i]);
            assertEquals(LiveActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(i + 1, next.getIntExtra("ACTIVITY_MODE", -1));
        }
        // The YouTube tile starts nothing here and shows a message dialog instead.
        assertNull(clickOpens(a, R.id.main_menu_item_youtube));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Youtube is not installed"));
    }

    @Test
    public void mainMenuBarRefreshesResetsRestartsOpensSettingsAndExits() throws Exception {
        signIn();
        FavoritesDb db = new FavoritesDb(Application.getContext());
        // A cached category 9 is seeded so the refresh has something to replace.
        db.saveCategories(Collections.singletonList(new Category(9, "Stale", "", 0, 0, 0, null)));
        NMasterActivity a = open(NMasterActivity.class);
        a.findViewById(R.id.nav_bar_item_refresh).performClick();
        confirm();
        waitFor(() -> a.getString(R.string.txt_packages_updated_successfully).equals(ShadowToast.getTextOfLatestToast()));
        // After the refresh the cache holds the server's 3 categories and no longer the stale one.
        assertEquals(3, db.getCachedCategories().size());

        assertEquals(SettingsActivity.class.getName(), clickOpens(a, R.id.nav_bar_item_settings).getComponent().getClassName());
        Intent restart = clickOpens(a, R.id.nav_bar_item_restart);
        assertEquals(M3UListActivity.class.getName(), restart.getComponent().getClassName());
        // Restart opens M3UListActivity with IS_RESTARTED set and finishes the menu screen.
        assertTrue(restart.getBooleanExtra("IS_RESTARTED", false) && a.isFinishing());

        NMasterActivity b = open(NMasterActivity.class);
        b.findViewById(R.id.nav_bar_item_reset).performClick();
        confirm();
        Intent login = shadowOf(b).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // Reset leaves no preferences and no cached categories, and finishes the screen after
        // opening LoginActivity.
        assertTrue(AppPrefs.getPrefs(b).getAll().isEmpty() && db.getCachedCategories().isEmpty() && b.isFinishing());
        // The login screen must build from the intent that reset produced.
        Robolectric.buildActivity(LoginActivity.class, login).setup();

        NMasterActivity c = open(NMasterActivity.class);
        c.findViewById(R.id.nav_bar_item_exit).performClick();
        confirm();
        assertTrue(c.isFinishing());
    }

    @Test
    public void homeShowsCodeMacExpiryTilesAndUnlockedCategoriesThatOpenTheirChannels() throws Exception {
        signIn();
        AppPrefs.getPrefs(Application.getContext()).edit().putString("SP_VAR_ACTIVATION_CODE", "123456")
                .putStringSet("SP_VAR_LOCKED_PACKAGES_SET", Collections.singleton("2")).apply();
        MasterActivity a = open(MasterActivity.class);
        assertEquals("Code: 123456", text(a.findViewById(R.id.txt_code)));
        assertEquals("MAC: " + AppPrefs.getMacAddress(a), text(a.findViewById(R.id.txt_mac)));
        assertEquals("Expires on: 2030-01-01", text(a.findViewById(R.id.txt_expire_date)));
        int[] tiles = {R.id.menu_item_iptv, R.id.menu_item_movies, R.id.menu_item_series, R.id.menu_item_music,
                R.id.menu_item_holy_quran, R.id.menu_item_netflix, R.id.menu_item_kids};
        for (int i = 0; i < tiles.length; i++) {
            assertEquals(i + 1, clickOpens(a, tiles[i]).getIntExtra("ACTIVITY_MODE", -1));
        }
        assertEquals(SettingsActivity.class.getName(), clickOpens(a, R.id.menu_item_settings).getComponent().getClassName());
        // The YouTube tile starts nothing directly; confirming its dialog opens the store page.
        assertNull(clickOpens(a, R.id.menu_item_youtube));
        confirm();
        assertEquals("market://details?id=com.google.android.youtube", shadowOf(a).getNextStartedActivity().getDataString());

        // Two fixed entries come first, favorites and all channels, followed by the categories
        // that are not locked.
        String[] names = {a.getString(R.string.txt_favorites), a.getString(R.string.txt_all_channels), "News", "Kids TV"};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], text(cell(a, R.id.rv_categories, i).findViewById(R.id.txt_item_name)));
        }
        // Two fixed entries plus the 3 categories minus the locked one give 4.
        assertEquals(4, ((RecyclerView) a.findViewById(R.id.rv_categories)).getAdapter().getItemCount());
        cell(a, R.id.rv_categories, 2).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        // Tapping News passes its parent category 1 to the channels screen.
        assertEquals(1, next.getIntExtra("PARENT_CATEGORY", 0));
        RecyclerView channels = Robolectric.buildActivity(NChannelsActivity.class, next).setup().get().findViewById(R.id.rv_channels);
        // The channels screen for that category loads exactly three channels.
        waitFor(() -> channels.getAdapter().getItemCount() == 3);
        a.findViewById(R.id.item_exit).performClick();
        // The exit item finishes the home screen without a confirmation dialog.
        assertTrue(a.isFinishing());
    }
}
