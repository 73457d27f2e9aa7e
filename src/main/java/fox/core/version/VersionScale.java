/*
 * Reads the scale string from the version preference section, or an empty string when it is
 * absent.
 */
package fox.core.version;

import fox.core.preference.ConfigPreference;

public class VersionScale {

    public static String get() {
        return ConfigPreference.getInstance().getString("version", "scale", "");
    }
}
