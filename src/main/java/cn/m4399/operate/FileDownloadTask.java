/*
 * Streams one URL into a file off the main thread and reports through a DownloadCallback.
 * onPreExecute, onProgressUpdate and onPostExecute forward to the callback on the main thread.
 * doInBackground first skips the download when the target already matches the expected md5. It
 * then opens the connection with the stored headers, writes the body to the target while
 * publishing throttled progress, and finally checks the md5 of what was written. Each failure
 * becomes a Result carrying a localised message.
 */
package cn.m4399.operate;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;

import model.Result;

/**
 * Downloads one file in the background: execute with {url, target path, expected md5}. The
 * callback hears the start, the progress as (downloaded, total) bytes and the result: code 0 when
 * the file was downloaded and its md5 matches, -1 when the target already held that file; 2 for a
 * network failure, 3 when the target can't be written, 4 ("m4399_download_error_md5") when the
 * downloaded file's md5 differs.
 */
public class FileDownloadTask extends AsyncTask<String, Long, Result<Void>> {
    private static final int TIMEOUT_MS = 20000;
    /**
     * Minimum gap between progress updates, so a fast stream does not send one update per 8 KB
     * buffer to the main thread.
     */
    private static final long PROGRESS_INTERVAL_MS = 100;

    private final DownloadCallback<Void> callback;
    /**
     * Applied to every request; the one-argument constructor passes an empty map.
     */
    private final Map<String, String> headers;

    public FileDownloadTask(DownloadCallback<Void> callback) {
        this(callback, Collections.<String, String>emptyMap());
    }

    public FileDownloadTask(DownloadCallback<Void> callback, Map<String, String> headers) {
        this.callback = callback;
        this.headers = headers;
    }

    @Override
    protected void onPreExecute() {
        callback.onStart();
    }

    @Override
    protected Result<Void> doInBackground(String... args) {
        final String url = args[0];
        final String path = args[1];
        final String md5 = args[2];
        // An empty expected md5 turns off both this shortcut and the final check, so the file is
        // always downloaded.
        if (!TextUtils.isEmpty(md5) && FileDigest.checkMd5(path, md5)) {
            return new Result<>(-1, true, "");
        }

        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
            // Any status but 200, redirects included, is reported as a network failure.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return failure(2, "m4399_download_error_network");
            }
            final long total = conn.getContentLengthLong();
            File target = new File(path);
            File dir = target.getParentFile();
            if (dir != null && !dir.exists() && !dir.mkdirs()) {
                return failure(3, "m4399_download_error_io");
            }
            // open returns null instead of throwing, so a target that can't be created is reported
            // as code 3 rather than being caught below as a network failure.
            try (InputStream in = conn.getInputStream(); OutputStream out = open(target)) {
                if (out == null) {
                    return failure(3, "m4399_download_error_io");
                }
                byte[] buffer = new byte[8192];
                long downloaded = 0;
                long lastPublish = 0;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    downloaded += n;
                    long now = System.nanoTime() / 1000000;
                    if (now - lastPublish >= PROGRESS_INTERVAL_MS) {
                        lastPublish = now;
                        publishProgress(downloaded, total);
                    }
                }
                // The last update reports completion even when the server sent no length: 5000
                // bytes received gives (5000, 5000) rather than (5000, -1).
                publishProgress(downloaded, total < 0 ? downloaded : total);
            }
        } catch (IOException e) {
            Logger.debugLongFormatted("Download failed: %s, %s", url, e);
            return failure(2, "m4399_download_error_network");
        } finally {
            // Runs on the early returns as well, so the connection is released on every path.
            if (conn != null) {
                conn.disconnect();
            }
        }

        // Checked after the streams have closed, so the digest reads the fully written file.
        if (!TextUtils.isEmpty(md5) && !FileDigest.checkMd5(path, md5)) {
            return failure(4, "m4399_download_error_md5");
        }
        return new Result<>(0, true, "");
    }

    private static OutputStream open(File target) {
        try {
            return new FileOutputStream(target);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The message is looked up by resource name, so each name passed here must exist as a string
     * resource.
     */
    private static Result<Void> failure(int code, String messageName) {
        return new Result<>(code, false,
                ResourceHelper.getString(ResourceHelper.getStringId(messageName)));
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        callback.onProgress(values[0], values[1]);
    }

    @Override
    protected void onPostExecute(Result<Void> result) {
        callback.onComplete(result);
    }
}
