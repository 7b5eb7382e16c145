/*
 * Turns the content server's player API replies into model lists for the screens, and keeps live
 * data and favourites in FavoritesDb. Each network call goes through getArray or getObject. These
 * build a path from the stored account with path(), hand it to ActivationManager, and pass a reply
 * to a handler, or send an error or JSONException to the caller's onFailure. Live categories and
 * channels come from the database cache unless a refresh is requested or the cache is empty, and
 * each fresh list replaces the cache. VOD items are sorted into sections by words in their
 * category names. Negative ids select a whole section, the ten newest items, or the live
 * favourites.
 */
package ps.intro.promhd.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import ps.intro.myhdtv.R;
import ps.intro.promhd.ActivationManager;
import ps.intro.promhd.AppPrefs;
import ps.intro.promhd.Application;
import ps.intro.promhd.data.model.Category;
import ps.intro.promhd.data.model.Channel;
import ps.intro.promhd.data.model.Favorite;
import ps.intro.promhd.data.model.MovieInfo;
import ps.intro.promhd.data.model.SeriesCategoryItem;
import ps.intro.promhd.data.model.SeriesItem;
import ps.intro.promhd.data.model.VodCategoryItem;

/**
 * The content of the screens: live, VOD and series from the content server's player API
 * (with the host and account that activation stored), the live caches and the favourites.
 * Network answers arrive on the main thread; cache and favourite answers at once.
 */
public class ChannelRepository {

    // VOD sections: the categories whose name holds the word; movies are the categories of no other section.
    private static final String MOVIES = "";
    /**
     * SECTIONS holds every section word except movies, and inSection uses it so that movies are
     * only the categories that match no other section; a new section needs its word added here.
     */
    private static final String MUSIC = "music";
    private static final String QURAN = "quran";
    private static final String KIDS = "kids";
    private static final String NETFLIX = "netflix";
    private static final String[] SECTIONS = {MUSIC, QURAN, KIDS, NETFLIX};
    /**
     * Caps the -2 newest lists in select at ten items.
     */
    private static final int NEWEST_COUNT = 10;

    /**
     * The one shared repository; getInstance creates it on first use.
     */
    private static ChannelRepository instance;
    private final Context context;
    private final FavoritesDb db;

    private ChannelRepository(Context context) {
        this.context = context;
        this.db = new FavoritesDb(context);
    }

    /**
     * Built on the first call with Application's context, which Application.onCreate sets, so this
     * must not run before that.
     */
    public static ChannelRepository getInstance() {
        if (instance == null) {
            instance = new ChannelRepository(Application.getContext());
        }
        return instance;
    }

    /**
     * Each callback receives onSuccess with the result, or onFailure with either the converted
     * server error or a JSONException raised while reading the reply.
     */
    public interface CategoriesCallback {
        void onSuccess(List<Category> categories);
        void onFailure(Exception e);
    }

    public interface ChannelsCallback {
        void onSuccess(List<Channel> channels);
        void onFailure(Exception e);
    }

    public interface MoviesCallback {
        void onSuccess(List<MovieInfo> movies);
        void onFailure(Exception e);
    }

    public interface SeriesCallback {
        void onSuccess(List<SeriesItem> series);
        void onFailure(Exception e);
    }

    public interface FavoritesCallback {
        void onSuccess(List<Favorite> favorites);
        void onFailure(Exception e);
    }

    public interface VodCategoriesCallback {
        void onSuccess(List<VodCategoryItem> categories);
        void onFailure(Exception e);
    }

    public interface SeriesCategoriesCallback {
        void onSuccess(List<SeriesCategoryItem> categories);
        void onFailure(Exception e);
    }

    public interface MovieInfoCallback {
        void onSuccess(MovieInfo movie);
        void onFailure(Exception e);
    }

    public interface SeriesInfoCallback {
        void onSuccess(SeriesItem series);
        void onFailure(Exception e);
    }

    // ---- Live ----

    public void getCategories(final CategoriesCallback cb, boolean refresh) {
        // Without refresh, a non-empty cache answers at once. An empty cache counts as a miss, so
        // a server with no categories is asked again on every call.
        if (!refresh) {
            List<Category> cached = db.getCachedCategories();
            if (!cached.isEmpty()) {
                cb.onSuccess(cached);
                return;
            }
        }
        getArray("get_live_categories", array -> {
            List<Category> categories = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                // Only the id and name come from the reply; the image is left empty, and Category
                // does not keep the remaining constructor arguments.
                categories.add(new Category(o.optInt("category_id"), o.optString("category_name"), "", 0, 0, 0, null));
            }
            // Saving replaces the whole cached table, so a refresh drops categories the server no
            // longer lists.
            db.saveCategories(categories);
            cb.onSuccess(categories);
        }, cb::onFailure);
    }

    public void getAllChannels(final ChannelsCallback cb, boolean refresh) {
        if (!refresh) {
            List<Channel> cached = db.getCachedChannels();
            if (!cached.isEmpty()) {
                cb.onSuccess(cached);
                return;
            }
        }
        getArray("get_live_streams", array -> {
            List<Channel> channels = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                // stream_id is read as a string for the stream URL and as an int for the channel
                // id.
                String id = o.optString("stream_id");
                channels.add(new Channel(o.optInt("stream_id"), o.optString("name"), o.optString("stream_icon"),
                        o.optInt("category_id"), streamUrl("live", id, "ts"), o.optInt("num"), false));
            }
            db.saveChannels(channels);
            cb.onSuccess(channels);
        }, cb::onFailure);
    }

    /** -1 all channels, -5 the live favourites, otherwise the channels of that category. */
    public void getChannels(final int categoryId, final ChannelsCallback cb) {
        if (categoryId == -1) {
            // -1 takes the cache path of getAllChannels and never forces a refresh.
            getAllChannels(cb, false);
        } else if (categoryId == -5) {
            List<Channel> channels = new ArrayList<>();
            // Live favourites are type 1 rows, built straight from the database with category -1
            // and the stored URL, with no network call.
            for (Favorite fav : db.getFavorites(1)) {
                channels.add(new Channel(fav.itemId, fav.title, fav.imageUrl, -1, fav.url, 0, true));
            }
            cb.onSuccess(channels);
        } else {
            // Any other id filters the full list, cached or fetched, by categoryId. A category
            // missing from a stale cache therefore gives an empty list, not a new fetch.
            getAllChannels(new ChannelsCallback() {
                @Override
                public void onSuccess(List<Channel> all) {
                    List<Channel> channels = new ArrayList<>();
                    for (Channel channel : all) {
                        if (channel.categoryId == categoryId) {
                            channels.add(channel);
                        }
                    }
                    cb.onSuccess(channels);
                }

                @Override
                public void onFailure(Exception e) {
                    cb.onFailure(e);
                }
            }, false);
        }
    }

    // ---- VOD and series categories ----

    public void getMovieCategories(VodCategoriesCallback cb) {
        getVodCategories(MOVIES, cb);
    }

    public void getMusicCategories(VodCategoriesCallback cb) {
        getVodCategories(MUSIC, cb);
    }

    public void getQuranCategories(VodCategoriesCallback cb) {
        getVodCategories(QURAN, cb);
    }

    public void getKidsCategories(VodCategoriesCallback cb) {
        getVodCategories(KIDS, cb);
    }

    public void getNetflixCategories(VodCategoriesCallback cb) {
        getVodCategories(NETFLIX, cb);
    }

    public void getSeriesCategories(final SeriesCategoriesCallback cb) {
        getArray("get_series_categories", array -> {
            List<SeriesCategoryItem> categories = new ArrayList<>();
            // The favourites entry with id -5 always comes first, before the server's categories.
            categories.add(new SeriesCategoryItem(-5, context.getString(R.string.txt_favorites), ""));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                categories.add(new SeriesCategoryItem(o.optInt("category_id"), o.optString("category_name"), ""));
            }
            cb.onSuccess(categories);
        }, cb::onFailure);
    }

    private void getVodCategories(final String section, final VodCategoriesCallback cb) {
        getArray("get_vod_categories", array -> {
            List<VodCategoryItem> categories = new ArrayList<>();
            // Each VOD section list also starts with the -5 favourites entry, followed only by the
            // categories whose names match the section.
            categories.add(new VodCategoryItem(-5, context.getString(R.string.txt_favorites), ""));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                if (inSection(o.optString("category_name"), section)) {
                    categories.add(new VodCategoryItem(o.optInt("category_id"), o.optString("category_name"), ""));
                }
            }
            cb.onSuccess(categories);
        }, cb::onFailure);
    }

    private static boolean inSection(String categoryName, String section) {
        // Lower-casing with Locale.ROOT makes the match ignore case without depending on the
        // device language, so "Kids Arabic" matches kids.
        String name = categoryName.toLowerCase(Locale.ROOT);
        // For a named section this is a substring test: "Top Music" becomes "top music", which
        // contains "music".
        if (!section.equals(MOVIES)) {
            return name.contains(section);
        }
        // For movies, a name holding any section word, such as "Netflix Movies", is excluded. A
        // name holding two words, such as "kids" and "music", appears in both of those sections.
        for (String word : SECTIONS) {
            if (name.contains(word)) {
                return false;
            }
        }
        return true;
    }

    // ---- VOD and series items: categoryId >= 0 one category, -1 all of the section, -2 the newest ----

    public void getMovies(int categoryId, MoviesCallback cb) {
        getVodItems(MOVIES, categoryId, cb);
    }

    public void getMusicItems(int categoryId, MoviesCallback cb) {
        getVodItems(MUSIC, categoryId, cb);
    }

    public void getQuranItems(int categoryId, MoviesCallback cb) {
        getVodItems(QURAN, categoryId, cb);
    }

    public void getKidsItems(int categoryId, MoviesCallback cb) {
        getVodItems(KIDS, categoryId, cb);
    }

    public void getNetflixItems(int categoryId, MoviesCallback cb) {
        getVodItems(NETFLIX, categoryId, cb);
    }

    private void getVodItems(final String section, final int categoryId, final MoviesCallback cb) {
        if (categoryId >= 0) {
            // A real category id is fetched directly and not checked against the section, so the
            // caller's id alone decides the items.
            getArray("get_vod_streams&category_id=" + categoryId, array -> cb.onSuccess(toMovies(select(array, null, null))), cb::onFailure);
            return;
        }
        // For negative ids there are two requests in order. The first collects the ids of this
        // section's VOD categories. The second fetches every VOD stream and keeps only those in
        // one of those ids.
        getArray("get_vod_categories", categories -> {
            final Set<Integer> ids = new HashSet<>();
            for (int i = 0; i < categories.length(); i++) {
                JSONObject o = categories.getJSONObject(i);
                if (inSection(o.optString("category_name"), section)) {
                    ids.add(o.optInt("category_id"));
                }
            }
            // -2 sorts by "added" and keeps ten; any other negative id returns the whole section
            // in server order.
            getArray("get_vod_streams", array -> cb.onSuccess(toMovies(select(array, ids, categoryId == -2 ? "added" : null))), cb::onFailure);
        }, cb::onFailure);
    }

    public void getSeries(int categoryId, final SeriesCallback cb) {
        // Series have no sections, so a negative id fetches all series, and -2 keeps the ten with
        // the largest last_modified.
        String action = categoryId >= 0 ? "get_series&category_id=" + categoryId : "get_series";
        final String newestKey = categoryId == -2 ? "last_modified" : null;
        getArray(action, array -> {
            List<SeriesItem> series = new ArrayList<>();
            for (JSONObject o : select(array, null, newestKey)) {
                series.add(new SeriesItem(o.optInt("series_id"), o.optString("name"), o.optInt("category_id"), o.optString("cover"),
                        o.optString("releaseDate"), o.optString("plot"), o.optDouble("rating", 0), o.optString("cast"), null));
            }
            cb.onSuccess(series);
        }, cb::onFailure);
    }

    /** The items of the given categories (all when null), the newest first and at most ten when newestKey is set. */
    private static List<JSONObject> select(JSONArray array, Set<Integer> categoryIds, final String newestKey) throws JSONException {
        List<JSONObject> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            if (categoryIds == null || categoryIds.contains(o.optInt("category_id"))) {
                items.add(o);
            }
        }
        if (newestKey != null) {
            // Sorts largest first. For example, added values 300, 100 and 200 come out as 300,
            // 200, 100. optLong gives 0 for a missing or non-numeric value, so such items fall to
            // the end.
            Collections.sort(items, (a, b) -> Long.compare(b.optLong(newestKey), a.optLong(newestKey)));
            // subList is a view of the sorted list. With 25 items it holds the first ten; with 4
            // items it holds all four.
            items = items.subList(0, Math.min(NEWEST_COUNT, items.size()));
        }
        return items;
    }

    private List<MovieInfo> toMovies(List<JSONObject> items) {
        List<MovieInfo> movies = new ArrayList<>();
        for (JSONObject o : items) {
            // List items carry no release date, plot, cast or trailer. The stream URL uses the
            // item's own container_extension, so stream 7 with mkv gives
            // host/movie/user/password/7.mkv.
            movies.add(new MovieInfo(o.optInt("stream_id"), o.optString("name"), o.optInt("category_id"), o.optString("stream_icon"),
                    streamUrl("movie", o.optString("stream_id"), o.optString("container_extension")), "", "", "", o.optDouble("rating", 0), ""));
        }
        return movies;
    }

    // ---- Details ----

    public void getMovieInfo(int categoryId, final int movieId, boolean isNetflix, final MovieInfoCallback cb) {
        // The reply must hold both an info and a movie_data object; otherwise the caller gets
        // onFailure with a not-found message.
        getObject("get_vod_info&vod_id=" + movieId, response -> {
            JSONObject info = response.optJSONObject("info");
            JSONObject data = response.optJSONObject("movie_data");
            if (info == null || data == null) {
                cb.onFailure(new Exception("Movie " + movieId + " not found"));
                return;
            }
            // The stream URL is built from movie_data's stream_id, while the returned id is
            // movieId.
            MovieInfo movie = new MovieInfo(movieId, info.optString("name"), data.optInt("category_id"), info.optString("movie_image"),
                    streamUrl("movie", data.optString("stream_id"), data.optString("container_extension")),
                    info.optString("releasedate"), info.optString("plot"), info.optString("cast"), info.optDouble("rating", 0),
                    info.optString("youtube_trailer"));
            // genres is not a constructor argument, so it is filled in after construction.
            movie.genres = info.optString("genre");
            cb.onSuccess(movie);
        }, cb::onFailure);
    }

    public void getSeriesInfo(final int seriesId, final SeriesInfoCallback cb) {
        getObject("get_series_info&series_id=" + seriesId, response -> {
            JSONObject info = response.optJSONObject("info");
            if (info == null) {
                cb.onFailure(new Exception("Series " + seriesId + " not found"));
                return;
            }
            int categoryId = info.optInt("category_id");
            List<MovieInfo> episodes = new ArrayList<>();
            // episodes is an object keyed by season number, and each key holds an array of
            // episodes.
            JSONObject seasons = response.optJSONObject("episodes");
            if (seasons != null) {
                List<String> keys = new ArrayList<>();
                for (Iterator<String> it = seasons.keys(); it.hasNext(); ) {
                    keys.add(it.next());
                }
                // Keys are sorted as numbers, so seasons "1", "10", "2" come out as 1, 2, 10
                // rather than in string order.
                Collections.sort(keys, (a, b) -> Integer.compare(Integer.parseInt(a), Integer.parseInt(b)));
                for (String key : keys) {
                    JSONArray season = seasons.getJSONArray(key);
                    for (int i = 0; i < season.length(); i++) {
                        JSONObject ep = season.getJSONObject(i);
                        JSONObject epInfo = ep.optJSONObject("info");
                        // An episode without info gets an empty object, so its poster and plot
                        // come out empty instead of failing.
                        if (epInfo == null) {
                            epInfo = new JSONObject();
                        }
                        // Each episode takes the series' category, plus a series stream URL built
                        // from its own id and extension.
                        episodes.add(new MovieInfo(ep.optInt("id"), ep.optString("title"), categoryId, epInfo.optString("movie_image"),
                                streamUrl("series", ep.optString("id"), ep.optString("container_extension")),
                                "", epInfo.optString("plot"), "", 0, ""));
                    }
                }
            }
            cb.onSuccess(new SeriesItem(seriesId, info.optString("name"), categoryId, info.optString("cover"), info.optString("releaseDate"),
                    info.optString("plot"), info.optDouble("rating", 0), info.optString("cast"), episodes));
        }, cb::onFailure);
    }

    // ---- Favourites ----

    public void getFavorites(int type, FavoritesCallback cb) {
        // The favourite methods answer synchronously from the database, on the calling thread.
        cb.onSuccess(db.getFavorites(type));
    }

    public boolean isFavorite(int itemId, int type) {
        return db.isFavorite(itemId, type);
    }

    /**
     * FavoritesDb ignores a second add of the same item id and type.
     */
    public void addFavorite(Favorite favorite) {
        db.addFavorite(favorite);
    }

    public void removeFavorite(int itemId, int type) {
        db.removeFavorite(itemId, type);
    }

    // ---- Player API ----

    private interface Handler<T> {
        /**
         * A handler may throw JSONException. getArray and getObject catch it and pass it to
         * failure, so the caller still receives onFailure.
         */
        void handle(T reply) throws JSONException;
    }

    /**
     * Lets a caller's onFailure method reference serve as the failure path of both request
     * helpers.
     */
    private interface FailureHandler {
        void onFailure(Exception e);
    }

    private void getArray(String action, final Handler<JSONArray> handler, final FailureHandler failure) {
        // path(action) is evaluated as an argument before requestArray runs, so Application.host
        // is already set for this request.
        ActivationManager.getInstance().requestArray(path(action), new ActivationManager.ArrayCallback() {
            @Override
            public void onError(com.a.d.a_2 anError) {
                failure.onFailure(toException(anError));
            }

            @Override
            public void onSuccess(JSONArray response) {
                try {
                    handler.handle(response);
                } catch (JSONException e) {
                    failure.onFailure(e);
                }
            }
        });
    }

    private void getObject(String action, final Handler<JSONObject> handler, final FailureHandler failure) {
        // Same flow as getArray, for replies that are a single JSON object.
        ActivationManager.getInstance().requestObject(path(action), new ActivationManager.ObjectCallback() {
            @Override
            public void onError(com.a.d.a_2 anError) {
                failure.onFailure(toException(anError));
            }

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    handler.handle(response);
                } catch (JSONException e) {
                    failure.onFailure(e);
                }
            }
        });
    }

    /** Points ActivationManager at the stored content host and builds the player API path for the action. */
    private String path(String action) {
        // Preferences are read on each request, so a new login stored there takes effect on the
        // next call without rebuilding the repository.
        SharedPreferences prefs = AppPrefs.getPrefs(context);
        Application.host = prefs.getString("SP_VAR_VIDEO_HOST", "");
        // Uri.encode keeps characters such as & or = in the username or password from splitting
        // the query. The action is appended as is, so "get_vod_streams&category_id=3" adds its own
        // parameter.
        return "/player_api.php?username=" + Uri.encode(prefs.getString("SP_VAR_ACTIVATION_USERNAME", ""))
                + "&password=" + Uri.encode(prefs.getString("SP_VAR_ACTIVATION_PASSWORD", "")) + "&action=" + action;
    }

    /** host/kind/user/password/id.ext with the stored values. */
    private String streamUrl(String kind, String id, String extension) {
        SharedPreferences prefs = AppPrefs.getPrefs(context);
        // The stored values are joined with slashes and no encoding, so streamUrl("live", "42",
        // "ts") gives host/live/user/password/42.ts.
        return prefs.getString("SP_VAR_VIDEO_HOST", "") + "/" + kind + "/" + prefs.getString("SP_VAR_ACTIVATION_USERNAME", "")
                + "/" + prefs.getString("SP_VAR_ACTIVATION_PASSWORD", "") + "/" + id + "." + extension;
    }

    private static Exception toException(com.a.d.a_2 anError) {
        // Uses b() as the message and falls back to a() when b() is null.
        String message = anError.b() != null ? anError.b() : anError.a();
        return new Exception(message);
    }
}
