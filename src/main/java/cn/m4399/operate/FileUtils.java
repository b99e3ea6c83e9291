package cn.m4399.operate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Plain file operations on paths.
 */
public class FileUtils {

    public static boolean exists(String path) {
        return path != null && new File(path).exists();
    }

    public static String join(String parent, String child) {
        return new File(parent, child).getPath();
    }

    /**
     * Makes the directory and its parents; true when it exists afterwards.
     */
    public static boolean createDir(String path) {
        if (path == null) {
            return false;
        }
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }

    /**
     * True when the file can be written: it is writable, or it is missing and its nearest
     * existing parent directory is writable.
     */
    public static boolean isWritable(String path) {
        if (path == null) {
            return false;
        }
        File file = new File(path).getAbsoluteFile();
        while (file != null && !file.exists()) {
            file = file.getParentFile();
        }
        return file != null && file.canWrite();
    }

    /**
     * Deletes the file, or the directory with all it holds; true when nothing is left.
     */
    public static boolean delete(String path) {
        return path == null || delete(new File(path));
    }

    private static boolean delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        return file.delete() || !file.exists();
    }

    /**
     * The file's text (UTF-8), or null when it can't be read.
     */
    public static String read(String path) {
        return path == null ? null : read(new File(path));
    }

    public static String read(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            byte[] data = new byte[(int) file.length()];
            int n = 0;
            while (n < data.length) {
                int r = in.read(data, n, data.length - n);
                if (r < 0) {
                    break;
                }
                n += r;
            }
            return new String(data, 0, n, StandardCharsets.UTF_8);
        } catch (IOException e) {
            Logger.error(e);
            return null;
        }
    }

    /**
     * Writes the text (UTF-8) over the file, making its directory first; true on success.
     */
    public static boolean write(String path, String text) {
        return path != null && write(new File(path), text);
    }

    public static boolean write(File file, String text) {
        if (file == null || text == null) {
            return false;
        }
        File parent = file.getParentFile();
        if (parent != null) {
            createDir(parent.getPath());
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            Logger.error(e);
            return false;
        }
    }
}
