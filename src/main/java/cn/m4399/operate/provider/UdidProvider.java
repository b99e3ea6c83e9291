/*
 * Provides a device UDID kept in memory, in preferences and in hidden files on external storage.
 * UdidGenerator creates and checks 62-character values. UdidStore.resolve reads both persistent
 * copies, prefers the file one and rewrites any copy that differs from the chosen value. getUdid
 * generates and saves a new UDID only when neither copy is valid, then keeps it for the life of
 * the object.
 */
package cn.m4399.operate.provider;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import cn.m4399.operate.FileDigest;
import cn.m4399.operate.FileUtils;
import cn.m4399.operate.Logger;
import cn.m4399.operate.Prefs;
import cn.m4399.operate.ViewInflater;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;
import cn.m4399.operate.Md5Util;

/**
 * Provides a persistent UDID, kept in preferences and on external storage.
 */
class UdidProvider {

    private final UdidStore store;
    private String cachedUdid;

    /**
     * UDID layout: timestamp (14) + md5 of a random UUID + "00", followed by a 14-char checksum.
     */
    private static class UdidGenerator {

        @NonNull
        public static String generate() {
            // 14 timestamp characters, 32 from the MD5, and "00" make 48, matching the split in
            // isValid; the 14-character checksum brings the total to 62.
            String basic = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) +
                    Md5Util.md5OfString(UUID.randomUUID().toString()) +
                    "00";

            return basic + checkSum(basic);
        }

        public static boolean isValid(@Nullable String udid) {
            // The length check comes before the substring calls, so short or null values are
            // rejected without an exception.
            if (udid == null || udid.length() != 62) {
                return false;
            }

            String basic = udid.substring(0, 48);
            String checkSum = udid.substring(48);
            return checkSum.equals(checkSum(basic));
        }

        @NonNull
        private static String checkSum(@NonNull String basic) {
            // The prefix is hashed together with the value, and the first 14 characters of the
            // digest form the checksum.
            return Md5Util.md5OfString("cn.m4399.uuid" + basic).substring(0, 14);
        }
    }

    private static class LocalUdidStore {

        @NonNull
        public String read() {
            // An invalid stored value reads as "", the same as a missing one.
            String udid = Prefs.getString("local_udid", "");
            if (UdidGenerator.isValid(udid)) {
                return udid;
            }
            return "";
        }

        public void clear() {
            Prefs.remove("local_udid");
        }

        public void write(@NonNull String udid) {
            Prefs.putString("local_udid", udid);
        }
    }

    private static class FileUdidStore {

        /**
         * Directories relative to the external storage root; each one gets its own ".sys_idx0"
         * copy.
         */
        private static final String[] LOCATIONS = new String[]{
            ".system_ext", ".system_process",
            "Download",
            "Music",
            "Video",
            "Picture",
        };

        /**
         * Each deletion sits in its own try, so one failure does not stop the rest; errors are
         * logged only in debug mode.
         */
        private void clearAll() {
            final File sdcard = storageDir();
            // Clear .sys_idx0 in each location.
            for (String path : LOCATIONS) {
                try {
                    final File dir = new File(sdcard, path);
                    final File db = new File(dir, ".sys_idx0");
                    if (db.exists()) {
                        db.delete();
                    }
                } catch (Exception e) {
                    if (Logger.isDebug()) {
                        Logger.errorAlways(e.getMessage());
                    }
                }
            }
            // Clear the udid file in the storage root.
            try {
                final File db = new File(sdcard, ".cn.m4399.udid.txt");
                if (db.exists()) {
                    db.delete();
                }
            } catch (Exception e) {
                if (Logger.isDebug()) {
                    Logger.errorAlways(e.getMessage());
                }
            }
        }

        private void writeAll(@NonNull String udid) {
            final File sdcard = storageDir();
            // Save .sys_idx0 in each location.
            for (String path : LOCATIONS) {
                try {
                    final File dir = new File(sdcard, path);
                    if (!dir.exists()) {
                        // mkdir creates only the last level; the storage root must already exist.
                        dir.mkdir();
                    }
                    final File db = new File(dir, ".sys_idx0");
                    FileUtils.write(db, udid);
                } catch (Exception e) {
                    if (Logger.isDebug()) {
                        Logger.errorAlways(e.getMessage());
                    }
                }
            }
            // Save the udid file in the storage root.
            try {
                final File db = new File(sdcard, ".cn.m4399.udid.txt");
                FileUtils.write(db, udid);
            } catch (Exception e) {
                if (Logger.isDebug()) {
                    Logger.errorAlways(e.getMessage());
                }
            }
        }

        /**
         * Returns the first valid copy in LOCATIONS order; the root-level file is written and
         * cleared but never read here.
         */
        @NonNull
        private String readAny() {
            final File sdcard = storageDir();
            for (String path : LOCATIONS) {
                try {
                    final File dir = new File(sdcard, path);
                    final File db = new File(dir, ".sys_idx0");
                    //定义文件于文件夹的路径 .sys_idx0
                    if (db.exists()) {
                        String udid = FileUtils.read(db);
                        if (UdidGenerator.isValid(udid)) {
                            return udid;
                        }
                    }
                } catch (Exception e) {
                    if (Logger.isDebug()) {
                        Logger.errorAlways(e.getMessage());
                    }
                }
            }
            return "";
        }

        public void clear() {
            // Check storage permissions.
            if (hasPermission()) {
                clearAll();
            }
        }

        public void save(@NonNull String udid) {
            // Check storage permissions.
            if (hasPermission()) {
                writeAll(udid);
            }
        }

        @NonNull
        public String read() {
            // No permission, skip reading file.
            if (hasPermission()) {
                return readAny();
            }
            return "";
        }

        /**
         * Every file operation is gated on this check; without the permission the file store reads
         * "" and writes nothing.
         */
        private boolean hasPermission() {
            return ContextCompat.checkSelfPermission(ViewInflater.getContext(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }

        private File storageDir() {
            return Environment.getExternalStorageDirectory();
        }
    }

    private static class UdidStore {

        private final FileUdidStore fileStore = new FileUdidStore();
        private final LocalUdidStore localStore = new LocalUdidStore();

        public void clear() {
            fileStore.clear();
            localStore.clear();
        }

        public void save(@NonNull String udid) {
            // All old copies are removed first, so no stale value survives next to the new one.
            clear();

            fileStore.save(udid);
            localStore.write(udid);
        }

        @NonNull
        public String resolve() {
            // For example, if the file copy is invalid ("") and the local one is valid X, X is
            // returned and written to the files. If both are valid but differ, the file copy wins
            // and preferences are overwritten. If neither is valid, "" is returned and nothing is
            // written.
            String udid = "";

            final String fromFile = fileStore.read();
            final String fromLocal = localStore.read();

            if (UdidGenerator.isValid(fromFile)) {
                udid = fromFile;
            } else if (UdidGenerator.isValid(fromLocal)) {
                udid = fromLocal;
            }

            if (!udid.equals(fromFile)) {
                fileStore.save(udid);
            }
            if (!udid.equals(fromLocal)) {
                localStore.write(udid);
            }

            return udid;
        }
    }

    UdidProvider() {
        cachedUdid = "";
        store = new UdidStore();
    }

    /**
     * Synchronized so that concurrent first calls cannot each generate and save a different UDID.
     */
    synchronized @NonNull String getUdid() {
        if (TextUtils.isEmpty(cachedUdid)) {
            cachedUdid = store.resolve();
            if (TextUtils.isEmpty(cachedUdid)) {
                cachedUdid = UdidGenerator.generate();

                // Saving clears every copy and then writes the new value to both stores.
                store.save(cachedUdid);
            }
        }
        return cachedUdid;
    }
}
