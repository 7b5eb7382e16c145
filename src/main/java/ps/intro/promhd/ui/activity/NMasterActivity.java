/*
 * Home screen that sends every menu and nav-bar tile to one click handler, which opens other
 * screens or shows confirm dialogs. It also fills four horizontal rows with posters: latest
 * movies, latest series, and two rows built from favorites. Each row's List<ListItem> is handed by
 * reference to its ItemAdapter, and onStart callbacks from ChannelRepository clear and refill
 * those lists, then call notifyDataSetChanged. onCreate must run before onStart because it creates
 * the lists and adapters that the callbacks use. Tapping a row item opens a details screen chosen
 * by the item's type.
 */
package ps.intro.promhd.ui.activity;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import ps.intro.myhdtv.R;
import ps.intro.promhd.AppPrefs;
import ps.intro.promhd.data.ChannelRepository;
import ps.intro.promhd.data.FavoritesDb;
import ps.intro.promhd.data.model.Category;
import ps.intro.promhd.data.model.Favorite;
import ps.intro.promhd.data.model.MovieInfo;
import ps.intro.promhd.data.model.SeriesItem;

/**
 * Serves as the shared click listener for every tile found in onCreate; onClick decides what to do
 * from the clicked view's id.
 */
public class NMasterActivity extends AppCompatActivity implements View.OnClickListener, View.OnFocusChangeListener {
    private LinearLayout popularMovies, popularMoviesSep;
    private LinearLayout popularSeries, popularSeriesSep;

    private RecyclerView                latestMoviesList;
    /**
     * The same list object is passed to latestMoviesAdapter, so it must be changed in place with
     * clear and add; assigning a new list here would leave the adapter showing the old one.
     */
    private List<ListItem>              latestMovies;
    private ItemAdapter                 latestMoviesAdapter;

    private RecyclerView                latestSeriesList;
    private List<ListItem>              latestSeries;
    private ItemAdapter                 latestSeriesAdapter;

    private RecyclerView                mostWatchedMoviesList;
    private List<ListItem>              mostWatchedMovies;
    private ItemAdapter                 mostWatchedMoviesAdapter;

    private RecyclerView                mostWatchedSeriesList;
    private List<ListItem>              mostWatchedSeries;
    private ItemAdapter                 mostWatchedSeriesAdapter;

    /**
     * Shows the stored subscription expiry text as it was saved, with no parsing or formatting.
     */
    private TextView                    expireDate;

    private FrameLayout settingsItem, refreshItem, resetItem, restartItem, exitItem;
    private FrameLayout liveItem, moviesItem, seriesItem, theatersItem, holyQuranItem, moviesSeriesItem, netflixMoviesItem, netflixSeriesItem, shahidItem, youtubeItem, wrestlingItem;

    /**
     * Shows an error dialog with the localized error title and the given message as its body.
     */
    private void showError(String errorText) {
        AppPrefs.showDialog(this, getResources().getString(R.string.txt_error), errorText);
    }

    /**
     * Asks for confirmation first. On confirm, it deletes the locally stored package categories
     * and packages, then asks the repository for categories again. If that fetch fails, only a
     * toast is shown and both tables stay empty until a later refresh or fetch fills them.
     */
    private void refreshPackages()
    {
        AppPrefs.showDialog(this, getResources().getString(R.string.txt_refresh_packages), getResources().getString(R.string.txt_refresh_packages_desc), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Toast.makeText(NMasterActivity.this, R.string.txt_updating_packages, Toast.LENGTH_SHORT).show();

                FavoritesDb db = new FavoritesDb(NMasterActivity.this);
                db.clearPackageCategories();
                db.clearPackages();

                // The callback only shows a toast; the returned category list is not used on this
                // screen.
                ChannelRepository.getInstance().getCategories(new ChannelRepository.CategoriesCallback() {
                    @Override
                    public void onFailure(Exception e) {
                        Toast.makeText(NMasterActivity.this, R.string.txt_packages_updated_failed, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onSuccess(List<Category> allCategories) {
                        Toast.makeText(NMasterActivity.this, R.string.txt_packages_updated_successfully, Toast.LENGTH_SHORT).show();
                    }
                },true);
            }
        }, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
    }

    /**
     * Builds an intent for the clicked tile. Cases that start their own activity or open a dialog
     * return early. Menu cases that only prepare newActivityIntent break so the single
     * startActivity at the end runs. Unknown ids reach default and return, so a null intent is
     * never started.
     */
    public void onClick(View view) {
        Intent newActivityIntent = null;

        switch (view.getId()) {
            case R.id.main_menu_item_live: {
                newActivityIntent =  new Intent(NMasterActivity.this, LiveActivity.class);
                // Each LiveActivity tile differs only in the ACTIVITY_MODE extra: live 1, movies
                // 2, series 3, movies-series 4, holy quran 5, shahid 6, wrestling 7.
                newActivityIntent.putExtra("ACTIVITY_MODE", 1);
                startActivity(newActivityIntent);
                return;
            }
            case R.id.main_menu_item_movies: {
                newActivityIntent =  new Intent(NMasterActivity.this, LiveActivity.class);
                newActivityIntent.putExtra("ACTIVITY_MODE", 2);
                break;
            }
            case R.id.main_menu_item_series: {
                newActivityIntent =  new Intent(NMasterActivity.this, LiveActivity.class);
                newActivityIntent.putExtra("ACTIVITY_MODE", 3);
                break;
            }
            case R.id.main_menu_item_holy_quran: {
                newActivityIntent =  new Intent(NMasterActivity.this, LiveActivity.class);
                newActivityIntent.putExtra("ACTIVITY_MODE", 5);
                break;
            }

            case R.id.main_menu_item_movies_series: {
                newActivityIntent =  new Intent(NMasterActivity.this, LiveActivity.class);
                newActivityIntent.putExtra("ACTIVITY_MODE", 4);
                break;
            }

            case R.id.main_menu_item_shahid: {
                newActivityIntent =  new Intent(NMasterActivity.this, LiveActivity.class);
                newActivityIntent.putExtra("ACTIVITY_MODE", 6);
                break;
            }
            case R.id.main_menu_item_wrestling: {
                newActivityIntent =  new Intent(NMasterActivity.this, LiveActivity.class);
                newActivityIntent.putExtra("ACTIVITY_MODE", 7);
                break;
            }
            case R.id.main_menu_item_youtube: {
                // First tries the installed app's launch intent. An ActivityNotFoundException
                // falls back to opening the website in a browser, and any other exception shows an
                // error dialog instead.
                Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.google.android.youtube");
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/"));
                try {
                    startActivity(launchIntent);
                } catch (ActivityNotFoundException e) {
                    startActivity(browserIntent);
                } catch (Exception ex) {
                    showError("Youtube is not installed, install it and try again");
                }

                return;
            }

            case R.id.nav_bar_item_reset: {
                // Reset asks first, then wipes all preferences and both cached tables before
                // returning to login. The favourites table survives this branch.
                AppPrefs.showDialog(this, getResources().getString(R.string.txt_are_you_sure), getResources().getString(R.string.txt_reset_desc), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // apply writes to disk in the background, but the in-memory preferences
                        // are cleared at once, so LoginActivity already reads empty values.
                        AppPrefs.getPrefs(NMasterActivity.this).edit().clear().apply();

                        FavoritesDb db = new FavoritesDb(NMasterActivity.this);
                        db.clearPackageCategories();
                        db.clearPackages();

                        // Finishing after starting login removes this screen from the back stack,
                        // so pressing back cannot return to a reset session.
                        NMasterActivity.this.startActivity(new Intent(NMasterActivity.this, LoginActivity.class));
                        NMasterActivity.this.finish();
                    }
                }, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

                return;
            }
            case R.id.nav_bar_item_restart: {
                // Opens the list screen with IS_RESTARTED set to true and finishes this activity
                // so it is not left underneath.
                Intent intent = new Intent(getApplicationContext(), M3UListActivity.class);
                intent.putExtra("IS_RESTARTED", true);
                startActivity(intent);
                finish();
                return;
            }
            case R.id.nav_bar_item_refresh: {
                refreshPackages();
                return;
            }
            case R.id.nav_bar_item_settings: {
                Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
                startActivity(intent);
                return;
            }
            case R.id.nav_bar_item_exit: {
                // Confirming finishes only this activity; cancelling just dismisses the dialog.
                AppPrefs.showDialog(this, "Exit", "Are you sure you want to exit?", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        NMasterActivity.this.finish();
                    }
                }, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                return;
            }

            default: return;
        }

        // Reached only through the break cases, and each of them has set newActivityIntent.
        startActivity(newActivityIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nmaster);

        popularMoviesSep = findViewById(R.id.popular_movies_section_sep);
        popularMovies = findViewById(R.id.popular_movies_list);
        popularSeriesSep = findViewById(R.id.popular_series_section_sep);
        popularSeries = findViewById(R.id.popular_series_list);
        expireDate = findViewById(R.id.txt_expire_date);

        // With no stored value the default is an empty string, so the expiry field shows blank.
        expireDate.setText(AppPrefs.getPrefs(this).getString("SP_VAR_SUBSCRIPTION_EXPIRE_DATE", ""));

        resetItem = findViewById(R.id.nav_bar_item_reset);
        restartItem = findViewById(R.id.nav_bar_item_restart);
        refreshItem = findViewById(R.id.nav_bar_item_refresh);
        settingsItem = findViewById(R.id.nav_bar_item_settings);
        exitItem = findViewById(R.id.nav_bar_item_exit);

        holyQuranItem = findViewById(R.id.main_menu_item_holy_quran);
        liveItem = findViewById(R.id.main_menu_item_live);
        moviesItem = findViewById(R.id.main_menu_item_movies);
        seriesItem = findViewById(R.id.main_menu_item_series);
        theatersItem = findViewById(R.id.main_menu_item_theaters);

        moviesSeriesItem = findViewById(R.id.main_menu_item_movies_series);
        netflixMoviesItem = findViewById(R.id.main_menu_item_netflix_movies);
        netflixSeriesItem = findViewById(R.id.main_menu_item_netflix_series);
        wrestlingItem = findViewById(R.id.main_menu_item_wrestling);
        shahidItem = findViewById(R.id.main_menu_item_shahid);
        youtubeItem = findViewById(R.id.main_menu_item_youtube);


        // Every tile uses this activity as its listener, so the id switch in onClick is the single
        // place where tile behaviour is decided.
        refreshItem.setOnClickListener(this);
        resetItem.setOnClickListener(this);
        restartItem.setOnClickListener(this);
        settingsItem.setOnClickListener(this);
        exitItem.setOnClickListener(this);

        holyQuranItem.setOnClickListener(this);
        liveItem.setOnClickListener(this);
        moviesItem.setOnClickListener(this);
        seriesItem.setOnClickListener(this);
        theatersItem.setOnClickListener(this);

        moviesSeriesItem.setOnClickListener(this);
        netflixMoviesItem.setOnClickListener(this);
        netflixSeriesItem.setOnClickListener(this);
        wrestlingItem.setOnClickListener(this);

        shahidItem.setOnClickListener(this);
        youtubeItem.setOnClickListener(this);
        /*
         * Latest Movies
         */
        latestMoviesList =  findViewById(R.id.rv_latest_movies);
        // Each row is created here with an empty list and an attached adapter, so the onStart
        // callbacks never find a null list or adapter.
        latestMoviesList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL,false));
        latestMovies = new ArrayList<>();
        latestMoviesAdapter = new ItemAdapter(latestMovies);
        latestMoviesList.setAdapter(latestMoviesAdapter);
        /*
         * Latest Series
         */
        latestSeriesList =  findViewById(R.id.rv_latest_series);
        latestSeriesList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL,false));
        latestSeries = new ArrayList<>();
        latestSeriesAdapter = new ItemAdapter(latestSeries);
        latestSeriesList.setAdapter(latestSeriesAdapter);
        /*
         * Most Watched Movies
         */
        mostWatchedMoviesList =  findViewById(R.id.rv_most_watched_movies);
        mostWatchedMoviesList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL,false));
        mostWatchedMovies = new ArrayList<>();
        mostWatchedMoviesAdapter = new ItemAdapter(mostWatchedMovies);
        mostWatchedMoviesList.setAdapter(mostWatchedMoviesAdapter);
        /*
         * Most Watched Series
         */
        mostWatchedSeriesList =  findViewById(R.id.rv_most_watched_series);
        mostWatchedSeriesList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL,false));
        mostWatchedSeries = new ArrayList<>();
        mostWatchedSeriesAdapter = new ItemAdapter(mostWatchedSeries);
        mostWatchedSeriesList.setAdapter(mostWatchedSeriesAdapter);
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // When focused, the view is scaled to 1.2 and raised to Z 100 so it draws above its
        // neighbours. Losing focus restores scale 1.0 and Z 0.
        float scale = 1.0f;
        if(hasFocus) {
            scale = 1.2F;
            view.setZ(100);

        } else {
            view.setZ(0);
        }
        view.setScaleX(scale);
        view.setScaleY(scale);
    }

    /**
     * Flag per activity instance: a recreated activity starts with false and fetches the latest
     * rows again.
     */
    boolean loaded = false;

    @Override
    protected void onStart() {
        super.onStart();

        // The latest rows are fetched only on the first onStart of this instance. Returning to the
        // screen keeps what was already loaded.
        if(!loaded) {
            loaded = true;
            /*
             * Latest Movies
             */
            ChannelRepository.getInstance().getMovies(-2, new ChannelRepository.MoviesCallback() {
                @Override
                public void onFailure(Exception e) {

                }

                @Override
                public void onSuccess(List<MovieInfo> all) {
                    NMasterActivity.this.latestMovies.clear();
                    // On an empty result a toast is shown, but the row is still cleared and
                    // refreshed, so it ends up empty.
                    if(all.size() == 0)
                        Toast.makeText(NMasterActivity.this, "This category is empty.", Toast.LENGTH_SHORT).show();

                    for(MovieInfo entry : all) {
                        Log.e("MOVIE_ID", "" + entry.id);
                        ListItem item = new ListItem();
                        item.id = entry.id;
                        item.title = entry.title;
                        item.image = entry.posterUrl;
                        // Type 2 sends a tap on this item to MovieDetailsActivity. The full
                        // MovieInfo is kept in data.
                        item.type = 2;
                        item.data = entry;

                        NMasterActivity.this.latestMovies.add(item);
                    }

                    NMasterActivity.this.latestMoviesAdapter.notifyDataSetChanged();
                }
            });
            /*
             * Latest Series
             */
            ChannelRepository.getInstance().getSeries(-2, new ChannelRepository.SeriesCallback() {
                @Override
                public void onFailure(Exception e) {

                }

                @Override
                public void onSuccess(List<SeriesItem> all) {
                    NMasterActivity.this.latestSeries.clear();
                    if(all.size() == 0)
                        Toast.makeText(NMasterActivity.this, "This category is empty.", Toast.LENGTH_SHORT).show();

                    for(SeriesItem entry : all) {
                        ListItem item = new ListItem();
                        item.id = entry.id;
                        item.title = entry.title;
                        item.image = entry.posterUrl;
                        // Type 3 sends a tap on this item to SeriesDetailsActivity.
                        item.type = 3;
                        item.data = entry;

                        NMasterActivity.this.latestSeries.add(item);
                    }

                    NMasterActivity.this.latestSeriesAdapter.notifyDataSetChanged();
                }
            });
        }
        /*
         * Most Watched Movies (based on favorites)
         */
        ChannelRepository.getInstance().getFavorites(2, new ChannelRepository.FavoritesCallback() {
            @Override
            public void onFailure(Exception e) {

            }

            @Override
            public void onSuccess(List<Favorite> all) {
                NMasterActivity.this.mostWatchedMovies.clear();

                for(Favorite entry : all) {
                    ListItem item = new ListItem();
                    item.id = entry.itemId;
                    item.title = entry.title;
                    item.image = entry.imageUrl;
                    // Favorite items leave data null. The movie branch of onClick casts data,
                    // which succeeds for null, and sends only the id.
                    item.type = 2;

                    NMasterActivity.this.mostWatchedMovies.add(item);
                }

                NMasterActivity.this.mostWatchedMoviesAdapter.notifyDataSetChanged();
            }
        });
        /*
         * Most Watched Series (based on favorites)
         */
        ChannelRepository.getInstance().getFavorites(3, new ChannelRepository.FavoritesCallback() {
            @Override
            public void onFailure(Exception e) {

            }

            @Override
            public void onSuccess(List<Favorite> all) {
                NMasterActivity.this.mostWatchedSeries.clear();

                for(Favorite entry : all) {
                    ListItem item = new ListItem();
                    item.id = entry.itemId;
                    item.title = entry.title;
                    item.image = entry.imageUrl;
                    item.type = 3;

                    NMasterActivity.this.mostWatchedSeries.add(item);
                }

                NMasterActivity.this.mostWatchedSeriesAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * One row entry for both sources. id and type decide where a tap goes, title and image are
     * shown on the card, and data optionally holds the source object.
     */
    class ListItem {
        public int id;
        public String title;
        public String image;
        public int type;
        public Object data;
    }

    /**
     * Click and focus listeners sit on the inner holder view, but the focus effect scales the
     * whole card. The title is only shown while the card has focus.
     */
    class ItemViewHolder extends  RecyclerView.ViewHolder implements View.OnClickListener {
        private ListItem item;
        private TextView title;
        private ImageView image;
        private FrameLayout holder;
        private int position;

        public ItemViewHolder(View itemView) {
            super(itemView);

            holder = itemView.findViewById(R.id.holder);
            image = itemView.findViewById(R.id.image);
            title = itemView.findViewById(R.id.title);
            holder.setOnClickListener(this);
            holder.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    // Z 100 keeps the 1.2x card drawn over neighbours in the same row. Focus loss
                    // hides the title again, so only the focused card shows a caption.
                    if(hasFocus) {
                        itemView.setZ(100);
                        itemView.setScaleX(1.2f);
                        itemView.setScaleY(1.2f);
                        title.setVisibility(View.VISIBLE);
                    } else {
                        itemView.setZ(0);
                        itemView.setScaleX(1.0f);
                        itemView.setScaleY(1.0f);
                        title.setVisibility(View.GONE);
                    }
                }
            });
        }

        /**
         * Stores the item that onClick later reads. RecyclerView binds a holder before it is
         * shown, so item is set by the time it can be tapped.
         */
        public void bind(int position, ListItem item) {
            this.position = position;
            this.item = item;

            title.setText(item.title);
            // A null or empty image clears the image with resource 0, so a recycled holder does
            // not keep the previous item's picture.
            if(item.image == null) {
                image.setImageResource(0);
                return;
            }

            if(item.image != null && item.image.length() > 0) {
                // Picasso loads the URL in the background and sets the bitmap into the ImageView
                // when it arrives.
                Picasso.get().load(item.image).into(image);
            } else {
                image.setImageResource(0);
            }
        }

        @Override
        public void onClick(View view) {
            Intent intent = null;
            // Any type other than 2 or 3 returns without starting a screen.
            switch (item.type) {
                case 2: {
                    new Intent(NMasterActivity.this.getApplicationContext(), MovieDetailsActivity.class);
                    intent = new Intent(NMasterActivity.this, MovieDetailsActivity.class);
                    MovieInfo movie = (MovieInfo) item.data;
                    // Only the id is sent as MOVIE_ID, so the details screen must look the movie
                    // up from that id.
                    intent.putExtra("MOVIE_ID", item.id);
                    break;
                }
                case 3: {
                    // Uses the application context to build the intent. Only the target class and
                    // the SERIES_ID extra travel with it.
                    intent = new Intent(NMasterActivity.this.getApplicationContext(), SeriesDetailsActivity.class);
                    intent.putExtra("SERIES_ID", item.id);
                    break;
                }
                default: return;
            }

            NMasterActivity.this.startActivity(intent);
        }
    }

    /**
     * Keeps the caller's list by reference. getItemCount and binding read it live, so any change
     * to that list must be followed by notifyDataSetChanged on this adapter.
     */
    class ItemAdapter extends RecyclerView.Adapter<NMasterActivity.ItemViewHolder> {
        private List<ListItem> items;

        public ItemAdapter(List<ListItem> items) {
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
        @Override
        public NMasterActivity.ItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return this.createItemViewHolder(viewGroup, viewType);
        }

        @Override
        public void onBindViewHolder(NMasterActivity.ItemViewHolder itemViewHolder, int i) {
            this.bindItemViewHolder(itemViewHolder, i);
        }

        public void bindItemViewHolder(NMasterActivity.ItemViewHolder viewHolder, int i) {
            // Binds the item at the adapter position; i is always below getItemCount, because
            // RecyclerView only asks for positions it counted.
            viewHolder.bind(i, items.get(i));
        }

        public NMasterActivity.ItemViewHolder createItemViewHolder(ViewGroup viewGroup, int viewType) {
            // Inflates with the parent to get its layout params, but attachToRoot is false because
            // RecyclerView attaches the view itself.
            View view = ((LayoutInflater) NMasterActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.list_item_nmaster_activity_items, viewGroup, false);

            return new NMasterActivity.ItemViewHolder(view);
        }
    }
}
