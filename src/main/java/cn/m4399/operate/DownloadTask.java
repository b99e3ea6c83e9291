/*
 * Represents one download keyed by its URL. The target file name is the URL's last path segment,
 * placed under the configured download directory. start hands the URL to the system
 * DownloadManager, or to a browser when the directory is missing or the manager fails. It then
 * registers the task in DownloadTaskListener.tasks. Status is an int: both status readers report 0
 * when the linked package is installed, and turn 8 into 1 when the finished file no longer exists.
 */
package cn.m4399.operate;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.io.File;

import cn.m4399.operate.support.network.HttpHeaders;

// Use url as key to save download task
public class DownloadTask {

    /**
     * Id returned by DownloadManager.enqueue, or -1 when the URL went to a browser instead.
     */
    long requestId;

    final String url;
    String filepath;
    String packageName;
    String fileName;
    /**
     * Starts at 1 and start sets 2. Value 8 is the state whose file must still exist on disk.
     */
    int status = 1;

    // Only url is available
    DownloadTask(@NonNull String url) {
        this.url = url;
        fileName = url.substring(url.lastIndexOf('/') + 1);
        filepath = ViewInflater.getConfig().getDownloadDir() + File.separator + fileName;
    }

    /**
     * Returns -1 as requestId since no DownloadManager request exists on this path.
     */
    private static long openInBrowser(String url) {
        // Download by browser, rather than DownloadManager.
        Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

        viewIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // FLAG_ACTIVITY_NEW_TASK lets startActivity run from a context that is not an Activity.
        viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        ViewInflater.getContext().startActivity(viewIntent);
        return -1;
    }

    private static long enqueueDownload(String url, String filename) {
        DownloadManager manager = (DownloadManager) ViewInflater.getContext()
                .getSystemService(Context.DOWNLOAD_SERVICE);

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        // The file lands in the app's external files directory under config.subDir, named after
        // the URL's last segment.
        request.setDestinationInExternalFilesDir(ViewInflater.getContext(), File.separator +
                ViewInflater.getConfig().subDir + File.separator, filename);
        request.setDescription(ResourceHelper.getString(ResourceHelper.getStringRes("m4399_download_message_download_dir")));
        request.addRequestHeader("User-Agent", HttpHeaders.buildUserAgent());
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
        request.setVisibleInDownloadsUi(true);

        // A null manager and any exception from enqueue both fall back to the browser, so this
        // method does not throw and returns -1 in those cases.
        try {
            if (manager != null) {
                return manager.enqueue(request);
            }
            Logger.debugLong("DownloadManager invalid, use system intent instead");
            return openInBrowser(url);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.debugLong("Downloading by DownloadManager failed, use system intent instead");
            return openInBrowser(url);
        }
    }

    /**
     * Same checks as getStatus, except that ignoreInstalled=true skips the installed-package
     * check. Example: status 8 with the file deleted gives 1 either way.
     */
    public int resolveStatus(boolean ignoreInstalled) {
        if (!ignoreInstalled && !TextUtils.isEmpty(packageName) && ActivityUtils.isInstalled(packageName)) {
            return 0;
        }
        if (status == 8 && (filepath == null || !new File(filepath).exists())) {
            return 1;
        }
        return status;
    }

    public void start() {
        // The directory check picks the path: DownloadManager when the download dir exists, a
        // browser otherwise.
        requestId = FileUtils.exists(ViewInflater.getConfig().getDownloadDir())
                ? enqueueDownload(url, fileName) : openInBrowser(url);
        // Set to 2 even when the browser path was taken and nothing is tracked by DownloadManager.
        status = 2;
        // Keyed by URL, so starting the same URL again replaces the earlier task in the map.
        DownloadTaskListener.tasks.put(url, this);
        Logger.debugLongFormatted("Download start: %s, %s, %s", url, requestId, fileName);
    }

    public int getStatus() {
        // Overwrite if installed.
        if (!TextUtils.isEmpty(packageName) && ActivityUtils.isInstalled(packageName)) {
            return 0;
        }
        // Check if had removed the completed file.
        if (status == 8 && (filepath == null || !new File(filepath).exists())) {
            return 1;
        }
        return status;
    }

    public String getFilepath() {
        return filepath;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getUrl() {
        return url;
    }

    @NonNull
    @Override
    public String toString() {
        return "UrlProjection{" +
                "url='" + url + '\'' +
                ", requestId=" + requestId +
                ", filepath='" + filepath + '\'' +
                ", pkgName='" + packageName + '\'' +
                ", status=" + status +
                '}';
    }
}
