package cn.m4399.operate;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.webkit.DownloadListener;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Turns WebView download requests into DownloadTasks keyed by url and shows a toast for each
 * task's state.
 */
public class DownloadTaskListener implements DownloadListener {

    /**
     * Keyed by url in insertion order; the completion receiver walks every entry on each
     * broadcast.
     */
    static final Map<String, DownloadTask> tasks = new LinkedHashMap<>();

    /**
     * Get or generate a download task by url.
     *
     * @param url The url of a download resource.
     * @return Task will reuse a same item for each url.
     */
    public static DownloadTask getTask(String url) {
        DownloadTask task = tasks.get(url);
        if (task != null) {
            return task;
        }
        // On a miss the new task is not stored in tasks, so two misses for one url return
        // different objects.
        return new DownloadTask(url);
    }

    public static DownloadTask getTaskWithPackage(String url, String packageName) {
        DownloadTask task = tasks.get(url);
        if (task != null) {
            return task;
        }
        // The package name is set only on a newly created task; a cached task keeps its own.
        DownloadTask newTask = new DownloadTask(url);
        newTask.setPackageName(packageName);
        return newTask;
    }

    /**
     * Register a download-completion receiver to accept DownloadManager download completion
     * broadcast.
     *
     * @param context Usually the ApplicationContext. It's required if you want accept completions
     *                even after Activity was destroyed.
     */
    public static void registerCompletionReceiver(Context context) {
        IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // Registered on the application context so it outlives any Activity; each call registers
        // one more receiver.
        context.getApplicationContext().registerReceiver(new DownloadTaskListener.CompletionReceiver(),
                intentFilter);
    }

    /**
     * Show toast for download.
     *
     * @param downloadTask The {@link DownloadTask} object.
     */
    protected void showDownloadStatus(DownloadTask downloadTask) {
        // Try to get a cached task.
        DownloadTask task = getTask(downloadTask.url);
        // Status comes from the cached task, but the file checks below use the passed-in task. 0
        // means already installed, and any status other than RUNNING or SUCCESSFUL restarts the
        // download.
        switch (task.getStatus()) {
            case 0:
                // Already installed
                UiHelper.showToast(ResourceHelper.getStringRes("m4399_download_toast_install_already"));
                break;
            case DownloadManager.STATUS_RUNNING:
                UiHelper.showToast(ResourceHelper.getStringRes("m4399_download_toast_running"));
                break;
            case DownloadManager.STATUS_SUCCESSFUL:
                if (new File(downloadTask.filepath).exists()) {
                    if (ApkUtils.isValidApk(downloadTask.filepath)) {
                        UiHelper.showToast(ResourceHelper.getStringRes("m4399_download_toast_success"));
                    } else {
                        UiHelper.showToast(ResourceHelper.getStringRes("m4399_download_toast_open_file"));
                    }
                } else {
                    UiHelper.showToast(ResourceHelper.getStringRes("m4399_download_toast_pending"));
                    // A successful status whose file is gone is downloaded again.
                    downloadTask.start();
                }
                break;
            default:
                downloadTask.start();
                UiHelper.showToast(ResourceHelper.getStringRes("m4399_download_toast_pending"));
                break;
        }
    }

    /**
     * Handle url: checks state and even downloads.
     *
     * @param url Download url.
     */
    public void handleUrl(String url) {
        // Always a fresh task; showDownloadStatus looks it up again by url to find any cached
        // state.
        showDownloadStatus(new DownloadTask(url));
    }

    /**
     * Handle url: checks state and even downloads.
     *
     * @param url      Download url.
     * @param packageName Package name the download is tied to.
     */
    public void handleUrlWithPackage(String url, String packageName) {
        DownloadTask task = new DownloadTask(url);
        task.setPackageName(packageName);
        showDownloadStatus(task);
    }

    @Override
    public void onDownloadStart(String url, String useragent, String content, String type,
                                long length) {
        // Only the url is used; the other arguments are ignored.
        handleUrl(url);
    }

    /**
     * On any completion broadcast, refreshes status, path and file name of every known task, not
     * only the one that finished.
     */
    private static class CompletionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            DownloadManager download = (DownloadManager) context.getSystemService(
                    Context.DOWNLOAD_SERVICE);
            Set<Map.Entry<String, DownloadTask>> allTasks = tasks.entrySet();
            for (Map.Entry<String, DownloadTask> task : allTasks) {
                DownloadTask localTask = task.getValue();
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(localTask.requestId);
                Cursor cursor = download.query(query);
                // A task whose requestId has no DownloadManager row is skipped and keeps its old
                // state.
                if (cursor.moveToFirst()) {
                    int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    localTask.status = status;
                    // Get Api >= 24's storage path.
                    String uriString;
                    String path = null;
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                        int colIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
                        uriString = cursor.getString(colIndex);
                        // The local URI can be null; path then stays null and the task keeps its
                        // previous filepath.
                        if (uriString != null) {
                            Uri uri = Uri.parse(uriString);
                            path = uri.getPath();
                        }
                    } else {
                        // Api <= 23: local filename.
                        int colIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME);
                        path = cursor.getString(colIndex);
                    }
                    if (path != null) {
                        localTask.filepath = path;
                        // Keeps the part after the last slash: /sdcard/Download/a.apk gives a.apk.
                        // A path with no slash is kept whole.
                        localTask.fileName = path.substring(path.lastIndexOf('/') + 1);
                    }
                    Logger.debugLongFormatted("Receive download completed: %s", localTask);
                }
                cursor.close();
            }
        }
    }
}
