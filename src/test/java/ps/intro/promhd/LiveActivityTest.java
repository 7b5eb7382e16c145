/*
 * Tests LiveActivity on a landscape 1280x720dp screen: the live browser in mode 1, with its
 * category and channel lists, and the VOD sections in modes 2 to 7. The helpers titles, item and
 * expect read the RecyclerView rows after letting the main looper run for 50 ms. expect polls with
 * waitFor and, on timeout, repeats the comparison as assertEquals, so a failure reports both
 * lists. Each test first calls signIn from AppTestBase, and the titles and counts written here are
 * the server data that this sign-in yields.
 */
package ps.intro.promhd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ps.intro.myhdtv.R;
import ps.intro.promhd.data.FavoritesDb;
import ps.intro.promhd.data.model.Category;
import ps.intro.promhd.data.model.Favorite;
import ps.intro.promhd.ui.activity.LiveActivity;
import ps.intro.promhd.ui.activity.MovieDetailsActivity;
import ps.intro.promhd.ui.activity.PlayerActivity;
import ps.intro.promhd.ui.activity.SeriesDetailsActivity;
import ps.intro.promhd.ui.activity.VideoActivity;

/** LiveActivity: the live TV browser (mode 1) and the VOD sections (modes 2 to 7), on a TV-sized screen. */
@Config(qualifiers = "w1280dp-h720dp-land")
public class LiveActivityTest extends AppTestBase {

    /** Lets the views lay out, then reads the titles the list shows. */
    private static List<String> titles(RecyclerView list) {
        // Running the main looper for 50 ms lets posted adapter updates and layout passes finish;
        // without it the child count can still be zero or stale.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        List<String> titles = new ArrayList<>();
        // Only attached child views are read, so this lists the rows on screen, not the whole
        // adapter.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.txt_title)).getText().toString());
        }
        return titles;
    }

    private static View item(RecyclerView list, int position) {
        // titles is called here only for its looper-idling side effect; position indexes attached
        // children, so it must be a row that is on screen.
        titles(list);
        return list.getChildAt(position).findViewById(R.id.holder);
    }

    /** Waits for the list to show these titles (a fault shows as the assertion's difference). */
    private static void expect(RecyclerView list, String... expected) throws InterruptedException {
        try {
            waitFor(() -> titles(list).equals(Arrays.asList(expected)));
        } catch (AssertionError timedOut) {
            assertEquals(Arrays.asList(expected), titles(list));
        }
    }

    @Test
    public void liveCategoriesChannelsPlayerBackSearchAndRefresh() throws Exception {
        signIn();
        // The locked set holds the string "2", and that entry is what drops Sports from the
        // category list below.
        AppPrefs.getPrefs(Application.getContext()).edit()
                .putStringSet("SP_VAR_LOCKED_PACKAGES_SET", Collections.singleton("2")).apply();
        // A live favourite (last argument 1, id 31) so that Favorites holds exactly one channel.
        new FavoritesDb(Application.getContext()).addFavorite(new Favorite(0, 31, "Cartoon Time", "", host + "/live/demo/demo123/31.ts", 1));
        LiveActivity activity = Robolectric.buildActivity(LiveActivity.class).setup().get();
        RecyclerView categories = activity.findViewById(R.id.rv_categories);
        RecyclerView channels = activity.findViewById(R.id.rv_channels);

        // The two built-in entries come first, then the server's unlocked categories.
        expect(categories, "Favorites", "All channels", "News", "Kids TV");   // Sports is locked
        item(categories, 0).performClick();
        expect(channels, "Cartoon Time");
        // Back from the channel list returns to the categories instead of leaving the activity.
        activity.onBackPressed();
        assertTrue(categories.isShown());
        assertFalse(channels.isShown());

        // Position 2 is News, after the two built-in entries.
        item(categories, 2).performClick();
        expect(channels, "World News", "Business News", "Weather Now");
        assertEquals("3 channels", ((TextView) activity.findViewById(R.id.txt_channels_count)).getText().toString());
        item(channels, 1).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        // The player gets the category id (1, News) and the tapped row's index within that
        // category (1, Business News).
        assertEquals(1, play.getIntExtra("CATEGORY_ID", 0));
        assertEquals(1, play.getIntExtra("CHANNEL_POS", -9));
        activity.onBackPressed();
        assertTrue(categories.isShown());

        // A search from the categories screen shows the matching channels.
        ((SearchView) activity.findViewById(R.id.search_view)).setQuery("NEWS", false);
        expect(channels, "World News", "Business News");
        assertTrue(channels.isShown());

        activity.findViewById(R.id.btn_refresh).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Confirming the refresh dialog reloads the packages, and the success toast is the signal
        // to wait for.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> activity.getString(R.string.txt_packages_updated_successfully).equals(ShadowToast.getTextOfLatestToast()));
        expect(categories, "Favorites", "All channels", "News", "Kids TV");
        assertTrue(categories.isShown());

        // A server with one live category: no crash, it shows under the two built-in entries.
        new FavoritesDb(activity).saveCategories(Collections.singletonList(new Category(1, "News", "", 0, 0, 0, null)));
        // Built after saveCategories, this activity reads the one stored category and must list it
        // under the two built-in entries.
        LiveActivity single = Robolectric.buildActivity(LiveActivity.class).setup().get();
        expect(single.findViewById(R.id.rv_categories), "Favorites", "All channels", "News");
    }

    /** Each section: its categories, a category's items, search, the long-press favourite both ways, and a tap. */
    @Test
    public void vodSectionsListSearchToggleFavouritesAndOpen() throws Exception {
        signIn();
        // s[6] is the item id. It is checked either inside a movie URL or as an id extra,
        // depending on which screen a tap opens.
        Object[][] sections = {
                // mode, its categories, the items of its first category, a query, the one item found, what a tap opens, its id
                {2, new String[]{"Favorites", "Action Movies", "Comedy Movies"}, new String[]{"Fast Road", "Iron Harbor"}, "ROAD", "Fast Road", MovieDetailsActivity.class, 201},
                {3, new String[]{"Favorites", "Drama Series", "Comedy Series"}, new String[]{"City Lights", "The Farm"}, "farm", "The Farm", SeriesDetailsActivity.class, 402},
                {4, new String[]{"Favorites", "Music Videos"}, new String[]{"Summer Hits Live", "Acoustic Sessions"}, "acoustic", "Acoustic Sessions", VideoActivity.class, 222},
                {5, new String[]{"Favorites", "Holy Quran Recitations"}, new String[]{"Surah Al-Fatiha"}, "fatiha", "Surah Al-Fatiha", VideoActivity.class, 231},
                {6, new String[]{"Favorites", "Netflix Originals"}, new String[]{"Night Signal", "Desert Run"}, "desert", "Desert Run", MovieDetailsActivity.class, 252},
                {7, new String[]{"Favorites", "Kids Movies"}, new String[]{"The Brave Bunny", "Robot Friends"}, "robot", "Robot Friends", VideoActivity.class, 242},
        };
        for (Object[] s : sections) {
            int mode = (Integer) s[0];
            String found = (String) s[4];
            int id = (Integer) s[6];
            // The ACTIVITY_MODE extra picks the section; VOD sections use their own list ids, not
            // rv_categories and rv_channels.
            LiveActivity activity = Robolectric.buildActivity(LiveActivity.class,
                    new Intent(Application.getContext(), LiveActivity.class).putExtra("ACTIVITY_MODE", mode)).setup().get();
            RecyclerView categories = activity.findViewById(R.id.rv_categories_vod);
            RecyclerView items = activity.findViewById(R.id.rv_items_vod);
            View itemsLoader = activity.findViewById(R.id.vod_items_loader);

            expect(categories, (String[]) s[1]);
            // The click waits until the loader is GONE, that is, until the default category's load
            // has ended.
            waitFor(() -> itemsLoader.getVisibility() == View.GONE);   // the default category's load
            // Position 1 is the section's first server category, because position 0 is Favorites.
            item(categories, 1).performClick();
            expect(items, (String[]) s[2]);

            ((SearchView) activity.findViewById(R.id.search_view)).setQuery(s[3].toString(), false);
            expect(items, found);
            item(items, 0).performClick();
            Intent open = shadowOf(activity).getNextStartedActivity();
            assertEquals("mode " + mode, ((Class<?>) s[5]).getName(), open.getComponent().getClassName());
            // VideoActivity gets MODE 1 and a URL built from the id; for mode 4 that is host +
            // "/movie/demo/demo123/222.mp4". Series get SERIES_ID, and the rest get MOVIE_ID plus
            // a flag.
            if (s[5] == VideoActivity.class) {
                assertEquals(1, open.getIntExtra("MODE", 0));
                assertEquals(host + "/movie/demo/demo123/" + id + ".mp4", open.getStringExtra("MOVIE_URL"));
            } else if (mode == 3) {
                assertEquals(id, open.getIntExtra("SERIES_ID", 0));
            } else {
                assertEquals(id, open.getIntExtra("MOVIE_ID", 0));
                // The default is the opposite of the expected value, so a missing extra fails the
                // check in both cases.
                assertEquals(mode == 6, open.getBooleanExtra("IS_NETFLIX", mode != 6));
            }

            if (mode != 3) {   // series favourites are toggled on the series details screen
                // The first long press adds the item, so Favorites (position 0) shows just that
                // item. The second long press removes it, so Favorites is empty, as expect with no
                // titles checks.
                assertTrue(item(items, 0).performLongClick());
                item(categories, 0).performClick();
                expect(items, found);
                assertTrue(item(items, 0).performLongClick());
                item(categories, 0).performClick();
                expect(items);
            }
        }
    }
}
