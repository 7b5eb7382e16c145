package ps.intro.promhd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

import ps.intro.myhdtv.R;
import ps.intro.promhd.ui.activity.M3UListActivity;

public class LauncherTest extends AppTestBase {
    @Test
    public void launcherShowsTheThreeLoginChoicesAndThePlaylistField() {
        M3UListActivity activity = Robolectric.buildActivity(M3UListActivity.class).setup().get();
        for (int id : new int[]{R.id.btn_activation_code_login, R.id.btn_user_password_login, R.id.btn_host_login, R.id.btn_activate}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
            assertTrue(activity.findViewById(id).isShown());
        }
        assertTrue(activity.findViewById(R.id.txt_m3u_list) instanceof EditText);
        assertTrue(activity.findViewById(R.id.txt_m3u_list).isShown());
    }
}
