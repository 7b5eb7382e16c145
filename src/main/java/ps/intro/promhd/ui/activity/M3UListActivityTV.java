/*
 * Offers a playlist link or the code and credentials login forms on the shared activity_m3_ulist
 * layout. Unlike M3UListActivity, it never sets Application.activationMode and does not forward on
 * saved credentials. The saved mode and the extra it sends use the same pairs as that screen.
 */
package ps.intro.promhd.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import ps.intro.myhdtv.R;
import ps.intro.promhd.AppPrefs;

/**
 * TV variant without host login. A remembered activation code forwards straight to LoginActivity.
 */
public class M3UListActivityTV extends AppCompatActivity implements View.OnClickListener {
    private EditText m3uListInput;
    private Button activateButton;
    LinearLayout userPasswordButton,activationCodeButton;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AppPrefs.getPrefs(this).getBoolean("SP_VAR_REMEMBER_ME", false)) {
            // No extra is sent, so LoginActivity reads ACTIVATION_MODE as 0 and shows the code
            // form.
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        }
        setContentView(R.layout.activity_m3_ulist);

        m3uListInput = findViewById(R.id.txt_m3u_list);
        activateButton = findViewById(R.id.btn_activate);
        activationCodeButton = findViewById(R.id.btn_activation_code_login);
        userPasswordButton = findViewById(R.id.btn_user_password_login);

        activateButton.setOnClickListener(this);
        activationCodeButton.setOnClickListener(this);
        userPasswordButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()) {
            case R.id.btn_activate:
                Intent intentm3u;
                // Only a non-blank link opens the channel list, with the untrimmed text. This
                // screen stays open beneath it.
                if (m3uListInput.getText().toString().trim().length() > 0) {
                    intentm3u = new Intent(M3UListActivityTV.this, NChannelsActivity.class);
                    intentm3u.putExtra("M3U_LIST", true);
                    intentm3u.putExtra("M3U_LIST_LINK", m3uListInput.getText().toString());
                } else {
                    Toast.makeText(this, "Enter the m3u list link", Toast.LENGTH_SHORT).show();
                    return;
                }
                startActivity(intentm3u);
                break;
            // Saves 1 and sends extra 0 for the code form, but leaves Application.activationMode
            // unchanged. LoginActivity's choice of auto login then depends on whatever value an
            // earlier screen set.
            case R.id.btn_activation_code_login:
                intent =new Intent(M3UListActivityTV.this, LoginActivity.class);
                getSharedPreferences("SP", Context.MODE_APPEND).edit().putInt("ACTIVATION_MODE",1).apply();
                intent.putExtra("ACTIVATION_MODE", 0);
                startActivity(intent);
                finish();
                break;

                // Credentials pairing: 0 saved, extra 1.
                case R.id.btn_user_password_login:
                    intent =new Intent(M3UListActivityTV.this, LoginActivity.class);
                    getSharedPreferences("SP", Context.MODE_APPEND).edit().putInt("ACTIVATION_MODE",0).apply();
                    intent.putExtra("ACTIVATION_MODE", 1);
                    startActivity(intent);
                    finish();
                    break;
        }

    }
}
