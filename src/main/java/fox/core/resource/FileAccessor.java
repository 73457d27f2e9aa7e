/*
 * Resolves workspace paths for one named accessor and opens output streams, delegating both to
 * FileUtils. get builds a new accessor on each call, with no caching.
 */
package fox.core.resource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 应用的文件访问器
 */
public class FileAccessor {

    private String name;

    public static FileAccessor get(String name) {
        return new FileAccessor(name);
    }

    private FileAccessor(String name) {
        this.name = name;
    }

    public File getWorkspaceFile(String path) {
        String absPath = FileUtils.get().getAppWorkspaceFilePath(name, path);
        return new File(absPath);
    }

    public OutputStream openOutputStream(File file) throws IOException {
        return FileUtils.get().openOutputStream(file);
    }
}
