/*
 * Describes one live channel as the repository builds it from the server, the cache or a live
 * favourite.
 */
package ps.intro.promhd.data.model;

/**
 * A live channel; url is the full stream URL.
 */
public class Channel {
    public int id;
    public String name;
    public String logoUrl;
    public String url;
    public int categoryId;

    public Channel() {
    }

    /**
     * number and favorite are accepted but not stored.
     */
    public Channel(int id, String name, String logoUrl, int categoryId, String url, int number, boolean favorite) {
        this.id = id;
        this.name = name;
        this.logoUrl = logoUrl;
        this.categoryId = categoryId;
        this.url = url;
    }
}
