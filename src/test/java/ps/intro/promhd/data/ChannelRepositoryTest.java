/*
 * Checks ChannelRepository through its callback API against the test server at host. It covers
 * which categories each section lists, what the ids -1, -2 and -5 select, when the FavoritesDb
 * cache answers instead of the server, that favourites are kept per item and type, and that an
 * HTTP error reaches onFailure. call turns any callback interface into a single result: a dynamic
 * proxy stores the first argument of whichever method fires, then the test waits for one slot and
 * returns it. ids maps the returned items to their numeric ids, so results compare as plain lists.
 */
package ps.intro.promhd.data;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Test;

import ps.intro.promhd.AppPrefs;
import ps.intro.promhd.AppTestBase;
import ps.intro.promhd.Application;
import ps.intro.promhd.data.ChannelRepository.*;
import ps.intro.promhd.data.model.*;

/** The repository's rules: sections, ids -1/-2/-5, the caches, favourites by type, errors. */
public class ChannelRepositoryTest extends AppTestBase {

    /** Runs the request; returns what reached the callback's onSuccess or onFailure. */
    private static <T> Object call(Class<T> type, Consumer<T> request) throws InterruptedException {
        // Slot 0 holds the onSuccess value; slot 1 holds whatever any other callback method
        // receives.
        Object[] out = new Object[2];
        request.accept(type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, args) -> {
            // Takes each callback method's result from its first argument.
            out[m.getName().equals("onSuccess") ? 0 : 1] = args[0];
            return null;
        })));
        waitFor(() -> out[0] != null || out[1] != null);
        // A failure wins if both slots are filled.
        return out[1] != null ? out[1] : out[0];
    }

    private static List<Integer> ids(Object items) throws Exception {
        List<Integer> ids = new ArrayList<>();
        // The id comes from a public field by reflection: itemId for a Favorite, id for everything
        // else, so channels, categories, movies and series all work.
        for (Object item : (List<?>) items) ids.add(item.getClass().getField(item instanceof Favorite ? "itemId" : "id").getInt(item));
        return ids;
    }

    @Test
    public void sectionsListTheirOwnCategoriesAfterFavorites() throws Exception {
        signIn();
        ChannelRepository repo = ChannelRepository.getInstance();
        // Each section starts with -5, then only its own categories, e.g. movies 20 and 21.
        assertEquals(Arrays.asList(-5, 20, 21), ids(call(VodCategoriesCallback.class, repo::getMovieCategories)));
        assertEquals(Arrays.asList(-5, 22), ids(call(VodCategoriesCallback.class, repo::getMusicCategories)));
        assertEquals(Arrays.asList(-5, 23), ids(call(VodCategoriesCallback.class, repo::getQuranCategories)));
        assertEquals(Arrays.asList(-5, 24), ids(call(VodCategoriesCallback.class, repo::getKidsCategories)));
        assertEquals(Arrays.asList(-5, 25), ids(call(VodCategoriesCallback.class, repo::getNetflixCategories)));
        assertEquals(Arrays.asList(-5, 40, 41), ids(call(SeriesCategoriesCallback.class, repo::getSeriesCategories)));
    }

    @Test
    public void allNewestCategoryAndFavoriteIdsSelectTheirItems() throws Exception {
        signIn();
        ChannelRepository repo = ChannelRepository.getInstance();
        // -1 gives every movie, and -2 gives the same four in a different order.
        assertEquals(Arrays.asList(201, 202, 211, 212), ids(call(MoviesCallback.class, cb -> repo.getMovies(-1, cb))));
        assertEquals(Arrays.asList(201, 211, 212, 202), ids(call(MoviesCallback.class, cb -> repo.getMovies(-2, cb))));
        assertEquals(Arrays.asList(251, 252), ids(call(MoviesCallback.class, cb -> repo.getNetflixItems(-2, cb))));
        assertEquals(Arrays.asList(401, 411, 402), ids(call(SeriesCallback.class, cb -> repo.getSeries(-2, cb))));
        // -1 for channels gives all seven, across the three categories.
        assertEquals(Arrays.asList(11, 12, 13, 21, 22, 31, 32), ids(call(ChannelsCallback.class, cb -> repo.getChannels(-1, cb))));
        List<?> sports = (List<?>) call(ChannelsCallback.class, cb -> repo.getChannels(2, cb));
        assertEquals(Arrays.asList(21, 22), ids(sports));
        // A channel URL is built as host/live/demo/demo123/<id>.ts.
        assertEquals(host + "/live/demo/demo123/21.ts", ((Channel) sports.get(0)).url);
        repo.addFavorite(new Favorite(0, 12, "Business News", "", "u12", 1));
        // -5 returns the favourite channels, and the URL comes from the Favorite ("u12") rather
        // than being built.
        List<?> live = (List<?>) call(ChannelsCallback.class, cb -> repo.getChannels(-5, cb));
        assertEquals(Collections.singletonList(12), ids(live));
        assertEquals("u12", ((Channel) live.get(0)).url);
    }

    @Test
    public void cacheAnswersUnlessRefreshIsAsked() throws Exception {
        signIn();
        ChannelRepository repo = ChannelRepository.getInstance();
        FavoritesDb db = new FavoritesDb(Application.getContext());
        // Ids 9 and 99 are not on the server, so getting them back shows the answer came from the
        // cache.
        db.saveCategories(Collections.singletonList(new Category(9, "Stale", "", 0, 0, 0, null)));
        db.saveChannels(Collections.singletonList(new Channel(99, "Stale", "", 9, "", 0, false)));
        assertEquals(Collections.singletonList(9), ids(call(CategoriesCallback.class, cb -> repo.getCategories(cb, false))));
        assertEquals(Collections.singletonList(99), ids(call(ChannelsCallback.class, cb -> repo.getChannels(9, cb))));
        // Refresh fetches categories 1, 2 and 3 from the server and overwrites the cached ones.
        assertEquals(Arrays.asList(1, 2, 3), ids(call(CategoriesCallback.class, cb -> repo.getCategories(cb, true))));
        assertEquals(Arrays.asList(1, 2, 3), ids(db.getCachedCategories()));
        assertEquals(7, ids(call(ChannelsCallback.class, cb -> repo.getAllChannels(cb, true))).size());
        assertEquals(7, db.getCachedChannels().size());
    }

    @Test
    public void favoritesAreKeptByType() throws Exception {
        // No sign-in here; the favourites calls in this test work without it.
        ChannelRepository repo = ChannelRepository.getInstance();
        repo.addFavorite(new Favorite(0, 401, "City Lights", "", "", 3));
        repo.addFavorite(new Favorite(0, 401, "Movie 401", "", "", 2));
        // Adding item 401 with type 3 a second time keeps one entry.
        repo.addFavorite(new Favorite(0, 401, "City Lights", "", "", 3));
        assertEquals(Collections.singletonList(401), ids(call(FavoritesCallback.class, cb -> repo.getFavorites(2, cb))));
        repo.removeFavorite(401, 2);
        assertFalse(repo.isFavorite(401, 2));
        // Removing the type 2 entry leaves the type 3 entry with the same item id.
        assertEquals(Collections.singletonList(401), ids(call(FavoritesCallback.class, cb -> repo.getFavorites(3, cb))));
    }

    @Test
    public void serverErrorReachesOnFailure() throws Exception {
        signIn();
        ChannelRepository repo = ChannelRepository.getInstance();
        // Pointing the video host at /gone makes the server answer 404, and the exception message
        // carries that code.
        AppPrefs.getPrefs(Application.getContext()).edit().putString("SP_VAR_VIDEO_HOST", host + "/gone").apply();
        Object notFound = call(CategoriesCallback.class, cb -> repo.getCategories(cb, true));
        assertTrue(((Exception) notFound).getMessage().contains("404"));
    }
}
