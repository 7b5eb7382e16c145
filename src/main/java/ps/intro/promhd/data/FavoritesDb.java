/*
 * Keeps favourites and the cached live categories and channels in one SQLite file;
 * SQLiteOpenHelper calls onCreate to build the three tables the first time the database is opened.
 * Favourites stay one row per item id and type because addFavorite checks before inserting; the
 * table itself has no unique key. The caches are rewritten whole inside a transaction and read
 * back ordered by their position column, so a cached list returns in the order it was saved.
 */
package ps.intro.promhd.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import ps.intro.promhd.data.model.Category;
import ps.intro.promhd.data.model.Channel;
import ps.intro.promhd.data.model.Favorite;

/**
 * Local database: the favourites (by item id and type) and the cached live categories and channels.
 */
public class FavoritesDb extends SQLiteOpenHelper {

    public FavoritesDb(Context context) {
        // Opens the file favorites.db at schema version 1, with the default cursor factory.
        super(context, "favorites.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // id autoincrements, so ordering favourites by id gives insertion order.
        db.execSQL("CREATE TABLE favorites (id INTEGER PRIMARY KEY AUTOINCREMENT, item_id INTEGER, title TEXT, image_url TEXT, url TEXT, type INTEGER)");
        // The cache tables have no primary key; position stores each row's list index.
        db.execSQL("CREATE TABLE categories (id INTEGER, name TEXT, image_url TEXT, position INTEGER)");
        db.execSQL("CREATE TABLE channels (id INTEGER, name TEXT, logo_url TEXT, url TEXT, category_id INTEGER, position INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public boolean isFavorite(int itemId, int type) {
        try (Cursor c = getReadableDatabase().query("favorites", new String[]{"id"}, "item_id = ? AND type = ?",
                new String[]{String.valueOf(itemId), String.valueOf(type)}, null, null, null)) {
            // moveToFirst is true when at least one row matches the item id and type.
            return c.moveToFirst();
        }
    }

    public void addFavorite(Favorite favorite) {
        // Adding the same item id and type twice leaves a single row.
        if (isFavorite(favorite.itemId, favorite.type)) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("item_id", favorite.itemId);
        values.put("title", favorite.title);
        values.put("image_url", favorite.imageUrl);
        values.put("url", favorite.url);
        values.put("type", favorite.type);
        getWritableDatabase().insert("favorites", null, values);
    }

    public void removeFavorite(int itemId, int type) {
        // Deletes every row with this pair; deleting an absent favourite does nothing.
        getWritableDatabase().delete("favorites", "item_id = ? AND type = ?",
                new String[]{String.valueOf(itemId), String.valueOf(type)});
    }

    public List<Favorite> getFavorites(int type) {
        List<Favorite> favorites = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query("favorites", new String[]{"id", "item_id", "title", "image_url", "url", "type"},
                "type = ?", new String[]{String.valueOf(type)}, null, null, "id")) {
            while (c.moveToNext()) {
                favorites.add(new Favorite(c.getInt(0), c.getInt(1), c.getString(2), c.getString(3), c.getString(4), c.getInt(5)));
            }
        }
        return favorites;
    }

    public void clearPackageCategories() {
        // After clearing, getCategories without refresh finds an empty cache and asks the server.
        getWritableDatabase().delete("categories", null, null);
    }

    public void clearPackages() {
        getWritableDatabase().delete("channels", null, null);
    }

    public void saveCategories(List<Category> categories) {
        SQLiteDatabase db = getWritableDatabase();
        // The delete and the inserts share one transaction. If anything throws before
        // setTransactionSuccessful, endTransaction rolls back and the old cache stays.
        db.beginTransaction();
        try {
            db.delete("categories", null, null);
            for (int i = 0; i < categories.size(); i++) {
                Category category = categories.get(i);
                ContentValues values = new ContentValues();
                values.put("id", category.id);
                values.put("name", category.name);
                values.put("image_url", category.imageUrl);
                // The index i keeps the server's order: a list of News then Sports is stored with
                // positions 0 and 1.
                values.put("position", i);
                db.insert("categories", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public List<Category> getCachedCategories() {
        List<Category> categories = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query("categories", new String[]{"id", "name", "image_url"},
                null, null, null, null, "position")) {
            while (c.moveToNext()) {
                categories.add(new Category(c.getInt(0), c.getString(1), c.getString(2), 0, 0, 0, null));
            }
        }
        return categories;
    }

    public void saveChannels(List<Channel> channels) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete("channels", null, null);
            for (int i = 0; i < channels.size(); i++) {
                Channel channel = channels.get(i);
                ContentValues values = new ContentValues();
                values.put("id", channel.id);
                values.put("name", channel.name);
                values.put("logo_url", channel.logoUrl);
                values.put("url", channel.url);
                values.put("category_id", channel.categoryId);
                values.put("position", i);
                db.insert("channels", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public List<Channel> getCachedChannels() {
        List<Channel> channels = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query("channels", new String[]{"id", "name", "logo_url", "category_id", "url"},
                null, null, null, null, "position")) {
            while (c.moveToNext()) {
                // category_id is column 3 and url column 4, matching the constructor's categoryId
                // and url arguments. Channel number and favourite flag are not cached, so 0 and
                // false are passed.
                channels.add(new Channel(c.getInt(0), c.getString(1), c.getString(2), c.getInt(3), c.getString(4), 0, false));
            }
        }
        return channels;
    }
}
