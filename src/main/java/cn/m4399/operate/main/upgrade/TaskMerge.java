/*
 * Merges a downloaded patch into a full APK on a background thread through the native
 * PatchNative.applyPatch, then starts the system installer. Progress reports 4 when the task
 * starts and 5 once the merge succeeds. Failures reach the listener as code 1 for file access or
 * write problems, 2 for a nonzero patch exit code and 3 when the installer cannot be launched.
 */
package cn.m4399.operate.main.upgrade;

import android.os.AsyncTask;

import androidx.annotation.Keep;

import cn.m4399.operate.ApkUtils;
import cn.m4399.operate.FileUtils;
import cn.m4399.operate.Logger;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.TaskListener;

import model.Result;

import java.io.File;

class TaskMerge extends AsyncTask<String, Void, Result<Void>> {
    TaskListener<Void> listener;
    private String outputPath;

    @Keep
    public static int applyPatch(String patch, String oldApkPath, String outputPath) {
        return PatchNative.applyPatch(patch, oldApkPath, outputPath);
    }

    @Override
    protected void onPreExecute() {
        if (listener != null) {
            listener.onProgress(4L);
        }
    }

    @Override
    protected Result<Void> doInBackground(String... p) {
        String patchPkg = p[0];
        String outputDir = p[1];

        if (!FileUtils.exists(outputDir) || !FileUtils.exists(patchPkg)) {
            return new Result<>(1, false,
                    ResourceHelper.getStringId("m4399_ope_upd_error_file_access"));
        }

        // The output path is the second argument with ".patch" removed, so "/x/game.apk.patch"
        // becomes "/x/game.apk".
        outputPath = outputDir.replace(".patch", "");
        // The path is created to probe that it is writable, then deleted so the native merge
        // writes a new file there.
        FileUtils.createDir(outputPath);
        if (!FileUtils.isWritable(outputPath)) {
            return new Result<>(1, false,
                    ResourceHelper.getStringId("m4399_ope_upd_error_merge_io"));
        }
        FileUtils.delete(outputPath);

        Logger.debugLongFormatted("%s, %s, %s", outputDir, patchPkg, outputPath);
        int exitCode = applyPatch(outputDir, patchPkg, outputPath);
        return (exitCode == 0) ? Result.SUCCESS
                : new Result<>(2, false,
                        ResourceHelper.getStringId("m4399_ope_upd_error_merge_xdelta3"));
    }

    @Override
    protected void onPostExecute(Result<Void> ret) {
        if (listener != null) {
            if (ret.isSuccess()) {
                listener.onProgress(5L);
                boolean launch = ApkUtils.installApk(new File(outputPath));
                if (!launch) {
                    int code = 3;
                    String message = ResourceHelper.getString(
                            ResourceHelper.getStringId("m4399_ope_upd_error_launch_apk_installer"));
                    listener.onFailed(code, message, null);
                }
            } else {
                listener.onFailed(ret.getCode(), ret.getMessage(), null);
                // outputPath is still null when the task failed the existence check, so nothing is
                // deleted in that case.
                if (outputPath != null) {
                    FileUtils.delete(outputPath);
                }
            }
        } else {
            Logger.debugLong("Patch merge finished, bug progress listener is null");
        }
    }

    public void setListener(TaskListener<Void> listener) {
        this.listener = listener;
    }
}
