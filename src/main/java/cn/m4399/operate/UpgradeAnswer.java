package cn.m4399.operate;

/**
 * The upgrade check's answer as the upgrade screens read it: the new version, its files (full apk
 * and patch, with sizes and md5), the game box options, and where the local files are. Filled by
 * {@code UpgradeModel}.
 */
public abstract class UpgradeAnswer {
    protected int code;
    protected String message;

    protected String id;
    protected String versionName;
    protected int versionCode;
    /**
     * Release time in milliseconds.
     */
    protected long dateline;
    protected boolean compel;
    protected String upgradeMsg;

    protected String apkPackage;
    protected String apkMd5;
    protected String apkSize;
    protected long apkSizeByte;
    protected String apkUrl;

    protected String patchUrl;
    protected String patchSize;
    protected long patchSizeByte;
    protected String patchMd5;

    /**
     * The alternative upgrade page (config.alt_url).
     */
    protected String url;
    protected boolean gameBoxUpgrade;
    protected boolean gameBoxButtonVisibility;

    protected String sourceDir;
    protected String sourceMd5;
    protected String downloadDir;
    protected boolean haveLocalApk;
    protected boolean haveLocalPatch;
    /**
     * The local file to download into or install from: the full apk or the patch.
     */
    protected String tempFilePath;
    /**
     * 1 for a patch upgrade, 0 for the full apk.
     */
    protected int upgradeType;

    public String getVersionName() {
        return versionName;
    }

    public String getNewVersion() {
        return versionName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public long getDateline() {
        return dateline;
    }

    public long getUpdateTime() {
        return dateline;
    }

    public boolean isCompel() {
        return compel;
    }

    public boolean isForceUpdate() {
        return compel;
    }

    public String getUpgradeMsg() {
        return upgradeMsg;
    }

    public String getApkMd5() {
        return apkMd5;
    }

    /**
     * @return the full apk's size in bytes
     */
    public long getApkSize() {
        return apkSizeByte;
    }

    public long getApkSizeByte() {
        return apkSizeByte;
    }

    public String getApkUrl() {
        return apkUrl;
    }

    public String getPatchUrl() {
        return patchUrl;
    }

    public long getPatchSizeByte() {
        return patchSizeByte;
    }

    public String getPatchMd5() {
        return patchMd5;
    }

    /**
     * @return the size in bytes of the apk that is installed
     */
    public long getInstallFileSize() {
        return apkSizeByte;
    }

    public String getAltUrl() {
        return url;
    }

    public boolean isGameBoxButtonVisible() {
        return gameBoxButtonVisibility;
    }

    public String getTargetPath() {
        return tempFilePath;
    }

    public boolean isLocalFileReady() {
        return haveLocalApk || haveLocalPatch;
    }
}
