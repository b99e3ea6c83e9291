/*
 * Static entry points of the in-app upgrade. checkUpdate asks UpgradeChecker for a model,
 * prepareSource finds the installed APK and target path, and showDialog presents the prompt.
 * download and install then fetch and apply the package. download reports every completion,
 * success included, through the listener's onFailed. install branches on the model's local-file
 * flags, which download updates through markLocalReady on codes 0 or -1, and a successful merge
 * updates through useLocalApk.
 */
package cn.m4399.operate.main.upgrade;

import android.content.DialogInterface;
import android.os.AsyncTask;

import cn.m4399.operate.ApkUtils;
import cn.m4399.operate.Callback;
import cn.m4399.operate.DownloadCallback;
import cn.m4399.operate.FileDownloadTask;
import cn.m4399.operate.FileUtils;
import cn.m4399.operate.UpgradeAnswer;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.TaskListener;
import cn.m4399.operate.UpdateReporter;

import model.Result;

import java.io.File;

public class UpgradeFlow {
    public static void download(
            final UpgradeModel model, final TaskListener<Void> listener) {
        UpdateReporter.reportInsideDownload();

        final String outputPath = model.getTargetPath();
        // The download callback only adapts: start and progress pass straight through, and
        // completion goes to onFailed whatever the code.
        FileDownloadTask upgradeTask = new FileDownloadTask(new DownloadCallback<Void>() {
            @Override
            public void onComplete(Result<Void> ret) {
                int code = ret.getCode();
                listener.onFailed(code, ret.getMessage(), ret.getData());

                // Only codes 0 and -1 mark the local file ready; any other code leaves the model
                // unchanged.
                if (code == 0 || code == -1) {
                    model.markLocalReady();
                }
            }

            @Override
            public void onStart() {
                listener.onStart();
            }

            @Override
            public void onProgress(long... p) {
                listener.onProgress(p);
            }
        });
        // An old file at the target is removed first. The task gets URL, target path and MD5 in
        // that order, taking the patch values for a patch upgrade and the full APK values
        // otherwise. An unwritable target fails with code 3 before the task starts.
        if (FileUtils.isWritable(outputPath)) {
            FileUtils.delete(outputPath);
            if (model.isPatchUpgrade()) {
                // THREAD_POOL_EXECUTOR lets the download run alongside other AsyncTasks instead of
                // waiting on the serial default executor.
                upgradeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        new String[]{model.getPatchUrl(), outputPath, model.getPatchMd5()});
            } else {
                upgradeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        new String[]{model.getApkUrl(), outputPath, model.getApkMd5()});
            }
        } else {
            listener.onFailed(3, ResourceHelper.getString(
                    ResourceHelper.getStringId("m4399_download_error_io")), null);
        }

    }

    public static void install(final UpgradeModel model, final TaskListener<Void> listener) {
        UpdateReporter.reportInsideInstall();
        // A local APK takes precedence over a local patch.
        if (model.hasLocalApk()) {
            listener.onProgress(5L);
            boolean launch = ApkUtils.installApk(new File(model.getTargetPath()));
            if (!launch) {
                int code = 3;
                String message = ResourceHelper.getString(ResourceHelper.getStringId(
                        "m4399_ope_upd_error_launch_apk_installer"));
                listener.onFailed(code, message, null);
            }
        } else if (model.hasLocalPatch()) {
            TaskMerge mergeTask = new TaskMerge();
            mergeTask.setListener(new TaskListener<Void>() {
                @Override
                public void onStart() {
                    listener.onStart();
                }

                @Override
                public void onProgress(long... p) {
                    listener.onProgress(p);

                    // TaskMerge sends 5 only after a successful merge, so this is where the model
                    // switches to the merged APK.
                    if (p[0] == 5L) {
                        model.useLocalApk();
                    }
                }

                @Override
                public void onFailed(int code, String message, Void data) {
                    listener.onFailed(code, message, null);
                }
            });
            // The merge receives the model's source path and target path as its two arguments.
            mergeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR
                    , new String[]{model.getSourceDir(), model.getTargetPath()});
        } else {
            listener.onFailed(3, ResourceHelper.getString(
                    ResourceHelper.getStringId("m4399_ope_upd_error_no_file")), null);
        }
    }

    public static void prepareSource(TaskListener<UpgradeAnswer> listener) {
        new PrepareUpgradeTask(listener)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void showDialog(UpgradeModel model, DialogInterface.OnDismissListener listener) {
        UpgradeDialogs.showDialog(model, listener);
    }

    /**
     * Each call builds a new UpgradeChecker, so nothing is shared between checks.
     */
    public static void checkUpdate(Callback<UpgradeModel> listener) {
        UpgradeChecker checker = new UpgradeChecker();
        checker.requestUpgradeCheck(listener);
    }
}
