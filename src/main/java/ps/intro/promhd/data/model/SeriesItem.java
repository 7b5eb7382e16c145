/*
 * Plain holder for one series' display fields and its episode list, with every field public and
 * mutable. The constructor assigns each argument to the field of the same name in declaration
 * order, so callers pass the episodes last and may pass null for them.
 */
package ps.intro.promhd.data.model;

import java.util.List;

/**
 * A series; episodes is null until its info is loaded.
 */
public class SeriesItem {
    public int id;
    public String title;
    public int categoryId;
    public String posterUrl;
    public String releaseDate;
    public String overview;
    public double rating;
    public String cast;
    public List<MovieInfo> episodes;

    /**
     * Rating stays a double here, so a screen that prints it with string concatenation shows a
     * trailing fraction such as "8.0".
     */
    public SeriesItem(int id, String title, int categoryId, String posterUrl, String releaseDate, String overview, double rating, String cast, List<MovieInfo> episodes) {
        this.id = id;
        this.title = title;
        this.categoryId = categoryId;
        this.posterUrl = posterUrl;
        this.releaseDate = releaseDate;
        this.overview = overview;
        this.rating = rating;
        this.cast = cast;
        this.episodes = episodes;
    }
}
