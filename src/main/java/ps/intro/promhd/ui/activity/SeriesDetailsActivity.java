/*
 * Shows one series and lets the user play an episode or toggle the series as a favorite. onCreate
 * binds the views, attaches an adapter that reads the activity's own episodes list, and takes the
 * id from the SERIES_ID extra. Each onStart sizes the poster, reloads the favorite state from
 * ChannelRepository and requests the series info again. The success callback fills the text views,
 * refills the shared episodes list and notifies the adapter. A tapped row reads its stored
 * position back out of that list and starts VideoActivity.
 */
package ps.intro.promhd.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import ps.intro.myhdtv.R;
import ps.intro.promhd.AppPrefs;
import ps.intro.promhd.data.ChannelRepository;
import ps.intro.promhd.data.model.Favorite;
import ps.intro.promhd.data.model.MovieInfo;
import ps.intro.promhd.data.model.SeriesItem;

/**
 * Shows a series' details and its episodes; an episode plays in VideoActivity. Favorites here
 * use type 3.
 */
public class SeriesDetailsActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Falls back to -1 when the intent has no SERIES_ID; it keys the favorite lookup, the favorite
     * removal and the info request.
     */
    private int seriesId;
    private ImageView posterView;
    private Button favoriteButton;
    private TextView titleView;
    private TextView dateView;
    private TextView overviewView;
    private TextView castView;
    private TextView ratingView;
    private RecyclerView episodesList;
    /**
     * Null until getSeriesInfo succeeds; onClick will not add a favorite while it is null, because
     * the Favorite is built from its fields.
     */
    private SeriesItem series;
    /**
     * The adapter and the view holders read this very instance, so it is cleared and refilled in
     * place rather than replaced.
     */
    private List<MovieInfo> episodes = new ArrayList<MovieInfo>();
    /**
     * Re-read from the repository on every onStart and flipped on each toggle, so the button label
     * follows the stored state.
     */
    private boolean isFavorite;

    private void showError(String message) {
        AppPrefs.showDialog(this, this.getResources().getString(R.string.txt_error), message);
    }

    private void playEpisode(MovieInfo episode) {
        // The episode's id, title, poster and stream URL travel as extras, and MODE is set to 1.
        Intent playIntent = new Intent(this, VideoActivity.class);
        playIntent.putExtra("MODE", 1);
        playIntent.putExtra("MOVIE_ID", episode.id);
        playIntent.putExtra("VIDEO_TITLE", episode.title);
        playIntent.putExtra("POSTER_URL", episode.posterUrl);
        playIntent.putExtra("MOVIE_URL", episode.url);
        this.startActivity(playIntent);
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.btn_favorite:
                if (this.isFavorite) {
                    // Removal needs only seriesId, so it works even before the series info has
                    // arrived.
                    ChannelRepository.getInstance().removeFavorite(this.seriesId, 3);
                    this.favoriteButton.setText(R.string.txt_add_favorite);
                    this.isFavorite = false;
                } else {
                    if (this.series == null) {
                        return;
                    }

                    // Type 3 matches the type that isFavorite and removeFavorite use in this
                    // class, so the toggle finds its own entry again.
                    ChannelRepository.getInstance().addFavorite(new Favorite(0, this.series.id, this.series.title, this.series.posterUrl, "", 3));
                    this.favoriteButton.setText(R.string.txt_remove_from_favorites);
                    this.isFavorite = true;
                }
            default:
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_series_details);
        this.favoriteButton = this.findViewById(R.id.btn_favorite);
        this.posterView = this.findViewById(R.id.img_poster);
        this.titleView = this.findViewById(R.id.txt_title);
        this.dateView = this.findViewById(R.id.txt_date);
        this.overviewView = this.findViewById(R.id.txt_overview);
        this.castView = this.findViewById(R.id.txt_cast);
        this.ratingView = this.findViewById(R.id.txt_rating);
        this.episodesList = this.findViewById(R.id.rv_episodes);
        this.episodesList.setLayoutManager(new LinearLayoutManager(this));
        this.episodesList.setAdapter(new EpisodeAdapter());
        // The id is read once here, and every later step in onStart relies on it.
        this.seriesId = this.getIntent().getIntExtra("SERIES_ID", -1);
        this.favoriteButton.setOnClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Poster width is 28% of the screen and height 1.4 times that width.
        DisplayMetrics metrics = this.getResources().getDisplayMetrics();
        ViewGroup.LayoutParams params = this.posterView.getLayoutParams();
        // On a 1920-pixel-wide screen the width is (int)(1920 × 0.28) = 537 and the height
        // (int)(537 × 1.4) = 751.
        params.width = (int)(metrics.widthPixels * 0.28D);
        params.height = (int)(params.width * 1.4D);
        // Checked again at each start, so a favorite changed on another screen shows the right
        // label on return.
        this.isFavorite = ChannelRepository.getInstance().isFavorite(this.seriesId, 3);
        if (this.isFavorite) {
            this.favoriteButton.setText(R.string.txt_remove_from_favorites);
        } else {
            this.favoriteButton.setText(R.string.txt_add_favorite);
        }

        // The info is fetched at every start, so returning to the screen refreshes both the
        // details and the episode list.
        ChannelRepository.getInstance().getSeriesInfo(this.seriesId, new ChannelRepository.SeriesInfoCallback() {
            @Override
            public void onFailure(Exception e) {
                // Prefixing "" gives the dialog text even when the exception has no message; it
                // then reads "null".
                SeriesDetailsActivity.this.showError("" + e.getMessage());
            }

            @Override
            public void onSuccess(SeriesItem info) {
                SeriesDetailsActivity.this.series = info;
                SeriesDetailsActivity.this.titleView.setText(info.title);
                SeriesDetailsActivity.this.dateView.setText(info.releaseDate);
                SeriesDetailsActivity.this.overviewView.setText(info.overview);
                SeriesDetailsActivity.this.castView.setText(info.cast);
                SeriesDetailsActivity.this.ratingView.setText("" + info.rating);
                // Clearing first means a reply without episodes leaves the list empty rather than
                // still holding an earlier load.
                SeriesDetailsActivity.this.episodes.clear();
                if (info.episodes != null) {
                    SeriesDetailsActivity.this.episodes.addAll(info.episodes);
                }

                // Without this notify the RecyclerView keeps its old item count and does not bind
                // the new episodes.
                SeriesDetailsActivity.this.episodesList.getAdapter().notifyDataSetChanged();
                // With a null or empty URL no Picasso request is made and the poster keeps
                // whatever it already shows.
                if (info.posterUrl != null && info.posterUrl.length() > 0) {
                    Picasso.get().load(info.posterUrl).into(SeriesDetailsActivity.this.posterView);
                }

            }
        });
    }

    /**
     * Remembers the adapter position it was last bound to, so a click plays the episode at that
     * index.
     */
    class EpisodeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView titleText;
        public int position;

        public EpisodeViewHolder(View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.txt_episode_title);
            itemView.setOnClickListener(this);
        }

        /**
         * Called on every rebind, so a recycled holder takes the new index and title together.
         */
        public void bind(int i) {
            position = i;
            titleText.setText(episodes.get(i).title);
        }

        @Override
        public void onClick(View v) {
            // Looks the episode up in the current list at click time rather than keeping the
            // object from bind time.
            playEpisode(episodes.get(position));
        }
    }

    /**
     * Raw adapter type: the count comes straight from the outer episodes list, and binding casts
     * each holder to EpisodeViewHolder.
     */
    class EpisodeAdapter extends RecyclerView.Adapter {
        @Override
        public int getItemCount() {
            return episodes.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // Passing false leaves attaching the inflated row to the RecyclerView, while viewGroup
            // still supplies its layout params.
            return new EpisodeViewHolder(((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_item_episode, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            ((EpisodeViewHolder) viewHolder).bind(i);
        }
    }
}
