/*
 * Runs off the main thread to find the installed APK and choose a path for the upgraded package.
 * It passes both, with the APK's MD5, to UpgradeChecker.checkUpgrade. The listener gets onStart
 * before the work, and afterwards gets the checker's result code, message and data through
 * onFailed.
 */
package cn.m4399.operate.main.upgrade;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.StatFs;

import cn.m4399.operate.ApkUtils;
import cn.m4399.operate.FileDigest;
import cn.m4399.operate.FileUtils;
import cn.m4399.operate.UpgradeAnswer;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.TaskListener;
import cn.m4399.operate.ViewInflater;

import model.Result;

import java.io.File;

class PrepareUpgradeTask extends AsyncTask<Void, Void, Result<UpgradeModel>> {
    private final TaskListener<UpgradeAnswer> listener;

    PrepareUpgradeTask(TaskListener<UpgradeAnswer> listener) {
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        listener.onStart();
    }

    @Override
    protected Result<UpgradeModel> doInBackground(Void... ignored) {
        final String sourceDir = getSourceDir();
        // Without application info there is no installed APK to compare against, so the task
        // returns code 3 and skips the checker.
        if (sourceDir == null) {
            return new Result<>(3, false
                    , ResourceHelper.getStringId("m4399_ope_upd_check_source_error"));
        }
        final String outputDir = prepareTargetDir(sourceDir);
        return UpgradeChecker.checkUpgrade(sourceDir, FileDigest.md5(new File(sourceDir)),
                outputDir);
    }

    @Override
    protected void onPostExecute(Result<UpgradeModel> model) {
        listener.onFailed(model.getCode(), model.getMessage(), model.getData());
    }

    private String getSourceDir() {
        ApplicationInfo appInfo = ApkUtils.getAppInfo();
        if (appInfo != null) {
            return appInfo.sourceDir;
        }
        return null;
    }

    private String prepareTargetDir(String sourceDir) {
        final StatFs fs;
        String targetDir;

        String fileName = ViewInflater.getConfig().apkName;
        Context context = ViewInflater.getContext();
        boolean sdcardReady = Environment.getExternalStorageState()
                .equals(Environment.MEDIA_MOUNTED);
        if (sdcardReady) {
            File externalFilesDir = context.getExternalFilesDir(null);
            if (externalFilesDir != null && externalFilesDir.exists()) {
                targetDir = externalFilesDir.getAbsolutePath() + File.separator + fileName;
                fs = new StatFs(externalFilesDir.getPath());
                // Sizes are compared in mebibytes: the file's bytes are shifted right by 20, and
                // free space is (blocks >> 10) × (block size >> 10). With 4,194,304 free blocks of
                // 4096 bytes that is 4096 × 4 = 16384, while a 62,914,560-byte APK is 60, so 16384
                // > 90 and external storage wins. A block size below 1024 makes the product 0,
                // which selects the cache directory.
                long fileSize = new File(sourceDir).length() >> 20;
                long availableSize = (fs.getAvailableBlocks() >> 10) * (fs.getBlockSize() >> 10);
                // Prefer external storage when it has enough free space
                if (availableSize > fileSize * 1.5) {
                    return targetDir;
                }
            }
        }

        // The cache path is deleted before use so no old file is left there; the external path is
        // returned without deleting anything.
        targetDir = context.getCacheDir().getAbsolutePath() + File.separator + fileName;
        FileUtils.delete(targetDir);
        FileUtils.delete(targetDir);
        return targetDir;
    }
}
