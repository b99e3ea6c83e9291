package cn.m4399.operate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONObject;

import app.ui.AbsDialog;
import app.ui.MessageDialog;
import app.progress.ProgressDialog;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.support.network.HttpRequest;

import model.Result;

/**
 * Downloads, verifies and loads the ffmpeg native library.
 */
public class FfmpegLoader {
    /**
     * The flag for checking if the so library has been loaded in this process.
     */
    private static final AtomicBoolean loadedFlag = new AtomicBoolean(false);
    /**
     * Indicate if the upgrade has started
     */
    private final AtomicBoolean started = new AtomicBoolean(false);
    /**
     * The abi mapping to the codes on the server.
     */
    private static final Map<String, String> abiCodes = new LinkedHashMap<String, String>() {{
        // Keys are Build.CPU_ABI values. An ABI not listed here makes getAbiCode return null, and
        // checkUpgrade then reports an error without downloading.
        put("armeabi", "1");
        put("armeabi-v7a", "2");
        put("arm64-v8a", "3");
        put("x86", "4");
    }};
    /**
     * The preferences to store the so libraries status.
     */
    private final SoPreferences soStore = new SoPreferences();
    private final Activity activity;
    /**
     * The callback needed for client to wait so library to do something after it's loaded.
     */
    private final Callback<Void> callback;
    /**
     * The progress loading dialog
     */
    private ProgressDialog progressDialog;
    /**
     * dialog for retrying
     */
    private MessageDialog failureDialog;

    /**
     * Constructor of FfmpegLoader
     *
     * @param activity The activity which hosting the upgrade business
     * @param callback The callback to be invoked when the upgrade finished.
     */
    public FfmpegLoader(@NonNull Activity activity, @NonNull final Callback<Void> callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * Decode the pubic key
     *
     * @return The corresponding public key
     * @throws NoSuchAlgorithmException Public key algorithm
     * @throws InvalidKeySpecException  Public key spec
     */
    @NonNull
    private PublicKey loadPublicKey() throws NoSuchAlgorithmException, InvalidKeySpecException {
        final String public64 =
                "-----BEGIN PUBLIC KEY-----\n" +
                        "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAvDMUMZEzVPKL6MGvnmd3\n" +
                        "MOFOePkthBE0ahRJAxjRy2l6LqM+upk0X/IEbK+x2ss51IWS+knVQFT+iq++/8ht\n" +
                        "vmKeafIbUSiJPp+FzIYWnkTWV72J1VTrXVDkJCIdCSOmDzCznfOX5XihiflNFlpS\n" +
                        "pgctV6pyhNr0guCUY61+GItViOpz2QnAs1Sbbr035lgQdSkThObzgvnPutwqYrGQ\n" +
                        "ut8Xw5vOj180wpvUsQRVHncv5aJCEU9PMtbSm1zDPj9XkyVPVQnUCv4LJd7PRqCc\n" +
                        "o1Kqk1TBBfjeCW0Qw+iDSpHQr+xpjOoNmBb7twEnmovKIG5XV60yfFXTAz3siIj+\n" +
                        "6QIDAQAB\n" +
                        "-----END PUBLIC KEY-----";
        // Removes the PEM header, footer and newlines, so only the Base64 body is left for
        // X509EncodedKeySpec.
        final String encodedKey64 = public64.replaceAll("(-----BEGIN PUBLIC KEY-----)|\n|(-----END PUBLIC KEY-----)", "");
        final byte[] keyBytes = Base64.decode(encodedKey64, Base64.DEFAULT);
        final KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        final X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(keyBytes);
        return keyFactory.generatePublic(x509KeySpec);
    }

    /**
     * Decrypt the ciphertext with RSA public key.
     *
     * @param text The ciphertext in bytes
     * @return The plaintext in bytes
     * @throws NoSuchPaddingException    No such padding algorithm
     * @throws NoSuchAlgorithmException  No such algorithm
     * @throws BadPaddingException       Bad padding
     * @throws IllegalBlockSizeException Illegal block size
     * @throws InvalidKeySpecException   The function loadPublicKey raised this exception(throws)
     * @throws InvalidKeyException       Invalid key
     */
    @NonNull
    public byte[] rsaDecrypt(@NonNull byte[] text) throws NoSuchPaddingException,
            NoSuchAlgorithmException,
            BadPaddingException,
            IllegalBlockSizeException,
            InvalidKeySpecException,
            InvalidKeyException {
        // Decrypting with the public key only recovers what the matching private key encrypted.
        // The server's padding must be PKCS1, or doFinal throws BadPaddingException.
        final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        // The key is parsed again on every call and is not cached.
        cipher.init(Cipher.DECRYPT_MODE, loadPublicKey());

        return cipher.doFinal(text);
    }

    /**
     * Check if the local so library exists and matches its recorded MD5.
     *
     * @return True if the local so library is valid.
     */
    private boolean hasValidLocalSo() {
        // Both the path and the MD5 come from preferences and are "" when no library is recorded.
        return isLocalSoValid(soStore.getPath2(), soStore.getMd5());
    }

    /**
     * Start the upgrade of libraries but only once.
     */
    public void start() {
        // Only the first call on an instance does anything, even if that call failed. loadedFlag
        // is static, so any later loader in the same process skips the network.
        if (started.compareAndSet(false, true)) {
            if (loadedFlag.get()) {
                onLoadSuccess();
            } else {
                checkUpgrade();
            }
        }
    }

    /**
     * Load the local so library.
     */
    private void loadLocalSo() {
        String local = soStore.getPath2();
        String md5 = soStore.getMd5();
        if (Logger.isDebug()) {
            Logger.info("load local so: %s %s", local, md5);
        }
        // An invalid file is deleted and its record cleared before failure is reported. The next
        // upgrade check then sends an empty md5.
        if (!isLocalSoValid(local, md5)) {
            if (Logger.isDebug()) {
                Logger.debug("local so file corruption");
            }
            clearLocalSo();
            onFailure();
        } else {
            if (loadLibrary(local)) {
                onLoadSuccess();
            } else {
                onFailure();
            }
        }
    }

    /**
     * Clear the corrupt so library.
     */
    private void clearLocalSo() {
        // Deletes the file only when a path is recorded. All four entries are always reset.
        String so = soStore.getPath2();
        // Remove the corrupt file
        if (TextHelper.allNotEmpty(so)) {
            FileUtils.delete(so);
        }
        // Clear the preferences
        soStore.setPath("");
        soStore.setDownloadUrl("");
        soStore.setMd5("");
        soStore.setUpgradeTime(0L);
    }

    /**
     * Any where, any reason, report the upgrade or loads a so lib is failed.
     */
    private void onFailure() {
        // Always reported with the message "failure" and code 3.
        reportLoadError("failure");
    }

    /**
     * Mark the library has be loaded successfully.
     *
     * @param libPath The fully qualified path of the library
     */
    private void markLoaded(@NonNull String libPath) {
        // Only the process-wide flag is set; libPath is not used.
        loadedFlag.set(true);
    }

    /**
     * Invoking {@link Callback#onResult(Result)} if the so library
     * loaded successfully.
     */
    private void onLoadSuccess() {
        if (Logger.isDebug()) {
            Logger.debug("ffmpeg dynamic load success");
        }
        callback.onResult(Result.SUCCESS);
    }

    /**
     * A holder of the upgrade info.
     */
    private static class UpgradeInfo implements ResponseParser {
        /**
         * optString yields "" for missing keys, so the getters never return null once parse has
         * run.
         */
        private String md5;
        private String sign;
        private boolean upgrade;
        private String url;
        private String time;

        @Override
        public boolean isSuccess(int code, JSONObject obj) {
            // Accepted only when code is 200 and a result field is present.
            return new CodeCheckMatcher().expect(200, "code")
                    .require("result").matches(obj);
        }

        @Override
        public void parse(JSONObject result) {
            md5 = result.optString("md5");
            url = result.optString("url");
            // Any value other than 1, or a missing key, means no upgrade.
            upgrade = result.optInt("isUpgrade", 0) == 1;
            time = result.optString("time");
            sign = result.optString("sign");
        }


        public boolean isUpgrade() {
            return upgrade;
        }

        @NonNull
        public String getMd5() {
            return md5;
        }

        @NonNull
        public String getSign() {
            return sign;
        }

        @NonNull
        public String getUrl() {
            return url;
        }
    }

    /**
     * Check if we need upgrade the so library with info of this device.
     */
    private void checkUpgrade() {
        // Only the primary ABI is checked; secondary ABIs are never tried.
        final String abi = Build.CPU_ABI;
        final String code = getAbiCode(abi);
        // Unsupported ABI: reports the error and returns without a download or a retry dialog.
        if (code == null) {
            // Don't download and not show the retry dialog
            reportLoadError(ResourceHelper.getString(ResourceHelper.stringId("m4399_ope_video_edit_not_support_abi")));
            return;
        }

        Map<String, String> params = DeviceManager.getInstance().getParamsMap();
        params.put("state", DeviceManager.getInstance().getUser().state);
        params.put("gamekey", OperateCore.getInstance().getConfig().getGameKey());
        params.put("type", code);
        // The recorded MD5, or "" if none, is sent so the server can decide whether an upgrade is
        // needed.
        params.put("md5", soStore.getMd5());

        // (Sign) Get request params with signing
        final String REQUEST_URL = "https://api.example/openapiv2/abiLoad-get.html";
        final String DEFAULT_KEY = "YOUR_SIGN_KEY";
        // Every parameter must be in the map before signing. signedParams is what gets sent.
        Map<String, String> signedParams = PayApi.signParams(REQUEST_URL, params, DEFAULT_KEY);

        // Request for the upgrade info
        HttpRequest.post().url(REQUEST_URL)
                .addBodyParams(signedParams)
                .sendAs(UpgradeInfo.class, new Callback<UpgradeInfo>() {
                    @Override
                    public void onResult(Result<UpgradeInfo> response) {
                        // Proceed if the upgrade info and sign are valid.
                        if (!response.isSuccess() || !verifySign(response.getData())) {
                            prepareSo();
                            return;
                        }
                        final UpgradeInfo info = response.getData();
                        if (info.isUpgrade()) {
                            // The file name carries the ABI and MD5, e.g.
                            // ffmpeg_arm64-v8a_<md5>.so, so each version gets its own file.
                            String path = getSoFile(activity, abi, info.getMd5()).getPath();
                            downloadSo(info.getUrl(), path, info.getMd5());
                        } else {
                            // If no valid local file exists here, loadLocalSo reports failure
                            // without a retry dialog.
                            loadLocalSo();
                        }
                    }
                });
    }

    /**
     * Verify the sign from the server.
     *
     * @param info The upgrade info
     * @return True if the signing is so.
     */
    private boolean verifySign(@NonNull UpgradeInfo info) {
        try {
            // Any exception, including bad Base64 or bad padding, is caught below and counts as a
            // failed check.
            byte[] decrypted = rsaDecrypt(Base64.decode(info.getSign(), Base64.DEFAULT));
            String origin = new String(decrypted, "UTF-8");

            // The decrypted text must equal the MD5 string exactly, including case.
            return origin.equals(info.getMd5());
        } catch (Throwable t) {
            Logger.error(t);
            return false;
        }
    }

    /**
     * The so file at the path matches the MD5, we can treat it as valid.
     *
     * @param path The fully qualified path to the library
     * @param md5  The MD5 of the library
     * @return True if it is valid.
     */
    private boolean isLocalSoValid(@NonNull String path, @NonNull String md5) {
        // An empty path or MD5 means invalid, without touching the file system.
        if (TextHelper.allNotEmpty(path) && TextHelper.allNotEmpty(md5)) {
            return FileDigest.checkMd5(path, md5);
        }
        return false;
    }

    private void saveSoRecord(@NonNull String url, @NonNull String path, @NonNull String md5) {
        // The library was downloaded, replace the old record with it.
        clearLocalSo();
        soStore.setPath(path);
        soStore.setDownloadUrl(url);
        // Save the MD5 of the so, it is sent with the next upgrade check.
        soStore.setMd5(md5);
        // Stored as a decimal string of epoch milliseconds.
        soStore.setUpgradeTime(System.currentTimeMillis());
    }

    /**
     * Update progress of upgrading
     *
     * @param progress Progress of the upgrade
     * @param total    Max progress of the upgrade
     */
    private synchronized void updateProgress(long progress, long total) {
        // Values are narrowed to int, so this only holds for sizes up to Integer.MAX_VALUE.
        if (progressDialog != null) {
            progressDialog.setMax((int) total);
            progressDialog.setProgress((int) progress);
        }
    }

    /**
     * Get the map of so library file name
     *
     * @param context The context
     * @param abi     The arch type of abi
     * @param md5     The md5 of so library
     * @return The file of so library
     */
    @NonNull
    private File getSoFile(@NonNull Context context, @NonNull String abi, @NonNull String md5) {
        // Lives under the app's private files directory. The directory is created if it is
        // missing.
        File parent = new File(new File(context.getFilesDir(), DeviceManager.LIB_NAME), "ffmpeg");
        FileUtils.createDir(parent.getPath());
        return new File(parent, "ffmpeg_" + abi + "_" + md5 + ".so");
    }

    /**
     * Get preset abi with the mapping of parameter code.
     *
     * @param abi Arch of Cpu
     * @return The code
     */
    @Nullable
    private String getAbiCode(@NonNull String abi) {
        return abiCodes.containsKey(abi) ? abiCodes.get(abi) : null;
    }

    /**
     * Prepare the so library
     */
    private void prepareSo() {
        // A valid local library is loaded without asking the user.
        if (hasValidLocalSo()) {
            // Try to load it.
            loadLocalSo();
        } else {
            showRetryDialog(new Callback<Void>() {
                @Override
                public void onResult(Result<Void> response) {
                    if (response.isSuccess()) {
                        checkUpgrade();
                    } else {
                        onFailure();
                    }
                }
            });
        }
    }

    /**
     * Ask the user if he would choose to retry while loading upgrade
     * failed.
     *
     * @param retryCallback The callback invoked with the user's choice.
     */
    private synchronized void showRetryDialog(@NonNull final Callback<Void> retryCallback) {
        // Only one retry dialog exists at a time. A request made while one is showing is dropped,
        // and its callback is never invoked.
        if (failureDialog == null) {
            if (ActivityUtils.isAlive(activity)) {
                AbsDialog.DialogBuilder builder = new AbsDialog.DialogBuilder()
                        .setWidthRes(ResourceHelper.dimenId("m4399_dialog_width_304"))
                        .setTitleRes(ResourceHelper.stringId("m4399_ope_video_edit_upgrade_library_failure_title"))
                        .setCancelable(false)
                        .setPositiveButtonRes(ResourceHelper.stringId("m4399_action_retry"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // Retry is reported as SUCCESS, and the caller starts the
                                        // next attempt.
                                        retryCallback.onResult(Result.SUCCESS);
                                    }
                                })
                        .setNegativeButtonRes(ResourceHelper.stringId("m4399_action_close"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        retryCallback.onResult(Result.FAILURE);
                                    }
                                });
                failureDialog = new MessageDialog(activity, builder,
                        ResourceHelper.stringId("m4399_ope_video_edit_upgrade_library_failure_message"));
                failureDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Clearing the reference lets a later failure build a new dialog. The
                        // progress dialog is shown again because createProgressDialog held it back
                        // while this dialog was up.
                        failureDialog = null;
                        showProgressDialog();
                    }
                });
                failureDialog.show();
            } else {
                // Without a valid activity, the outcome is treated as the user choosing close.
                Logger.error("activity no valid");
                retryCallback.onResult(Result.FAILURE);
            }
        }
    }

    /**
     * Report the error to {@link #callback}.
     *
     * @param message The error message
     */
    private void reportLoadError(@NonNull String message) {
        if (Logger.isDebug()) {
            Logger.info("ffmpeg dynamic load failure: %s", message);
        }
        // Reported to the client with code 3 and success false.
        callback.onResult(new Result<>(3, false, message));
    }

    /**
     * Display the progress dialog
     */
    private synchronized void showProgressDialog() {
        if (progressDialog != null) {
            progressDialog.show();
        }
    }

    /**
     * Dismiss the progress dialog
     */
    public synchronized void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Create progress dialog
     */
    public synchronized void createProgressDialog() {
        // Creates the dialog at most once until dismissProgressDialog clears it.
        if (progressDialog == null) {
            if (ActivityUtils.isAlive(activity)) {
                final AbsDialog.DialogBuilder builder = new AbsDialog.DialogBuilder()
                        .setLayout(ResourceHelper.layoutId("m4399_ope_ffmpeg_upgrade_progress_dialog"))
                        .setWidthRes(ResourceHelper.dimenId("m4399_dialog_width_304"))
                        .setThemeRes(ResourceHelper.styleId("m4399.Theme.Dialog.Base"))
                        .setCancelable(false)
                        .setTitleRes(ResourceHelper.stringId("m4399_ope_loading"));
                progressDialog = new ProgressDialog(activity, builder) {
                    @Override
                    protected void bindBody() {
                        super.bindBody();

                        // Starts at 0 of 100 until the first progress values arrive.
                        setMax(100);
                        setProgress(0);
                    }
                };
                // Held back while the retry dialog is showing. The retry dialog's dismiss listener
                // shows it later.
                if (failureDialog == null) {
                    progressDialog.show();
                }
            } else {
                Logger.error("activity no valid");
            }
        }
    }

    /**
     * Download the so library
     *
     * @param url  Url of the so library
     * @param path The save path of so library
     * @param md5  The md5 of so library
     */
    private void downloadSo(@NonNull final String url, @NonNull final String path, @NonNull final String md5) {
        // The download request carries a Referer header
        final FileDownloadTask downTask = new FileDownloadTask(new DownloadCallback<Void>() {
            @Override
            public void onComplete(Result<Void> response) {
                super.onComplete(response);
                boolean ok = response.isSuccess();
                // An MD5 mismatch is recognised only by comparing the message with the localized
                // error string.
                boolean md5error = ResourceHelper.getString(ResourceHelper.stringId("m4399_download_error_md5")).equals(response.getMessage());
                if (!ok || md5error) {
                    if (md5error) {
                        // The mismatched file is deleted before retrying; other failures leave the
                        // file in place.
                        FileUtils.delete(path);
                    }
                    retryDownload(url, path, md5);
                } else {
                    // The record is saved first so that loadLocalSo reads the new path and MD5.
                    saveSoRecord(url, path, md5);
                    loadLocalSo();
                }
            }

            @Override
            public void onProgress(long... values) {
                super.onProgress(values);
                // values[0] is bytes done and values[1] the total, so at least two values are
                // expected.
                updateProgress(values[0], values[1]);
            }
        }, Collections.singletonMap("Referer", "https://api.example/openapiv2/abiLoad-get.html"));

        // Arguments are passed in the order url, path, md5.
        downTask.execute(url, path, md5);
    }

    private void retryDownload(@NonNull final String url,
                               @NonNull final String path,
                               @NonNull final String md5) {
        showRetryDialog(new Callback<Void>() {
            @Override
            public void onResult(Result<Void> response) {
                if (response.isSuccess()) {
                    downloadSo(url, path, md5);
                } else {
                    onFailure();
                }
            }
        });
    }

    /**
     * Use {@link System#load(String)} to load the native ffmpeg library
     * from the given path.
     *
     * @param libPath The fully qualified path of the library
     * @return True or false means success or failure.
     */
    @SuppressLint("UnsafeDynamicallyLoadedCode")
    private boolean loadLibrary(@NonNull String libPath) {
        try {
            // Any Throwable, UnsatisfiedLinkError included, is caught and returns false.
            System.load(libPath);
            markLoaded(libPath);
            return true;
        } catch (Throwable throwable) {
            Logger.error(throwable);
            return false;
        }
    }

    /**
     * Preferences saves the record of using so library.
     */
    private static class SoPreferences {
        /**
         * Every value is stored as a string, and missing keys read back as "".
         */
        public void setUpgradeTime(long time) {
            Prefs.putString("ffmpeg_so_upgrade_time", String.valueOf(time));
        }

        public void setDownloadUrl(@NonNull String url) {
            Prefs.putString("ffmpeg_so_download_url", url);
        }

        @NonNull
        public String getMd5() {
            return Prefs.getString("ffmpeg_so_md5", "");
        }

        public void setMd5(@NonNull String md5) {
            Prefs.putString("ffmpeg_so_md5", md5);
        }

        @NonNull
        public String getPath2() {
            return Prefs.getString("ffmpeg_so_path", "");
        }

        public void setPath(@NonNull String path) {
            Prefs.putString("ffmpeg_so_path", path);
        }
    }
}
