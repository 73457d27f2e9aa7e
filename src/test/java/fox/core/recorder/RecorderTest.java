/*
 * Checks that Recorder writes a log file into the demo app's protected workspace under the
 * external cache folder, and only when the recorder preference enabled is true.
 */
package fox.core.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import fox.ninetales.FXPlatform;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecorderTest {

    private Activity activity;
    private File recorderDir;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        FXPlatform.getInstance().setMainActivity(activity);
        // The expected folder is built from workspace, the app name, the protected zone, then
        // recorder.
        recorderDir = new File(activity.getExternalCacheDir(), "workspace/demo/_fox_sys_protection_zone/recorder");
    }

    @Test
    public void logWritesToTheWorkspaceWhenEnabled() throws Exception {
        // commit writes the flag synchronously, before log runs.
        activity.getSharedPreferences("recorder", Context.MODE_PRIVATE).edit().putBoolean("enabled", true).commit();
        Recorder.get("demo").log("fox/core/comm", "send", "{\"订单\":1}");
        File[] files = recorderDir.listFiles();
        assertEquals(1, files.length);
        // The file name is a number, then the path with its first segment dropped and slashes
        // turned to dots, then the action, as in core.comm_send.txt.
        assertTrue(files[0].getName().matches("\\d+_core\\.comm_send\\.txt"));
        assertEquals("{\"订单\":1}", new String(Files.readAllBytes(files[0].toPath()), "UTF-8"));
    }

    @Test
    public void logWritesNothingWhenDisabled() {
        Recorder.get("demo").log("fox/core/comm", "send", "data");
        // Without the flag, no folder is created at all, not even an empty one.
        assertFalse(recorderDir.exists());
    }
}
