/*
 * Drives VideoActivity under Robolectric in live mode, opened with CATEGORY_ID and CHANNEL_ID
 * extras, and in movie mode (MODE 1 with MOVIE_URL) for the aspect-ratio cases. startLive signs
 * in, builds the activity and waits for the info bar. press sends down/up pairs and then advances
 * the main looper, so posted work runs before the next check. assertPlaying reads the private
 * mediaPlayer field by reflection and compares its media URI with the live URL built from host and
 * the stream id. The MusicVolume shadow is installed only for the volume test.
 */
package ps.intro.promhd;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioManager;
import org.videolan.libvlc.MediaPlayer;

import ps.intro.myhdtv.R;
import ps.intro.promhd.data.ChannelRepository;
import ps.intro.promhd.data.model.Favorite;
import ps.intro.promhd.ui.activity.VideoActivity;

/** VideoActivity live mode (side lists, zapping, numbers, 0 key, volume, tracks) and the "ar" setting. */
public class VideoActivityTest extends AppTestBase {
    /**
     * Set by startLive or directly by a test; press, text and assertPlaying read it, so they must
     * come after it is set.
     */
    private VideoActivity activity;

    /** Robolectric leaves adjustVolume undone; with no media session Android adjusts music. */
    @Implements(AudioManager.class)
    public static class MusicVolume extends ShadowAudioManager {
        @Implementation
        protected void adjustVolume(int direction, int flags) {
            // Routing the call to STREAM_MUSIC lets the test read the change back with
            // getStreamVolume, e.g. 5 to 6 and back to 5.
            adjustStreamVolume(AudioManager.STREAM_MUSIC, direction, flags);
        }
    }

    /**
     * Reads the field each time it is called, because switching channels replaces the player; a
     * test that keeps an older result, as the zapping test does, holds the previous instance.
     */
    static MediaPlayer player(VideoActivity activity) throws ReflectiveOperationException {
        Field field = VideoActivity.class.getDeclaredField("mediaPlayer");
        field.setAccessible(true);
        return (MediaPlayer) field.get(activity);
    }

    private void startLive(int categoryId, int channelIndex) throws Exception {
        signIn();
        activity = Robolectric.buildActivity(VideoActivity.class, new Intent(Application.getContext(), VideoActivity.class)
                .putExtra("CATEGORY_ID", categoryId).putExtra("CHANNEL_ID", channelIndex)).setup().get();
        // A visible info bar is taken as the point where the channel has loaded.
        waitFor(() -> activity.findViewById(R.id.info_bar).getVisibility() == View.VISIBLE);
    }

    private void assertPlaying(int streamId) throws Exception {
        // The expected URI is host, then /live/demo/demo123/, then the stream id with .ts, e.g.
        // stream 11 gives host/live/demo/demo123/11.ts.
        assertEquals(host + "/live/demo/demo123/" + streamId + ".ts", player(activity).getMedia().getUri().toString());
    }

    private void press(int... keyCodes) {
        for (int code : keyCodes) {
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        }
        // 500 ms lets short delayed work run; number entry needs longer, so those tests idle a
        // further 2 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String row(RecyclerView list, int position) {
        // getChildAt counts laid-out rows only, so a position works only while that row is on
        // screen.
        return ((TextView) list.getChildAt(position).findViewById(R.id.txt_channel_name)).getText().toString();
    }

    @Test
    public void firstStartPlaysTheChannelAndTheSideListsSwitchIt() throws Exception {
        startLive(1, 0);  // empty cache: the categories arrive after onResume
        // Category 1 holds streams 11, 12 and 13, so channel index 0 is 11.
        assertPlaying(11);
        assertEquals("World News", text(R.id.txt_channel));
        // Centre opens the side lists, which the back press later hides again.
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        RecyclerView categories = activity.findViewById(R.id.rv_categories);
        RecyclerView channels = activity.findViewById(R.id.rv_channels);
        assertEquals("Favorites", row(categories, 0));
        assertEquals("Sports", row(categories, 2));
        categories.getChildAt(2).performClick();
        // The Sports channels load after the click; their count of two shows the list has been
        // replaced.
        waitFor(() -> channels.getChildCount() == 2);
        assertEquals("Sports", text(R.id.txt_category));
        assertEquals("Tennis Live", row(channels, 1));
        channels.getChildAt(1).performClick();
        assertPlaying(22);
        press(KeyEvent.KEYCODE_BACK);
        // Back closes the side lists while the activity keeps playing.
        assertEquals(View.GONE, activity.findViewById(R.id.list_holder).getVisibility());

        startLive(1, 2);  // now the categories come from the cache
        // Index 2 in category 1 is stream 13.
        assertPlaying(13);
        assertEquals("News", text(R.id.txt_category));
    }

    @Test
    public void favouritesCategoryPlaysTheFavouriteAtTheIndex() throws Exception {
        // Favourites are added as 21 then 12, so index 1 under CATEGORY_ID -1 picks stream 12.
        ChannelRepository.getInstance().addFavorite(new Favorite(0, 21, "Football One", "", "", 1));
        ChannelRepository.getInstance().addFavorite(new Favorite(0, 12, "News Two", "", "", 1));
        startLive(-1, 1);
        assertPlaying(12);
        assertEquals("Favorites", text(R.id.txt_category));
    }

    @Test
    public void zappingStopsAtTheEndsAndZeroSwitchesBackAndForth() throws Exception {
        startLive(1, 1);
        MediaPlayer first = player(activity);
        // Starting at index 1 (stream 12), up moves to 13.
        press(KeyEvent.KEYCODE_DPAD_UP);
        assertPlaying(13);
        assertEquals(null, first.getEventListener());  // the switch released the previous player
        press(KeyEvent.KEYCODE_DPAD_UP);  // the last channel: no wrap
        assertPlaying(13);
        // 0 returns to the channel played before (12); pressing it again goes back to 13.
        press(KeyEvent.KEYCODE_0);
        assertPlaying(12);
        press(KeyEvent.KEYCODE_0);
        assertPlaying(13);
        // From 13, two downs reach 11 and the third stays there: no wrap at the start either.
        press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN);
        assertPlaying(11);
    }

    @Test
    public void numberEntryPlaysUpToTheLastChannelAndIgnoresOutOfRange() throws Exception {
        startLive(1, 0);
        press(KeyEvent.KEYCODE_3);
        // The digit first shows in press_holder; the channel changes only after the 2 s idle.
        assertEquals("3", text(R.id.txt_press_holder));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // 3 is the third and last channel of the category, so stream 13 plays.
        assertPlaying(13);  // the last of three
        press(KeyEvent.KEYCODE_1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertPlaying(11);
        press(KeyEvent.KEYCODE_4);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // 4 is past the three channels, so stream 11 keeps playing and the holder is hidden.
        assertPlaying(11);
        assertEquals(View.GONE, activity.findViewById(R.id.press_holder).getVisibility());
    }

    @Test
    @Config(shadows = MusicVolume.class)
    public void volumeButtonsAndTheAudioTrackDialog() throws Exception {
        // Before any player exists (the channels are refused): no crash, and no tracks to pick.
        signIn();
        AppPrefs.getPrefs(Application.getContext()).edit().putString("SP_VAR_ACTIVATION_PASSWORD", "x").apply();
        activity = Robolectric.buildActivity(VideoActivity.class, new Intent(Application.getContext(), VideoActivity.class)
                .putExtra("CATEGORY_ID", 1).putExtra("CHANNEL_ID", 0)).setup().get();
        // PLAY_PAUSE with no player must not crash; DEL opens the audio-track choice, which falls
        // back to a message.
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_DEL);
        assertEquals("No audio tracks available", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Without the reset, the later message check could pass on this old dialog.
        ShadowAlertDialog.reset();

        startLive(1, 0);
        AudioManager audio = (AudioManager) activity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        // Starting at 5 leaves room to step both up and down.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        activity.findViewById(R.id.btn_volup).performClick();
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        activity.findViewById(R.id.btn_voldown).performClick();
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        press(KeyEvent.KEYCODE_DEL);
        assertEquals("No audio tracks available", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Track ids 1, 2 and 7 differ from list positions 0, 1 and 2, so picking position 2 must
        // select id 7, proving the choice goes through the id.
        player(activity).setAudioTracks(new MediaPlayer.TrackDescription(1, "English"),
                new MediaPlayer.TrackDescription(2, "French"), new MediaPlayer.TrackDescription(7, "Arabic"));
        press(KeyEvent.KEYCODE_DEL);
        // The track picker is looked up by its fragment tag "tracks".
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("tracks")).getDialog();
        assertEquals(3, dialog.getListView().getAdapter().getCount());
        assertEquals("Arabic", dialog.getListView().getAdapter().getItem(2));
        dialog.getListView().performItemClick(null, 2, 2);
        assertEquals(7, player(activity).getAudioTrack());
    }

    @Test
    public void aspectRatioSettingSizesTheSurface() {
        // Robolectric's screen is 320x470 px; on a landscape 640x360 one 4:3 fits the height.
        String[][] cases = {{"", "320x180"}, {"16:9", "320x180"}, {"4:3", "320x240"}, {"0:0", "320x470"}, {"4:3", "480x360"}};
        for (String[] c : cases) {
            // The qualifiers stay in force for the rest of the test, so this case has to come
            // last.
            if (c[1].equals("480x360")) RuntimeEnvironment.setQualifiers("w640dp-h360dp-land-mdpi");
            // Written before the activity is built, because the size is checked right after setup.
            AppPrefs.getPrefs(Application.getContext()).edit().putString("ar", c[0]).apply();
            activity = Robolectric.buildActivity(VideoActivity.class, new Intent(Application.getContext(), VideoActivity.class)
                    .putExtra("MODE", 1).putExtra("MOVIE_URL", host + "/movie/demo/demo123/201.mp4")).setup().get();
            ViewGroup.LayoutParams size = activity.findViewById(R.id.surface).getLayoutParams();
            // c[0] is the failure message, naming the setting that gave the wrong size.
            assertEquals(c[0], c[1], size.width + "x" + size.height);
        }
    }
}
