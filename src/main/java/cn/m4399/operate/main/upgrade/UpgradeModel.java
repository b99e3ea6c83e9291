/*
 * Holds one upgrade answer parsed from the server JSON and works out which local file to use for
 * it. parse fills the version, size, md5 and URL fields and the optional GameBox config.
 * setDownloadDir must come after parse, because it uses the package name, version code and md5
 * values to choose between a verified local apk, a patch download and a full download. A .meta
 * file next to the downloads keeps the md5 recorded on an earlier call, so files left for a
 * different build are deleted. The other members are chained setters and predicates that the
 * checker and dialog read.
 */
package cn.m4399.operate.main.upgrade;

import android.content.pm.PackageInfo;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import model.Result;

import cn.m4399.operate.ActivityUtils;
import cn.m4399.operate.ViewInflater;
import cn.m4399.operate.UpgradeAnswer;
import cn.m4399.operate.ResponseParser;
import cn.m4399.operate.FileUtils;
import cn.m4399.operate.CodeCheckMatcher;
import cn.m4399.operate.FileDigest;

import java.io.File;

import org.json.JSONObject;

public class UpgradeModel extends UpgradeAnswer implements ResponseParser {

    /**
     * Marks the downloaded full apk or patch as ready to install.
     */
    void markLocalReady() {
        // Type 1 is the patch flow, so a finished download marks the patch ready; any other type
        // marks the full apk.
        if (upgradeType == 1) {
            haveLocalPatch = true;
        } else {
            haveLocalApk = true;
        }
    }

    /**
     * Switch to the local full apk.
     *
     * <p>Note that the local file's integrity is not checked here.
     */
    void useLocalApk() {
        haveLocalApk = true;

        // Points tempFilePath at the same .apk name that setDownloadDir checks, so later steps
        // read the full apk instead of a patch.
        tempFilePath = downloadDir + File.separator + localFileBase() + ".apk";
    }

    /**
     * Base name of the local files, reduced to the last path component of the package name.
     */
    private String localFileBase() {
        // Example: a package "com.example.game" contains no separator and is kept whole. A null
        // package becomes the name "null" through String.valueOf.
        return new File(String.valueOf(apkPackage)).getName();
    }

    /**
     * 网络请求结果校验
     */
    @Override
    public boolean isSuccess(int mCode, JSONObject json) {
        // Only the JSON body decides success, and the mCode argument is not consulted.
        return new CodeCheckMatcher().expect(200,"code").require("result").matches(json);
    }

    /**
     * 解析升级结果
     */
    @Override
    public void parse(JSONObject result) {
        // id 检版号
        id = result.optString("id");
        // 当前版本
        versionName = result.optString("version");
        // 当前版本号
        versionCode = result.optInt("versioncode");
        // 时间戳
        dateline = 1000L * result.optLong("dateline");
        // 是否强制升级，1=强制，0=非强制
        compel = "1".equals(result.optString("is_compel", "1"));
        // 更新日志
        upgradeMsg = result.optString("applog");
        // 包名
        apkPackage = result.optString("packag");
        // md5文件 APK文件md5
        apkMd5 = result.optString("md5_file");
        // 文件大小
        apkSize = result.optString("size");
        // 文件大小（单位byte）
        apkSizeByte = result.optLong("size_byte");
        // 原包下载地址
        apkUrl = result.optString("downurl");
        // 补丁地址
        patchUrl = result.optString("patch");
        // 增量包大小 MB
        patchSize = result.optString("patchSize");
        // 增量包大小 byte
        patchSizeByte = result.optLong("patchSizeByte");
        // 新包md5
        patchMd5 = result.optString("patchMd5");
        // Without a config object, the url and GameBox fields are left untouched.
        JSONObject config = result.optJSONObject("config");
        if (null == config) {
            return; // Normal update.
        }

        url = config.optString("alt_url");
        // Each flag is true only for a value of exactly 1, and a missing key counts as 0.
        gameBoxUpgrade = config.optInt("game_box_only", 0) == 1;
        gameBoxButtonVisibility = config.optInt("game_box_show", 0) == 1;
    }

    public UpgradeModel applyResponse(Result<?> parsed) {
        // Copies only the status and leaves the parsed data fields as they are. The checker uses
        // it on the empty model built for a 10501 or 610 answer.
        code = parsed.code();
        message = parsed.message();

        return this;
    }

    /**
     * Set the dir that holds the downloaded files.
     *
     * @param dir no leading or overlapped
     */
    void setDownloadDir(String dir) {
        downloadDir = dir;

        // Find local APK
        String apkFile = dir + File.separator + localFileBase() + ".apk";
        String patchFile = dir + File.separator + localFileBase() + ".apk.patch";

        // A local apk counts only if checkLocalApk accepts it. In that case no download is needed,
        // and type 0 points at that file.
        haveLocalApk = checkLocalApk(apkFile);
        if (haveLocalApk) {
            // Type merge, skip downloading
            upgradeType = 0;
            // mark the file ready to use
            tempFilePath = apkFile;
        } else {
            // prevSize holds the md5 that an earlier call wrote to the .meta file. Comparing it
            // with the current md5 tells whether leftover files belong to this build.
            String prevSize = FileUtils.read(getMetaFilePath());
            if (!TextUtils.isEmpty(patchUrl)) {
                // Patch is available: type is patchFromOld
                upgradeType = 1;
                // mark the file ready
                haveLocalPatch = FileDigest.checkMd5(patchFile, patchMd5);
                // Clear possible full apk to use minimum space.
                FileUtils.delete(apkFile);

                tempFilePath = patchFile;
                // Example: if the meta file still holds an older patch md5, a patch file that
                // fails the md5 check is deleted and the new md5 is recorded. A patch that passes
                // the check is kept.
                if (!patchMd5.equals(prevSize)) {
                    if (!haveLocalPatch) {
                        FileUtils.delete(patchFile);
                    }
                    FileUtils.write(getMetaFilePath(), patchMd5);
                }
            } else {
                // Type whole apk, reset possible corrupted patch, use minimum
                // space.
                upgradeType = 0;
                FileUtils.delete(patchFile);
                tempFilePath = apkFile;

                // A changed md5 means any apk on disk is for another build, so it is removed
                // before the new md5 is written.
                if (!apkMd5.equals(prevSize)) {
                    FileUtils.delete(apkFile);
                    FileUtils.write(getMetaFilePath(), apkMd5);
                }
            }
        }
    }

    boolean checkLocalApk(String path) {
        File file = new File(path);
        if (file.exists()) {
            PackageInfo pInfo = ViewInflater.getContext().getPackageManager()
                    .getPackageArchiveInfo(path, 0);
            // The file counts only if the archive parses, its versionCode equals the server's, and
            // its md5 matches apkMd5. A missing file skips all these checks.
            if (pInfo != null && pInfo.versionCode == versionCode) {
                return FileDigest.checkMd5(file.getAbsolutePath(), apkMd5);
            }
        }
        return false;
    }

    public UpgradeModel setSourceMd5(String sourceMd5) {
        this.sourceMd5 = sourceMd5;
        return this;
    }

    String getSourceDir() {
        return sourceDir;
    }

    boolean isGameBoxNotInstalled() {
        // Both GameBox predicates are false when game_box_only was not 1.
        return gameBoxUpgrade && !ActivityUtils.isGameBoxInstalled();
    }

    boolean isGameBoxInstalled() {
        return gameBoxUpgrade && ActivityUtils.isGameBoxInstalled();
    }

    boolean isNormalUpgrade() {
        return !gameBoxUpgrade;
    }

    public boolean isPatchUpgrade() {
        return this.upgradeType == 1;
    }

    public UpgradeModel setCode(int code) {
        this.code = code;
        return this;
    }

    boolean hasLocalApk() {
        return haveLocalApk;
    }

    @NonNull
    @Override
    public String toString() {
        return "UpgradeModel{" +
                "code=" + code +
                ", gameBoxUpgrade='" + gameBoxUpgrade + '\'' +
                ", gameBoxButtonVisibility=" + gameBoxButtonVisibility +
                ", url='" + url + '\'' +
                ", message='" + message + '\'' +
                ", id='" + id + '\'' +
                ", dateline=" + dateline +
                ", upgradeMsg='" + upgradeMsg + '\'' +
                ", isCompel=" + compel +
                ", apkPackage='" + apkPackage + '\'' +
                ", versionName='" + versionName + '\'' +
                ", versionCode=" + versionCode +
                ", apkMd5='" + apkMd5 + '\'' +
                ", apkSize=" + apkSize +
                ", apkSizeByte=" + apkSizeByte +
                ", apkUrl='" + apkUrl + '\'' +
                ", patchMd5='" + patchMd5 + '\'' +
                ", patchUrl='" + patchUrl + '\'' +
                ", patchSize=" + patchSize +
                ", sourceDir='" + sourceDir + '\'' +
                ", sourceMd5='" + sourceMd5 + '\'' +
                ", downloadDir='" + downloadDir + '\'' +
                ", haveLocalApk=" + haveLocalApk +
                ", haveLocalPatch=" + haveLocalPatch +
                ", tempFilePath='" + tempFilePath + '\'' +
                ", upgradeType=" + upgradeType +
                '}';
    }

    boolean hasLocalPatch() {
        return haveLocalPatch;
    }

    public UpgradeModel setMessage(String message) {
        this.message = message;
        return this;
    }

    String getMetaFilePath() {
        return downloadDir + File.separator + localFileBase() + ".meta";
    }

    public UpgradeModel setSourceDir(String sourceDir) {
        this.sourceDir = sourceDir;
        return this;
    }

    public boolean isResponseOk() {
        // Only 200 counts as ok, so 10501 and 610 answers read as not ok even though they carry a
        // model.
        return code == 200;
    }
}
