/*
 * Sends device activation data to a server and hands back the JSON replies through callbacks,
 * using one lazily created shared instance. The private constructor loads the serial number, MAC
 * address and stored credentials into static fields and picks the submit URL. The submit methods
 * add these fields to the caller's JSON, XOR it with the key from getCodeString, and send it as a
 * "json" parameter to postUrl. They XOR the reply with the same key before parsing it. The request
 * methods append a path to Application.host and parse the reply as it arrives, without any XOR
 * step.
 */
package ps.intro.promhd;

import android.os.Build;
import android.os.StrictMode;
import android.util.Log;

import com.a.f.m;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The static fields are set only when the single instance is built, so every later call uses the
 * serial number, MAC address and URL read at that moment.
 */
public class ActivationManager {

    private static ActivationManager instance;
    private static UrlBuilder urlBuilder;
    private static String serialNumber, activationCode, username, password, macAddress;

    private ActivationManager() {
        // Relaxing the thread policy to permitAll lets this thread do disk and network work
        // without StrictMode penalties; the check skips this step on API 14 and below.
        if (Build.VERSION.SDK_INT > 14) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        serialNumber = AppPrefs.getSerialNumber(Application.getContext());
        macAddress = AppPrefs.getMacAddress(Application.getContext());
        urlBuilder = new UrlBuilder();
        activationCode = AppPrefs.getPrefs(Application.getContext()).getString("SP_VAR_ACTIVATION_CODE", "");
        username = AppPrefs.getPrefs(Application.getContext()).getString("SP_VAR_ACTIVATION_USERNAME", "");
        password = AppPrefs.getPrefs(Application.getContext()).getString("SP_VAR_ACTIVATION_PASSWORD", "");
        // An activationMode of 2 sends submits to Application.host; any other mode uses the
        // builder's server URL.
        postUrl = Application.activationMode == 2 ? Application.host : urlBuilder.getServerUrl();
        com.a.a_2.a(Application.getContext());
    }

    /**
     * Builds the instance on the first call and returns that same object on every later call.
     */
    public static ActivationManager getInstance() {
        if (instance != null) {
            return instance;
        }
        instance = new ActivationManager();
        return instance;
    }

    /**
     * Set once in the constructor; both submit methods post here.
     */
    private static String postUrl;

    // XOR with a repeating key; the same call encodes requests and decodes responses.
    public String xorTransform(String data, String key) {
        // Each output char is the data char XORed with the key char at a cycling index, so
        // applying the same key twice gives back the input. With a 5-char input and a 2-char key,
        // the key indices run 0,1,0,1,0. Null input returns null. An empty key throws on index 0,
        // and the catch turns that into null, unless the data is also empty, in which case the
        // result is "".
        try {
            if (data == null || key == null) return null;
            char[] dataCharArray = data.toCharArray();
            char[] keyCharArray = key.toCharArray();
            int dLen = dataCharArray.length;
            int kLen = keyCharArray.length;
            int i, k = 0;
            char[] b = new char[dLen];
            for (i = 0; i < dLen; i++) {
                b[i] = (char) (dataCharArray[i] ^ keyCharArray[k]);
                k = (k < kLen - 1) ? k + 1 : 0;
            }
            return new String(b);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Any failure, whether from the network, from reading the body or from parsing, reaches
     * cb.onError, so the caller gets a single error path.
     */
    public void requestArray(final String path, final ArrayCallback cb) {
        com.a.a_2.a(Application.host + path)
                .a(com.a.b.e.HIGH)
                .a(urlBuilder.appName + " " + Build.MODEL + " " + Build.VERSION.RELEASE)
                .a().a(new m() {
            @Override
            public void a(com.a.d.a_2 anError) {
                Log.e("ERROR: ", anError.b());
                cb.onError(anError);
            }

            @Override
            public void a(Response ok) {
                try {
                    String data = ok.body().string();
                    Log.i("Encoded RESPONSE: ", data + " end");
                    // The body is parsed as it arrives, with no XOR decoding, unlike the submit
                    // methods.
                    _Array(data, cb);
                } catch (Exception e) {
                    e.printStackTrace();
                    com.a.d.a_2 anError = new com.a.d.a_2();
                    anError.b(e.getMessage());
                    anError.a(e.getMessage());
                    cb.onError(anError);
                }
            }
        });
    }

    /**
     * Same flow as requestArray, but the reply must parse as a JSON object.
     */
    public void requestObject(final String path, final ObjectCallback cb) {
        com.a.a_2.a(Application.host + path)
                .a(com.a.b.e.HIGH)
                .a(urlBuilder.appName + " " + Build.MODEL + " " + Build.VERSION.RELEASE)
                .a().a(new m() {
            @Override
            public void a(com.a.d.a_2 anError) {
                Log.e("ERROR: ", anError.b());
                cb.onError(anError);
            }

            @Override
            public void a(Response ok) {
                try {
                    String data = ok.body().string();
                    Log.i("Encoded RESPONSE: ", data + " end");
                    _Object(data, cb);
                } catch (Exception e) {
                    e.printStackTrace();
                    com.a.d.a_2 anError = new com.a.d.a_2();
                    anError.b(e.getMessage());
                    anError.a(e.getMessage());
                    cb.onError(anError);
                }
            }
        });
    }

    /**
     * Stored credentials are read again on each call, so changes saved after startup are sent. The
     * fallback activation code here differs from the constructor's empty default.
     */
    public void submitForArray(JSONObject jsonObject, final ArrayCallback cb) {
        activationCode = AppPrefs.getPrefs(Application.getContext()).getString("SP_VAR_ACTIVATION_CODE", "0000000000");
        username = AppPrefs.getPrefs(Application.getContext()).getString("SP_VAR_ACTIVATION_USERNAME", "");
        password = AppPrefs.getPrefs(Application.getContext()).getString("SP_VAR_ACTIVATION_PASSWORD", "");
        try {
            // These puts change the caller's jsonObject, and they overwrite any keys the caller
            // set with the same names.
            jsonObject.put("sn", serialNumber);
            jsonObject.put("model", Build.MODEL);
            jsonObject.put("group", urlBuilder.getVersion());
            jsonObject.put("code", activationCode);
            jsonObject.put("user", username);
            jsonObject.put("pass", password);
            jsonObject.put("mac", macAddress);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        com.a.a_2.a(postUrl)
                .a("json", xorTransform(jsonObject.toString(), urlBuilder.getCodeString()))
                .a(com.a.b.e.HIGH)
                .a(urlBuilder.appName + " " + Build.MODEL + " " + Build.VERSION.RELEASE)
                .a().a(new m() {
            @Override
            public void a(com.a.d.a_2 anError) {
                Log.e("ERROR: ", anError.b());
                cb.onError(anError);
            }

            @Override
            public void a(Response ok) {
                try {
                    String data = ok.body().string();
                    Log.i("Encoded RESPONSE: ", data + " end");
                    // If xorTransform returns null, trim throws a NullPointerException, and the
                    // catch below reports it through onError.
                    String decoded = xorTransform(data, urlBuilder.getCodeString()).trim();
                    Log.i("Decoded RESPONSE: ", decoded + " end");
                    _Array(decoded, cb);
                } catch (Exception e) {
                    e.printStackTrace();
                    com.a.d.a_2 anError = new com.a.d.a_2();
                    anError.b(e.getMessage());
                    anError.a(e.getMessage());
                    cb.onError(anError);
                }
            }
        });
    }

    /**
     * Same flow as submitForArray, but the decoded reply must parse as a JSON object.
     */
    public void submitForObject(JSONObject jsonObject, final ObjectCallback cb) {
        activationCode = AppPrefs.getPrefs(Application.getContext()).getString("SP_VAR_ACTIVATION_CODE", "0000000000");
        username = AppPrefs.getPrefs(Application.getContext()).getString("SP_VAR_ACTIVATION_USERNAME", "");
        password = AppPrefs.getPrefs(Application.getContext()).getString("SP_VAR_ACTIVATION_PASSWORD", "");
        try {
            jsonObject.put("sn", serialNumber);
            jsonObject.put("model", Build.MODEL);
            jsonObject.put("group", urlBuilder.getVersion());
            jsonObject.put("code", activationCode);
            jsonObject.put("user", username);
            jsonObject.put("pass", password);
            jsonObject.put("mac", macAddress);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        com.a.a_2.a(postUrl)
                .a("json", xorTransform(jsonObject.toString(), urlBuilder.getCodeString()))
                .a(com.a.b.e.HIGH)
                .a(urlBuilder.appName + " " + Build.MODEL + " " + Build.VERSION.RELEASE)
                .a().a(new m() {
            @Override
            public void a(com.a.d.a_2 anError) {
                Log.e("ERROR: ", anError.b());
                cb.onError(anError);
            }

            @Override
            public void a(Response ok) {
                try {
                    String data = ok.body().string();
                    Log.i("Encoded RESPONSE: ", data + " end");
                    String decoded = xorTransform(data, urlBuilder.getCodeString()).trim();
                    Log.i("Decoded RESPONSE: ", decoded + " end");
                    Log.i("RESPONSE: ", decoded);
                    _Object(decoded, cb);
                } catch (Exception e) {
                    e.printStackTrace();
                    com.a.d.a_2 anError = new com.a.d.a_2();
                    anError.b(e.getMessage());
                    anError.a(e.getMessage());
                    cb.onError(anError);
                }
            }
        });
    }

    /**
     * A parse failure puts the exception message into both error fields before calling onError, so
     * the callback gets either onSuccess or onError, never both.
     */
    private void _Array(String r, ArrayCallback cb) {
        try {
            cb.onSuccess(new JSONArray(r));
        } catch (JSONException e) {
            e.printStackTrace();
            com.a.d.a_2 anError = new com.a.d.a_2();
            anError.b(e.getMessage());
            anError.a(e.getMessage());
            cb.onError(anError);
        }
    }

    /**
     * Same as _Array, but it builds a JSONObject.
     */
    private void _Object(String r, ObjectCallback cb) {
        try {
            cb.onSuccess(new JSONObject(r));
        } catch (JSONException e) {
            e.printStackTrace();
            com.a.d.a_2 anError = new com.a.d.a_2();
            anError.b(e.getMessage());
            anError.a(e.getMessage());
            cb.onError(anError);
        }
    }

    /**
     * Receives either the parsed array or an error for requestArray and submitForArray.
     */
    public interface ArrayCallback {
        void onError(com.a.d.a_2 anError);

        void onSuccess(JSONArray response);
    }

    /**
     * The object counterpart of ArrayCallback, used by requestObject and submitForObject.
     */
    public interface ObjectCallback {
        void onError(com.a.d.a_2 anError);

        void onSuccess(JSONObject response);
    }
}
