/*
 * Shows the home screen: subscription details read from preferences, a set of menu tiles, and a
 * three-column grid of channel categories. onCreate binds every tile to the activity's own
 * onClick. That handler sends each tile to YouTube, to LiveActivity with an ACTIVITY_MODE value,
 * or to SettingsActivity, or it finishes the activity. onStart fetches categories only while the
 * shared categories list is empty. loadCategories drops locked categories, puts two built-in
 * entries in front and refreshes the adapter. CategoryAdapter and CategoryHolder read that same
 * list by position, and tapping a cell opens NChannelsActivity with the category id.
 */
package ps.intro.promhd.ui.activity;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import ps.intro.myhdtv.R;
import ps.intro.promhd.AppPrefs;
import ps.intro.promhd.data.ChannelRepository;
import ps.intro.promhd.data.model.Category;
import ps.intro.promhd.data.model.Channel;

public class MasterActivity extends AppCompatActivity implements View.OnClickListener {
    private FrameLayout exitLayout;
    private TextView macText;
    private TextView expireText;
    private TextView codeText;
    private LinearLayout settingsLayout;
    private LinearLayout holyQuranLayout;
    private LinearLayout iptvLayout;
    private LinearLayout moviesLayout;
    private LinearLayout seriesLayout;
    private LinearLayout youtubeLayout;
    private LinearLayout netflixLayout;
    private LinearLayout musicLayout;
    private LinearLayout kidsLayout;
    private RecyclerView categoriesView;
    private MasterActivity.CategoryAdapter categoryAdapter;
    /**
     * Backing list for the grid, created in onCreate and filled only by loadCategories; holders
     * index it directly by adapter position, so each change to it is followed by
     * notifyDataSetChanged.
     */
    private List<Category> categories;

    /**
     * Asks the user to install the YouTube app. The positive button opens its store page through
     * the market: scheme, and opens the same page over https when no app handles that scheme. The
     * negative button only dismisses the dialog.
     */
    private void showInstallPrompt(String message) {
        AppPrefs.showDialog(this, this.getResources().getString(R.string.txt_install), message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    MasterActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.youtube")));
                } catch (ActivityNotFoundException e) {
                    MasterActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.youtube")));
                }

            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
    }

    private void loadChannels(int categoryId) {
        ChannelRepository.getInstance().getChannels(categoryId, new ChannelRepository.ChannelsCallback() {
            @Override
            public void onFailure(Exception e) {
            }

            @Override
            public void onSuccess(List<Channel> channels) {
            }
        });
    }

    /**
     * Returns true when the category id, written as a decimal string, appears in the locked set
     * stored under SP_VAR_LOCKED_PACKAGES_SET. An absent set counts as empty, so nothing is
     * locked. Example: id 12 matches the stored string "12" but not "012".
     */
    private boolean isLocked(int categoryId) {
        SharedPreferences prefs = AppPrefs.getPrefs(this);
        boolean locked = false;
        Iterator iterator = prefs.getStringSet("SP_VAR_LOCKED_PACKAGES_SET", new HashSet<>()).iterator();

        while(iterator.hasNext()) {
            String lockedId = (String)iterator.next();
            if (lockedId.equals("" + categoryId)) {
                locked = true;
                break;
            }
        }

        return locked;
    }

    /**
     * Fetches categories through the repository, passing false as its last argument. On failure
     * the exception message is shown in an error dialog, and it reads "null" when the exception
     * has no message.
     */
    private void loadCategories() {
        ChannelRepository.getInstance().getCategories(new ChannelRepository.CategoriesCallback() {
            @Override
            public void onFailure(Exception e) {
                AppPrefs.showDialog(MasterActivity.this, MasterActivity.this.getResources().getString(R.string.txt_error), "" + e.getMessage());
            }

            @Override
            public void onSuccess(List<Category> result) {
                Log.i("CATEGORIES SIZE", "" + result.size());
                Iterator iterator = result.iterator();

                while(iterator.hasNext()) {
                    Category category = (Category)iterator.next();
                    // Locked categories are left out of the list entirely, so they never appear in
                    // the grid and cannot be tapped.
                    if (!MasterActivity.this.isLocked(category.id)) {
                        MasterActivity.this.categories.add(category);
                    }
                }

                // Both built-in entries go in at index 0, so the one added last comes first:
                // favorites (-5) at 0, all channels (-1) at 1, fetched categories after them.
                // The negative ids keep these entries apart from fetched categories and are sent
                // as PARENT_CATEGORY when tapped.
                Category allChannels = new Category(-1, MasterActivity.this.getResources().getString(R.string.txt_all_channels), "", 0, 0, 0, null);
                MasterActivity.this.categories.add(0, allChannels);
                Category favorites = new Category(-5, MasterActivity.this.getResources().getString(R.string.txt_favorites), "", 0, 0, 0, null);
                MasterActivity.this.categories.add(0, favorites);
                // One full refresh covers both the filtered categories and the two built-in
                // entries added above.
                MasterActivity.this.categoryAdapter.notifyDataSetChanged();
                // Uses the first fetched category, before locked ones were filtered out; an empty
                // result skips the call.
                if (result.size() > 0) {
                    MasterActivity.this.loadChannels(result.get(0).id);
                }

            }
        }, false);
    }

    @Override
    public void onClick(View view) {
        // Only the LiveActivity cases break out to the shared putExtra and startActivity at the
        // end; every other case returns from inside the switch.
        Intent intent;
        int mode;
        switch(view.getId()) {
            case R.id.menu_item_youtube:
                // Tries the installed app's launch intent first. An ActivityNotFoundException
                // falls back to the website, and any other exception shows the install prompt
                // instead.
                intent = this.getPackageManager().getLaunchIntentForPackage("com.google.android.youtube");
                Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/"));

                try {
                    this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    this.startActivity(webIntent);
                } catch (Exception e) {
                    this.showInstallPrompt(this.getResources().getString(R.string.youtube_not_installed));
                }
                return;
            case R.id.menu_item_netflix:
                // Each LiveActivity tile sends its own distinct ACTIVITY_MODE value through the
                // shared code after the switch.
                mode = 6;
                intent = new Intent(this, LiveActivity.class);
                break;
            case R.id.menu_item_holy_quran:
                intent = new Intent(this, LiveActivity.class);
                mode = 5;
                break;
            case R.id.menu_item_iptv:
                intent = new Intent(this, LiveActivity.class);
                mode = 1;
                break;
            case R.id.menu_item_music:
                intent = new Intent(this, LiveActivity.class);
                mode = 4;
                break;
            case R.id.menu_item_movies:
                intent = new Intent(this, LiveActivity.class);
                mode = 2;
                break;
            case R.id.menu_item_series:
                intent = new Intent(this, LiveActivity.class);
                mode = 3;
                break;
            case R.id.menu_item_kids:
                intent = new Intent(this, LiveActivity.class);
                mode = 7;
                break;
            case R.id.menu_item_settings:
                intent = new Intent(this, SettingsActivity.class);
                this.startActivity(intent);
                return;
            // The exit item closes only this activity.
            case R.id.item_exit:
                this.finish();
                return;
            default:
                return;
        }

        intent.putExtra("ACTIVITY_MODE", mode);
        this.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_master);
        this.macText = this.findViewById(R.id.txt_mac);
        this.codeText = this.findViewById(R.id.txt_code);
        // Labels are filled once at creation from stored preferences; a missing value shows only
        // the label prefix.
        this.codeText.setText("Code: " + AppPrefs.getPrefs(this).getString("SP_VAR_ACTIVATION_CODE", ""));
        this.macText.setText("MAC: " + AppPrefs.getMacAddress(this));
        this.expireText = this.findViewById(R.id.txt_expire_date);
        this.expireText.setText("Expires on: " + AppPrefs.getPrefs(this).getString("SP_VAR_SUBSCRIPTION_EXPIRE_DATE", ""));
        this.exitLayout = this.findViewById(R.id.item_exit);
        this.holyQuranLayout = this.findViewById(R.id.menu_item_holy_quran);
        this.iptvLayout = this.findViewById(R.id.menu_item_iptv);
        this.moviesLayout = this.findViewById(R.id.menu_item_movies);
        this.seriesLayout = this.findViewById(R.id.menu_item_series);
        this.youtubeLayout = this.findViewById(R.id.menu_item_youtube);
        this.netflixLayout = this.findViewById(R.id.menu_item_netflix);
        this.musicLayout = this.findViewById(R.id.menu_item_music);
        this.kidsLayout = this.findViewById(R.id.menu_item_kids);
        this.settingsLayout = this.findViewById(R.id.menu_item_settings);
        this.categoriesView = this.findViewById(R.id.rv_categories);
        this.exitLayout.setOnClickListener(this);
        this.holyQuranLayout.setOnClickListener(this);
        this.iptvLayout.setOnClickListener(this);
        this.moviesLayout.setOnClickListener(this);
        this.seriesLayout.setOnClickListener(this);
        this.youtubeLayout.setOnClickListener(this);
        this.netflixLayout.setOnClickListener(this);
        this.musicLayout.setOnClickListener(this);
        this.kidsLayout.setOnClickListener(this);
        this.settingsLayout.setOnClickListener(this);
        // The list must exist before onStart checks its size, and the adapter reads this field
        // rather than keeping its own copy.
        this.categories = new ArrayList<>();
        this.categoryAdapter = new MasterActivity.CategoryAdapter();
        // Three cells per row.
        this.categoriesView.setLayoutManager(new GridLayoutManager(this, 3));
        this.categoriesView.setAdapter(this.categoryAdapter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Skips the fetch when categories are already loaded, so returning to this screen does not
        // add duplicates. A failed fetch leaves the list empty, so the next start tries again.
        if (this.categories.size() == 0) {
            this.loadCategories();
        }

    }

    /**
     * One grid cell; it keeps its last bound position so a click can find its category in the
     * shared list.
     */
    class CategoryHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private int position;
        private LinearLayout container;
        private RoundedImageView image;
        private TextView name;

        public CategoryHolder(View itemView) {
            super(itemView);
            this.container = itemView.findViewById(R.id.holder);
            this.image = itemView.findViewById(R.id.img_item);
            this.name = itemView.findViewById(R.id.txt_item_name);
            this.container.setOnClickListener(this);
        }

        /**
         * Records the position for onClick, then fills the name and image from the shared list.
         */
        public void bind(int position) {
            this.position = position;
            Category category = MasterActivity.this.categories.get(position);
            this.position = position;
            this.name.setText(category.name);
            // A null or empty image URL cancels a pending load and clears the image so a recycled
            // cell does not keep the previous category's picture.
            if (category.imageUrl != null && category.imageUrl.length() > 0) {
                Picasso.get().load(category.imageUrl).into(this.image);
            } else {
                Picasso.get().cancelRequest(this.image);
                this.image.setImageResource(0);
            }

        }

        @Override
        public void onClick(View view) {
            Intent intent = new Intent(MasterActivity.this, NChannelsActivity.class);
            // Sends the category id, which is -1 or -5 for the two built-in entries; the position
            // is the one stored by the most recent bind.
            intent.putExtra("PARENT_CATEGORY", MasterActivity.this.categories.get(this.position).id);
            MasterActivity.this.startActivity(intent);
        }
    }

    /**
     * Sizes itself from the activity's categories list and delegates binding to
     * CategoryHolder.bind.
     */
    class CategoryAdapter extends RecyclerView.Adapter<MasterActivity.CategoryHolder> {
        @Override
        public int getItemCount() {
            return MasterActivity.this.categories.size();
        }

        // Odd positions get view type 0, even positions view type 1
        @Override
        public int getItemViewType(int position) {
            byte viewType;
            if (position % 2 > 0) {
                viewType = 0;
            } else {
                viewType = 1;
            }

            return viewType;
        }

        @Override
        public MasterActivity.CategoryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return this.createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(MasterActivity.CategoryHolder holder, int position) {
            this.bindHolder(holder, position);
        }

        public void bindHolder(MasterActivity.CategoryHolder holder, int position) {
            holder.bind(position);
        }

        /**
         * The viewType argument is not used here, so both view types inflate the same layout.
         */
        public MasterActivity.CategoryHolder createHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater)MasterActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflates with attachToRoot false because RecyclerView attaches the item view itself.
            View view = inflater.inflate(R.layout.nchannels_activity_channels_list_item, parent, false);
            return new CategoryHolder(view);
        }
    }
}
