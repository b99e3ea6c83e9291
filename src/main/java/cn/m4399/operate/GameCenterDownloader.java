/*
 * Downloads or opens the game center APK whose URL comes from a BoxConfig kept in a static field.
 * Until parseConfig has set that config, download, downloadWithCode, downloadDefault and
 * resolveRedirect return without doing anything. Each download path builds a DownloadTask for the
 * configured URL and gives it the game center package name. startDownload then chooses between
 * installing a finished file, showing a running toast or opening the download dialog.
 * resolveRedirect sends a HEAD request on a background thread and replaces the cached URL with the
 * Location header it finds.
 */
package cn.m4399.operate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.File;
import java.net.HttpURLConnection;

import org.json.JSONObject;

import cn.m4399.operate.support.network.HttpMethod;
import cn.m4399.operate.support.network.HttpRequest;

public class GameCenterDownloader {
    /**
     * The field is static, so every instance and getGameConfig see the config from the most recent
     * parseConfig call. It is null until then.
     */
    private static BoxConfig gameConfig;

    /**
     * Overwrites the shared downloadInfo.tips with action, so the download dialog shows the last
     * action passed in.
     */
    private void startDownload(Activity activity, DownloadTask task, String action, boolean force, String name) {
        gameConfig.downloadInfo.tips = action;
        new DownloadTaskListener() {

            @Override
            protected void showDownloadStatus(DownloadTask task) {
                // Status 8: downloaded, 2: download running.
                switch (getTask(task.getUrl()).resolveStatus(force)) {
                    // Status 8 installs only when the file is still on disk. If the file is gone,
                    // the dialog is shown again so the APK can be downloaded.
                    case 8:
                        // Go right now, no need to monitory.
                        if (new File(task.getFilepath()).exists()) {
                            // If installApk returns false, the open-file toast is shown instead of
                            // the success toast.
                            if (ApkUtils.installApk(new File(task.getFilepath())))
                                UiHelper.showToast(ResourceUtils.getResId("m4399_download_toast_success"));
                            else
                                UiHelper.showToast(ResourceUtils.getResId("m4399_download_toast_open_file"));
                        } else {
                            new DownloadBoxDialog(activity, task, force, name).show();
                        }
                        break;
                    case 2:
                        UiHelper.showToast(ResourceUtils.getResId("m4399_download_toast_running"));
                        break;
                    // Every status other than 8 and 2 shows the download dialog with the force
                    // flag and the message.
                    default:
                        new DownloadBoxDialog(activity, task, force, name).show();
                        break;
                }
            }
        }.handleUrl(task.getUrl());
    }

    /**
     * Start download an apk or just open the apk if downloaded.
     *
     * @param activity Who wants to download.
     */
    public void downloadWithCode(Activity activity, String action, boolean force, int code) {
        if (gameConfig == null) return;
        // The message is built from the resource string for code. This is the only way this method
        // differs from download.
        String msg = new SdkKeyBuilder().appendSuffix(ResourceUtils.getString(code)).build();

        // Default: Gamebox
        final DownloadTask task = DownloadTaskListener.getTask(gameConfig.apkDownloadUrl);
        // The package name is fixed here; only the URL comes from the config.
        task.setPackageName("com.m4399.gamecenter");
        startDownload(activity, task, action, force, msg);
    }

    public void download(Activity activity, String action, boolean force, String msg) {
        if (gameConfig == null) return;

        // Default: Gamebox
        final DownloadTask task = DownloadTaskListener.getTask(gameConfig.apkDownloadUrl);
        task.setPackageName("com.m4399.gamecenter");
        startDownload(activity, task, action, force, msg);
    }

    /**
     * Returns silently before parseConfig has set a config.
     */
    public void downloadDefault(Activity activity, boolean force, int code) {
        if (gameConfig == null) return;
        String msg = new SdkKeyBuilder().appendSuffix(ResourceUtils.getString(code)).build();
        // The action passed down is the config's downMsgAsk, which startDownload copies into
        // downloadInfo.tips.
        download(activity, gameConfig.downMsgAsk, force, msg);
    }

    public void parseConfig(JSONObject json) {
        if (json == null) return;
        // Each call replaces the whole config, which drops any URL rewritten by an earlier
        // redirect resolution.
        gameConfig = new BoxConfig();
        gameConfig.parse(json);
    }

    /**
     * Does nothing before parseConfig has set a config.
     */
    public void resolveRedirect() {
        // An empty URL skips the request. THREAD_POOL_EXECUTOR runs the task in parallel instead
        // of queuing it behind other serial AsyncTasks.
        if (gameConfig != null && !TextUtils.isEmpty(gameConfig.apkDownloadUrl)) {
            new RedirectResolver().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, gameConfig.apkDownloadUrl);
        }
    }

    public static BoxConfig getGameConfig() {
        return gameConfig;
    }

    @SuppressLint("StaticFieldLeak")
    private class RedirectResolver extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... url) {
            try {
                HttpURLConnection urlConn = HttpMethod.HEAD.openConnection(HttpRequest.head().url(url[0]));
                // Redirect following is turned off so the 3xx response keeps its Location header.
                // This must be set before getHeaderField, which opens the connection.
                urlConn.setInstanceFollowRedirects(false);

                // When there is no Location header, the original URL is kept, so a URL that does
                // not redirect is re-cached as itself.
                String location = urlConn.getHeaderField("Location");
                if (TextUtils.isEmpty(location)) {
                    location = url[0];
                }
                url[0] = location;

                return location;
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Any failure returns an empty string, which onPostExecute treats as no change.
            return "";
        }

        @Override
        protected void onPostExecute(String redirect) {
            if (TextUtils.isEmpty(redirect)) return;
            boolean valid = redirect.startsWith("http://") || redirect.startsWith("https://");
            if (!valid) {
                redirect = "https://" + redirect;
            }

            // Re-cache.
            gameConfig.apkDownloadUrl = redirect;
        }
    }
}
