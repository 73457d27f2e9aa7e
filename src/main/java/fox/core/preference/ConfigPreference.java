/*
 * Reads typed settings from Android shared preferences, using one private preferences file per
 * section name. The file is looked up through the platform's main activity on every call. When no
 * main activity exists yet, each getter returns the caller's default instead of failing.
 */
package fox.core.preference;

import android.content.Context;
import android.content.SharedPreferences;

import fox.ninetales.FXPlatform;

/**
 * 配置参数：每个section对应一个SharedPreferences文件
 */
public class ConfigPreference {

    private static ConfigPreference instance = new ConfigPreference();

    public static ConfigPreference getInstance() {
        return instance;
    }

    private ConfigPreference() {

    }

    /**
     * Returns null before a main activity is set, and the callers treat that as "use the default".
     */
    private SharedPreferences getPreferences(String section) {
        Context context = FXPlatform.getInstance().getMainActivity();
        if (context == null) {
            return null;
        }
        return context.getSharedPreferences(section, Context.MODE_PRIVATE);
    }

    /**
     * A key stored with a different type makes SharedPreferences throw ClassCastException. The
     * default covers only a missing key or a missing activity.
     */
    public boolean getBoolean(String section, String key, boolean defValue) {
        SharedPreferences preferences = getPreferences(section);
        return preferences == null ? defValue : preferences.getBoolean(key, defValue);
    }

    public int getInt(String section, String key, int defValue) {
        SharedPreferences preferences = getPreferences(section);
        return preferences == null ? defValue : preferences.getInt(key, defValue);
    }

    public String getString(String section, String key, String defValue) {
        SharedPreferences preferences = getPreferences(section);
        return preferences == null ? defValue : preferences.getString(key, defValue);
    }
}
