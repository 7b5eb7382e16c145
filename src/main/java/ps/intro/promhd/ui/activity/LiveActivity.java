/*
 * Browses one content section at a time (live channels, movies, series, music, Holy Quran, Netflix
 * or kids), chosen by the ACTIVITY_MODE extra, as a category list beside a grid of items. onCreate
 * wires the views, lists and adapters, then calls one load…Categories method. Its callback fills
 * the category list and usually loads a default category through the matching load…Items method or
 * loadChannels. The inner adapters read the activity's list fields directly, so each loader
 * updates a field and then calls notifyDataSetChanged. Search fills the all-items lists once per
 * mode and filters them into the shown list; clicks open the player, video or details screens, and
 * long clicks toggle movie favorites.
 */
package ps.intro.promhd.ui.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ps.intro.myhdtv.R;
import ps.intro.promhd.AppPrefs;
import ps.intro.promhd.data.ChannelRepository;
import ps.intro.promhd.data.FavoritesDb;
import ps.intro.promhd.data.model.Category;
import ps.intro.promhd.data.model.Channel;
import ps.intro.promhd.data.model.Favorite;
import ps.intro.promhd.data.model.MovieInfo;
import ps.intro.promhd.data.model.SeriesCategoryItem;
import ps.intro.promhd.data.model.SeriesItem;
import ps.intro.promhd.data.model.VodCategoryItem;

/**
 * Mode values used across this class are 1 live, 2 movies, 3 series, 4 music, 5 Holy Quran, 6
 * Netflix and 7 kids. Category id -5 marks the Favorites entry and -1 the All Channels entry; both
 * are recognised by the loaders and the holders' icon choice.
 */
public class LiveActivity extends AppCompatActivity {
    private ImageButton refreshButton;
    private SearchView searchView;
    private TextView modeLabel;
    private TextView channelsCountText;
    private TextView channelTitleText;
    private FrameLayout categoriesLoader;
    private FrameLayout itemsLoader;
    private FrameLayout vodLoader;
    private FrameLayout vodItemsLoader;
    /**
     * liveHolder and vodHolder are swapped by the load…Categories methods: live mode shows
     * liveHolder and makes vodHolder INVISIBLE, and every other mode does the opposite, so only
     * one section layout is on screen.
     */
    private FrameLayout liveHolder;
    /**
     * Inside liveHolder these two panes replace each other: the category grid and the channel grid
     * are never both visible, and channelsShown records which one is showing.
     */
    private FrameLayout categoriesListHolder;
    private FrameLayout channelsListHolder;
    private LinearLayout vodHolder;     // This is also layout for Series
    private RecyclerView categoriesView;
    private RecyclerView vodCategoriesView;
    private RecyclerView channelsView;
    private RecyclerView vodItemsView;  // Movies & series items RecyclerView
    private CategoryAdapter categoryAdapter;
    private ChannelAdapter channelAdapter;
    private VodCategoryAdapter vodCategoryAdapter;
    private SeriesCategoryAdapter seriesCategoryAdapter;
    private MovieAdapter movieAdapter;
    private SeriesAdapter seriesAdapter;
    /**
     * Three-column grid for the channel tiles, held as a field rather than created inline.
     */
    private GridLayoutManager channelLayoutManager;
    /**
     * Current section; starts at 1, is overwritten from the intent in onCreate and can be set back
     * to 1 by the home button. Every switch in this class branches on it.
     */
    private int mode = 1;
    private List<Category> categories;
    // Channels & Vod
    private List<Channel> channels;
    /**
     * Filled only when a search first runs in the current mode and emptied again by clearLists, so
     * a mode switch forces a fresh fetch on the next query.
     */
    private List<Channel> allChannels;  // These are used for search
    private List<VodCategoryItem> vodCategories;
    private List<MovieInfo> movies;
    private List<MovieInfo> allMovies;  // These are used for search
    private List<SeriesCategoryItem> seriesCategories;
    private List<SeriesItem> series;
    private List<SeriesItem> allSeries;  // These are used for search
    /**
     * Category of the last list shown in each section, sent as an extra to the player and details
     * screens. filterItems sets the matching one to -1 while a search result is shown; each stays
     * 0 until a category loads.
     */
    private int liveCategoryId = 0;
    private int movieCategoryId = 0;
    private int seriesCategoryId = 0;
    /**
     * True while the channel grid replaces the category grid; read by onBackPressed to decide
     * whether Back only returns to the categories.
     */
    private boolean channelsShown = false;
    /**
     * Last movie or series tile that gained focus, set by the focus listeners in MovieHolder and
     * SeriesHolder.
     */
    private BaseHolder focusedHolder;

    @Override
    public void onBackPressed() {
        // In live mode Back first closes the channel grid and shows the categories again; only
        // when the categories are already showing does it fall through to the normal Back
        // behaviour.
        if(channelsShown) {
            channelsListHolder.setVisibility(View.GONE);
            categoriesListHolder.setVisibility(View.VISIBLE);

            channelsShown = false;
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, otherwise every lookup
        // returns null.
        setContentView(R.layout.activity_live);

        // Views
        refreshButton = findViewById(R.id.btn_refresh);
        searchView = findViewById(R.id.search_view);
        modeLabel = findViewById(R.id.txt_mode);
        channelsCountText = findViewById(R.id.txt_channels_count);
        channelTitleText = findViewById(R.id.txt_channel_title);
        categoriesLoader = findViewById(R.id.categories_loader);
        itemsLoader = findViewById(R.id.items_loader);
        vodLoader = findViewById(R.id.vod_loader);
        vodItemsLoader = findViewById(R.id.vod_items_loader);
        liveHolder = findViewById(R.id.live_holder);
        categoriesListHolder = findViewById(R.id.categories_list_holder);
        channelsListHolder = findViewById(R.id.channels_list_holder);
        vodHolder = findViewById(R.id.vod_holder);
        categoriesView = findViewById(R.id.rv_categories);
        vodCategoriesView = findViewById(R.id.rv_categories_vod);
        channelsView = findViewById(R.id.rv_channels);
        vodItemsView = findViewById(R.id.rv_items_vod);

        // Lists
        categories = new ArrayList<>();
        channels = new ArrayList<>();
        allChannels = new ArrayList<>();
        vodCategories = new ArrayList<>();
        movies = new ArrayList<>();
        allMovies = new ArrayList<>();
        seriesCategories =  new ArrayList<>();
        series = new ArrayList<>();
        allSeries = new ArrayList<>();

        // Adapters
        categoryAdapter = new CategoryAdapter();
        channelAdapter = new ChannelAdapter();

        vodCategoryAdapter = new VodCategoryAdapter();
        movieAdapter = new MovieAdapter();  // Movies adapter

        seriesCategoryAdapter = new SeriesCategoryAdapter();
        seriesAdapter = new SeriesAdapter();

        // Layout Managers
        categoriesView.setLayoutManager(new GridLayoutManager(this, 2));
        vodCategoriesView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        channelLayoutManager = new GridLayoutManager(this, 3);
        channelsView.setLayoutManager(channelLayoutManager);

        vodItemsView.setLayoutManager(new GridLayoutManager(this, 4));

        // Mode
        mode = getIntent().getIntExtra("ACTIVITY_MODE", 1);

        // Refreshing packages only concerns live categories, so the button is hidden in every
        // other section.
        if(mode != 1) {
            refreshButton.setVisibility(View.GONE);
        }

        // Listeners
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refreshPackages();
            }
        });

        // Both callbacks follow the same pattern per mode: if the full list for the section is
        // still empty it is fetched first and the filter runs in the fetch callback; otherwise the
        // filter runs at once on the cached list.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(final String query) {
                switch (mode) {
                    // Music, Netflix and kids share the same movie list; each fetches its own
                    // section.
                    case 4: // Music
                    case 6: // Netflix
                    case 7: // Kids
                        // An empty cache means either nothing was fetched yet in this mode or the
                        // last fetch failed or returned nothing; in each case the next keystroke
                        // triggers another fetch.
                        if(allMovies.size() == 0) {
                            // getSectionItems picks the Netflix, kids or music endpoint from the
                            // current mode, so one branch serves all three sections; -1 is the
                            // category id passed for the search fetch.
                            getSectionItems(-1, new ChannelRepository.MoviesCallback() {
                                @Override
                                public void onFailure(Exception e) {

                                }

                                @Override
                                public void onSuccess(List<MovieInfo> movies) {

                                    allMovies.clear();
                                    allMovies.addAll(movies);

                                    filterItems(query);
                                }
                            });
                        } else {
                            filterItems(query);
                        }
                        break;
                    case 1: // Live
                        // The boolean passed here is false, whereas refreshPackages passes true to
                        // getCategories after clearing the stored packages.
                        if(allChannels.size() == 0) {
                            ChannelRepository.getInstance().getAllChannels(new ChannelRepository.ChannelsCallback() {
                                @Override
                                public void onFailure(Exception e) {

                                }

                                @Override
                                public void onSuccess(List<Channel> channels) {

                                    allChannels.clear();
                                    allChannels.addAll(channels);

                                    filterItems(query);
                                }
                            },false);
                        } else {
                            filterItems(query);
                        }
                        break;
                    case 2: // Movies
                        if(allMovies.size() == 0) {
                            ChannelRepository.getInstance().getMovies(-1, new ChannelRepository.MoviesCallback() {
                                @Override
                                public void onFailure(Exception e) {

                                }

                                @Override
                                public void onSuccess(List<MovieInfo> movies) {

                                    allMovies.clear();
                                    allMovies.addAll(movies);

                                    filterItems(query);
                                }
                            });
                        } else {
                            filterItems(query);
                        }
                        break;
                    case 3: // Series
                        if(allSeries.size() == 0) {
                            ChannelRepository.getInstance().getSeries(-1, new ChannelRepository.SeriesCallback() {
                                @Override
                                public void onFailure(Exception e) {

                                }

                                @Override
                                public void onSuccess(List<SeriesItem> series) {

                                    allSeries.clear();
                                    allSeries.addAll(series);

                                    filterItems(query);
                                }
                            });
                        } else {
                            filterItems(query);
                        }
                        break;
                    case 5: // Holy Quran
                        if(allMovies.size() == 0) {
                            ChannelRepository.getInstance().getQuranItems(-1, new ChannelRepository.MoviesCallback() {
                                @Override
                                public void onFailure(Exception e) {

                                }

                                @Override
                                public void onSuccess(List<MovieInfo> movies) {

                                    allMovies.clear();
                                    allMovies.addAll(movies);

                                    filterItems(query);
                                }
                            });
                        } else {
                            filterItems(query);
                        }
                        break;
                }

                // Returning true tells the SearchView the change was handled here.
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting runs the same fetch-then-filter logic as typing, so pressing search
                // on a query that was already filtered just filters the cached list again.
                switch (mode) {
                    case 4: // Music
                    case 6: // Netflix
                    case 7: // Kids
                        if(allMovies.size() == 0) {
                            getSectionItems(-1, new ChannelRepository.MoviesCallback() {
                                @Override
                                public void onFailure(Exception e) {

                                }

                                @Override
                                public void onSuccess(List<MovieInfo> movies) {

                                    allMovies.clear();
                                    allMovies.addAll(movies);

                                    filterItems(query);
                                }
                            });
                        } else {
                            filterItems(query);
                        }
                        break;
                    case 1: // Live
                        if(allChannels.size() == 0) {
                            ChannelRepository.getInstance().getAllChannels(new ChannelRepository.ChannelsCallback() {
                                @Override
                                public void onFailure(Exception e) {

                                }

                                @Override
                                public void onSuccess(List<Channel> channels) {

                                    allChannels.clear();
                                    allChannels.addAll(channels);

                                    filterItems(query);
                                }
                            },false);
                        } else {
                            filterItems(query);
                        }
                        break;
                    case 2: // Movies
                        if(allMovies.size() == 0) {
                            ChannelRepository.getInstance().getMovies(-1, new ChannelRepository.MoviesCallback() {
                                @Override
                                public void onFailure(Exception e) {

                                }

                                @Override
                                public void onSuccess(List<MovieInfo> movies) {

                                    allMovies.clear();
                                    allMovies.addAll(movies);

                                    filterItems(query);
                                }
                            });
                        } else {
                            filterItems(query);
                        }
                        break;
                    case 3: // Series
                        if(allSeries.size() == 0) {
                            ChannelRepository.getInstance().getSeries(-1, new ChannelRepository.SeriesCallback() {
                                @Override
                                public void onFailure(Exception e) {

                                }

                                @Override
                                public void onSuccess(List<SeriesItem> series) {

                                    allSeries.clear();
                                    allSeries.addAll(series);

                                    filterItems(query);
                                }
                            });
                        } else {
                            filterItems(query);
                        }
                        break;
                    case 5: // Holy Quran
                        if(allMovies.size() == 0) {
                            ChannelRepository.getInstance().getQuranItems(-1, new ChannelRepository.MoviesCallback() {
                                @Override
                                public void onFailure(Exception e) {

                                }

                                @Override
                                public void onSuccess(List<MovieInfo> movies) {

                                    allMovies.clear();
                                    allMovies.addAll(movies);

                                    filterItems(query);
                                }
                            });
                        } else {
                            filterItems(query);
                        }
                        break;
                }

                return true;
            }
        });

        // Switch mode
        switch (mode) {
            case 1:
                loadLiveCategories();

                break;
            case 2:
                modeLabel.setText(R.string.txt_movies);
                loadMovieCategories();

                break;
            case 3:
                modeLabel.setText(R.string.txt_series);
                loadSeriesCategories();

                break;
            case 4:
                modeLabel.setText(R.string.txt_music);
                loadMusicCategories();

                break;
            case 5:
                modeLabel.setText(R.string.txt_holy_quran);
                loadQuranCategories();

                break;
            case 6:
                modeLabel.setText(R.string.txt_netflix);
                loadNetflixCategories();

                break;
            case 7:
                modeLabel.setText(R.string.txt_kids);
                loadKidsCategories();

                break;

            default:break;
        }
    }

    // Filter item list
    private void filterItems(String query) {

        // Rebuilds the shown list for the current mode from the cached full list, then notifies
        // the adapter that reads it; the section's category id becomes -1 because the result no
        // longer belongs to one category.
        switch (mode) {

            case 2: // Movies
            case 4: // Music
            case 5: // Holy Quran
            case 6: // Netflix
            case 7: // Kids
                // Movie, music, Quran, Netflix and kids all show MovieInfo items, so they share
                // one branch and movieCategoryId.
                movieCategoryId = -1;

                // A query that is empty or only spaces restores the whole cached list instead of
                // filtering.
                if(query.trim().length() == 0) {
                    movies.clear();
                    movies.addAll(allMovies);
                } else {
                    movies.clear();

                    for (MovieInfo movie : allMovies) {
                        // Matching is a case-insensitive substring test on trimmed text: query "
                        // News " becomes "news" and matches the title "BBC News " because "bbc
                        // news" contains it.
                        if(movie.title.trim().toLowerCase().contains(query.trim().toLowerCase())) {
                            movies.add(movie);
                        }
                    }
                }

                movieAdapter.notifyDataSetChanged();

                break;

            case 1: // Live
                liveCategoryId = -1;

                // Live results are shown in the channel grid, so the grid replaces the categories
                // and channelsShown is set, letting Back return to the categories afterwards.
                categoriesListHolder.setVisibility(View.GONE);
                channelsListHolder.setVisibility(View.VISIBLE);
                channelsShown = true;

                if(query.trim().length() == 0) {
                    channels.clear();
                    channels.addAll(allChannels);
                } else {
                    channels.clear();

                    for (Channel channel : allChannels) {
                        if(channel.name.trim().toLowerCase().contains(query.trim().toLowerCase())) {
                            channels.add(channel);
                        }
                    }
                }

                channelAdapter.notifyDataSetChanged();

                break;

            case 3: // Series
                // Series searches filter allSeries into series and notify the series adapter,
                // since series tiles use their own list and adapter.
                seriesCategoryId = -1;

                if(query.trim().length() == 0) {
                    series.clear();
                    series.addAll(allSeries);
                } else {
                    series.clear();

                    for (SeriesItem item : allSeries) {
                        if(item.title.trim().toLowerCase().contains(query.trim().toLowerCase())) {
                            series.add(item);
                        }
                    }
                }

                seriesAdapter.notifyDataSetChanged();

                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button in any non-live section switches this screen to live mode in place; in
        // live mode it is left to the default handling.
        if(item.getItemId() == android.R.id.home) {
            if(mode != 1) {
                mode = 1;
                loadLiveCategories();

                return true;
            } else {
                return super.onOptionsItemSelected(item);
            }
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * pos is the index in the channels list as currently shown, which may be a filtered or
     * favorites list; the player finds a filtered channel in its own list by channelId.
     */
    private void openPlayer(int pos, int channelId) {
        // The player receives the current live category (or -1 after a search), the channel id and
        // the position in the list currently shown.
        Intent intent = new Intent(LiveActivity.this, PlayerActivity.class);
        intent.putExtra("CATEGORY_ID", liveCategoryId);
        intent.putExtra("CHANNEL_ID", channelId);
        intent.putExtra("CHANNEL_POS", pos);

        startActivity(intent);
    }

    // Show Error dialog
    private void showError(String message) {
        // Shows the message in the app's dialog helper under the localized error title.
        AppPrefs.showDialog(this, getResources().getString(R.string.txt_error), message);
    }

    // Load Channels
    private void loadChannels(int categoryId) {
        // Opening a category switches the live pane to the channel grid and shows the items
        // loader, which each callback below hides again on success and on failure.
        categoriesListHolder.setVisibility(View.GONE);
        channelsListHolder.setVisibility(View.VISIBLE);

        channelsShown = true;

        itemsLoader.setVisibility(View.VISIBLE);

        // Category -5 is the Favorites entry added by loadLiveCategories; its channels come from
        // stored favorites of type 1 rather than from the server.
        if(categoryId == -5) {
            // Favorites
            channels.clear();

            ChannelRepository.getInstance().getFavorites(1, new ChannelRepository.FavoritesCallback() {
                @Override
                public void onFailure(Exception e) {

                    itemsLoader.setVisibility(View.GONE);
                }

                @Override
                public void onSuccess(List<Favorite> favorites) {

                    for (Favorite fav : favorites) {
                        // Each favorite is wrapped as a Channel carrying its stored id, title,
                        // image and url, so the channel holder and the player can use it like a
                        // fetched channel.
                        channels.add(new Channel(fav.itemId, fav.title, fav.imageUrl, -1, fav.url, 0, true));
                    }

                    channelAdapter.notifyDataSetChanged();

                    itemsLoader.setVisibility(View.GONE);
                }
            });
        } else {
            // Any other id, including -1 for All Channels, is passed to the repository as the
            // category to fetch.
            ChannelRepository.getInstance().getChannels(categoryId, new ChannelRepository.ChannelsCallback() {
                @Override
                public void onFailure(Exception e) {

                    itemsLoader.setVisibility(View.GONE);
                }

                @Override
                public void onSuccess(List<Channel> retChannels) {

                    // The field now points at the list returned by the repository; the adapter
                    // reads the field on each call, so notifying it is enough to show the new
                    // list.
                    channels = retChannels;

                    if(channels.size() == 0) {
                        Toast.makeText(LiveActivity.this, "This category is empty.", Toast.LENGTH_SHORT).show();
                    }

                    // For example, 12 channels show "12 " followed by the localized channels
                    // label.
                    channelsCountText.setText(retChannels.size() + " " + getResources().getString(R.string.txt_channels));

                    channelAdapter.notifyDataSetChanged();

                    itemsLoader.setVisibility(View.GONE);
                }
            });
        }
    }

    // Load Quran Items
    private void loadQuranItems(int categoryId) {
        // Shows the VOD items loader; both callbacks of both branches hide it again.
        vodItemsLoader.setVisibility(View.VISIBLE);

        if(categoryId == -5) {
            // Favorites
            movies.clear();

            // Quran favorites are stored under type 5, the same type favoriteType returns in mode
            // 5, so tiles toggled here show up in this list.
            ChannelRepository.getInstance().getFavorites(5, new ChannelRepository.FavoritesCallback() {
                @Override
                public void onFailure(Exception e) {

                    vodItemsLoader.setVisibility(View.GONE);
                }

                @Override
                public void onSuccess(List<Favorite> favorites) {

                    for (Favorite fav : favorites) {
                        // Favorites keep only id, title, image and url, so the other MovieInfo
                        // fields are filled with empty strings and zeros.
                        movies.add(new MovieInfo(fav.itemId, fav.title, 0, fav.imageUrl, fav.url, "", "", "", 0, ""));
                    }

                    movieAdapter.notifyDataSetChanged();

                    vodItemsLoader.setVisibility(View.GONE);
                }
            });
        } else {
            ChannelRepository.getInstance().getQuranItems(categoryId, new ChannelRepository.MoviesCallback() {
                @Override
                public void onFailure(Exception e) {

                    vodItemsLoader.setVisibility(View.GONE);

                    showError("No content in this category");
                }

                @Override
                public void onSuccess(List<MovieInfo> list) {

                    movies = list;

                    movieAdapter.notifyDataSetChanged();

                    // movieCategoryId changes only after a successful load, so a failed category
                    // keeps the previous id for later details requests.
                    movieCategoryId = categoryId;

                    vodItemsLoader.setVisibility(View.GONE);

                    channelsCountText.setText(list.size() + getResources().getString(R.string.txt_movies));
                }
            });
        }
    }

    // Load Music items
    private void loadMusicItems(int categoryId) {
        // Music favorites use type 4, matching favoriteType in mode 4; a fetched list that is
        // empty shows a toast as well as an empty grid.
        vodItemsLoader.setVisibility(View.VISIBLE);

        if(categoryId == -5) {
            // Favorites
            movies.clear();

            ChannelRepository.getInstance().getFavorites(4, new ChannelRepository.FavoritesCallback() {
                @Override
                public void onFailure(Exception e) {

                    vodItemsLoader.setVisibility(View.GONE);
                }

                @Override
                public void onSuccess(List<Favorite> favorites) {

                    for (Favorite fav : favorites) {
                        movies.add(new MovieInfo(fav.itemId, fav.title, 0, fav.imageUrl, fav.url, "", "", "", 0, ""));
                    }

                    movieAdapter.notifyDataSetChanged();

                    vodItemsLoader.setVisibility(View.GONE);
                }
            });
        } else {
            ChannelRepository.getInstance().getMusicItems(categoryId, new ChannelRepository.MoviesCallback() {
                @Override
                public void onFailure(Exception e) {

                    vodItemsLoader.setVisibility(View.GONE);

                    showError("No content in this category");
                }

                @Override
                public void onSuccess(List<MovieInfo> list) {

                    movies = list;

                    if(movies.size() == 0) {
                        Toast.makeText(LiveActivity.this, "This category is empty.", Toast.LENGTH_SHORT).show();
                    }

                    movieAdapter.notifyDataSetChanged();

                    movieCategoryId = categoryId;

                    vodItemsLoader.setVisibility(View.GONE);

                    channelsCountText.setText(list.size() + getResources().getString(R.string.txt_movies));
                }
            });
        }
    }

    // Load Kids items
    private void loadKidsItems(int categoryId) {
        // Kids favorites use type 6, the value favoriteType returns in mode 7.
        vodItemsLoader.setVisibility(View.VISIBLE);

        if(categoryId == -5) {
            // Favorites
            movies.clear();

            ChannelRepository.getInstance().getFavorites(6, new ChannelRepository.FavoritesCallback() {
                @Override
                public void onFailure(Exception e) {

                    vodItemsLoader.setVisibility(View.GONE);
                }

                @Override
                public void onSuccess(List<Favorite> favorites) {

                    for (Favorite fav : favorites) {
                        movies.add(new MovieInfo(fav.itemId, fav.title, 0, fav.imageUrl, fav.url, "", "", "", 0, ""));
                    }

                    movieAdapter.notifyDataSetChanged();

                    vodItemsLoader.setVisibility(View.GONE);
                }
            });
        } else {
            ChannelRepository.getInstance().getKidsItems(categoryId, new ChannelRepository.MoviesCallback() {
                @Override
                public void onFailure(Exception e) {

                    vodItemsLoader.setVisibility(View.GONE);

                    showError("No content in this category");
                }

                @Override
                public void onSuccess(List<MovieInfo> list) {

                    movies = list;

                    if(movies.size() == 0) {
                        Toast.makeText(LiveActivity.this, "This category is empty.", Toast.LENGTH_SHORT).show();
                    }

                    movieAdapter.notifyDataSetChanged();

                    movieCategoryId = categoryId;

                    vodItemsLoader.setVisibility(View.GONE);

                    channelsCountText.setText(list.size() + getResources().getString(R.string.txt_movies));
                }
            });
        }
    }

    // Load Netflix Items
    private void loadNetflixItems(int categoryId) {
        vodItemsLoader.setVisibility(View.VISIBLE);

        if(categoryId == -5) {
            // Favorites
            movies.clear();

            // Netflix favorites are read with type 2, the same type favoriteType gives in mode 6
            // and that movies use.
            ChannelRepository.getInstance().getFavorites(2, new ChannelRepository.FavoritesCallback() {
                @Override
                public void onFailure(Exception e) {

                    vodItemsLoader.setVisibility(View.GONE);
                }

                @Override
                public void onSuccess(List<Favorite> favorites) {

                    for (Favorite fav : favorites) {
                        movies.add(new MovieInfo(fav.itemId, fav.title, 0, fav.imageUrl, fav.url, "", "", "", 0, ""));
                    }

                    movieAdapter.notifyDataSetChanged();

                    vodItemsLoader.setVisibility(View.GONE);
                }
            });
        } else {
            ChannelRepository.getInstance().getNetflixItems(categoryId, new ChannelRepository.MoviesCallback() {
                @Override
                public void onFailure(Exception e) {

                    vodItemsLoader.setVisibility(View.GONE);

                    showError("No content in this category");
                }

                @Override
                public void onSuccess(List<MovieInfo> list) {

                    movies = list;

                    movieAdapter.notifyDataSetChanged();

                    movieCategoryId = categoryId;

                    vodItemsLoader.setVisibility(View.GONE);

                    channelsCountText.setText(list.size() + getResources().getString(R.string.txt_movies));
                }
            });
        }
    }

    // Fetch the items of the music, Netflix or kids section, by mode
    private void getSectionItems(int categoryId, ChannelRepository.MoviesCallback callback) {
        // Chooses the endpoint from mode: 6 goes to Netflix, 7 to kids, and any other mode, in
        // practice 4, to music.
        if(mode == 6) {
            ChannelRepository.getInstance().getNetflixItems(categoryId, callback);
        } else if(mode == 7) {
            ChannelRepository.getInstance().getKidsItems(categoryId, callback);
        } else {
            ChannelRepository.getInstance().getMusicItems(categoryId, callback);
        }
    }

    // Load movie items
    private void loadMovieItems(int categoryId) {
        // Movies follow the same pattern as the other VOD loaders, favorites under type 2.
        vodItemsLoader.setVisibility(View.VISIBLE);

        if(categoryId == -5) {
            // Favorites
            movies.clear();

            ChannelRepository.getInstance().getFavorites(2, new ChannelRepository.FavoritesCallback() {
                @Override
                public void onFailure(Exception e) {

                    vodItemsLoader.setVisibility(View.GONE);
                }

                @Override
                public void onSuccess(List<Favorite> favorites) {

                    for (Favorite fav : favorites) {
                        movies.add(new MovieInfo(fav.itemId, fav.title, 0, fav.imageUrl, fav.url, "", "", "", 0, ""));
                    }

                    movieAdapter.notifyDataSetChanged();

                    vodItemsLoader.setVisibility(View.GONE);
                }
            });
        } else {
            ChannelRepository.getInstance().getMovies(categoryId, new ChannelRepository.MoviesCallback() {
                @Override
                public void onFailure(Exception e) {

                    vodItemsLoader.setVisibility(View.GONE);

                    showError("No movies in this category");
                }

                @Override
                public void onSuccess(List<MovieInfo> list) {

                    // The fetched items are copied into the existing movies list, which stays the
                    // same object the search and favorites code fill.
                    movies.clear();
                    movies.addAll(list);

                    if(movies.size() == 0) {
                        Toast.makeText(LiveActivity.this, "This category is empty.", Toast.LENGTH_SHORT).show();
                    }

                    movieAdapter.notifyDataSetChanged();

                    movieCategoryId = categoryId;

                    vodItemsLoader.setVisibility(View.GONE);

                    channelsCountText.setText(movies.size() + getResources().getString(R.string.txt_movies));
                }
            });
        }
    }

    // Load series items
    private void loadSeriesItems(int categoryId) {
        // Series favorites are stored under type 3 and wrapped as SeriesItem objects with only id,
        // title and image taken from the favorite.
        vodItemsLoader.setVisibility(View.VISIBLE);

        if(categoryId == -5) {
            // Favorites
            series.clear();

            ChannelRepository.getInstance().getFavorites(3, new ChannelRepository.FavoritesCallback() {
                @Override
                public void onFailure(Exception e) {

                    vodItemsLoader.setVisibility(View.GONE);
                }

                @Override
                public void onSuccess(List<Favorite> favorites) {

                    for (Favorite fav : favorites) {
                        series.add(new SeriesItem(fav.itemId, fav.title, 0, fav.imageUrl, "", "", 0, "", null));
                    }

                    seriesAdapter.notifyDataSetChanged();

                    vodItemsLoader.setVisibility(View.GONE);
                }
            });
        } else {
            ChannelRepository.getInstance().getSeries(categoryId, new ChannelRepository.SeriesCallback() {
                @Override
                public void onFailure(Exception e) {

                    vodItemsLoader.setVisibility(View.GONE);

                    showError("No series in this category");
                }

                @Override
                public void onSuccess(List<SeriesItem> list) {

                    series.clear();
                    series.addAll(list);

                    if(series.size() == 0) {
                        Toast.makeText(LiveActivity.this, "This category is empty.", Toast.LENGTH_SHORT).show();
                    }

                    seriesAdapter.notifyDataSetChanged();

                    // seriesCategoryId is updated only on success and is later sent to the series
                    // details screen.
                    seriesCategoryId = categoryId;

                    vodItemsLoader.setVisibility(View.GONE);

                    channelsCountText.setText(list.size() + getResources().getString(R.string.txt_series));
                }
            });
        }
    }

    // Open Movie Details Activity
    private void openMovieDetails(int movieId) {
        // IS_NETFLIX is true only in mode 6; movies and Netflix are the two modes that reach this
        // method from MovieHolder.
        Intent intent = new Intent(this, MovieDetailsActivity.class);
        intent.putExtra("MOVIE_ID", movieId);
        intent.putExtra("MOVIE_CATEGORY_ID", movieCategoryId);
        intent.putExtra("IS_NETFLIX", mode == 6);

        startActivity(intent);
    }

    // Open Series Details Activity
    private void openSeriesDetails(int seriesId) {
        Intent intent = new Intent(this, SeriesDetailsActivity.class);
        intent.putExtra("SERIES_ID", seriesId);
        intent.putExtra("SERIES_CATEGORY_ID", seriesCategoryId);

        startActivity(intent);
    }

    // Check if locked packages set contains given categoryId
    private boolean isLocked(int categoryId){

        // Locked category ids are stored as a string set in the app prefs, so each id is compared
        // as text: with the set {"12", "30"}, category 12 gives "12" and returns true, while 3
        // returns false.
        Set<String> set = AppPrefs.getPrefs(this).getStringSet("SP_VAR_LOCKED_PACKAGES_SET", new HashSet<String>());

        for (String id : set) {
            if(id.equals("" + categoryId)) {
                return true;
            }
        }

        return false;
    }

    // Load Live Categories
    private void loadLiveCategories() {
        // Resets the live layout to the category pane, hides the VOD layout and empties every list
        // before fetching, so stale items from another mode never show while loading.
        channelsListHolder.setVisibility(View.GONE);

        categoriesListHolder.setVisibility(View.VISIBLE);

        vodHolder.setVisibility(View.INVISIBLE);
        liveHolder.setVisibility(View.VISIBLE);

        clearLists();

        channelsCountText.setText("");
        channelsCountText.setText("");

        itemsLoader.setVisibility(View.VISIBLE);
        categoriesLoader.setVisibility(View.VISIBLE);

        // The live adapters are attached on every call because the home button can reach this
        // method after a VOD mode has run.
        categoriesView.setAdapter(categoryAdapter);
        channelsView.setAdapter(channelAdapter);

        // The false flag matches the search fetch; refreshPackages is the only caller shown
        // passing true.
        ChannelRepository.getInstance().getCategories(new ChannelRepository.CategoriesCallback() {
            @Override
            public void onFailure(Exception e) {

                categoriesLoader.setVisibility(View.GONE);

                showError( e.getMessage() + "");
            }

            @Override
            public void onSuccess(List<Category> fetchedCategories) {

                Log.i("CATEGORIES SIZE", fetchedCategories.size() + "");

                for (Category category : fetchedCategories) {
                    // Locked categories are dropped here so they never appear in the grid.
                    if(!isLocked(category.id)) {
                        categories.add(category);
                    }
                }

                // Add All Channels packages in first of list
                categories.add(0, new Category(-1, getResources().getString(R.string.txt_all_channels), "", 0, 0, 0, null));

                // Add FAVORITES category in first of list
                categories.add(0, new Category(-5, getResources().getString(R.string.txt_favorites), "", 0, 0, 0, null));

                // Both inserts go to index 0, so the final order is Favorites, All Channels, then
                // the unlocked categories. For example, fetched News(3) and Sports(8) with 8
                // locked give [Favorites(-5), All Channels(-1), News(3)], while liveCategoryId
                // below still becomes 8 because it reads the fetched list.
                categoryAdapter.notifyDataSetChanged();

                categoriesLoader.setVisibility(View.GONE);

                // Default live category: the second fetched one, when the server sends two or more
                if(fetchedCategories.size() > 1) liveCategoryId = fetchedCategories.get(1).id;
            }

        },false);
    }

    // Load Holy QURAN Categories
    private void loadQuranCategories() {
        // Quran, music, kids, Netflix and movies all share the VOD layout with vodCategoryAdapter
        // and movieAdapter; each differs only in the repository call and which category it loads
        // by default.
        liveHolder.setVisibility(View.INVISIBLE);
        vodHolder.setVisibility(View.VISIBLE);

        clearLists();

        channelsCountText.setText("");
        channelsCountText.setText("");

        itemsLoader.setVisibility(View.VISIBLE);
        categoriesLoader.setVisibility(View.VISIBLE);

        vodCategoriesView.setAdapter(vodCategoryAdapter);
        vodItemsView.setAdapter(movieAdapter);

        ChannelRepository.getInstance().getQuranCategories(new ChannelRepository.VodCategoriesCallback() {
            @Override
            public void onFailure(Exception e) {

                vodLoader.setVisibility(View.GONE);

                showError("" + e.getMessage());
            }

            @Override
            public void onSuccess(List<VodCategoryItem> vodCategoryItems) {

                vodCategories.clear();
                vodCategories.addAll(vodCategoryItems);

                vodCategoryAdapter.notifyDataSetChanged();

                vodLoader.setVisibility(View.GONE);

                // The default Quran category is the third entry, loaded only when at least three
                // categories arrive; with two or fewer the item grid stays empty until a click.
                if(vodCategoryItems.size() > 2) {
                    // Load default category items
                    loadQuranItems(vodCategoryItems.get(2).id);
                }
            }
        });
    }

    // Load Music Categories
    private void loadMusicCategories() {
        liveHolder.setVisibility(View.INVISIBLE);
        vodHolder.setVisibility(View.VISIBLE);

        clearLists();

        channelsCountText.setText("");
        channelsCountText.setText("");

        itemsLoader.setVisibility(View.VISIBLE);
        categoriesLoader.setVisibility(View.VISIBLE);

        vodCategoriesView.setAdapter(vodCategoryAdapter);
        vodItemsView.setAdapter(movieAdapter);

        ChannelRepository.getInstance().getMusicCategories(new ChannelRepository.VodCategoriesCallback() {
            @Override
            public void onFailure(Exception e) {

                vodLoader.setVisibility(View.GONE);

                showError("" + e.getMessage());
            }

            @Override
            public void onSuccess(List<VodCategoryItem> vodCategoryItems) {

                Log.e("SIZE", vodCategoryItems.size() + " Size");

                vodCategories.clear();
                vodCategories.addAll(vodCategoryItems);

                vodCategoryAdapter.notifyDataSetChanged();

                vodLoader.setVisibility(View.GONE);

                // Music loads the second category by default when at least two arrive.
                if(vodCategoryItems.size() > 1) {
                    // Load default category items
                    loadMusicItems(vodCategoryItems.get(1).id);
                }
            }
        });
    }

    // Load Kids Categories
    private void loadKidsCategories() {
        liveHolder.setVisibility(View.INVISIBLE);
        vodHolder.setVisibility(View.VISIBLE);

        clearLists();

        channelsCountText.setText("");
        channelsCountText.setText("");

        itemsLoader.setVisibility(View.VISIBLE);
        categoriesLoader.setVisibility(View.VISIBLE);

        vodCategoriesView.setAdapter(vodCategoryAdapter);
        vodItemsView.setAdapter(movieAdapter);

        ChannelRepository.getInstance().getKidsCategories(new ChannelRepository.VodCategoriesCallback() {
            @Override
            public void onFailure(Exception e) {

                vodLoader.setVisibility(View.GONE);

                showError("" + e.getMessage());
            }

            @Override
            public void onSuccess(List<VodCategoryItem> vodCategoryItems) {

                Log.e("SIZE", vodCategoryItems.size() + " Size");

                vodCategories.clear();
                vodCategories.addAll(vodCategoryItems);

                vodCategoryAdapter.notifyDataSetChanged();

                vodLoader.setVisibility(View.GONE);

                // Kids loads the first category as soon as at least one arrives.
                if(vodCategoryItems.size() > 0) {
                    // Load first category items
                    loadKidsItems(vodCategoryItems.get(0).id);
                }
            }
        });
    }

    // Load Netflix Categories
    private void loadNetflixCategories() {
        liveHolder.setVisibility(View.INVISIBLE);
        vodHolder.setVisibility(View.VISIBLE);

        clearLists();

        channelsCountText.setText("");
        channelsCountText.setText("");

        itemsLoader.setVisibility(View.VISIBLE);
        categoriesLoader.setVisibility(View.VISIBLE);

        vodCategoriesView.setAdapter(vodCategoryAdapter);
        vodItemsView.setAdapter(movieAdapter);

        ChannelRepository.getInstance().getNetflixCategories(new ChannelRepository.VodCategoriesCallback() {
            @Override
            public void onFailure(Exception e) {

                vodLoader.setVisibility(View.GONE);

                showError("" + e.getMessage());
            }

            @Override
            public void onSuccess(List<VodCategoryItem> vodCategoryItems) {

                Log.e("SIZE", vodCategoryItems.size() + " Size");

                vodCategories.clear();
                vodCategories.addAll(vodCategoryItems);

                vodCategoryAdapter.notifyDataSetChanged();

                vodLoader.setVisibility(View.GONE);

                // Netflix, like kids, loads the first category when the list is not empty.
                if(vodCategoryItems.size() > 0) {
                    // Load first category items
                    loadNetflixItems(vodCategoryItems.get(0).id);
                }
            }
        });
    }

    // Load Movie Categories
    private void loadMovieCategories() {
        liveHolder.setVisibility(View.INVISIBLE);
        vodHolder.setVisibility(View.VISIBLE);

        clearLists();

        channelsCountText.setText("");
        channelsCountText.setText("");

        itemsLoader.setVisibility(View.VISIBLE);
        categoriesLoader.setVisibility(View.VISIBLE);

        vodCategoriesView.setAdapter(vodCategoryAdapter);
        vodItemsView.setAdapter(movieAdapter);

        ChannelRepository.getInstance().getMovieCategories(new ChannelRepository.VodCategoriesCallback() {
            @Override
            public void onFailure(Exception e) {

                vodLoader.setVisibility(View.GONE);

                showError("" + e.getMessage());
            }

            @Override
            public void onSuccess(List<VodCategoryItem> vodCategoryItems) {

                vodCategories.clear();
                vodCategories.addAll(vodCategoryItems);

                vodCategoryAdapter.notifyDataSetChanged();

                vodLoader.setVisibility(View.GONE);

                // Movies default to the third category, so at least three must arrive for anything
                // to load automatically.
                if(vodCategoryItems.size() > 2) {
                    // Load default category items
                    loadMovieItems(vodCategoryItems.get(2).id);
                }
            }
        });
    }

    // Load Series Categories
    private void loadSeriesCategories() {
        liveHolder.setVisibility(View.INVISIBLE);
        vodHolder.setVisibility(View.VISIBLE);

        clearLists();

        channelsCountText.setText("");
        channelsCountText.setText("");

        itemsLoader.setVisibility(View.VISIBLE);
        categoriesLoader.setVisibility(View.VISIBLE);
        categoriesLoader.setVisibility(View.VISIBLE);

        // Series swap their own category and item adapters into the shared VOD views, which is why
        // VodCategoryHolder has no case for mode 3.
        vodCategoriesView.setAdapter(seriesCategoryAdapter);
        vodItemsView.setAdapter(seriesAdapter);

        ChannelRepository.getInstance().getSeriesCategories(new ChannelRepository.SeriesCategoriesCallback() {
            @Override
            public void onFailure(Exception e) {

                vodLoader.setVisibility(View.GONE);

                showError("" + e.getMessage());
            }

            @Override
            public void onSuccess(List<SeriesCategoryItem> seriesCategoryItems) {

                seriesCategories.clear();
                seriesCategories.addAll(seriesCategoryItems);

                seriesCategoryAdapter.notifyDataSetChanged();

                vodLoader.setVisibility(View.GONE);

                // The second series category is loaded when at least two arrive.
                if(seriesCategoryItems.size() > 1) {
                    loadSeriesItems(seriesCategoryItems.get(1).id);
                }
            }
        });
    }

    // Refresh Packages
    private void refreshPackages() {
        // Asks for confirmation first; only the positive button clears the stored package data and
        // fetches the categories again.
        AppPrefs.showDialog(this, getResources().getString(R.string.txt_refresh_packages),
                getResources().getString(R.string.txt_refresh_packages_desc),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        Toast.makeText(LiveActivity.this, R.string.txt_updating_packages, Toast.LENGTH_SHORT).show();

                        // Both package tables are cleared before the fetch with the true flag, so
                        // the category list is rebuilt from the server response.
                        FavoritesDb db = new FavoritesDb(LiveActivity.this);
                        db.clearPackages();
                        db.clearPackageCategories();

                        ChannelRepository.getInstance().getCategories(new ChannelRepository.CategoriesCallback() {
                            @Override
                            public void onFailure(Exception e) {

                                Toast.makeText(LiveActivity.this, R.string.txt_packages_updated_failed, Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onSuccess(List<Category> categories) {
                                // The categories delivered here are not used directly;
                                // loadLiveCategories fetches and filters them again and redraws
                                // the grid.
                                loadLiveCategories();

                                Toast.makeText(LiveActivity.this, R.string.txt_packages_updated_successfully, Toast.LENGTH_SHORT).show();
                            }
                        }, true);
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Do nothing
                    }
                });
    }

    // Clear all lists
    private void clearLists() {
        // Emptying the all-items lists as well means the search cache never carries items from a
        // previous mode into the next one.
        categories.clear();
        channels.clear();

        vodCategories.clear();
        movies.clear();

        seriesCategories.clear();
        series.clear();

        allChannels.clear();
        allMovies.clear();
        allSeries.clear();
    }

    /**
     * Categories RecyclerView adapter
     */
    class CategoryAdapter extends RecyclerView.Adapter<CategoryHolder> {

        @Override
        public CategoryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createCategoryHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(CategoryHolder holder, int position) {
            bindCategoryHolder(holder, position);
        }

        @Override
        public int getItemCount() {
            // Each adapter reads its activity list field on every call, so a loader that assigns a
            // new list to the field is picked up at the next notify.
            return categories.size();
        }

        public CategoryHolder createCategoryHolder(ViewGroup parent, int viewType) {
            // Inflating with the parent but attachToRoot false gives the row layout params from
            // the RecyclerView without adding it; the RecyclerView adds it itself.
            return new CategoryHolder(((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_item_categories_new, parent, false));
        }

        public void bindCategoryHolder(CategoryHolder holder, int position) {
            holder.bindItem(position);
        }
    }

    /**
     * Category Holder Class
     */
    class CategoryHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView titleView;
        private ImageView imageView;
        private LinearLayout container;
        private int position;

        public CategoryHolder(View itemView) {
            super(itemView);

            container = itemView.findViewById(R.id.holder);
            imageView = itemView.findViewById(R.id.image);
            titleView = itemView.findViewById(R.id.txt_title);

            container.setOnClickListener(this);
        }

        public void bindItem(int position) {
            // The row index is stored at bind time because the click handler has no other way to
            // find which category it belongs to.
            this.position = position;

            Category category = categories.get(position);

            // The two synthetic entries use bundled icons; real categories load their image with
            // Picasso or clear it.
            if(category.id == -5) {
                imageView.setImageResource(R.drawable.ic_favorites_list);

            } else if(category.id == -1){
                imageView.setImageResource(R.drawable.ic_planet);
            } else {
                if(category.imageUrl != null && category.imageUrl.length() > 0) {
                    Picasso.get().load(category.imageUrl).into(imageView);
                } else {
                    // Clearing the image stops a recycled row from keeping the picture of the
                    // category it showed before.
                    imageView.setImageResource(0);
                }
            }

            if(category.name != null && category.name.length() > 0) {
                titleView.setText(category.name);
            } else {
                titleView.setText("");
            }
        }

        @Override
        public void onClick(View view) {

            // Clicking records the category so openPlayer can pass it on, then loads its channels;
            // -5 and -1 reach loadChannels the same way as real ids.
            liveCategoryId = categories.get(position).id;
            loadChannels(liveCategoryId);
        }
    }

    /**
     * Channels RecyclerView adapter
     */
    class ChannelAdapter extends RecyclerView.Adapter<ChannelHolder> {

        @Override
        public ChannelHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createChannelHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(ChannelHolder holder, int position) {
            bindChannelHolder(holder, position);
        }

        @Override
        public int getItemCount() {
            return channels.size();
        }

        public ChannelHolder createChannelHolder(ViewGroup parent, int viewType) {
            return new ChannelHolder(((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_item_channels_new, parent, false));
        }

        public void bindChannelHolder(ChannelHolder holder, int position) {
            holder.bindItem(position);
        }
    }

    /**
     * Channel Holder Class
     */
    class ChannelHolder extends BaseHolder implements View.OnClickListener {
        private int position;
        private TextView titleView;
        private ImageView logoView;
        private LinearLayout container;
        private boolean isSelected;

        public ChannelHolder(View itemView) {
            super(itemView);

            container = itemView.findViewById(R.id.holder);
            logoView = itemView.findViewById(R.id.image);
            titleView = itemView.findViewById(R.id.txt_title);

            container.setOnClickListener(this);
        }

        public void bindItem(int position) {
            isSelected = false;

            this.position = position;
            // channels may be a filtered or favorites list, so position refers to that list and
            // the click passes both the position and the channel id.
            Channel channel = channels.get(position);

            titleView.setText("" + channel.name);

            if(channel.logoUrl != null && channel.logoUrl.length() > 0) {
                Picasso.get().load(channel.logoUrl).into(logoView);
            } else {
                logoView.setImageResource(0);
            }
        }

        @Override
        public void onClick(View view) {

            // The listener is attached only to the container view, so this check matches every
            // click it receives.
            if(view.getId() == R.id.holder) {

                // The clicked channel's name is shown in the title bar before the player opens.
                channelTitleText.setText(channels.get(position).name);

                openPlayer(position, channels.get(position).id);
            }
        }
    }

    /**
     * VOD Categories RecyclerView adapter
     */
    class VodCategoryAdapter extends RecyclerView.Adapter<VodCategoryHolder> {

        @Override
        public VodCategoryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createVodCategoryHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(VodCategoryHolder holder, int position) {
            bindVodCategoryHolder(holder, position);
        }

        @Override
        public int getItemCount() {
            return vodCategories.size();
        }

        public VodCategoryHolder createVodCategoryHolder(ViewGroup parent, int viewType) {
            return new VodCategoryHolder(((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_item_categories_h, parent, false));
        }

        public void bindVodCategoryHolder(VodCategoryHolder holder, int position) {
            holder.bindItem(position);
        }
    }

    /**
     * VOD Category Holder Class
     */
    class VodCategoryHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView titleView;
        private ImageView imageView;
        private LinearLayout container;
        private int position;

        public VodCategoryHolder(View itemView) {
            super(itemView);

            container = itemView.findViewById(R.id.holder);
            imageView = itemView.findViewById(R.id.image);
            titleView = itemView.findViewById(R.id.txt_title);

            container.setOnClickListener(this);
        }

        public void bindItem(int position) {
            this.position = position;

            VodCategoryItem category = vodCategories.get(position);

            if(category.id == -5) {
                imageView.setImageResource(R.drawable.ic_favorites_list);

            } else {
                if(category.imageUrl != null && category.imageUrl.length() > 0) {
                    Picasso.get().load(category.imageUrl).into(imageView);
                } else {
                    imageView.setImageResource(0);
                }
            }

            if(category.name != null && category.name.length() > 0) {
                titleView.setText(category.name);
            } else {
                titleView.setText("");
            }
        }

        @Override
        public void onClick(View view) {

            // Opens the clicked category with the loader for the current mode; series mode uses
            // SeriesCategoryHolder instead, and live mode uses CategoryHolder, so neither appears
            // here.
            switch (mode) {
                case 2: // Movies

                    loadMovieItems(vodCategories.get(position).id);

                    break;

                case 4: // Music

                    loadMusicItems(vodCategories.get(position).id);

                    break;

                case 5: // Holy Quran

                    loadQuranItems(vodCategories.get(position).id);

                    break;

                case 7: // Kids

                    loadKidsItems(vodCategories.get(position).id);

                    break;

                case 6: // Netflix

                    loadNetflixItems(vodCategories.get(position).id);

                    break;
            }
        }
    }

    /**
     * VOD Items RecyclerView adapter
     */
    class MovieAdapter extends RecyclerView.Adapter<MovieHolder> {

        @Override
        public MovieHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createMovieHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(MovieHolder holder, int position) {
            bindMovieHolder(holder, position);
        }

        @Override
        public int getItemCount() {
            // Reads the movies field, which the Quran, music, kids and Netflix loaders replace and
            // the movie loader refills.
            return movies.size();
        }

        public MovieHolder createMovieHolder(ViewGroup parent, int viewType) {
            return new MovieHolder(((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_item_movies, parent, false));
        }

        public void bindMovieHolder(MovieHolder holder, int position) {
            holder.bindItem(position);
        }
    }

    /**
     * Movie Holder Class
     */
    class MovieHolder extends BaseHolder implements View.OnClickListener {
        private int position;
        private TextView titleView;
        private ImageView posterView;
        private FrameLayout container;
        private ImageView favoriteIcon;

        public MovieHolder(final View itemView) {
            super(itemView);

            container = itemView.findViewById(R.id.holder);
            posterView = itemView.findViewById(R.id.image);
            titleView = itemView.findViewById(R.id.txt_title);
            favoriteIcon = itemView.findViewById(R.id.img_fav);

            container.setOnClickListener(this);

            // Focus, as with a remote or keypad, shows the tile's title in the title bar and
            // records the tile as focusedHolder.
            container.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {

                    if(hasFocus) {
                        channelTitleText.setText("" + movies.get(position).title);
                        focusedHolder = MovieHolder.this;
                    }
                }
            });

            // A long click toggles the favorite and returns true so the ordinary click does not
            // also fire.
            container.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {

                    toggleFavorite();

                    return true;
                }
            });

            // Set Width
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // Tiles are sized from the screen instead of the layout: on a 1920-pixel-wide display
            // the width is 288 and the height 403 (288 × 1.4 = 403.2, truncated).
            itemView.getLayoutParams().width = (int) (metrics.widthPixels * .15);
            itemView.getLayoutParams().height = (int) (itemView.getLayoutParams().width * 1.4);
        }

        /**
         * The same lookup is used for reading and writing favorites. Mode 5 gives 5, mode 4 keeps
         * 4, mode 7 gives 6, and any other mode, such as 2 or 6, gives 2.
         */
        private int favoriteType() {
            // Favorite type: 2 movies, 4 music, 5 holy quran, 6 kids
            int type = 4;

            if(mode == 5) {
                type = 5;
            } else if(mode != 4) {
                if(mode == 7) {
                    type = 6;
                } else {
                    type = 2;
                }
            }

            return type;
        }

        /**
         * Adds or removes the tile's item in FavoritesDb under the current mode's favorite type,
         * deciding by whether it is already stored.
         */
        public void toggleFavorite() {
            int type = favoriteType();
            FavoritesDb db = new FavoritesDb(LiveActivity.this);
            MovieInfo movie = movies.get(position);

            // The stored favorite keeps id, title, poster, type and url, the fields the favorites
            // branches of the item loaders read back.
            if(!db.isFavorite(movie.id, type)) {
                // Make favorite
                Favorite favorite = new Favorite();
                favorite.itemId = movie.id;
                favorite.title = movie.title;
                favorite.imageUrl = movie.posterUrl;
                favorite.type = type;
                favorite.url = movie.url;

                db.addFavorite(favorite);

                // Only the icon of this holder is changed; bindItem sets it from the stored state.
                favoriteIcon.setVisibility(View.VISIBLE);
            } else{
                // Remove favorite
                db.removeFavorite(movie.id, type);

                favoriteIcon.setVisibility(View.GONE);
            }
        }

        public void bindItem(int position) {
            this.position = position;

            final MovieInfo movie = movies.get(position);

            titleView.setText("" + movie.title);

            // The favorite icon is read from FavoritesDb on every bind, so a recycled tile always
            // reflects the stored state rather than the previous item's.
            favoriteIcon.setVisibility(new FavoritesDb(LiveActivity.this).isFavorite(movie.id, favoriteType()) ? View.VISIBLE : View.GONE);

            if(movie.posterUrl != null && movie.posterUrl.length() > 0) {
                Picasso.get().load(movie.posterUrl).into(posterView);
            } else {
                posterView.setImageResource(0);
            }

        }

        @Override
        public void onClick(View view) {

            if(view.getId() == R.id.holder) {
                MovieInfo movie = movies.get(position);

                // Music, Quran and kids items play directly in VideoActivity with their url;
                // movies and Netflix open the details screen instead.
                if(mode == 5 || mode == 4 || mode == 7) {
                    Intent intent = new Intent(LiveActivity.this, VideoActivity.class);
                    intent.putExtra("MODE", 1);
                    intent.putExtra("MOVIE_ID", movie.id);
                    intent.putExtra("VIDEO_TITLE", movie.title);
                    intent.putExtra("POSTER_URL", movie.posterUrl);
                    intent.putExtra("MOVIE_URL", movie.url);

                    Log.i("PATH: ", movie.url + " url");

                    startActivity(intent);
                } else {
                    // Before opening the details, the title bar shows the movie's title, as focus
                    // would.
                    channelTitleText.setText("" + movies.get(position).title);

                    openMovieDetails(movie.id);
                }
            }
        }
    }

    /**
     * Series Categories RecyclerView adapter
     */
    class SeriesCategoryAdapter extends RecyclerView.Adapter<SeriesCategoryHolder> {

        @Override
        public SeriesCategoryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createSeriesCategoryHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(SeriesCategoryHolder holder, int position) {
            bindSeriesCategoryHolder(holder, position);
        }

        @Override
        public int getItemCount() {
            return seriesCategories.size();
        }

        public SeriesCategoryHolder createSeriesCategoryHolder(ViewGroup parent, int viewType) {
            return new SeriesCategoryHolder(((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_item_categories_h, parent, false));
        }

        public void bindSeriesCategoryHolder(SeriesCategoryHolder holder, int position) {
            holder.bindItem(position);
        }
    }

    /**
     * Series Category Holder Class
     */
    class SeriesCategoryHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView titleView;
        private ImageView imageView;
        private LinearLayout container;
        private int position;

        public SeriesCategoryHolder(View itemView) {
            super(itemView);

            container = itemView.findViewById(R.id.holder);
            imageView = itemView.findViewById(R.id.image);
            titleView = itemView.findViewById(R.id.txt_title);

            container.setOnClickListener(this);
        }

        public void bindItem(int position) {
            this.position = position;

            SeriesCategoryItem category = seriesCategories.get(position);

            if(category.id == -5) {
                imageView.setImageResource(R.drawable.ic_favorites_list);

            } else {
                if(category.imageUrl != null && category.imageUrl.length() > 0) {
                    Picasso.get().load(category.imageUrl).into(imageView);
                } else {
                    imageView.setImageResource(0);
                }
            }

            if(category.name != null && category.name.length() > 0) {
                titleView.setText(category.name);
            } else {
                titleView.setText("");
            }
        }

        @Override
        public void onClick(View view) {
            // Any series category, including -5 for favorites, is passed to loadSeriesItems, which
            // handles the favorites case itself.
            loadSeriesItems(seriesCategories.get(position).id);
        }
    }

    /**
     * Series Items RecyclerView adapter
     */
    class SeriesAdapter extends RecyclerView.Adapter<SeriesHolder> {

        @Override
        public SeriesHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createSeriesHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(SeriesHolder holder, int position) {
            bindSeriesHolder(holder, position);
        }

        @Override
        public int getItemCount() {
            return series.size();
        }

        public SeriesHolder createSeriesHolder(ViewGroup parent, int viewType) {
            return new SeriesHolder(((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_item_movies, parent, false));
        }

        public void bindSeriesHolder(SeriesHolder holder, int position) {
            holder.bindItem(position);
        }
    }

    /**
     * Series Holder Class
     */
    class SeriesHolder extends BaseHolder implements View.OnClickListener {
        private final TextView titleView;
        private int position;
        private ImageView posterView;
        private FrameLayout container;
        private ImageView favoriteIcon;

        public SeriesHolder(View itemView) {
            super(itemView);

            container = itemView.findViewById(R.id.holder);
            posterView = itemView.findViewById(R.id.image);
            favoriteIcon = itemView.findViewById(R.id.img_fav);
            titleView = itemView.findViewById(R.id.txt_title);

            container.setOnClickListener(this);

            // Focus handling matches MovieHolder; series tiles have no long-click favorite toggle.
            container.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {

                    if(hasFocus) {
                        channelTitleText.setText("" + series.get(position).title);
                        focusedHolder = SeriesHolder.this;
                    }
                }
            });

            // Set Width
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // Same sizing rule as movie tiles, so both item types fill the shared grid with equal
            // tiles.
            itemView.getLayoutParams().width = (int) (metrics.widthPixels * .15);
            itemView.getLayoutParams().height = (int) (itemView.getLayoutParams().width * 1.4);
        }

        public void bindItem(int position) {
            this.position = position;

            final SeriesItem item = series.get(position);

            titleView.setText("" + item.title);

            if(item.posterUrl != null && item.posterUrl.length() > 0) {
                Picasso.get().load(item.posterUrl).into(posterView);
            } else {
                posterView.setImageResource(0);
            }
        }

        @Override
        public void onClick(View view) {

            if(view.getId() == R.id.holder) {
                channelTitleText.setText("" + series.get(position).title);

                openSeriesDetails(series.get(position).id);
            }
        }
    }

    /**
     * Common supertype of the channel, movie and series holders, which lets focusedHolder hold a
     * tile of any of them.
     */
    public abstract class BaseHolder extends RecyclerView.ViewHolder {

        public BaseHolder(View itemView) {
            super(itemView);
        }
    }
}
