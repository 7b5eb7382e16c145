/*
 * Signs the user in through one of three forms chosen by the ACTIVATION_MODE extra: an activation
 * code, a username and password, or a host with username and password. The code and credential
 * forms post JSON through the ActivationManager singleton's submitForObject. handleResponse then
 * stores the reply in AppPrefs preferences and opens NMasterActivity. The host form calls
 * requestObject with a player_api path and opens NChannelsActivity when user_info.auth is 1.
 * Remember switches write their flags as they change, and onCreate reads those flags to start a
 * saved login without a tap.
 */
package ps.intro.promhd.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import ps.intro.myhdtv.R;
import ps.intro.promhd.ActivationManager;
import ps.intro.promhd.AppPrefs;
import ps.intro.promhd.Application;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener {

    private LinearLayout codeActivationLayout, loginActivationLayout, m3uLoginLayout;
    private EditText codeInput, usernameInput, passwordInput,hostInput, m3uUsernameInput, m3uPasswordInput;
    private Switch rememberMeSwitch, loginRememberSwitch, m3uRememberSwitch;
    /**
     * In-memory copies of the three remember flags, read from preferences once in onCreate.
     * rememberMe gates the saved code, rememberUserPass the saved credentials, and rememberM3u the
     * saved host login. Only rememberM3u is cleared later, after a failed or incomplete host
     * login.
     */
    private Boolean rememberMe = false, rememberUserPass = false, rememberM3u=false;
    private Boolean defaultEnabled = true;
    private ProgressBar codeProgress, loginProgress, m3uProgress;
    private Button activateButton, skipButton, loginButton, m3uLoginButton ;
    private RelativeLayout introLayout;
    private VideoView introVideo;
    private ImageView introImage;

    /**
     * Shows message in a dialog titled with the localized error string.
     */
    private void showError(String message) {
        AppPrefs.showDialog(this, getResources().getString(R.string.txt_error), message);
    }

    /**
     * Percent-encodes a username or password for the host login query, so characters such as & or
     * = cannot split it; for example "x&y" becomes "x%26y" and a space becomes "+". Java always
     * supports UTF-8, so the checked exception is rethrown unchecked rather than handled.
     */
    private static String encodeQueryValue(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Stores the activation reply, then routes on its numeric status. Status 100 shows a
     * congratulation dialog and opens the master screen, and 101 opens it with no dialog. Any
     * other status clears the saved code, username and password and shows the reply's message.
     * Each field is read with getString before status is checked, so a reply missing any field
     * throws; the catch does nothing, leaving earlier fields written and the screen unchanged.
     */
    private void handleResponse(JSONObject res) {
        try {
            int status = res.getInt("status");
            String message = res.getString("message") + "";

            //parse data
            AppPrefs.getPrefs(this).edit().putString("SP_VAR_ACTIVATION_USERNAME", res.getString("username")).apply();
            AppPrefs.getPrefs(this).edit().putString("SP_VAR_ACTIVATION_PASSWORD", res.getString("password")).apply();
            AppPrefs.getPrefs(this).edit().putString("SP_VAR_SUBSCRIPTION_EXPIRE_DATE", res.getString("expire")).apply();
            AppPrefs.getPrefs(this).edit().putString("SP_VAR_ACTIVATION_CODE_ID", res.getString("code_id")).apply();
            AppPrefs.getPrefs(this).edit().putString("SP_VAR_APP_UPDATE_URL", res.getString("update_url")).apply();
            AppPrefs.getPrefs(this).edit().putString("SP_VAR_APP_APK_URL", res.getString("apk_page")).apply();
            AppPrefs.getPrefs(this).edit().putString("SP_VAR_FORCE_UPDATE_CONTENT", res.getString("force_update")).apply();
            AppPrefs.getPrefs(this).edit().putString("SP_VAR_VIDEO_HOST", res.getString("host")).apply();
            AppPrefs.getPrefs(this).edit().putString("SP_USER_AGENT", res.getString("user_agent")).apply();

            // The expiry is read back from the preference written a few lines above. The dialog
            // body is the message, a period and newline, the localized label, then that date.
            if (status == 100) {
                String expire = getResources().getString(R.string.txt_your_account_expires_on);
                AppPrefs.showDialog(this,  getResources().getString(R.string.txt_congratulations), message + ".\n" + expire +AppPrefs.getPrefs(LoginActivity.this).getString("SP_VAR_SUBSCRIPTION_EXPIRE_DATE",""));
            } else if (status != 101) {
                AppPrefs.getPrefs(this).edit().putString("SP_VAR_ACTIVATION_CODE", "").apply();
                AppPrefs.getPrefs(this).edit().putString("SP_VAR_ACTIVATION_USERNAME", "").apply();
                AppPrefs.getPrefs(this).edit().putString("SP_VAR_ACTIVATION_PASSWORD", "").apply();
                showError(message);
                return;
            }
            // Reached only for status 100 or 101.
            openMasterScreen();
        } catch (Exception ignored) {

        }
    }

    /**
     * Sends a code activation. The code comes from the field or, when the field is empty and
     * rememberMe is set, from SP_VAR_ACTIVATION_CODE. The code is saved before the request so a
     * later remembered start can reuse it. The JSON built here carries only mode "active" and the
     * remember_me flag.
     */
    private void activateWithCode() {
        String code = codeInput.getText().toString().trim();
        if (code.length() == 0 && rememberMe) {
            code = AppPrefs.getPrefs(this).getString("SP_VAR_ACTIVATION_CODE", "");
        }
        // An empty field with rememberMe off, or a remembered but empty saved code, ends here with
        // an error dialog and no request.
        if (code.length() == 0) {
            showError(getResources().getString(R.string.txt_enter_activation_code_please));
            return;
        }
        // Hiding the button while the progress bar shows blocks a second tap during the request;
        // both callbacks swap them back.
        activateButton.setVisibility(View.GONE);
        codeProgress.setVisibility(View.VISIBLE);
        AppPrefs.getPrefs(this).edit().putString("SP_VAR_ACTIVATION_CODE", code).apply();

        JSONObject jsonPost = new JSONObject();
        try {
            jsonPost.put("mode", "active");
            // Sent as the text "true" or "false". It is read from preferences, so it follows the
            // switch's latest state rather than the rememberMe field.
            jsonPost.put("remember_me", "" + AppPrefs.getPrefs(this).getBoolean("SP_VAR_REMEMBER_ME", false));
        } catch (JSONException e) {
            e.printStackTrace();
            codeProgress.setVisibility(View.GONE);
            activateButton.setVisibility(View.VISIBLE);
        }

        ActivationManager.getInstance().submitForObject(jsonPost, new ActivationManager.ObjectCallback() {
            @Override
            public void onSuccess(JSONObject res) {
                Log.e("RES", res.toString());
                codeProgress.setVisibility(View.GONE);
                activateButton.setVisibility(View.VISIBLE);
                handleResponse(res);
            }

            @Override
            public void onError(com.a.d.a_2 error) {
                codeProgress.setVisibility(View.GONE);
                activateButton.setVisibility(View.VISIBLE);
                Log.e("ERROR", error.d() + " - " + error.a() + " - " + error.b());
                Toast.makeText(LoginActivity.this, getResources().getString(R.string.txt_activation_failed), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Same flow as activateWithCode, posting mode "login" with user and pass. Saved credentials
     * replace the fields only when the username field is empty and rememberUserPass is set. A
     * typed username with an empty password therefore still fails the password check.
     */
    private void loginWithCredentials() {
        String username = usernameInput.getText().toString().trim();
        String password = passwordInput.getText().toString().trim();
        if (username.length() == 0 && rememberUserPass) {
            username = AppPrefs.getPrefs(this).getString("SP_VAR_ACTIVATION_USERNAME", "");
            password = AppPrefs.getPrefs(this).getString("SP_VAR_ACTIVATION_PASSWORD", "");

        }
        if (username.length() == 0) {
            showError(getResources().getString(R.string.txt_enter_activation_username_please));
            return;
        }
        if(password.length() == 0) {
            showError(getResources().getString(R.string.txt_enter_activation_password_please));
            return;
        }
        loginButton.setVisibility(View.GONE);
        loginProgress.setVisibility(View.VISIBLE);
        // Saved before the request so a remembered start in onCreate can reuse them.
        // handleResponse later overwrites them with the reply's values, or blanks them for a
        // status other than 100 or 101.
        AppPrefs.getPrefs(this).edit().putString("SP_VAR_ACTIVATION_USERNAME", username).apply();
        AppPrefs.getPrefs(this).edit().putString("SP_VAR_ACTIVATION_PASSWORD", password).apply();

        JSONObject jsonPost = new JSONObject();
        try {
            jsonPost.put("mode", "login");
            jsonPost.put("user", username);
            jsonPost.put("pass", password);
            jsonPost.put("remember_me", "" + AppPrefs.getPrefs(this).getBoolean("SP_VAR_REMEMBER_ME_USER_PASS", false));
        } catch (JSONException e) {
            e.printStackTrace();
            loginProgress.setVisibility(View.GONE);
            loginButton.setVisibility(View.VISIBLE);
        }

        ActivationManager.getInstance().submitForObject(jsonPost, new ActivationManager.ObjectCallback() {
            @Override
            public void onSuccess(JSONObject res) {
                Log.e("RES", res.toString());
                loginProgress.setVisibility(View.GONE);
                loginButton.setVisibility(View.VISIBLE);
                handleResponse(res);
            }

            @Override
            public void onError(com.a.d.a_2 error) {
                loginProgress.setVisibility(View.GONE);
                loginButton.setVisibility(View.VISIBLE);
                Log.e("ERROR", error.d() + " - " + error.a() + " - " + error.b());
                Toast.makeText(LoginActivity.this, getResources().getString(R.string.txt_activation_failed), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Logs in against a user-chosen host. The host is stored in the static Application.host, and
     * requestObject receives only a path carrying the encoded username and password. The three
     * values are saved before the request so a remembered start can repeat it.
     */
    private void loginM3u() {
        String host = hostInput.getText().toString().trim();
        String username = m3uUsernameInput.getText().toString().trim();
        String password = m3uPasswordInput.getText().toString().trim();
        // With rememberM3u set, saved values replace anything typed, not only empty fields. If any
        // saved value is blank, the remember flag is turned off in memory and in preferences, and
        // the method returns with no message. The next tap then uses the typed fields.
        if (rememberM3u) {
            username = AppPrefs.getPrefs(this).getString("SP_VAR_ACTIVATION_USERNAME_M3U", "");
            password = AppPrefs.getPrefs(this).getString("SP_VAR_ACTIVATION_PASSWORD_M3U", "");
            host = AppPrefs.getPrefs(this).getString("SP_VAR_ACTIVATION_HOST","");

            if(username.trim().length() == 0 ||
                password.trim().length() == 0 ||
                host.trim().length() == 0)
            {
                rememberM3u = false;
                AppPrefs.getPrefs(this).edit().putBoolean("SP_VAR_REMEMBER_ME_M3U", false).apply();
                return;
            }
        }
        Log.e("Data", host +" - "+ username);
        if(host.length() == 0) {
            showError("Enter the host address");
            return;
        }

        // Set before the username and password checks, so Application.host changes even when a
        // later check rejects the login.
        Application.host = host;
        if (username.length() == 0) {
            showError(getResources().getString(R.string.txt_enter_activation_username_please));
            return;
        }
        if(password.length() == 0) {
            showError(getResources().getString(R.string.txt_enter_activation_password_please));
            return;
        }
        m3uLoginButton.setVisibility(View.GONE);
        m3uProgress.setVisibility(View.VISIBLE);
        AppPrefs.getPrefs(this).edit().putString("SP_VAR_ACTIVATION_USERNAME_M3U", username).apply();
        AppPrefs.getPrefs(this).edit().putString("SP_VAR_ACTIVATION_PASSWORD_M3U", password).apply();
        AppPrefs.getPrefs(this).edit().putString("SP_VAR_ACTIVATION_HOST", host).apply();
        // A final copy for the error callback's log; username is reassigned above, so the
        // anonymous class cannot capture it directly.
        final String m3uUsername = username;

        // For username "a b" and password "x&y" the path is
        // /player_api.php?username=a+b&password=x%26y.
        ActivationManager.getInstance().requestObject("/player_api.php?username="+encodeQueryValue(username)+"&password="+encodeQueryValue(password), new ActivationManager.ObjectCallback() {
            @Override
            public void onSuccess(JSONObject res) {
                    // When auth is not 1, or the reply fails to parse, the failure shows, the progress
                    // bar is hidden and the button comes back, so the user can try again.
                    try{
                    JSONObject user = res.getJSONObject("user_info");
                    if(user.getInt("auth") == 1){
                        // The remember flag is written true only on success with the switch
                        // checked. An unchecked switch leaves whatever its listener last wrote.
                        if(m3uRememberSwitch.isChecked())
                        AppPrefs.getPrefs(LoginActivity.this).edit().putBoolean("SP_VAR_REMEMBER_ME_M3U", true).apply();
                        Intent intent = new Intent(LoginActivity.this, NChannelsActivity.class);
                        // Marks the start as a host login; the list screens instead pass M3U_LIST
                        // with a link.
                        intent.putExtra("IS_HOST_LOGIN",true);
                        startActivity(intent);
                        finish();
                    }else{
                        AppPrefs.getPrefs(LoginActivity.this).edit().putBoolean("SP_VAR_REMEMBER_ME_M3U", false).apply();
                        rememberM3u = false;
                        m3uProgress.setVisibility(View.GONE);
                        m3uLoginButton.setVisibility(View.VISIBLE);
                        Toast.makeText(LoginActivity.this, getResources().getString(R.string.txt_activation_failed), Toast.LENGTH_SHORT).show();
                    }
                }catch (JSONException jsonException){
                    jsonException.printStackTrace();
                    m3uProgress.setVisibility(View.GONE);
                    m3uLoginButton.setVisibility(View.VISIBLE);
                    Toast.makeText(LoginActivity.this, getResources().getString(R.string.txt_activation_failed), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(com.a.d.a_2 error) {
                m3uProgress.setVisibility(View.GONE);
                m3uLoginButton.setVisibility(View.VISIBLE);
                Log.e("ERROR", error.b()+" - Data: "+Application.host +" - "+ m3uUsername);
                Toast.makeText(LoginActivity.this, getResources().getString(R.string.txt_activation_failed), Toast.LENGTH_SHORT).show();
                // Clears only the in-memory flag. Unlike the auth failure path, the saved
                // preference stays true, so the next creation of this screen retries the
                // remembered host login.
                rememberM3u = false;
            }
        });
    }


    /**
     * Shared by both activation flows; finishing keeps this screen off the back stack.
     */
    private void openMasterScreen() {
        startActivity(new Intent(LoginActivity.this, NMasterActivity.class));
        finish();
    }

    /**
     * After the default back handling, opens M3UListActivity. That screen forwards straight back
     * here when a remembered code or credential flag is saved.
     */
    @Override
    public void onBackPressed() {
            super.onBackPressed();
            startActivity(new Intent(this, M3UListActivity.class));
            finish();
    }

    @Override
    public void onClick(View view) {
        // One listener serves every button. Tapping the intro layout acts like the skip button.
        switch (view.getId()) {
            case R.id.btn_activate:
                activateWithCode();
                break;
            case R.id.btn_login:
                loginWithCredentials();
                break;
            case R.id.btn_login_m3u:
                loginM3u();
                break;
            // Shows the code field, stops the intro video and hides the intro. With rememberMe
            // set, the code activation runs again.
            case R.id.intro:
            case R.id.btn_skip:
                codeInput.setVisibility(View.VISIBLE);
                introVideo.stopPlayback();
                introLayout.setVisibility(View.GONE);
                if (rememberMe)
                    activateWithCode();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        codeActivationLayout = findViewById(R.id.code_activation_layout);
        loginActivationLayout = findViewById(R.id.login_activation_layout);
        m3uLoginLayout = findViewById(R.id.login_m3u_layout);
        // Mode 0 shows the code form, 1 the credentials form, and 2 the host form. Any other value
        // changes no layout's visibility. A missing extra counts as 0.
        int mode = getIntent().getIntExtra("ACTIVATION_MODE", 0);
        if (mode == 1) {
            loginActivationLayout.setVisibility(View.VISIBLE);
        } else if(mode == 0) {
            codeActivationLayout.setVisibility(View.VISIBLE);
        }
        else if(mode == 2) {
            m3uLoginLayout.setVisibility(View.VISIBLE);
        }
        codeInput = findViewById(R.id.txt_code);
        usernameInput = findViewById(R.id.txt_username);
        passwordInput = findViewById(R.id.txt_password);
        hostInput = findViewById(R.id.txt_host);
        m3uUsernameInput = findViewById(R.id.txt_username_m3u);
        m3uPasswordInput = findViewById(R.id.txt_password_m3u);

        rememberMeSwitch = findViewById(R.id.switch_remember_me);
        loginRememberSwitch = findViewById(R.id.switch_remember_me_login);
        m3uRememberSwitch = findViewById(R.id.switch_remember_me_login_m3u);
        codeProgress = findViewById(R.id.pbar_login);
        loginProgress = findViewById(R.id.pbar_login_login);
        m3uProgress = findViewById(R.id.pbar_login_login_m3u);
        skipButton = findViewById(R.id.btn_skip);

        activateButton = findViewById(R.id.btn_activate);
        loginButton = findViewById(R.id.btn_login);
        m3uLoginButton = findViewById(R.id.btn_login_m3u);
        introLayout = findViewById(R.id.intro);
        introVideo = findViewById(R.id.vid_intro);
        introImage = findViewById(R.id.img_intro);

        codeProgress.getIndeterminateDrawable().setColorFilter(Color.WHITE, android.graphics.PorterDuff.Mode.MULTIPLY);

        // Read only at creation; later switch toggles update preferences alone, not these fields.
        rememberMe = AppPrefs.getPrefs(this).getBoolean("SP_VAR_REMEMBER_ME", false);
        rememberUserPass = AppPrefs.getPrefs(this).getBoolean("SP_VAR_REMEMBER_ME_USER_PASS", false);
        rememberM3u = AppPrefs.getPrefs(this).getBoolean("SP_VAR_REMEMBER_ME_M3U",false);
        // The switches are set before their listeners are attached, so restoring the saved state
        // writes nothing back.
        rememberMeSwitch.setChecked(rememberMe);
        loginRememberSwitch.setChecked(rememberUserPass);
        m3uRememberSwitch.setChecked(rememberM3u);
        activateButton.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        m3uLoginButton.setOnClickListener(this);
        skipButton.setOnClickListener(this);
        introLayout.setOnClickListener(this);

        //events
        rememberMeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                AppPrefs.getPrefs(LoginActivity.this).edit().putBoolean("SP_VAR_REMEMBER_ME", isChecked).apply();
            }
        });
        // Like the code switch above, each switch writes its flag as soon as it changes.
        // Unchecking one therefore also stops the matching auto login on the next start.
        loginRememberSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                AppPrefs.getPrefs(LoginActivity.this).edit().putBoolean("SP_VAR_REMEMBER_ME_USER_PASS", isChecked).apply();
            }
        });

        m3uRememberSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                AppPrefs.getPrefs(LoginActivity.this).edit().putBoolean("SP_VAR_REMEMBER_ME_M3U", isChecked).apply();
            }
        });
        // Hides the soft keyboard from the code field's window.
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(codeInput.getWindowToken(), 0);

        // Auto login on start, where only the first match runs. Credentials run when
        // rememberUserPass is set and the static Application.activationMode is 0, which
        // M3UListActivity uses for the credentials choice. The host login runs when rememberM3u is
        // set and the mode is 2, and otherwise a remembered code runs. For example,
        // rememberUserPass with mode 1 skips the credentials and falls to the rememberMe check.
        if (rememberUserPass && Application.activationMode == 0) {
            loginWithCredentials();
        }
        else if(rememberM3u && Application.activationMode == 2){
            loginM3u();
        }
        else if (rememberMe) {
            activateWithCode();
        }
        // Enables the code field one second after creation, posted to the main thread's looper.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                codeInput.setEnabled(true);
            }
        }, 1000);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}
