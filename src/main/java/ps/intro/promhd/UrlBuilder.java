package ps.intro.promhd;

import ps.intro.myhdtv.R;

/**
 * Reads the activation settings from the string resources: the server URL, the app's version
 * group and the XOR key of the requests.
 */
public class UrlBuilder {
    public String appName = Application.getContext().getString(R.string.app_name);

    public String getServerUrl() {
        return Application.getContext().getString(R.string.server_url);
    }

    public String getVersion() {
        return Application.getContext().getString(R.string.app_version);
    }

    public String getCodeString() {
        return Application.getContext().getString(R.string.code_string);
    }
}
