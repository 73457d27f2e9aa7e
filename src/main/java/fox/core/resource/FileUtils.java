/*
 * Singleton helper that turns app path strings into absolute file-system paths, then reads,
 * writes, deletes, copies, encrypts or decrypts whole files at those paths. Roots come from the
 * main activity's internal and external directories. The resolvers getRootFilePath,
 * getAppRootFilePath and getAppWorkspaceFilePath share one branch order and differ only in the
 * segments they insert after the root. Relative paths fall back to getRoot, whose root is picked
 * by a string resource. Writers go through openOutputStream or copy, and both remove an existing
 * target before writing.
 */
package fox.core.resource;

import android.content.Context;
import android.os.Environment;
import android.util.Base64;

import fox.core.ICallback;
import fox.core.R;
import fox.core.resource.scope.Scope;
import fox.core.security.ICipher;
import fox.core.util.permission.PermissionCallback;
import fox.core.util.permission.PermissionHelper;
import fox.ninetales.FXPlatform;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileUtils {

    /**
     * Used only by copy, to log failures while closing channels and streams.
     */
    private static Logger logger = LoggerFactory.getLogger(FileUtils.class);

    private String encoding = "UTF-8";

    /**
     * Last segment of the per-app directory built by getAppWorkspace and getAppWorkspaceFilePath;
     * isProtectionZone looks for it anywhere in a path.
     */
    private static final String ProtectionZoneName = "_fox_sys_protection_zone";

    /**
     * Segment placed between a storage root and the app name in every app-scoped path.
     */
    private static final String WorkspaceName = "workspace";

    private Map<String, String> mimeTypeMap;

    /**
     * Created when the class loads and returned by get to every caller.
     */
    private static FileUtils instance = new FileUtils();

    public static FileUtils get() {
        return instance;
    }

    private FileUtils() {

    }

    /**
     * Looks up the main activity on each call, so no root is cached and every root getter depends
     * on the platform having a main activity at call time.
     */
    private Context getContext() {
        FXPlatform platform = FXPlatform.getInstance();
        return platform.getMainActivity();
    }

    public String getLocalRoot() {
        Context context = getContext();
        File file = context.getFilesDir();
        return file.getAbsolutePath();
    }

    public String getLocalCacheRoot() {
        Context context = getContext();
        File file = context.getCacheDir();
        return file.getAbsolutePath();
    }

    public String getLocalExtRoot() {
        Context context = getContext();
        File file = context.getExternalFilesDir("");
        return file.getAbsolutePath();
    }

    public String getLocalExtCacheRoot() {
        Context context = getContext();
        File file = context.getExternalCacheDir();
        return file.getAbsolutePath();
    }

    /**
     * Turns backslashes into forward slashes and trims all leading and trailing slashes but leaves
     * interior ones: \a\b// becomes /a/b// and then a/b, while a//b stays as is and an all-slash
     * input yields an empty string.
     */
    public String formatPath(String path) {
        path = path.replace('\\', '/');
        while (path.length() > 0 && path.startsWith("/")) {
            path = path.substring(1);
        }
        while (path.length() > 0 && path.endsWith("/")) {
            int len = path.length();
            path = path.substring(0, len - 1);
        }
        return path;
    }

    /**
     * Chooses the storage root named by the fox_core_default_origin resource, testing the same
     * four scopes in the same order as the resolvers; an origin matching none falls back to the
     * internal files directory, the same as the local scope.
     */
    public String getRoot() {
        String path;
        Context context = getContext();
        String origin = context.getResources().getString(R.string.fox_core_default_origin);
        if (Scope.LocalScope.match(origin)) {
            path = getLocalRoot();
        } else if (Scope.LocalCacheScope.match(origin)) {
            path = getLocalCacheRoot();
        } else if (Scope.LocalExtScope.match(origin)) {
            path = getLocalExtRoot();
        } else if (Scope.LocalExtCacheScope.match(origin)) {
            path = getLocalExtCacheRoot();
        } else {
            path = getLocalRoot();
        }
        return path;
    }

    public String getRootFilePath(String path) {
        if (Scope.LocalScope.match(path)) {
            String protocol = Scope.LocalScope.getProtocol();
            String s = path.substring(protocol.length());
            s = formatPath(s);
            String root = getLocalRoot();
            return String.format("%s/%s", root, s);
        } else if (Scope.LocalCacheScope.match(path)) {
            String protocol = Scope.LocalCacheScope.getProtocol();
            String s = path.substring(protocol.length());
            s = formatPath(s);
            String root = getLocalCacheRoot();
            return String.format("%s/%s", root, s);
        } else if (Scope.LocalExtScope.match(path)) {
            String protocol = Scope.LocalExtScope.getProtocol();
            String s = path.substring(protocol.length());
            s = formatPath(s);
            String root = getLocalExtRoot();
            return String.format("%s/%s", root, s);
        } else if (Scope.LocalExtCacheScope.match(path)) {
            String protocol = Scope.LocalExtCacheScope.getProtocol();
            String s = path.substring(protocol.length());
            s = formatPath(s);
            String root = getLocalExtCacheRoot();
            return String.format("%s/%s", root, s);
        } else if (path.startsWith("file:///")) {
            String s = path.substring("file:///".length());
            s = formatPath(s);
            return "/" + s;
        } else {
            // Only a leading slash marks an absolute path; a slash elsewhere, or none at all,
            // leaves the path relative.
            int startIndex = path.indexOf("/");
            if (startIndex == 0) {
                return path;
            } else {
                String s = formatPath(path);
                String root = getRoot();
                return String.format("%s/%s", root, s);
            }
        }
    }

    /**
     * Same resolution as getRootFilePath, wrapped in a File that need not exist.
     */
    public File getRootFile(String path) {
        String absPath = getRootFilePath(path);
        return new File(absPath);
    }

    /**
     * Plain substring test, so it also matches when the marker is part of a longer segment name.
     */
    public boolean isProtectionZone(String path) {
        return path.indexOf(ProtectionZoneName) != -1;
    }

    /**
     * Directory of one app's area, root/workspace/appName, under the getRoot root.
     */
    public String getAppRoot(String appName) {
        String root = getRoot();
        return String.format("%s/%s/%s", root, WorkspaceName, appName);
    }

    public String getAppRootFilePath(String appName, String path) {
        if (Scope.LocalScope.match(path)) {
            String protocol = Scope.LocalScope.getProtocol();
            String s = path.substring(protocol.length());
            s = formatPath(s);
            String root = getLocalRoot();
            return String.format("%s/%s/%s/%s", root, WorkspaceName, appName, s);
        } else if (Scope.LocalCacheScope.match(path)) {
            String protocol = Scope.LocalCacheScope.getProtocol();
            String s = path.substring(protocol.length());
            s = formatPath(s);
            String root = getLocalCacheRoot();
            return String.format("%s/%s/%s/%s", root, WorkspaceName, appName, s);
        } else if (Scope.LocalExtScope.match(path)) {
            String protocol = Scope.LocalExtScope.getProtocol();
            String s = path.substring(protocol.length());
            s = formatPath(s);
            String root = getLocalExtRoot();
            return String.format("%s/%s/%s/%s", root, WorkspaceName, appName, s);
        } else if (Scope.LocalExtCacheScope.match(path)) {
            String protocol = Scope.LocalExtCacheScope.getProtocol();
            String s = path.substring(protocol.length());
            s = formatPath(s);
            String root = getLocalExtCacheRoot();
            return String.format("%s/%s/%s/%s", root, WorkspaceName, appName, s);
        } else if (path.startsWith("file:///")) {
            String s = path.substring("file:///".length());
            s = formatPath(s);
            return "/" + s;
        } else {
            int startIndex = path.indexOf("/");
            if (startIndex == 0) {
                return path;
            } else {
                String s = formatPath(path);
                String root = getRoot();
                return String.format("%s/%s/%s/%s", root, WorkspaceName, appName, s);
            }
        }
    }

    /**
     * The app's protected directory, root/workspace/appName/_fox_sys_protection_zone, which
     * isProtectionZone recognises.
     */
    public String getAppWorkspace(String appName) {
        String root = getRoot();
        return String.format("%s/%s/%s/%s", root, WorkspaceName, appName, ProtectionZoneName);
    }

    public String getAppWorkspaceFilePath(String appName, String path) {
        if (Scope.LocalScope.match(path)) {
            String protocol = Scope.LocalScope.getProtocol();
            String s = path.substring(protocol.length());
            s = formatPath(s);
            String root = getLocalRoot();
            return String.format("%s/%s/%s/%s/%s", root, WorkspaceName, appName, ProtectionZoneName, s);
        } else if (Scope.LocalCacheScope.match(path)) {
            String protocol = Scope.LocalCacheScope.getProtocol();
            String s = path.substring(protocol.length());
            s = formatPath(s);
            String root = getLocalCacheRoot();
            return String.format("%s/%s/%s/%s/%s", root, WorkspaceName, appName, ProtectionZoneName, s);
        } else if (Scope.LocalExtScope.match(path)) {
            String protocol = Scope.LocalExtScope.getProtocol();
            String s = path.substring(protocol.length());
            s = formatPath(s);
            String root = getLocalExtRoot();
            return String.format("%s/%s/%s/%s/%s", root, WorkspaceName, appName, ProtectionZoneName, s);
        } else if (Scope.LocalExtCacheScope.match(path)) {
            String protocol = Scope.LocalExtCacheScope.getProtocol();
            String s = path.substring(protocol.length());
            s = formatPath(s);
            String root = getLocalExtCacheRoot();
            return String.format("%s/%s/%s/%s/%s", root, WorkspaceName, appName, ProtectionZoneName, s);
        } else if (path.startsWith("file:///")) {
            String s = path.substring("file:///".length());
            s = formatPath(s);
            return "/" + s;
        } else {
            int startIndex = path.indexOf("/");
            if (startIndex == 0) {
                return path;
            } else {
                String s = formatPath(path);
                String root = getRoot();
                return String.format("%s/%s/%s/%s/%s", root, WorkspaceName, appName, ProtectionZoneName, s);
            }
        }
    }

    /**
     * Returns false without touching disk when a regular file holds the path; otherwise returns
     * File.mkdirs, which is also false when the directory already exists.
     */
    public boolean mkdirs(File file) {
        if (file.isFile()) {
            return false;
        }
        return file.mkdirs();
    }

    /**
     * Like mkdirs but creates only the last level, so it fails when the parent is missing.
     */
    public boolean mkdir(File file) {
        if (file.isFile()) {
            return false;
        }
        return file.mkdir();
    }

    /**
     * Creates missing parent directories, then creates the file only if absent, so an existing
     * file is returned with its contents kept; either creation failing raises an IOException
     * naming the absolute path.
     */
    public File createNewFile(File file) throws IOException {
        File parent = file.getParentFile();
        if (!parent.isDirectory()) {
            boolean res = parent.mkdirs();
            if (!res) {
                String msg = String.format("directory[%s] cant not been create", parent.getAbsolutePath());
                throw new IOException(msg);
            }
        }
        if (!file.exists()) {
            boolean res = file.createNewFile();
            if (!res) {
                String msg = String.format("file[%s] cant not been create", file.getAbsolutePath());
                throw new IOException(msg);
            }
        }
        return file;
    }

    public boolean exists(File file) {
        return file.exists();
    }

    public boolean isDirectory(File file) {
        return file.isDirectory();
    }

    public boolean isFile(File file) {
        return file.isFile();
    }

    /**
     * The existence check gives an IOException with the absolute path for a missing file; a
     * directory passes it, and the FileInputStream constructor then throws its own
     * FileNotFoundException.
     */
    public InputStream openInputStream(File file) throws IOException {
        if (!file.exists()) {
            String msg = String.format("file[%s] not exist", file.getAbsolutePath());
            throw new IOException(msg);
        }
        return new BufferedInputStream(new FileInputStream(file));
    }

    /**
     * Either creates the missing parent chain or, when the parent exists, removes whatever is at
     * the target first; because deleteFile recurses, a directory at the target path is removed
     * with its contents.
     */
    public OutputStream openOutputStream(File file) throws IOException {
        File parent = file.getParentFile();
        if (!parent.isDirectory()) {
            parent.mkdirs();
        } else {
            // 删除已存在的文件后重建
            deleteFile(file);
        }
        return new BufferedOutputStream(new FileOutputStream(file));
    }

    /**
     * Uses the encoding parameter, not the encoding field; an unknown name throws
     * UnsupportedEncodingException after the file has been read.
     */
    public String getContentAsString(File file, String encoding) throws IOException {
        byte[] bytes = getContentAsBytes(file);
        return new String(bytes, encoding);
    }

    /**
     * NO_WRAP yields a single Base64 line with no line breaks inserted.
     */
    public String getContentAsBase64(File file) throws IOException {
        byte[] bytes = getContentAsBytes(file);
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /**
     * Reads the whole file into memory in 1024-byte chunks; an empty file gives an empty array and
     * a missing one an IOException from openInputStream. The finally closes the stream even when a
     * read fails.
     */
    public byte[] getContentAsBytes(File file) throws IOException {
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        InputStream in = null;
        try {
            in = openInputStream(file);
            byte[] buffer = new byte[1024];
            int len = -1;
            while ((len = in.read(buffer)) != -1) {
                byteOut.write(buffer, 0, len);
            }
        } finally {
            if (in != null) {
                in.close();
            }
        }
        return byteOut.toByteArray();
    }

    /**
     * Encodes before any file work, so an unknown encoding throws UnsupportedEncodingException and
     * leaves the file untouched.
     */
    public void setContentAsString(File file, String content, String encoding) throws IOException {
        byte[] bytes = content.getBytes(encoding);
        setContentAsBytes(file, bytes);
    }

    /**
     * Decoding happens first, so malformed Base64 throws IllegalArgumentException before the
     * target is replaced.
     */
    public void setContentAsBase64(File file, String content) throws IOException {
        byte[] bytes = Base64.decode(content, Base64.NO_WRAP);
        setContentAsBytes(file, bytes);
    }

    /**
     * The target is replaced rather than appended to, because openOutputStream deletes an existing
     * file; try-with-resources closes the stream.
     */
    public void setContentAsBytes(File file, byte[] content) throws IOException {
        try (OutputStream out = openOutputStream(file)) {
            out.write(content);
            out.flush();
        }
    }

    public long lastModified(File file) {
        return file.lastModified();
    }

    public long length(File file) {
        return file.length();
    }

    /**
     * Unlike deleteFile, returns false for a missing path before trying anything.
     */
    public boolean delete(File file) {
        if (!file.exists()) {
            return false;
        }
        return deleteFile(file);
    }

    /**
     * Depth-first, so children are deleted before their directory and the directory is empty when
     * removed. The result reflects only the top-level deletion, and a path that is neither a file
     * nor a directory gives false.
     */
    public boolean deleteFile(File file) {
        boolean res = false;
        if (file.isFile()) {
            res = deleteFileSafely(file);
        } else if (file.isDirectory()) {
            File[] files = file.listFiles();
            for (File subFile : files) {
                deleteFile(subFile);
            }
            res = deleteFileSafely(file);
        }
        return res;
    }

    /**
     * Renames the file to its absolute path with the current millisecond time appended, so
     * /x/a.txt becomes /x/a.txt followed by those digits, then deletes that new name. The result
     * is that delete's, so it is false if the rename did not happen; null input also gives false.
     */
    public boolean deleteFileSafely(File file) {
        if (file != null) {
            String path = file.getAbsolutePath() + System.currentTimeMillis();
            File tmp = new File(path);
            file.renameTo(tmp);
            return tmp.delete();
        }
        return false;
    }

    /**
     * Returns null for a missing path; File.listFiles also returns null when the path is not a
     * directory.
     */
    public File[] listFiles(File file) {
        if (!file.exists()) {
            return null;
        }
        return file.listFiles();
    }

    /**
     * Passing -1 for both offset and length copies the whole source file from its start.
     */
    public void copy(File srcFile, File targetFile) throws Exception {
        copy(srcFile, targetFile, -1, -1);
    }

    /**
     * Copies length bytes of the source, starting at offset, to the start of the target; offset 10
     * with length 20 writes source bytes 10 to 29. The target's parent is created if missing,
     * otherwise any existing target is deleted first. Each channel and stream is closed in its own
     * try, so a failing close is logged and does not skip the rest, while errors during the copy
     * itself propagate.
     */
    public void copy(File srcFile, File targetFile, long offset, long length) throws Exception {
        File parent = targetFile.getParentFile();
        if (!parent.exists()) {
            parent.mkdirs();
        } else {
            deleteFile(targetFile);
        }
        FileInputStream in = null;
        FileOutputStream out = null;
        FileChannel srcChannel = null;
        FileChannel targetChannel = null;
        try {
            in = new FileInputStream(srcFile);
            out = new FileOutputStream(targetFile);
            srcChannel = in.getChannel();
            targetChannel = out.getChannel();
            // With the -1 sentinels the copy starts at byte 0 and takes the full file length.
            if (offset == -1) {
                offset = 0;
            }
            if (length == -1) {
                length = srcFile.length();
            }
            long count;
            // transferTo may move fewer bytes than asked, so the loop advances offset and shrinks
            // length until nothing is left or a call moves zero bytes; asking for 5000 may move
            // 4096 and then 904.
            while (length > 0 && (count = srcChannel.transferTo(offset, length, targetChannel)) > 0) {
                offset += count;
                length -= count;
            }
        } finally {
            if (srcChannel != null) {
                try {
                    srcChannel.close();
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }
            if (targetChannel != null) {
                try {
                    targetChannel.close();
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }
        }
    }

    /**
     * True only for paths under the shared external storage directory that lie outside the app's
     * own external files and cache directories; internal paths give false.
     */
    public boolean needApplyExtStoragePermission(String path) {
        String localExtRoot = getLocalExtRoot();
        // The app-specific external directories are checked first because they normally sit
        // beneath the shared external storage directory yet need no permission.
        if (path.startsWith(localExtRoot)) {
            return false;
        }
        String localExtCacheRoot = getLocalExtCacheRoot();
        if (path.startsWith(localExtCacheRoot)) {
            return false;
        }
        String extRootPath = Environment.getExternalStorageDirectory().getPath();
        return path.startsWith(extRootPath);
    }

    /**
     * Requests both external storage read and write permissions with a prompt message and reports
     * the outcome to callbackContext: SUCCESS with "success" when granted, ERROR with a
     * no-storage-permission message when declined.
     */
    public void applyExtStoragePermission(ICallback callbackContext) {
        PermissionCallback permissionCallback = new PermissionCallback() {
            @Override
            public void onPermissionGranted(String[] permissions) {
                callbackContext.callback(ICallback.SUCCESS, "success");
            }

            @Override
            public void onPermissionDeclined(String[] permissions) {
                callbackContext.callback(ICallback.ERROR, "无权限访问存储");
            }
        };
        PermissionHelper.requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"}, "APP需要赋予访问存储的权限，不开启将无法正常工作！", permissionCallback);
    }

    /**
     * Loads the whole source into memory, encrypts it with the public cipher from SecurityManager
     * and writes the result to targetFile, which FileOutputStream truncates or creates; the parent
     * directory is not created here. Read errors propagate as they are, while any failure during
     * encryption or writing is wrapped in an IOException. It returns true whenever it returns
     * normally.
     */
    public boolean encryptFile(File srcFile, File targetFile) throws IOException {
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        BufferedInputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(srcFile));
            byte[] buffer = new byte[1024];
            int len = -1;
            while ((len = in.read(buffer)) != -1) {
                byteOut.write(buffer, 0, len);
            }
        } finally {
            if (in != null) {
                in.close();
            }
        }
        BufferedOutputStream out = null;
        try {
            fox.core.security.SecurityManager securityManager = fox.core.security.SecurityManager.getInstance();
            ICipher cipher = securityManager.getPublicCipher();
            byte[] bytes = byteOut.toByteArray();
            byte[] encBytes = cipher.encrypt(bytes);
            out = new BufferedOutputStream(new FileOutputStream(targetFile));
            out.write(encBytes);
            out.flush();
        } catch (Exception e) {
            throw new IOException(e.getMessage(), e);
        } finally {
            if (out != null) {
                out.close();
            }
        }
        return true;
    }

    /**
     * Mirror of encryptFile that also uses getPublicCipher but calls decrypt; the same in-memory
     * read, parent-directory and exception rules apply.
     */
    public boolean decryptFile(File srcFile, File targetFile) throws IOException {
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        BufferedInputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(srcFile));
            byte[] buffer = new byte[1024];
            int len = -1;
            while ((len = in.read(buffer)) != -1) {
                byteOut.write(buffer, 0, len);
            }
        } finally {
            if (in != null) {
                in.close();
            }
        }
        BufferedOutputStream out = null;
        try {
            fox.core.security.SecurityManager securityManager = fox.core.security.SecurityManager.getInstance();
            ICipher cipher = securityManager.getPublicCipher();
            byte[] bytes = byteOut.toByteArray();
            byte[] decBytes = cipher.decrypt(bytes);
            out = new BufferedOutputStream(new FileOutputStream(targetFile));
            out.write(decBytes);
            out.flush();
        } catch (Exception e) {
            throw new IOException(e.getMessage(), e);
        } finally {
            if (out != null) {
                out.close();
            }
        }
        return true;
    }
}
