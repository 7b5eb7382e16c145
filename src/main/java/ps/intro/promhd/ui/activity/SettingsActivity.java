/*
 * Edits two preferences, the video aspect ratio and the set of locked live categories, writing
 * each change as it happens. onCreate restores the saved ratio into the radio group before
 * attaching its listener, then requests the categories from ChannelRepository. On success
 * showCategories builds one check box per category. Each box's listener re-reads the stored set,
 * adds or removes its own id and writes the set back.
 */
package ps.intro.promhd.ui.activity;

import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ps.intro.myhdtv.R;
import ps.intro.promhd.AppPrefs;
import ps.intro.promhd.data.ChannelRepository;
import ps.intro.promhd.data.model.Category;

/**
 * Settings: the video aspect ratio ("ar") and the live categories to hide
 * (SP_VAR_LOCKED_PACKAGES_SET, decimal category ids). Each change is saved at once.
 */
public class SettingsActivity extends AppCompatActivity {
    private RadioGroup aspectRatioGroup;
    private LinearLayout categoriesLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_settings);
        this.aspectRatioGroup = this.findViewById(R.id.rg_aspect_ratio);
        this.categoriesLayout = this.findViewById(R.id.ll_categories);
        // With no saved value the default "16:9" applies, so the 16:9 button is checked.
        String aspectRatio = AppPrefs.getPrefs(this).getString("ar", "16:9");
        // Only "4:3" and "0:0" select other buttons; any other stored string, including one this
        // screen never writes, shows as 16:9.
        if ("4:3".equals(aspectRatio)) {
            this.aspectRatioGroup.check(R.id.rb_4_3);
        } else if ("0:0".equals(aspectRatio)) {
            this.aspectRatioGroup.check(R.id.rb_fill);
        } else {
            this.aspectRatioGroup.check(R.id.rb_16_9);
        }

        // The listener is attached after the restoring check call, so restoring the saved value
        // does not write it back.
        this.aspectRatioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any checked id other than the two tested below saves "16:9".
                String value = "16:9";
                if (checkedId == R.id.rb_4_3) {
                    value = "4:3";
                } else if (checkedId == R.id.rb_fill) {
                    value = "0:0";
                }

                AppPrefs.getPrefs(SettingsActivity.this).edit().putString("ar", value).apply();
            }
        });
        // The false argument is passed through to getCategories unchanged; a failure only shows
        // the error dialog and leaves the list empty.
        ChannelRepository.getInstance().getCategories(new ChannelRepository.CategoriesCallback() {
            @Override
            public void onSuccess(List<Category> categories) {
                SettingsActivity.this.showCategories(categories);
            }

            @Override
            public void onFailure(Exception e) {
                AppPrefs.showDialog(SettingsActivity.this, SettingsActivity.this.getResources().getString(R.string.txt_error), "" + e.getMessage());
            }
        }, false);
    }

    /**
     * One check box per live category; a checked box means the category is locked (hidden).
     */
    private void showCategories(List<Category> categories) {
        // This read sets only the initial box states; each listener reads the set again, so
        // toggles made earlier are not lost.
        Set<String> locked = AppPrefs.getPrefs(this).getStringSet("SP_VAR_LOCKED_PACKAGES_SET", new HashSet<String>());
        // Clearing first keeps a repeated call from stacking a second row of boxes for the same
        // categories.
        this.categoriesLayout.removeAllViews();
        for (final Category category : categories) {
            CheckBox checkBox = new CheckBox(this);
            checkBox.setText(category.name);
            checkBox.setTextColor(0xFFFFFFFF);
            // Ids are compared as decimal strings, so category 2 is locked when the set holds "2".
            checkBox.setChecked(locked.contains("" + category.id));
            // Attached after setChecked, so setting the initial state does not save anything.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                    // The stored set must not be modified, so a copy is edited and saved.
                    Set<String> ids = new HashSet<String>(AppPrefs.getPrefs(SettingsActivity.this).getStringSet("SP_VAR_LOCKED_PACKAGES_SET", new HashSet<String>()));
                    // Set semantics make repeats harmless: adding an id already present or
                    // removing one that is absent changes nothing.
                    if (isChecked) {
                        ids.add("" + category.id);
                    } else {
                        ids.remove("" + category.id);
                    }

                    // apply writes the new set asynchronously, replacing the whole stored set with
                    // the edited copy.
                    AppPrefs.getPrefs(SettingsActivity.this).edit().putStringSet("SP_VAR_LOCKED_PACKAGES_SET", ids).apply();
                }
            });
            this.categoriesLayout.addView(checkBox);
        }
    }
}
