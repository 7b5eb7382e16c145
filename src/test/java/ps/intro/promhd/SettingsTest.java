/*
 * Exercises SettingsActivity under Robolectric. One test picks aspect-ratio radio buttons, expects
 * each choice written at once under "ar" in the shared preferences, and expects a newly built
 * activity to show the stored choice. The other opens settings from the home screen, locks a
 * category through its checkbox, and expects it stored by id, absent from the player's category
 * list and the home grid, and then unlocked again.
 */
package ps.intro.promhd;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;

import ps.intro.myhdtv.R;
import ps.intro.promhd.ui.activity.MasterActivity;
import ps.intro.promhd.ui.activity.PlayerActivity;
import ps.intro.promhd.ui.activity.SettingsActivity;

public class SettingsTest extends AppTestBase {
    @Test
    public void choosingTheAspectRatioStoresItAndShowsItNextTime() {
        SharedPreferences prefs = AppPrefs.getPrefs(Application.getContext());
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // With nothing stored under "ar" yet, 16:9 is the checked default.
        assertTrue(((RadioButton) s.findViewById(R.id.rb_16_9)).isChecked());
        s.findViewById(R.id.rb_4_3).performClick();
        assertEquals("4:3", prefs.getString("ar", null));
        s.findViewById(R.id.rb_fill).performClick();
        assertEquals("0:0", prefs.getString("ar", null));
        // A second, freshly built activity proves the choice is read back from the preferences,
        // not kept in the first activity.
        s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue(((RadioButton) s.findViewById(R.id.rb_fill)).isChecked());
    }

    @Test
    public void aLockedCategoryIsHiddenFromThePlayerAndTheHomeGrid() throws Exception {
        signIn();
        MasterActivity home = Robolectric.buildActivity(MasterActivity.class).setup().get();
        home.findViewById(R.id.menu_item_settings).performClick();
        // Settings is opened from the intent MasterActivity started, so the menu item's wiring is
        // covered too.
        Intent intent = shadowOf(home).getNextStartedActivity();
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        LinearLayout boxes = s.findViewById(R.id.ll_categories);
        // The boxes are added after the categories load, one per category, with Sports second.
        waitFor(() -> boxes.getChildCount() == 3);
        CheckBox sports = (CheckBox) boxes.getChildAt(1);
        assertEquals("Sports", sports.getText().toString());
        sports.performClick();
        // Locking stores the category id as a string ("2" for Sports), not its name.
        assertEquals(Set.of("2"), AppPrefs.getPrefs(s).getStringSet("SP_VAR_LOCKED_PACKAGES_SET", null));

        PlayerActivity p = PlayerActivityTest.open(1, 0).get();
        // Favorites and All channels stay ahead of the categories; only Sports is gone.
        waitFor(() -> PlayerActivityTest.rows(p, R.id.rv_categories).equals(List.of("Favorites", "All channels", "News", "Kids TV")));
        RecyclerView grid = Robolectric.buildActivity(MasterActivity.class).setup().get().findViewById(R.id.rv_categories);
        waitFor(() -> grid.getAdapter().getItemCount() == 4);

        s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        sports = (CheckBox) ((LinearLayout) s.findViewById(R.id.ll_categories)).getChildAt(1);
        assertTrue(sports.isChecked());
        sports.performClick();
        // Unlocking must leave an empty set under the key; a removed key would give null here and
        // fail with an exception.
        assertTrue(AppPrefs.getPrefs(s).getStringSet("SP_VAR_LOCKED_PACKAGES_SET", null).isEmpty());
    }
}
