/*
 * Holds one playable movie, VOD item or series episode for the list and detail screens.
 */
package ps.intro.promhd.data.model;

/**
 * A movie, a VOD item or a series episode; url is the full stream URL.
 */
public class MovieInfo {
    public int id;
    public String title;
    public int categoryId;
    public String posterUrl;
    public String url;
    public String releaseDate;
    public String overview;
    public String cast;
    public double rating;
    /**
     * Holds the movie details' youtube_trailer value; list items and episodes get an empty string.
     */
    public String trailerKey;
    /**
     * The constructor leaves this null; ChannelRepository sets it only in getMovieInfo.
     */
    public String genres;

    public MovieInfo(int id, String title, int categoryId, String posterUrl, String url, String releaseDate, String overview, String cast, double rating, String trailerKey) {
        this.id = id;
        this.title = title;
        this.categoryId = categoryId;
        this.posterUrl = posterUrl;
        this.url = url;
        this.releaseDate = releaseDate;
        this.overview = overview;
        this.cast = cast;
        this.rating = rating;
        this.trailerKey = trailerKey;
    }
}
