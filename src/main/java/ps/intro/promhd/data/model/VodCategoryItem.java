package ps.intro.promhd.data.model;

/**
 * A VOD category (movies, music, Holy Quran, kids or Netflix); -5 is the favourites entry.
 */
public class VodCategoryItem {
    public int id;
    public String name;
    public String imageUrl;

    /**
     * Same shape as SeriesCategoryItem; the constructor stores its arguments unchanged.
     */
    public VodCategoryItem(int id, String name, String imageUrl) {
        this.id = id;
        this.name = name;
        this.imageUrl = imageUrl;
    }
}
