/*
 * Shows one movie's details and offers play, trailer and favorite actions. onCreate reads MOVIE_ID
 * and MOVIE_CATEGORY_ID from the intent and wires the three buttons. onStart sizes the poster,
 * reads the favorite state and requests the movie info. Its callback fills the text views, stores
 * the movie and trailer key, and loads the poster. onClick relies on that stored state: play and
 * add-to-favorites do nothing until the info has arrived.
 */
package ps.intro.promhd.ui.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.squareup.picasso.Picasso;

import ps.intro.myhdtv.R;
import ps.intro.promhd.AppPrefs;
import ps.intro.promhd.data.ChannelRepository;
import ps.intro.promhd.data.model.Favorite;
import ps.intro.promhd.data.model.MovieInfo;

public class MovieDetailsActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * -1 when the intent lacks MOVIE_CATEGORY_ID; passed unchanged to getMovieInfo.
     */
    private int categoryId;
    private int movieId;
    private ImageView posterView;
    private Button playButton;
    private Button trailerButton;
    private Button favoriteButton;
    private TextView titleView;
    private TextView dateView;
    private TextView overviewView;
    private TextView castView;
    private TextView genresView;
    private TextView ratingView;
    /**
     * Null until getMovieInfo succeeds; the play and add-favorite branches check it before use.
     */
    private MovieInfo movie;
    /**
     * Assigned only when the fetched key is not blank.
     */
    private String trailerKey;
    private boolean isFavorite;

    private void showError(String message) {
        AppPrefs.showDialog(this, getResources().getString(R.string.txt_error), message);
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.btn_trailer:
                Log.e("TRAILER: ", "" + this.trailerKey);
                // The vnd.youtube: URI targets an installed YouTube app. The http watch URL is the
                // fallback when no app handles it, and a toast reports when both fail.
                Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + this.trailerKey));
                Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + this.trailerKey));

                try {
                    this.startActivity(appIntent);
                    return;
                } catch (ActivityNotFoundException e) {
                    try {
                        this.startActivity(webIntent);
                        return;
                    } catch (Exception e2) {
                        Toast.makeText(this, "Can't open the trailer", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
            case R.id.btn_play:
                if (this.movie == null) {
                    return;
                }

                // Gives VideoActivity MODE 1 plus the fetched movie's id, title, poster URL and
                // stream URL.
                Intent playIntent = new Intent(this, VideoActivity.class);
                playIntent.putExtra("MODE", 1);
                playIntent.putExtra("MOVIE_ID", this.movie.id);
                playIntent.putExtra("VIDEO_TITLE", this.movie.title);
                playIntent.putExtra("POSTER_URL", this.movie.posterUrl);
                playIntent.putExtra("MOVIE_URL", this.movie.url);
                this.startActivity(playIntent);
                return;
            case R.id.btn_favorite:
                // Removal keys on movieId from the intent, while adding uses movie.id from the
                // fetched info. Both use type 2, the same value isFavorite checks in onStart.
                if (this.isFavorite) {
                    ChannelRepository.getInstance().removeFavorite(this.movieId, 2);
                    this.favoriteButton.setText(R.string.txt_add_favorite);
                    this.isFavorite = false;
                } else {
                    if (this.movie == null) {
                        return;
                    }

                    // The button label and flag switch right after the repository call, without
                    // waiting for any result.
                    ChannelRepository.getInstance().addFavorite(new Favorite(0, this.movie.id, this.movie.title, this.movie.posterUrl, this.movie.url, 2));
                    this.favoriteButton.setText(R.string.txt_remove_from_favorites);
                    this.isFavorite = true;
                }
            default:
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_movie_details);
        this.playButton = this.findViewById(R.id.btn_play);
        this.trailerButton = this.findViewById(R.id.btn_trailer);
        this.favoriteButton = this.findViewById(R.id.btn_favorite);
        this.posterView = this.findViewById(R.id.img_poster);
        this.titleView = this.findViewById(R.id.txt_title);
        this.dateView = this.findViewById(R.id.txt_date);
        this.overviewView = this.findViewById(R.id.txt_overview);
        this.castView = this.findViewById(R.id.txt_cast);
        this.genresView = this.findViewById(R.id.txt_genres);
        this.ratingView = this.findViewById(R.id.txt_rating);
        // -1 when the intent has no MOVIE_ID.
        this.movieId = this.getIntent().getIntExtra("MOVIE_ID", -1);
        this.categoryId = this.getIntent().getIntExtra("MOVIE_CATEGORY_ID", -1);
        this.playButton.setOnClickListener(this);
        this.trailerButton.setOnClickListener(this);
        this.favoriteButton.setOnClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        DisplayMetrics metrics = this.getResources().getDisplayMetrics();
        ViewGroup.LayoutParams params = this.posterView.getLayoutParams();
        // The poster is 28% of the screen width and 1.4 times as tall as it is wide. On a
        // 1080-pixel-wide screen that gives 302 by 422 pixels after each cast truncates.
        params.width = (int)(metrics.widthPixels * 0.28D);
        params.height = (int)(params.width * 1.4D);
        // Read on every start, so a change made while the activity was stopped shows in the button
        // label.
        this.isFavorite = ChannelRepository.getInstance().isFavorite(this.movieId, 2);
        if (this.isFavorite) {
            this.favoriteButton.setText(R.string.txt_remove_from_favorites);
        } else {
            this.favoriteButton.setText(R.string.txt_add_favorite);
        }

        // IS_NETFLIX defaults to false. The info is requested again on each start and overwrites
        // the views and the stored movie.
        ChannelRepository.getInstance().getMovieInfo(this.categoryId, this.movieId, this.getIntent().getBooleanExtra("IS_NETFLIX", false), new ChannelRepository.MovieInfoCallback() {
            @Override
            public void onFailure(Exception e) {
                // The dialog reads "null" when the exception carries no message.
                MovieDetailsActivity.this.showError("" + e.getMessage());
            }

            @Override
            public void onSuccess(MovieInfo info) {
                MovieDetailsActivity.this.movie = info;
                MovieDetailsActivity.this.titleView.setText(info.title);
                MovieDetailsActivity.this.dateView.setText(info.releaseDate);
                MovieDetailsActivity.this.overviewView.setText(info.overview);
                MovieDetailsActivity.this.castView.setText(info.cast);
                MovieDetailsActivity.this.genresView.setText(info.genres);
                MovieDetailsActivity.this.ratingView.setText("" + info.rating);
                // A blank or whitespace-only key hides the trailer button and leaves
                // trailerKey as it was.
                if (info.trailerKey != null && info.trailerKey.trim().length() != 0) {
                    MovieDetailsActivity.this.trailerKey = info.trailerKey;
                } else {
                    MovieDetailsActivity.this.trailerButton.setVisibility(View.GONE);
                }

                // With no poster URL, the view keeps whatever image it already had.
                if (info.posterUrl != null && info.posterUrl.length() > 0) {
                    Picasso.get().load(info.posterUrl).into(MovieDetailsActivity.this.posterView);
                }

            }
        });
    }
}
