/*
 * Writes each logged event as its own UTF-8 text file in a recorder directory, but only when the
 * recorder/enabled preference is true. get makes a fresh instance on each call, and that instance
 * reads the preference once in its constructor. log then builds the file path from the time, tag
 * and action and writes data.toString(), or an empty file for null.
 */
package fox.core.recorder;

import fox.core.preference.ConfigPreference;
import fox.core.resource.FileAccessor;

import java.io.File;
import java.io.OutputStream;

public class Recorder {
    private String name;

    public static Recorder get(String name) {
        return new Recorder(name);
    }

    /**
     * this() runs first, so the preference is read before name is stored.
     */
    private Recorder(String name) {
        this();
        this.name = name;
    }

    private boolean enabled = false;

    private Recorder() {
        ConfigPreference pref = ConfigPreference.getInstance();
        enabled = pref.getBoolean("recorder", "enabled", false);
    }

    public void log(String tag, String action, Object data) {
        if (!enabled) {
            return;
        }
        FileAccessor fileAccessor = FileAccessor.get(name);
        // Drops the first tag segment and turns the remaining slashes into dots: a/b/c becomes
        // b.c.
        int index = tag.indexOf('/');
        if (index != -1) {
            tag = tag.substring(index + 1);
        }
        tag = tag.replace('/', '.');
        String path = String.format("localExtCache://recorder/%d_%s_%s.txt", System.currentTimeMillis(), tag, action);
        File file = fileAccessor.getWorkspaceFile(path);
        try (OutputStream out = fileAccessor.openOutputStream(file)) {
            String s = data == null ? "" : data.toString();
            out.write(s.getBytes("UTF-8"));
        } catch (Exception e) {
        }
    }
}
