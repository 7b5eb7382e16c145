package ps.intro.promhd.data.model;

/**
 * A favourite row: itemId is the channel, movie or series id, and type its kind (1 live, 2 movies, 3 series, 4 music, 5 Holy Quran, 6 kids).
 */
public class Favorite {
    public int id;
    public int itemId;
    public String title;
    public String imageUrl;
    public String url;
    public int type;

    public Favorite() {
    }

    public Favorite(int id, int itemId, String title, String imageUrl, String url, int type) {
        this.id = id;
        this.itemId = itemId;
        this.title = title;
        this.imageUrl = imageUrl;
        this.url = url;
        this.type = type;
    }
}
