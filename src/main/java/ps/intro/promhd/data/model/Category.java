package ps.intro.promhd.data.model;

import java.util.List;

/**
 * A live category. Negative ids are the screens' own entries: -1 all channels, -5 favourites.
 */
public class Category {
    public int id;
    public String name;
    public String imageUrl;

    public Category(int id, String name, String imageUrl, int parentId, int order, int count, List<Channel> channels) {
        this.id = id;
        this.name = name;
        this.imageUrl = imageUrl;
    }
}
