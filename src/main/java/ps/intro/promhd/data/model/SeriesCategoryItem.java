package ps.intro.promhd.data.model;

/**
 * A series category; -5 is the favourites entry.
 */
public class SeriesCategoryItem {
    /**
     * Fields are public and mutable; the constructor only stores the references it is given.
     */
    public int id;
    public String name;
    public String imageUrl;

    public SeriesCategoryItem(int id, String name, String imageUrl) {
        this.id = id;
        this.name = name;
        this.imageUrl = imageUrl;
    }
}
