/*
 * Tests the playlist path: a link typed into the chooser opens NChannelsActivity, whose download
 * is parsed by M3uParser into a channel grid. Tapping a cell starts VideoActivity, and its libVLC
 * player is inspected by reflection. The file also covers MasterActivity's category grid for a
 * signed-in account, and M3uParser's rules on in-memory streams. playlist writes a temporary file
 * and returns its file: URI. grid waits for the adapter count, lays the list out by hand and
 * asserts every cell is attached. tapAndPlay returns the played URI.
 */
package ps.intro.promhd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.videolan.libvlc.MediaPlayer;

import ps.intro.myhdtv.R;
import ps.intro.promhd.data.ChannelRepository;
import ps.intro.promhd.data.model.Favorite;
import ps.intro.promhd.ui.activity.M3UListActivity;
import ps.intro.promhd.ui.activity.MasterActivity;
import ps.intro.promhd.ui.activity.NChannelsActivity;
import ps.intro.promhd.ui.activity.VideoActivity;

/** Job 2 (an m3u link from the chooser), MasterActivity's category grid, and M3uParser's rules. */
public class M3uTest extends AppTestBase {

    private static String playlist(String text) throws Exception {
        // The file is deleted when the JVM exits, and its file: URI is what gets typed into the
        // chooser.
        File file = File.createTempFile("list", ".m3u");
        file.deleteOnExit();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file.toURI().toString();
    }

    /** Types the link into the chooser, clicks activate and starts the NChannelsActivity it asks for. */
    private static NChannelsActivity openFromChooser(String link) {
        M3UListActivity chooser = Robolectric.buildActivity(M3UListActivity.class).setup().get();
        ((EditText) chooser.findViewById(R.id.txt_m3u_list)).setText(link);
        chooser.findViewById(R.id.btn_activate).performClick();
        // The started intent is passed to NChannelsActivity unchanged, so the link travels in its
        // extras.
        Intent intent = shadowOf(chooser).getNextStartedActivity();
        return Robolectric.buildActivity(NChannelsActivity.class, intent).setup().get();
    }

    /** Lays out the grid and returns its cells once it shows `count` channels. */
    private static RecyclerView grid(Activity activity, int id, int count) throws Exception {
        RecyclerView grid = activity.findViewById(id);
        waitFor(() -> grid.getAdapter().getItemCount() == count);
        // 4000 px tall so that all count cells are attached; the check below fails if any cell is
        // left off screen.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 4000);
        assertEquals(count, grid.getChildCount());
        return grid;
    }

    private static String cellName(RecyclerView grid, int i) {
        return ((TextView) grid.getChildAt(i).findViewById(R.id.txt_item_name)).getText().toString();
    }

    /** Taps a cell and starts the activity it asked for; returns that activity's player URI. */
    private static String tapAndPlay(Activity activity, RecyclerView grid, int i) throws Exception {
        grid.getChildAt(i).findViewById(R.id.holder).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), intent.getComponent().getClassName());
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
        Field field = VideoActivity.class.getDeclaredField("mediaPlayer");
        field.setAccessible(true);
        MediaPlayer player = (MediaPlayer) field.get(video);
        // The player must already be playing, not just loaded, before its URI is returned.
        assertTrue(player.isPlaying());
        return player.getMedia().getUri().toString();
    }

    @Test
    public void m3uLinkFromTheChooserShowsItsChannelsAndPlaysTheTappedOne() throws Exception {
        // A pipe: the download waits until the screen is up and the playlist is written.
        File pipe = File.createTempFile("list", ".m3u");
        // The regular temp file is removed first, because mkfifo fails if the path already exists.
        pipe.delete();
        pipe.deleteOnExit();
        new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor();
        NChannelsActivity activity = openFromChooser(pipe.toURI().toString());
        // Files.write opens the pipe for writing, which releases the blocked download.
        Files.write(pipe.toPath(), ("#EXTM3U\n"
                + "#EXTINF:-1 tvg-id=\"a\" tvg-logo=\"http://localhost:1/a.png\",Alpha TV\nhttp://localhost:1/alpha.ts\n"
                + "#EXTINF:-1,Beta\nhttp://localhost:1/beta.m3u8\n").getBytes(StandardCharsets.UTF_8));
        Thread.sleep(300);  // the parse runs meanwhile; the main thread, not idled, sees no change
        // The main looper was not idled during the sleep, so a count of zero shows the adapter is
        // only updated through the main thread.
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.rv_channels)).getAdapter().getItemCount());
        // The spinner going GONE marks the end of the load.
        waitFor(() -> activity.findViewById(R.id.channels_pbar).getVisibility() == View.GONE);
        RecyclerView grid = grid(activity, R.id.rv_channels, 2);
        assertEquals("Alpha TV", cellName(grid, 0));
        assertEquals("Beta", cellName(grid, 1));
        // A successful load must show no toast at all.
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals("http://localhost:1/beta.m3u8", tapAndPlay(activity, grid, 1));
    }

    @Test
    public void unreadableLinkAndEmptyPlaylistShowTheirToasts() throws Exception {
        openFromChooser(new File("/nonexistent/list.m3u").toURI().toString());
        // showedToast matches any toast shown so far, not only the latest one.
        waitFor(() -> ShadowToast.showedToast("Failed to parse the m3u file"));
        // reset clears the recorded toasts, so the count below covers only the empty playlist.
        ShadowToast.reset();
        // A header and a comment yield zero entries, which must give "No channels" and exactly one
        // toast.
        openFromChooser(playlist("#EXTM3U\n# nothing here\n"));
        waitFor(() -> "No channels".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void masterCategoryGridOpensEachCategorysChannels() throws Exception {
        signIn();
        // A live favourite (type 1) with stream id 11 is added through the repository singleton.
        ChannelRepository.getInstance().addFavorite(new Favorite(0, 11, "Fav News", "", host + "/live/demo/demo123/11.ts", 1));
        MasterActivity master = Robolectric.buildActivity(MasterActivity.class).setup().get();
        RecyclerView categories = grid(master, R.id.rv_categories, 5);
        String[] names = {"Favorites", "All channels", "News", "Sports", "Kids TV"};
        // Expected channels per category: Favorites holds the single favourite, and All channels
        // is 7 = 3 News + 2 Sports + 2 Kids TV.
        int[] counts = {1, 7, 3, 2, 2};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], cellName(categories, i));
            categories.getChildAt(i).findViewById(R.id.holder).performClick();
            Intent intent = shadowOf(master).getNextStartedActivity();
            NChannelsActivity activity = Robolectric.buildActivity(NChannelsActivity.class, intent).setup().get();
            RecyclerView grid = grid(activity, R.id.rv_channels, counts[i]);
            // Position 0 plays the favourite's stored URL; position 3 (Sports) plays its second
            // channel, stream 22.
            if (i == 0) {
                assertEquals("Fav News", cellName(grid, 0));
                assertEquals(host + "/live/demo/demo123/11.ts", tapAndPlay(activity, grid, 0));
            } else if (i == 3) {
                assertEquals(host + "/live/demo/demo123/22.ts", tapAndPlay(activity, grid, 1));
            }
        }
    }

    private static List<M3uParser.M3uEntry> parse(String text) throws Exception {
        return new M3uParser().parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void parserReadsAttributesTitlesAndUrlsAndSkipsWhatIsNotAnEntry() throws Exception {
        // Three entries are expected. The first EXTINF's title is taken after the comma that
        // closes the attributes, so the quoted "A, B" does not split it, while the title keeps its
        // own comma. Blank lines, "# a comment" and EXTVLCOPT are skipped, and the URL is trimmed
        // of spaces. CRLF endings are stripped. "Lost" gets no URL before the next EXTINF and
        // "Trailing" none before the end, so both are dropped. A missing logo reads as "".
        List<M3uParser.M3uEntry> entries = parse("#EXTM3U x-tvg-url=\"http://e/epg.xml\"\n\n"
                + "#EXTINF:-1 tvg-name=\"A, B\" tvg-logo=\"http://l/a.png\" group-title=\"News\",News, Weather & More\n"
                + "\n# a comment\n#EXTVLCOPT:http-user-agent=X\n  http://s/1.ts  \n"
                + "#EXTINF:0,No Logo\r\nhttp://s/2.ts\r\n"
                + "#EXTINF:-1 tvg-logo=\"http://l/lost.png\",Lost\n"
                + "#EXTINF:-1,Kept\nhttp://s/3.ts\n"
                + "#EXTINF:-1,Trailing\n");
        assertEquals(3, entries.size());
        assertEquals("News, Weather & More", entries.get(0).getName());
        assertEquals("http://l/a.png", entries.get(0).getLogo());
        assertEquals("http://s/1.ts", entries.get(0).getUrl());
        assertEquals("No Logo", entries.get(1).getName());
        assertEquals("", entries.get(1).getLogo());
        assertEquals("http://s/2.ts", entries.get(1).getUrl());
        assertEquals("Kept", entries.get(2).getName());
        assertEquals("", entries.get(2).getLogo());
        assertEquals("http://s/3.ts", entries.get(2).getUrl());
    }
}
