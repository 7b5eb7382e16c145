package ps.intro.promhd.data.model;

import java.util.List;

/**
 * An entry of a pick list, such as an audio track.
 */
public class ListItem {
    public int id;
    public String name;
    public boolean selected;

    public ListItem(int id, String name, boolean selected) {
        this.id = id;
        this.name = name;
        this.selected = selected;
    }
}
