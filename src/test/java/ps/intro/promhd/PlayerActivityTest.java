/*
 * Tests PlayerActivity: opening by category id and position, the side menu of categories and
 * channels, remote-key zapping and number entry, search, long-press favourites, retries after
 * libVLC errors, a leave-and-return cycle and the aspect ratio. The helpers reach the private
 * mediaPlayer by reflection. stream reduces the media URI to its last path segment. key calls
 * onKeyUp directly. idle advances the main looper clock so delayed tasks run. rows lays out a side
 * list by hand and reads its titles. The tests rely on signIn from AppTestBase and its server's
 * channels, with News streams 11 to 13 and Sports 21 and 22.
 */
package ps.intro.promhd;

import static org.junit.Assert.*;
import static android.view.KeyEvent.*;
import static org.robolectric.Shadows.shadowOf;
import static ps.intro.myhdtv.R.id.*;

import android.content.Intent;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.MediaPlayer.Event;

import ps.intro.promhd.data.ChannelRepository;
import ps.intro.promhd.data.FavoritesDb;
import ps.intro.promhd.data.model.Channel;
import ps.intro.promhd.data.model.Favorite;
import ps.intro.promhd.ui.activity.PlayerActivity;

public class PlayerActivityTest extends AppTestBase {
    static MediaPlayer player(PlayerActivity a) {
        try {
            Field f = PlayerActivity.class.getDeclaredField("mediaPlayer");
            f.setAccessible(true);
            return (MediaPlayer) f.get(a);
        } catch (ReflectiveOperationException e) {
            // A reflection failure is rethrown unchecked, so callers need no throws clause and the
            // test still fails.
            throw new AssertionError(e);
        }
    }

    /** Starts the player with the Intent that LiveActivity.openPlayer builds. */
    static ActivityController<PlayerActivity> open(int category, int pos) {
        Intent i = new Intent(Application.getContext(), PlayerActivity.class)
                .putExtra("CATEGORY_ID", category).putExtra("CHANNEL_ID", 0).putExtra("CHANNEL_POS", pos);
        return Robolectric.buildActivity(PlayerActivity.class, i).setup();
    }

    static String stream(PlayerActivity a) {
        // With no media yet this is "", and lastIndexOf gives -1, so substring(0) stays "". That
        // makes length() > 0 a playing-has-started condition. For ".../demo123/12.ts" the result
        // is "12.ts".
        String u = player(a).getMedia() == null ? "" : player(a).getMedia().getUri().toString();
        return u.substring(u.lastIndexOf('/') + 1);
    }

    static String text(PlayerActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void key(PlayerActivity a, int code) {
        // Calling onKeyUp directly skips view focus and key dispatch.
        a.onKeyUp(code, new KeyEvent(ACTION_UP, code));
    }

    static void idle(int seconds) {
        // idleFor moves the paused looper's clock forward and runs every task due within that
        // span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The rows a side list shows, after a layout pass. */
    static List<String> rows(PlayerActivity a, int list) {
        // Pending adapter updates are applied first, so the manual layout below binds current
        // data.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup rv = a.findViewById(list);
        int size = View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY);
        rv.measure(size, size);
        rv.layout(0, 0, 2000, 2000);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++)
            names.add(((TextView) rv.getChildAt(i).findViewById(list == rv_channels ? txt_channel_title : txt_title)).getText().toString());
        return names;
    }

    static void cacheChannels() throws Exception {
        // A one-element array is used so the anonymous callback can set it; a failure leaves it
        // false, so waitFor times out.
        final boolean[] done = {false};
        ChannelRepository.getInstance().getAllChannels(new ChannelRepository.ChannelsCallback() {
            public void onSuccess(List<Channel> c) { done[0] = true; }
            public void onFailure(Exception e) { }
        }, true);
        waitFor(() -> done[0]);
    }

    @Test
    public void playsChannelPosOfCategoryWhetherCategoriesOrChannelsArriveFirst() throws Exception {
        signIn();
        cacheChannels();  // channels at once (cache), categories later
        PlayerActivity a = open(1, 1).get();
        // Category 1, position 1 is News's second channel, stream 12. The number shown is the
        // position plus one.
        assertEquals("12.ts", stream(a));
        assertEquals("Business News", text(a, txt_channel));
        assertEquals("2", text(a, txt_channel_num));
        waitFor(() -> rows(a, rv_categories).size() == 5);
        new FavoritesDb(a).clearPackages();  // categories at once, channels later
        PlayerActivity b = open(2, 1).get();
        waitFor(() -> stream(b).length() > 0);
        assertEquals("22.ts", stream(b));
        // The label joins "TV", the category name and the channel name.
        assertEquals("TV / Sports / Tennis Live", text(b, txt_current_channel));
        // from a search result: the position counts in the filtered list, the id finds the channel
        Intent search = new Intent(b, PlayerActivity.class).putExtra("CATEGORY_ID", -1).putExtra("CHANNEL_ID", 22).putExtra("CHANNEL_POS", 0);
        PlayerActivity c = Robolectric.buildActivity(PlayerActivity.class, search).setup().get();
        waitFor(() -> stream(c).length() > 0);
        assertEquals("22.ts", stream(c));
    }

    /** Opens the side menu of a player on News once its lists have arrived. */
    static PlayerActivity menu(int pos) throws Exception {
        signIn();
        PlayerActivity a = open(1, pos).get();
        // Both the stream and the five category rows must be there before the menu is opened.
        waitFor(() -> stream(a).length() > 0 && rows(a, rv_categories).size() == 5);
        // Tapping the video surface opens the side menu.
        a.findViewById(video_surface_frame).performClick();
        assertEquals(View.VISIBLE, a.findViewById(menu_holder).getVisibility());
        return a;
    }

    static View row(PlayerActivity a, int list, int index) {
        rows(a, list);
        return ((ViewGroup) a.findViewById(list)).getChildAt(index).findViewById(holder);
    }

    @Test
    public void sideMenuPicksCategoryAndChannelAndHidesAgain() throws Exception {
        PlayerActivity a = menu(0);
        assertEquals(List.of("Favorites", "All channels", "News", "Sports", "Kids TV"), rows(a, rv_categories));
        assertEquals(List.of("World News", "Business News", "Weather Now"), rows(a, rv_channels));
        row(a, rv_categories, 3).performClick();
        assertEquals(List.of("Football One", "Tennis Live"), rows(a, rv_channels));
        row(a, rv_channels, 1).performClick();
        assertEquals("22.ts", stream(a));
        assertEquals("TV / Sports / Tennis Live", text(a, txt_current_channel));
        // Tapping the row that is already playing closes the menu instead of restarting it.
        row(a, rv_channels, 1).performClick();  // the playing channel again: the menu closes
        assertEquals(View.GONE, a.findViewById(menu_holder).getVisibility());
        key(a, KEYCODE_DPAD_DOWN);  // zapping now runs through Sports
        // Now in Sports: DPAD_DOWN moves from 22 to 21, to the previous position.
        assertEquals("21.ts", stream(a));
    }

    @Test
    public void zappingStopsAtTheEndsAndNumberEntryIgnoresNumbersOutOfRange() throws Exception {
        signIn();
        PlayerActivity a = open(1, 0).get();
        waitFor(() -> stream(a).length() > 0);
        // Already at News position 0, DPAD_DOWN stays on 11, so zapping stops at the first
        // channel.
        key(a, KEYCODE_DPAD_DOWN);
        // PAGE_UP only scrolls the hidden channel list, so the stream stays 11 after idling.
        key(a, KEYCODE_PAGE_UP);  // pages the hidden channel list
        idle(1);
        assertEquals("11.ts", stream(a));
        key(a, KEYCODE_3);
        assertEquals("3", text(a, txt_press_holder));
        // The typed digit shows in an overlay; 2 s later it plays the third News channel and the
        // overlay hides.
        assertEquals(View.VISIBLE, a.findViewById(press_holder).getVisibility());
        idle(2);
        assertEquals("13.ts", stream(a));
        assertEquals(View.GONE, a.findViewById(press_holder).getVisibility());
        // At the last News channel DPAD_UP changes nothing; DOWN goes back to 12.
        key(a, KEYCODE_DPAD_UP);
        assertEquals("13.ts", stream(a));
        key(a, KEYCODE_DPAD_DOWN);
        assertEquals("12.ts", stream(a));
        // 4 and 0 are outside the three News channels, so the stream stays and the overlay still
        // hides.
        for (int code : new int[]{KEYCODE_4, KEYCODE_0}) {
            key(a, code);
            idle(2);
            assertEquals("12.ts", stream(a));
            assertEquals(View.GONE, a.findViewById(press_holder).getVisibility());
        }
        key(a, KEYCODE_3);  // the next entry starts afresh
        idle(2);
        assertEquals("13.ts", stream(a));
        key(a, KEYCODE_1);  // 1 and 2 are digits too
        idle(2);
        assertEquals("11.ts", stream(a));
        key(a, KEYCODE_2);
        idle(2);
        assertEquals("12.ts", stream(a));
    }

    @Test
    public void searchFiltersByNameAndABlankQueryShowsAllChannels() throws Exception {
        signIn();
        cacheChannels();  // the categories then fail: the account is refused
        AppPrefs.getPrefs(Application.getContext()).edit().putString("SP_VAR_ACTIVATION_PASSWORD", "x").apply();
        PlayerActivity a = open(1, 0).get();
        a.findViewById(video_surface_frame).performClick();
        SearchView search = a.findViewById(search_view);
        // Spaces and case are ignored, so " TENNIS " finds only "Tennis Live", and an empty query
        // lists all 7 channels.
        search.setQuery(" TENNIS ", false);
        assertEquals(List.of("Tennis Live"), rows(a, rv_channels));
        search.setQuery("", false);
        assertEquals(7, rows(a, rv_channels).size());

        // Keystrokes before the first load returns each fetch; the channels are not listed twice.
        signIn();
        new FavoritesDb(a).clearPackages();
        ChannelRepository.getInstance().addFavorite(new Favorite(0, 11, "Fav", "", "", 1));
        PlayerActivity b = open(-5, 0).get();
        b.findViewById(video_surface_frame).performClick();
        SearchView bSearch = b.findViewById(search_view);
        bSearch.setQuery("Te", false);
        bSearch.setQuery("Ten", false);
        waitFor(() -> rows(b, rv_channels).contains("Tennis Live"));
        // The sleep lets the second fetch reply too; the list must still hold "Tennis Live" once,
        // so replies do not append duplicate channels.
        Thread.sleep(500);  // the second reply
        assertEquals(List.of("Tennis Live"), rows(b, rv_channels));
    }

    @Test
    public void longPressTogglesALiveFavourite() throws Exception {
        PlayerActivity a = menu(1);
        View row = row(a, rv_channels, 1);
        // A long press on Business News (id 12) marks it as a favourite and shows its star at
        // once.
        row.performLongClick();
        assertEquals(View.VISIBLE, row.findViewById(img_favorite).getVisibility());
        row(a, rv_categories, 0).performClick();  // Favorites: the live (type 1) favourites
        assertEquals(List.of("Business News"), rows(a, rv_channels));
        row = row(a, rv_channels, 0);
        row.performLongClick();
        // A second long press, from the Favorites list, removes id 12 with type 1 and hides the
        // star.
        assertFalse(ChannelRepository.getInstance().isFavorite(12, 1));
        assertEquals(View.GONE, row.findViewById(img_favorite).getVisibility());
    }

    /** Makes every play fail, as a dead stream does; counts the plays. */
    static int[] failEveryPlay(MediaPlayer p) {
        final int[] plays = {0};
        final MediaPlayer.EventListener real = p.getEventListener();
        // Every Playing event is counted and then passed on as EncounteredError, so the activity
        // sees each attempt fail.
        p.setEventListener(e -> {
            if (e.type == Event.Playing) plays[0]++;
            real.onEvent(e.type == Event.Playing ? new Event(Event.EncounteredError) : e);
        });
        return plays;
    }

    @Test
    public void playerEventsShowTheSpinnerRetryAndGiveUpAfterTheLimit() throws Exception {
        signIn();
        PlayerActivity a = open(1, 0).get();
        waitFor(() -> stream(a).length() > 0);
        MediaPlayer p = player(a);
        View spinner = a.findViewById(videoProgressBar);
        p.stop();
        // A Buffering event shows the spinner, and play() hides it again; both happen before the
        // listener is wrapped.
        p.getEventListener().onEvent(new Event(Event.Buffering));
        assertEquals(View.VISIBLE, spinner.getVisibility());
        p.play();
        assertEquals(View.GONE, spinner.getVisibility());
        int[] plays = failEveryPlay(p);
        // The first error shows the retry toast but no play within 4 s. After that, each 1 s + 4 s
        // step adds one play, so retries come 5 s apart. After 10 retries no more plays happen in
        // 60 s, and the final toast shows.
        p.getEventListener().onEvent(new Event(Event.EncounteredError));
        assertEquals("Failed to play the channel, trying again...", ShadowToast.getTextOfLatestToast());
        idle(4);
        assertEquals(0, plays[0]);
        for (int i = 1; i <= 10; i++) {
            idle(1);
            assertEquals(i, plays[0]);
            idle(4);
        }
        idle(60);
        assertEquals(10, plays[0]);
        assertEquals("Unable to play the channel", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingAndComingBackPlaysAgainAndKeepsRetrying() throws Exception {
        signIn();
        ActivityController<PlayerActivity> c = open(1, 0);
        PlayerActivity a = c.get();
        waitFor(() -> stream(a).length() > 0);
        // Pausing and stopping the activity stops the player; restart, start and resume play the
        // same stream again.
        c.pause().stop();
        assertFalse(player(a).isPlaying());
        c.restart().start().resume();
        assertTrue(player(a).isPlaying());
        assertEquals("11.ts", stream(a));
        int[] plays = failEveryPlay(player(a));
        player(a).getEventListener().onEvent(new Event(Event.EncounteredError));
        // After coming back, the error retry still runs: one play within 5 s.
        idle(5);
        assertEquals(1, plays[0]);
    }

    @Test
    public void fullscreenToggleSetsTheDisplayRatio() throws Exception {
        signIn();
        PlayerActivity a = open(1, 0).get();
        DisplayMetrics m = new DisplayMetrics();
        a.getWindowManager().getDefaultDisplay().getRealMetrics(m);
        // The full-screen ratio is the real display's width and height in pixels, written as
        // "w:h".
        String display = m.widthPixels + ":" + m.heightPixels;
        assertEquals(display, player(a).getAspectRatio());
        a.findViewById(video_surface_frame).performClick();  // the menu and the small video box
        // Opening the menu sets a fixed ratio for the small video box; Back closes the menu and
        // restores the display ratio.
        assertEquals("900:507", player(a).getAspectRatio());
        key(a, KEYCODE_BACK);
        assertEquals(display, player(a).getAspectRatio());
    }
}
