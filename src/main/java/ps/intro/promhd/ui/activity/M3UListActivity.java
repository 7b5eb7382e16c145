/*
 * Lets the user enter a playlist link or choose a login form. A non-blank link opens
 * NChannelsActivity with M3U_LIST and the link. Each login button sets the static
 * Application.activationMode, saves ACTIVATION_MODE in the "SP" preferences, and opens
 * LoginActivity with an ACTIVATION_MODE extra that picks the form. A saved remember flag for code
 * or credentials forwards to LoginActivity from onCreate without a tap.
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
import ps.intro.promhd.Application;

public class M3UListActivity extends AppCompatActivity implements View.OnClickListener {
    private EditText m3uListInput;
    private Button activateButton;
    LinearLayout hostLoginButton,userPasswordButton,activationCodeButton;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // For the code form, the static and saved mode is 1 while the extra is 0. LoginActivity
        // reads the extra to choose its layout and reads the static value to choose its auto
        // login.
        if (AppPrefs.getPrefs(this).getBoolean("SP_VAR_REMEMBER_ME", false)) {
            Application.activationMode = 1;
            Intent intent = new Intent(this, LoginActivity.class);
            getSharedPreferences("SP", Context.MODE_APPEND).edit().putInt("ACTIVATION_MODE",1).apply();
            intent.putExtra("ACTIVATION_MODE", 0);
            startActivity(intent);
            finish();
        }

        // For the credentials form, the static mode is 0 and the extra is 1. With mode 0,
        // LoginActivity's onCreate starts the saved credentials.
        if (AppPrefs.getPrefs(this).getBoolean("SP_VAR_REMEMBER_ME_USER_PASS", false)) {
            Application.activationMode = 0;
            Intent intent = new Intent(this, LoginActivity.class);
            getSharedPreferences("SP", Context.MODE_APPEND).edit().putInt("ACTIVATION_MODE",0).apply();
            intent.putExtra("ACTIVATION_MODE", 1);
            startActivity(intent);
            finish();
        }


        setContentView(R.layout.activity_m3_ulist);
        m3uListInput = findViewById(R.id.txt_m3u_list);
        activateButton = findViewById(R.id.btn_activate);
        activationCodeButton = findViewById(R.id.btn_activation_code_login);
        userPasswordButton = findViewById(R.id.btn_user_password_login);
        hostLoginButton = findViewById(R.id.btn_host_login);

        activateButton.setOnClickListener(this);
        activationCodeButton.setOnClickListener(this);
        userPasswordButton.setOnClickListener(this);
        hostLoginButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()) {
            case R.id.btn_activate:
                Intent intentm3u;
                // Only a non-blank link starts the channel list, though the untrimmed text is
                // passed. This screen is not finished, so back returns here.
                if (m3uListInput.getText().toString().trim().length() > 0) {
                    intentm3u = new Intent(M3UListActivity.this, NChannelsActivity.class);
                    intentm3u.putExtra("M3U_LIST", true);
                    intentm3u.putExtra("M3U_LIST_LINK", m3uListInput.getText().toString());
                } else {
                    Toast.makeText(this, "Enter the m3u list link", Toast.LENGTH_SHORT).show();
                    return;
                }
                startActivity(intentm3u);
                break;
            case R.id.btn_activation_code_login:
                // Same pairing as the remembered-code forward in onCreate: mode 1, extra 0.
                Application.activationMode = 1;
                intent =new Intent(M3UListActivity.this, LoginActivity.class);
                getSharedPreferences("SP", Context.MODE_APPEND).edit().putInt("ACTIVATION_MODE",1).apply();
                intent.putExtra("ACTIVATION_MODE", 0);
                startActivity(intent);
                finish();
                break;
                case R.id.btn_user_password_login:
                    // Same pairing as the remembered-credentials forward: mode 0, extra 1.
                    Application.activationMode = 0;
                    intent =new Intent(M3UListActivity.this, LoginActivity.class);
                    getSharedPreferences("SP", Context.MODE_APPEND).edit().putInt("ACTIVATION_MODE",0).apply();
                    intent.putExtra("ACTIVATION_MODE", 1);
                    startActivity(intent);
                    finish();
                    break;
            // Host login uses 2 for both the static mode and the extra. This lets LoginActivity
            // start a remembered host login.
            case R.id.btn_host_login:
                Application.activationMode = 2;
                intent =new Intent(M3UListActivity.this, LoginActivity.class);
                getSharedPreferences("SP", Context.MODE_APPEND).edit().putInt("ACTIVATION_MODE",2).apply();
                intent.putExtra("ACTIVATION_MODE", 2);
                startActivity(intent);
                finish();
        }

    }
}
