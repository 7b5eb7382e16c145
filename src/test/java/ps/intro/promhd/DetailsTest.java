/*
 * Robolectric tests of the movie and series detail screens, run against the server that
 * AppTestBase starts. open signs in, builds the activity with its id extra and waits until the
 * title is filled or an error dialog appears. played follows the next started intent into
 * VideoActivity and reads the URI its player holds. The favorite test also checks that the state
 * persists across new activity instances through ChannelRepository.
 */
package ps.intro.promhd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ps.intro.myhdtv.R;
import ps.intro.promhd.data.ChannelRepository;
import ps.intro.promhd.ui.activity.MovieDetailsActivity;
import ps.intro.promhd.ui.activity.SeriesDetailsActivity;
import ps.intro.promhd.ui.activity.VideoActivity;

/** MovieDetailsActivity and SeriesDetailsActivity, started as LiveActivity starts them. */
public class DetailsTest extends AppTestBase {
    /**
     * signIn runs first so the screen's requests carry the demo account; setup drives create,
     * start and resume, which sends the info request.
     */
    private static <T extends Activity> T open(Class<T> type, String idKey, int id) throws Exception {
        signIn();
        T activity = Robolectric.buildActivity(type, new Intent(Application.getContext(), type).putExtra(idKey, id)).setup().get();
        // Waiting on either condition lets the failure test return as well, since a missing item
        // never fills the title.
        waitFor(() -> text(activity, R.id.txt_title).length() > 0 || ShadowAlertDialog.getLatestAlertDialog() != null);
        return activity;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Follows the screen to VideoActivity and returns what its player plays. */
    private static String played(Activity from) throws Exception {
        // getNextStartedActivity removes the intent it returns, so each call sees only what was
        // started since the last one.
        Intent intent = shadowOf(from).getNextStartedActivity();
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
        // The player must already be playing after setup; its media URI is read only after that
        // check.
        assertTrue(VideoActivityTest.player(video).isPlaying());
        return VideoActivityTest.player(video).getMedia().getUri().toString();
    }

    @Test
    public void movieShowsItsInfoAndPlays() throws Exception {
        MovieDetailsActivity movie = open(MovieDetailsActivity.class, "MOVIE_ID", 201);
        assertEquals("Fast Road", text(movie, R.id.txt_title));
        assertEquals("Action", text(movie, R.id.txt_genres));
        assertEquals("7.5", text(movie, R.id.txt_rating));
        movie.findViewById(R.id.btn_play).performClick();
        // The expected URL is host, then /movie, the signed-in user and password, and the id 201
        // with .mp4.
        assertEquals(host + "/movie/demo/demo123/201.mp4", played(movie));
    }

    @Test
    public void trailerOpensYouTubeThenTheWebPageThenAToast() throws Exception {
        MovieDetailsActivity movie = open(MovieDetailsActivity.class, "MOVIE_ID", 201);
        View trailer = movie.findViewById(R.id.btn_trailer);
        trailer.performClick();
        // With no package checks yet, the first click's vnd.youtube URI counts as started.
        assertEquals("vnd.youtube:trailer201", shadowOf(movie).getNextStartedActivity().getDataString());

        // From here Robolectric refuses intents that no activity resolves, so the vnd.youtube
        // intent now fails.
        shadowOf(movie.getApplication()).checkActivities(true);  // no YouTube app now
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=trailer201"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        // Registering a browser for the web URL lets the second click fall back to the watch page.
        shadowOf(movie.getPackageManager()).addResolveInfoForIntent(web, browser);
        trailer.performClick();
        assertEquals(web.getData(), shadowOf(movie).getNextStartedActivity().getData());
        // With the browser removed, neither intent resolves, so the third click ends in the toast.
        shadowOf(movie.getPackageManager()).removeResolveInfosForIntent(web, "browser");
        trailer.performClick();
        assertEquals("Can't open the trailer", ShadowToast.getTextOfLatestToast());

        // Movie 202 has no trailer, so its button is hidden.
        assertEquals(View.GONE, open(MovieDetailsActivity.class, "MOVIE_ID", 202).findViewById(R.id.btn_trailer).getVisibility());
    }

    @Test
    public void infoThatCannotBeLoadedShowsTheErrorDialog() throws Exception {
        open(MovieDetailsActivity.class, "MOVIE_ID", 999);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Error", shadowOf(dialog).getTitle().toString());
        // The failure's message reaches the dialog unchanged, under the "Error" title.
        assertEquals("Movie 999 not found", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void seriesShowsItsEpisodesAndPlaysOne() throws Exception {
        SeriesDetailsActivity series = open(SeriesDetailsActivity.class, "SERIES_ID", 401);
        assertEquals("City Lights", text(series, R.id.txt_title));
        RecyclerView episodes = series.findViewById(R.id.rv_episodes);
        // Both episodes of series 401 are laid out as rows; the second row's text is its title.
        assertEquals(2, episodes.getChildCount());
        assertEquals("City Lights S01E02", ((TextView) episodes.getChildAt(1)).getText().toString());
        episodes.getChildAt(1).performClick();
        // The episode's own id, 4012, forms the file name, and the path segment is /series rather
        // than /movie.
        assertEquals(host + "/series/demo/demo123/4012.mp4", played(series));
    }

    @Test
    public void favouriteTogglesUseType2ForMoviesAnd3ForSeriesAndLastAcrossStarts() throws Exception {
        ChannelRepository repository = ChannelRepository.getInstance();
        Activity movie = open(MovieDetailsActivity.class, "MOVIE_ID", 201);
        Activity series = open(SeriesDetailsActivity.class, "SERIES_ID", 401);
        movie.findViewById(R.id.btn_favorite).performClick();
        series.findViewById(R.id.btn_favorite).performClick();
        assertTrue(repository.isFavorite(201, 2) && repository.isFavorite(401, 3));
        assertFalse(repository.isFavorite(201, 3) || repository.isFavorite(401, 2));
        assertEquals("Remove from favorites", text(series, R.id.btn_favorite));
        // A fresh movie screen reads the stored favorite in onStart and so offers removal.
        Activity again = open(MovieDetailsActivity.class, "MOVIE_ID", 201);
        assertEquals("Remove from favorites", text(again, R.id.btn_favorite));
        again.findViewById(R.id.btn_favorite).performClick();
        // The series screen's second click removes type 3 because its isFavorite flag was set by
        // the first click.
        series.findViewById(R.id.btn_favorite).performClick();
        assertFalse(repository.isFavorite(201, 2) || repository.isFavorite(401, 3));
        assertEquals("Add to favorites", text(again, R.id.btn_favorite));
    }
}
