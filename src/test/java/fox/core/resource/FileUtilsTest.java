/*
 * Tests how FileUtils resolves its scheme prefixes to paths, along with file reading, writing,
 * copying, listing and deleting, encryption round trips, and the external storage permission flow.
 * A fresh activity registered with FXPlatform supplies the folders the schemes map to, plus the
 * preferences and permission state. Permission tests read the request that Robolectric recorded
 * and feed a reply back through PermissionHelper.
 */
package fox.core.resource;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

import fox.core.ICallback;
import fox.core.util.permission.PermissionHelper;
import fox.ninetales.FXPlatform;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

    /**
     * Both storage permissions, in the order the request must list them.
     */
    private static final String[] STORAGE = { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE };

    private Activity activity;
    private final FileUtils fileUtils = FileUtils.get();
    /**
     * Holds the last code and data passed to callback, so a test can check whether it was answered
     * and with what.
     */
    private final Object[] answer = new Object[2];
    private final ICallback callback = (code, data) -> {
        answer[0] = code;
        answer[1] = data;
    };

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        FXPlatform.getInstance().setMainActivity(activity);
    }

    @Test
    public void scopedPathsResolveToTheContextFolders() {
        String files = activity.getFilesDir().getAbsolutePath();
        String ext = activity.getExternalFilesDir("").getAbsolutePath();
        assertEquals(files, fileUtils.getRoot());
        assertEquals(files + "/a/b", fileUtils.getRootFilePath("local://a/b/"));
        assertEquals(activity.getCacheDir().getAbsolutePath() + "/c", fileUtils.getRootFilePath("localCache://c"));
        // A backslash right after the scheme is dropped as well.
        assertEquals(ext + "/d", fileUtils.getRootFilePath("localExt://\\d"));
        assertEquals(activity.getExternalCacheDir().getAbsolutePath() + "/e", fileUtils.getRootFilePath("localExtCache://e"));
        assertEquals("/sdcard/f", fileUtils.getRootFilePath("file:///sdcard/f"));
        // A path with no scheme is taken as relative to the files folder, while one starting with
        // a slash is kept as it is.
        assertEquals(files + "/rel/g", fileUtils.getRootFilePath("rel/g"));
        assertEquals("/abs/h", fileUtils.getRootFilePath("/abs/h"));

        // App paths insert workspace and the app name after the scheme's folder.
        assertEquals(activity.getCacheDir().getAbsolutePath() + "/workspace/app/c", fileUtils.getAppRootFilePath("app", "localCache://c"));
        assertEquals(files + "/workspace/app/rel", fileUtils.getAppRootFilePath("app", "rel"));
        // Workspace paths add _fox_sys_protection_zone below the app folder, yet an absolute path
        // is still returned unchanged.
        assertEquals(ext + "/workspace/app/_fox_sys_protection_zone/d", fileUtils.getAppWorkspaceFilePath("app", "localExt://d"));
        assertEquals(files + "/workspace/app/_fox_sys_protection_zone/rel", fileUtils.getAppWorkspaceFilePath("app", "rel"));
        assertEquals("/abs/h", fileUtils.getAppWorkspaceFilePath("app", "/abs/h"));
    }

    @Test
    public void fileOperationsWriteReadCopyListAndDelete() throws Exception {
        // Nothing creates ops beforehand, so the first write must make its parent folders.
        File dir = fileUtils.getRootFile("local://ops");
        File text = new File(dir, "text.txt");
        fileUtils.setContentAsString(text, "你好, fox", "UTF-8");
        assertEquals("你好, fox", fileUtils.getContentAsString(text, "UTF-8"));
        assertEquals("5L2g5aW9LCBmb3g=", fileUtils.getContentAsBase64(text));

        File base64 = new File(dir, "sub/base64.bin");
        // The sub folder is created by this write too.
        fileUtils.setContentAsBase64(base64, "AAEC/w==");
        assertArrayEquals(new byte[] { 0, 1, 2, -1 }, fileUtils.getContentAsBytes(base64));
        fileUtils.setContentAsBytes(base64, new byte[] { 9 });
        assertArrayEquals(new byte[] { 9 }, fileUtils.getContentAsBytes(base64));

        File copy = new File(dir, "copy/whole.txt");
        fileUtils.copy(text, copy);
        assertEquals("你好, fox", fileUtils.getContentAsString(copy, "UTF-8"));
        // Copies 3 bytes from offset 8: each Chinese character takes 3 UTF-8 bytes and the comma
        // and space take one each, so byte 8 starts fox. The result replaces the earlier whole
        // copy.
        fileUtils.copy(text, copy, 8, 3);
        assertEquals("fox", fileUtils.getContentAsString(copy, "UTF-8"));

        // Sorted because listFiles gives no fixed order; only direct children are listed.
        String[] names = Arrays.stream(fileUtils.listFiles(dir)).map(File::getName).sorted().toArray(String[]::new);
        assertArrayEquals(new String[] { "copy", "sub", "text.txt" }, names);
        // delete removes the folder with its contents, and it returns false once nothing is left
        // to delete.
        assertTrue(fileUtils.delete(dir));
        assertFalse(dir.exists());
        assertFalse(fileUtils.delete(dir));
    }

    @Test
    public void encryptedFileDecryptsToTheOriginal() throws Exception {
        activity.getSharedPreferences("security", Context.MODE_PRIVATE).edit().putString("publicKey", "00112233445566778899aabbccddeeff").commit();
        File plain = new File(activity.getFilesDir(), "plain.txt");
        File encrypted = new File(activity.getFilesDir(), "plain.enc");
        File decrypted = new File(activity.getFilesDir(), "plain.dec");
        fileUtils.setContentAsString(plain, "机密 data", "UTF-8");
        assertTrue(fileUtils.encryptFile(plain, encrypted));
        // The encrypted bytes must differ from the plain ones, and decrypting must give the text
        // back.
        assertFalse(Arrays.equals(fileUtils.getContentAsBytes(plain), fileUtils.getContentAsBytes(encrypted)));
        assertTrue(fileUtils.decryptFile(encrypted, decrypted));
        assertEquals("机密 data", fileUtils.getContentAsString(decrypted, "UTF-8"));
    }

    @Test
    public void storagePermissionIsNeededOutsideTheAppsOwnFolders() {
        // The app's own external files and cache folders need no storage permission, the public
        // Download folder does, and the internal files folder does not.
        assertFalse(fileUtils.needApplyExtStoragePermission(activity.getExternalFilesDir("").getPath() + "/a.txt"));
        assertFalse(fileUtils.needApplyExtStoragePermission(activity.getExternalCacheDir().getPath() + "/a.txt"));
        assertTrue(fileUtils.needApplyExtStoragePermission(Environment.getExternalStorageDirectory().getPath() + "/Download/a.txt"));
        assertFalse(fileUtils.needApplyExtStoragePermission(activity.getFilesDir().getPath() + "/a.txt"));
    }

    @Test
    public void storagePermissionHeldAnswersSuccess() {
        // With both permissions granted beforehand, the callback answers success at once and no
        // request is made.
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        fileUtils.applyExtStoragePermission(callback);
        assertArrayEquals(new Object[] { ICallback.SUCCESS, "success" }, answer);
        assertEquals(null, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void storagePermissionIsAskedAndTheReplyAnswered() {
        // Without the grant, a request is made and the callback waits for the reply.
        fileUtils.applyExtStoragePermission(callback);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(STORAGE, request.requestedPermissions);
        assertEquals(null, answer[0]);

        int[] declined = { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED };
        // onRequestPermissionsResult returns true for a request code it issued; a denial answers
        // the callback with an error and shows a toast.
        assertTrue(PermissionHelper.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, declined));
        assertArrayEquals(new Object[] { ICallback.ERROR, "无权限访问存储" }, answer);
        assertEquals("APP需要赋予访问存储的权限，不开启将无法正常工作！", ShadowToast.getTextOfLatestToast());

        // A second request after the denial answers success once the reply grants both
        // permissions.
        fileUtils.applyExtStoragePermission(callback);
        request = shadowOf(activity).getLastRequestedPermission();
        int[] granted = { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED };
        PermissionHelper.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        assertArrayEquals(new Object[] { ICallback.SUCCESS, "success" }, answer);
    }
}
