/*
 * Reads free and total space of the primary and SD storage volumes, and free and total RAM, and
 * turns byte counts into MB or GB figures or labelled strings for a widget. Storage roots are
 * found from environment variables, from /proc/mounts with /system/etc/vold.fstab, or from the
 * app's per-volume external files directories. Discovered paths are kept in static fields and
 * saved in SharedPref, so a later call can reuse a path an earlier one found:
 * calculateTotalExternal reads the sdCardPath left by calculate for the SD card. The two
 * formatMemory methods also set per-source GB and low-space flags on a WidgetConfiguration and
 * save it under the widget id.
 */
package com.sd.widget.memory;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.regex.Pattern;

public class CalculateMemory {
    /**
     * Tag for the path and mount-state messages logged here.
     */
    public static String LOG_TAG = "AppWidget";
    /**
     * Absolute path of the app's external files directory on the primary volume, refreshed at the
     * start of each calculate and calculateString call; the SD search compares candidate roots
     * against its prefix.
     */
    public static String pathInternal = "";
    /**
     * Root of the SD volume found by the last calculate call with which other than 0, or empty
     * when none was found or the only match was the primary volume.
     */
    public static String sdCardPath = "";
    /**
     * Keys of the map from getAllStorageLocations: the first distinct mount gets SD_CARD, the
     * second EXTERNAL_SD_CARD, later ones "sdCard_" plus the map size.
     */
    public static final String SD_CARD = "sdCard";
    public static final String EXTERNAL_SD_CARD = "externalSdCard";
    /**
     * Created on first use by whichever method needs it and then shared by every static method
     * here.
     */
    private static SharedPref sharedPref;
    /**
     * Free storage at or below this many MB, while still shown in MB, is flagged red.
     */
    public final static Double limit = 1024.0;
    /**
     * Free RAM at or below this many MB, while still shown in MB, is flagged red.
     */
    public final static Double ramLimit = 500.0;
    private static final Pattern DIR_SEPARATOR = Pattern.compile("/");
    /**
     * Set by getLocation from the SD_CARD entry of the mount scan.
     */
    public static String internalSdCardPath = "";
    /**
     * Written by the environment scans and by getLocation; none of them resets it to empty, so it
     * keeps the last path any of them found.
     */
    public static String externalSdCardPath = "";


    /**
     * Collects candidate storage roots into a set, so duplicates fall away and the order of the
     * returned array is not defined. As a side effect the first SECONDARY_STORAGE entry is stored
     * in externalSdCardPath.
     */
    public static String[] getStorageDirectories() {
        Set<String> rv = new HashSet<>();
        String rawUserId = "";
        String rawExternalStorage = System.getenv("EXTERNAL_STORAGE");
        String rawSecondaryStoragesStr = System.getenv("SECONDARY_STORAGE");
        String rawEmulatedStorageTarget = System.getenv("EMULATED_STORAGE_TARGET");
        // Without an emulated target the primary root is EXTERNAL_STORAGE, or the fixed path when
        // that is unset.
        if (TextUtils.isEmpty(rawEmulatedStorageTarget)) {
            if (TextUtils.isEmpty(rawExternalStorage)) {
                rv.add("/storage/sdcard0");
            } else {
                rv.add(rawExternalStorage);
            }
        } else {
            // From API 17 the primary storage path may end in a numeric user id; for example
            // "/storage/emulated/0" gives rawUserId "0", and the root added is
            // EMULATED_STORAGE_TARGET + "/0".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                String path = Environment.getExternalStorageDirectory().getAbsolutePath();
                String[] folders = DIR_SEPARATOR.split(path);
                // Splitting an absolute path on "/" yields an empty first element; only the last
                // segment is used.
                String lastFolder = folders[folders.length - 1];
                boolean isDigit = false;
                try {
                    // Parsed only as a numeric test; the value itself is discarded.
                    Integer.valueOf(lastFolder);
                    isDigit = true;
                } catch (NumberFormatException ignored) {
                }
                rawUserId = isDigit ? lastFolder : "";
            }
            if (TextUtils.isEmpty(rawUserId)) {
                rv.add(rawEmulatedStorageTarget);
            } else {
                rv.add(rawEmulatedStorageTarget + File.separator + rawUserId);
            }
        }
        if (!TextUtils.isEmpty(rawSecondaryStoragesStr)) {
            // SECONDARY_STORAGE lists several roots joined by the path separator (":" on Android);
            // "/mnt/ext:/mnt/usb" yields externalSdCardPath "/mnt/ext".
            String[] rawSecondaryStorages = rawSecondaryStoragesStr.split(File.pathSeparator);
            // A value made only of separators splits to an empty array, which leaves
            // externalSdCardPath unchanged.
            if (rawSecondaryStorages != null && rawSecondaryStorages.length > 0) {
                externalSdCardPath = rawSecondaryStorages[0];
            }
            Collections.addAll(rv, rawSecondaryStorages);
        }

        return rv.toArray(new String[rv.size()]);
    }

    /**
     * Runs the same scan as getStorageDirectories but returns only the static externalSdCardPath.
     * When SECONDARY_STORAGE is unset it returns whatever an earlier call or getLocation stored
     * there, possibly empty; callers treat empty as "not found" and move to the next search.
     */
    public static String getExternalSdCardPathStorageDirectories() {
        Set<String> rv = new HashSet<>();
        String rawUserId = "";
        String rawExternalStorage = System.getenv("EXTERNAL_STORAGE");
        String rawSecondaryStoragesStr = System.getenv("SECONDARY_STORAGE");
        String rawEmulatedStorageTarget = System.getenv("EMULATED_STORAGE_TARGET");
        if (TextUtils.isEmpty(rawEmulatedStorageTarget)) {
            if (TextUtils.isEmpty(rawExternalStorage)) {
                rv.add("/storage/sdcard0");
            } else {
                rv.add(rawExternalStorage);
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                String path = Environment.getExternalStorageDirectory().getAbsolutePath();
                String[] folders = DIR_SEPARATOR.split(path);
                String lastFolder = folders[folders.length - 1];
                boolean isDigit = false;
                try {
                    Integer.valueOf(lastFolder);
                    isDigit = true;
                } catch (NumberFormatException ignored) {
                }
                rawUserId = isDigit ? lastFolder : "";
            }
            if (TextUtils.isEmpty(rawUserId)) {
                rv.add(rawEmulatedStorageTarget);
            } else {
                rv.add(rawEmulatedStorageTarget + File.separator + rawUserId);
            }
        }
        if (!TextUtils.isEmpty(rawSecondaryStoragesStr)) {
            String[] rawSecondaryStorages = rawSecondaryStoragesStr.split(File.pathSeparator);
            if (rawSecondaryStorages != null && rawSecondaryStorages.length > 0) {
                externalSdCardPath = rawSecondaryStorages[0];
            }
            Collections.addAll(rv, rawSecondaryStorages);
        }
        return externalSdCardPath;
    }

    /**
     * Keeps the mount points listed both as vold block devices in /proc/mounts and as dev_mount
     * entries in vold.fstab. Each must be an existing writable directory, and mounts that show the
     * same content count once. The result is never empty: the primary external storage directory
     * is the fallback.
     */
    public static Map<String, File> getAllStorageLocations() {
        Map<String, File> map = new HashMap<String, File>(10);

        List<String> mMounts = new ArrayList<String>(10);
        List<String> mVold = new ArrayList<String>(10);
        // Seeding both lists with the default path lets it survive the intersection below when
        // neither file lists it.
        mMounts.add("/mnt/sdcard");
        mVold.add("/mnt/sdcard");

        try {
            File mountFile = new File("/proc/mounts");
            if (mountFile.exists()) {
                Scanner scanner = new Scanner(mountFile);
                while (scanner.hasNext()) {
                    String line = scanner.nextLine();
                    // Only mounts of vold-managed block devices count; the second space-separated
                    // field is the mount point, e.g. "/dev/block/vold/x /mnt/ext vfat ..." gives
                    // "/mnt/ext".
                    if (line.startsWith("/dev/block/vold/")) {
                        String[] lineElements = line.split(" ");
                        String element = lineElements[1];

                        // don't add the default vold path
                        // it's already in the list.
                        if (!element.equals("/mnt/sdcard"))
                            mMounts.add(element);
                    }
                }
                scanner.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            File voldFile = new File("/system/etc/vold.fstab");
            if (voldFile.exists()) {
                Scanner scanner = new Scanner(voldFile);
                while (scanner.hasNext()) {
                    String line = scanner.nextLine();
                    // In dev_mount lines the mount point is the third field, counted by single
                    // spaces; a ":" suffix is cut, so "/mnt/ext:x" becomes "/mnt/ext".
                    if (line.startsWith("dev_mount")) {
                        String[] lineElements = line.split(" ");
                        String element = lineElements[2];

                        if (element.contains(":"))
                            element = element.substring(0, element.indexOf(":"));

                        if (!element.equals("/mnt/sdcard"))
                            mVold.add(element);
                    }
                }
                scanner.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Intersection step: a mount not found in the vold list is removed, and i is stepped back
        // so the element shifted into slot i is checked next.
        for (int i = 0; i < mMounts.size(); i++) {
            String mount = mMounts.get(i);
            if (!mVold.contains(mount))
                mMounts.remove(i--);
        }
        mVold.clear();

        List<String> mountHash = new ArrayList<String>(10);

        // Fingerprints each mount by the name hash codes and sizes of its top-level entries, so
        // two paths showing one volume's content keep only the first; two empty writable mounts
        // both give "[]" and also collapse to one.
        for (String mount : mMounts) {
            File root = new File(mount);
            if (root.exists() && root.isDirectory() && root.canWrite()) {
                File[] list = root.listFiles();
                String hash = "[";
                if (list != null) {
                    for (File f : list)
                        hash += f.getName().hashCode() + ":" + f.length() + ", ";
                }
                hash += "]";
                if (!mountHash.contains(hash)) {
                    // Keys follow the map size: 0 gives "sdCard", 1 gives "externalSdCard", and 2
                    // gives "sdCard_2".
                    String key = SD_CARD + "_" + map.size();
                    if (map.size() == 0) {
                        key = SD_CARD;
                    } else if (map.size() == 1) {
                        key = EXTERNAL_SD_CARD;
                    }
                    mountHash.add(hash);
                    map.put(key, root);
                }
            }
        }

        mMounts.clear();

        if (map.isEmpty()) {
            map.put(SD_CARD, Environment.getExternalStorageDirectory());
        }
        return map;
    }

    /**
     * Refreshes internalSdCardPath and externalSdCardPath from the mount scan and returns
     * externalSdCardPath, which keeps its earlier value when the scan finds no second location.
     */
    public static String getLocation() {
        Map<String, File> map = getAllStorageLocations();
        File sd = map.get(SD_CARD);
        if (sd != null) {
            internalSdCardPath = sd.getAbsolutePath();
            Log.d(LOG_TAG, SD_CARD + " " + sd.getAbsolutePath());
        }
        sd = map.get(EXTERNAL_SD_CARD);
        if (sd != null) {
            externalSdCardPath = sd.getAbsolutePath();
            Log.d(LOG_TAG, EXTERNAL_SD_CARD + " " + sd.getAbsolutePath());
        }
        return externalSdCardPath;
    }

    // which: 0 = internal storage, otherwise the SD card
    public static Double calculate(Context context, int which, WidgetConfiguration widgetConfiguration) {
        // Returns free space in MB or GB (see formatMemory) of the primary volume when which is 0,
        // else of the SD volume; stays 0.0 when no volume is measured.
        String log = "";
        Double result = 0.0;
        // getExternalFilesDir returns null when shared storage is unavailable; otherwise StatFs on
        // this directory measures the primary external volume.
        File file = context.getExternalFilesDir(Environment.getDataDirectory().getAbsolutePath());
        if (file != null) {
            pathInternal = file.getAbsolutePath();
        }
        if (which == 0) {
            if (file != null) {
                final StatFs stat = new StatFs(file.getAbsolutePath());
                if (!stat.equals(null)) {
                    result = formatMemory(context, stat.getAvailableBytes(), false, which, widgetConfiguration);
                }
            }
        } else {
            try {
                // The SD lookup runs inside a try so that any failure falls back to the path saved
                // in preferences.
                String state = Environment.getExternalStorageState();
                if (state.equals(Environment.MEDIA_MOUNTED)) {
                    String pack = "/Android/data/" + context.getPackageName();
                    log = "";
                    // Each entry is an app directory on one volume; its root is the text before
                    // "/Android/data/<package>", e.g. "/storage/X/Android/data/<package>/files"
                    // gives "/storage/X".
                    final File[] dirs = context.getExternalFilesDirs(null);
                    if (dirs != null) {
                        // Every matching volume is measured, so the result and sdCardPath come
                        // from the last non-primary one.
                        for (File dir : dirs) {
                            if (dir == null) continue;
                            String dirName = dir.getAbsolutePath();
                            int index = dirName.indexOf(pack);
                            if (index != -1) {
                                sdCardPath = dirName.substring(0, index);
                                final StatFs stat = new StatFs(sdCardPath);
                                if (!stat.equals(null)) {
                                    // The prefix of the same length (or all of it, if shorter)
                                    // from the primary app directory. If it equals this root, the
                                    // volume is the primary one rather than the SD card, and it is
                                    // skipped.
                                    final String sub = pathInternal.substring(0, Math.min(index, pathInternal.length()));
                                    if (!sdCardPath.equals(sub)) {
                                        result = formatMemory(context, stat.getAvailableBytes(), false, which, widgetConfiguration);
                                    } else {
                                        // Cleared so calculateTotalExternal does not take the
                                        // primary volume for the SD card; a later SD entry in the
                                        // array sets it again.
                                        sdCardPath = "";
                                    }
                                }
                            }
                        }
                    } else {
                        // With no directory list, the path saved by getExternalSdCardPath or
                        // isSDPresent is measured instead.
                        if (sharedPref == null) {
                            sharedPref = new SharedPref(context);
                        }
                        String path = sharedPref.getStringPreference(context.getString(R.string.str_externalSdCardPath));
                        if (!path.equals("")) {
                            final StatFs statFs = new StatFs(path);
                            result = formatMemory(context, statFs.getAvailableBytes(), false, which, widgetConfiguration);
                        } else {
                            // An empty saved path is logged with the same text as the read-only
                            // case.
                            log = "Media (Read Only) Mounted";
                        }
                    }
                } else if (state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
                    log = "Media (Read Only) Mounted";
                }
            } catch (Exception e) {
                // Same saved-path fallback as when no directory list is returned; a StatFs failure
                // here is not caught and reaches the caller.
                e.printStackTrace();
                if (sharedPref == null) {
                    sharedPref = new SharedPref(context);
                }
                String path = sharedPref.getStringPreference(context.getString(R.string.str_externalSdCardPath));
                if (!path.equals("")) {
                    final StatFs statFs = new StatFs(path);
                    result = formatMemory(context, statFs.getAvailableBytes(), false, which, widgetConfiguration);
                } else {
                    log = "Media (Read Only) Mounted";
                }
            }
            // Only logs when one of the branches above set a message.
            if (!log.equals("")) {
                Log.d(LOG_TAG, log);
            }
        }
        return result;
    }

    /**
     * Total size of the primary volume in MB, or in GB at 1024 MB and above; e.g. 64,000,000,000
     * bytes is about 61,035 MB, so about 59.6 GB. The GB flag is only ever set to true here; a
     * missing directory or an error gives 0.0.
     */
    public static Double calculateTotalInternal(Context context, WidgetConfiguration widgetConfiguration) {
        Double result = 0.0;
        File file = context.getExternalFilesDir(Environment.getDataDirectory().getAbsolutePath());
        if (file != null && file.exists()) {
            try {
                final StatFs statFs = new StatFs(file.getAbsolutePath());
                result = statFs.getTotalBytes() / 1.048576E06;
                if (result >= 1024) {
                    result = result / 1024;
                    widgetConfiguration.setGBTotalInternal(true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Picks the SD path in order: sdCardPath from the last calculate call, then the saved
     * preference, then a fresh search by getExternalSdCardPath, which also saves what it finds.
     */
    public static Double calculateTotalExternal(Context context, WidgetConfiguration widgetConfiguration) {
        Double result = 0.0;
        String path = sdCardPath;
        if (path.equals("")) {
            if (sharedPref == null) {
                sharedPref = new SharedPref(context);
            }
            path = sharedPref.getStringPreference(context.getString(R.string.str_externalSdCardPath));
            if (path.equals("")) {
                path = getExternalSdCardPath(context);
            }
        }
        if (!TextUtils.isEmpty(path)) {
            try {
                // A path that no longer exists, such as a removed card, leaves the result at 0.0.
                if (new File(path).exists()) {
                    final StatFs statFs = new StatFs(path);
                    result = statFs.getTotalBytes() / 1.048576E06;
                    if (result >= 1024) {
                        result = result / 1024;
                        widgetConfiguration.setGBTotalSD(true);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Total RAM from ActivityManager; e.g. 3,221,225,472 bytes is 3072 MB, shown as 3.0 with the
     * GB flag set.
     */
    public static Double calculateTotalRAM(Context context, WidgetConfiguration widgetConfiguration) {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        Double result = mi.totalMem / 1.048576E06;
        if (result >= 1024) {
            result = result / 1024;
            widgetConfiguration.setGBTotalRAM(true);
        }
        return result;
    }

    /**
     * Returns total RAM in bytes from the first line of /proc/meminfo, or -1 on an IO error. Each
     * field is logged with the whole first line as tag.
     */
    public static long getTotalMemory() {
        String memInfoPath = "/proc/meminfo";// 系统内存信息文件
        String firstLine;
        String[] fields;
        long totalMemory = -1;

        try (FileReader fileReader = new FileReader(memInfoPath);
             BufferedReader bufferedReader = new BufferedReader(fileReader, 8192)) {
            firstLine = bufferedReader.readLine();// 读取meminfo第一行，系统总内存大小

            // A line "MemTotal:   3915212 kB" splits on runs of whitespace into "MemTotal:",
            // "3915212" and "kB", so the count is field 1.
            fields = firstLine.split("\\s+");
            for (String num : fields) {
                Log.d(firstLine, num + "\t");
            }
            // Multiplying by 1024L widens to long, so large counts do not overflow int.
            totalMemory = Integer.valueOf(fields[1]) * 1024L;// 获得系统总内存，单位是KB，乘以1024转换为Byte

        } catch (IOException e) {
        }
        return totalMemory;
    }

    /**
     * which is -1, so formatMemory sets only the RAM flags and leaves both storage GB flags alone.
     */
    public static Double calculateRAM(Context context, WidgetConfiguration widgetConfiguration) {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        return formatMemory(context, mi.availMem, true, -1, widgetConfiguration);
    }

    /**
     * Converts a byte count to MB, or to GB at 1024 MB and above, and updates the widget's GB and
     * red flags; isRed stays set while any source is low. Any flag change is saved under the
     * widget id. The value of which selects the flag set: 0 means internal storage, 1 means SD
     * card, and -1 is used for RAM.
     */
    public static Double formatMemory(Context context, long availableByte, boolean ram, int which, WidgetConfiguration widgetConfiguration) {
        // 1.048576E06 is 1024 × 1024 bytes per MB; e.g. 1,610,612,736 bytes is 1536 MB, which
        // becomes 1.5 with isGB true.
        Double result = availableByte / 1.048576E06;
        boolean isGB = false;

        // 1023.9 MB stays in MB; the switch happens only at a full 1024.
        if (result >= 1024) {
            result = result / 1024;
            isGB = true;
        }
        // With no configuration, only the number is computed and nothing is saved.
        if (widgetConfiguration != null) {
            if (ram) {
                widgetConfiguration.setIsGBRAM(isGB);
            }
            if (which == 0) {
                widgetConfiguration.setIsGBInternal(isGB);
            } else if (which == 1) {
                widgetConfiguration.setIsGBSD(isGB);
            }
        }

        if (sharedPref == null) {
            sharedPref = new SharedPref(context);
        }
        // For example, 400 MB of free RAM is at or under ramLimit and is flagged red. The same 400
        // MB from storage skips this block and is judged by the block below.
        if (result <= ramLimit && !isGB && ram) {
            if (widgetConfiguration != null) {
                widgetConfiguration.setIsRed(true);
                widgetConfiguration.setIsRedRAM(true);
                int widgetId = widgetConfiguration.getWidgetId();
                sharedPref.editPreference(Integer.toString(widgetId), widgetConfiguration);
            }
        } else if (ram) {
            if (widgetConfiguration != null) {
                widgetConfiguration.setIsRedRAM(false);
                widgetConfiguration.setIsRed(widgetConfiguration.isRedRAM() || widgetConfiguration.isRedInternal() || widgetConfiguration.isRedSD());
                int widgetId = widgetConfiguration.getWidgetId();
                sharedPref.editPreference(Integer.toString(widgetId), widgetConfiguration);
            }
        }

        // Storage only: a RAM call leaves the storage flags as they were.
        if (result <= limit && !isGB && !ram) {
            if (widgetConfiguration != null) {
                widgetConfiguration.setIsRed(true);
                if (which == 0) {
                    widgetConfiguration.setIsRedInternal(true);
                } else {
                    widgetConfiguration.setIsRedSD(true);
                }
                int widgetId = widgetConfiguration.getWidgetId();
                sharedPref.editPreference(Integer.toString(widgetId), widgetConfiguration);
            }
        } else if (!ram) {
            if (widgetConfiguration != null) {
                if (which == 0) {
                    widgetConfiguration.setIsRedInternal(false);
                } else {
                    widgetConfiguration.setIsRedSD(false);
                }
                // isRed is rebuilt so that it drops only when RAM, internal and SD are all clear.
                widgetConfiguration.setIsRed(widgetConfiguration.isRedRAM() || widgetConfiguration.isRedInternal() || widgetConfiguration.isRedSD());
                int widgetId = widgetConfiguration.getWidgetId();
                sharedPref.editPreference(Integer.toString(widgetId), widgetConfiguration);
            }
        }

        return result;
    }

    /**
     * Like calculate but returns a label such as "12.5 GB", or "0.0" when nothing is measured. It
     * has no try block, so exceptions reach the caller, and the SD root it finds stays local
     * instead of going to sdCardPath.
     */
    public static String calculateString(Context context, int which, WidgetConfiguration widgetConfiguration) {
        String log = "";
        String result = "0.0";
        File file = context.getExternalFilesDir(Environment.getDataDirectory().getAbsolutePath());
        if (file != null) {
            pathInternal = file.getAbsolutePath();
        }
        if (which == 0) {
            if (file != null) {
                final StatFs stat = new StatFs(file.getAbsolutePath());
                if (!stat.equals(null)) {
                    result = formatMemoryString(context, stat.getAvailableBytes(), false, which, widgetConfiguration);
                }
            }
        } else {

            String state = Environment.getExternalStorageState();
            if (state.equals(Environment.MEDIA_MOUNTED)) {
                String pack = "/Android/data/" + context.getPackageName();
                log = "";
                final File[] dirs = context.getExternalFilesDirs(null);
                if (dirs != null) {
                    for (File dir : dirs) {
                        if (dir != null) {
                            String dirName = dir.getAbsolutePath();
                            int index = dirName.indexOf(pack);
                            if (index != -1) {
                                String sd = dirName.substring(0, index);
                                final StatFs stat = new StatFs(sd);
                                if (!stat.equals(null)) {
                                    // A candidate is skipped when its root is empty (index 0) or
                                    // longer than the primary path, since the prefix cannot be
                                    // compared; otherwise it counts only when it differs from the
                                    // primary prefix.
                                    if (index > 0 && index <= pathInternal.length()) {
                                        final String sub = pathInternal.substring(0, index);
                                        if (!sd.equals(sub)) {
                                            result = formatMemoryString(context, stat.getAvailableBytes(), false, which, widgetConfiguration);
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    if (sharedPref == null) {
                        sharedPref = new SharedPref(context);
                    }
                    String path = sharedPref.getStringPreference(context.getString(R.string.str_externalSdCardPath));
                    if (!path.equals("")) {
                        final StatFs statFs = new StatFs(path);
                        result = formatMemoryString(context, statFs.getAvailableBytes(), false, which, widgetConfiguration);
                    } else {
                        log = "Media (Read Only) Mounted";
                    }
                }
            } else if (state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
                log = "Media (Read Only) Mounted";
            }
            if (!log.equals("")) {
                Log.d(LOG_TAG, log);
            }
        }
        return result;
    }

    /**
     * Free RAM as a label; which is -1, so only the RAM flags change.
     */
    public static String calculateRAMString(Context context, WidgetConfiguration widgetConfiguration) {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        return formatMemoryString(context, mi.availMem, true, -1, widgetConfiguration);
    }

    /**
     * Applies the same GB and red-flag updates and saves as formatMemory, then returns the value
     * as a label.
     */
    public static String formatMemoryString(Context context, long availableByte, boolean ram, int which, WidgetConfiguration widgetConfiguration) {
        Double result = availableByte / 1.048576E06;
        boolean isGB = false;

        if (result >= 1024) {
            result = result / 1024;
            isGB = true;
        }
        if (widgetConfiguration != null) {
            if (ram) {
                widgetConfiguration.setIsGBRAM(isGB);
            }
            if (which == 0) {
                widgetConfiguration.setIsGBInternal(isGB);
            } else if (which == 1) {
                widgetConfiguration.setIsGBSD(isGB);
            }
        }

        if (sharedPref == null) {
            sharedPref = new SharedPref(context);
        }
        if (result <= ramLimit && !isGB && ram) {
            if (widgetConfiguration != null) {
                widgetConfiguration.setIsRed(true);
                widgetConfiguration.setIsRedRAM(true);
                int widgetId = widgetConfiguration.getWidgetId();
                sharedPref.editPreference(Integer.toString(widgetId), widgetConfiguration);
            }
        } else if (ram) {
            if (widgetConfiguration != null) {
                widgetConfiguration.setIsRedRAM(false);
                widgetConfiguration.setIsRed(widgetConfiguration.isRedRAM() || widgetConfiguration.isRedInternal() || widgetConfiguration.isRedSD());
                int widgetId = widgetConfiguration.getWidgetId();
                sharedPref.editPreference(Integer.toString(widgetId), widgetConfiguration);
            }
        }
        if (result <= limit && !isGB && !ram) {
            if (widgetConfiguration != null) {
                widgetConfiguration.setIsRed(true);
                if (which == 0) {
                    widgetConfiguration.setIsRedInternal(true);
                } else {
                    widgetConfiguration.setIsRedSD(true);
                }
                int widgetId = widgetConfiguration.getWidgetId();
                sharedPref.editPreference(Integer.toString(widgetId), widgetConfiguration);
            }
        } else if (!ram) {
            if (widgetConfiguration != null) {
                if (which == 0) {
                    widgetConfiguration.setIsRedInternal(false);
                } else {
                    widgetConfiguration.setIsRedSD(false);
                }
                widgetConfiguration.setIsRed(widgetConfiguration.isRedRAM() || widgetConfiguration.isRedInternal() || widgetConfiguration.isRedSD());
                int widgetId = widgetConfiguration.getWidgetId();
                sharedPref.editPreference(Integer.toString(widgetId), widgetConfiguration);
            }
        }
        // Uses the default locale with at most two decimals and no trailing zeros, so 59.604 gives
        // "59.6" in an English locale and "59,6" in a German one.
        NumberFormat nf = NumberFormat.getNumberInstance();
        nf.setMaximumFractionDigits(2);
        String roundedResultInString = nf.format(result);

        if (isGB) {
            return roundedResultInString + " GB";
        } else {
            return roundedResultInString + " MB";
        }
    }

    /**
     * Formats an already converted value and touches no flags or preferences.
     */
    public static String formatMemoryString(Double result, boolean isGB) {
        NumberFormat nf = NumberFormat.getNumberInstance();
        nf.setMaximumFractionDigits(2);
        String roundedResultInString = nf.format(result);

        if (isGB) {
            return roundedResultInString + " GB";
        } else {
            return roundedResultInString + " MB";
        }
    }

    /**
     * Reads result as a percentage and maps it onto a full circle: 25 gives 90 degrees and 100
     * gives 360.
     */
    public static float calculateEndAngle(Double result, float x) {
        return Double.valueOf(360 * result / 100).floatValue();
    }

    /**
     * Finds the SD root by the environment scan, then the mount scan, then the app's per-volume
     * directories, and saves the outcome in preferences, even when it is empty.
     */
    public static String getExternalSdCardPath(Context context) {
        if (sharedPref == null) {
            sharedPref = new SharedPref(context);
        }
        String path = getExternalSdCardPathStorageDirectories();
        if (path.equals("")) {
            path = getLocation();
        }
        if (path.equals("")) {
            final File[] files = context.getExternalFilesDirs(null);
            if (files != null) {
                File file = context.getExternalFilesDir(Environment.getDataDirectory().getAbsolutePath());
                String pathInternal = "";
                if (file != null) {
                    pathInternal = file.getAbsolutePath();
                }
                String pack = "/Android/data/" + context.getPackageName();
                // Every non-primary root overwrites path, so the last one in the array wins.
                for (File sd : files) {
                    if (sd == null) continue;
                    String str = sd.getAbsolutePath();
                    int index = str.indexOf(pack);
                    if (index != -1) {
                        String sdCardPath = str.substring(0, index);
                        final StatFs stat = new StatFs(sdCardPath);
                        if (!stat.equals(null)) {
                            final String sub = pathInternal.substring(0, Math.min(index, pathInternal.length()));
                            if (!sdCardPath.equals(sub)) {
                                path = sdCardPath;
                            }
                        }
                    }
                }
            }
        }
        // An empty result is saved too, which clears a path stored earlier.
        sharedPref.editPreference(context.getString(R.string.str_externalSdCardPath), path);
        return path;
    }

    /**
     * Runs the same three-step search as getExternalSdCardPath and reports whether an SD root was
     * found, saving that path or an empty string. It is true whenever the environment or mount
     * scan yields a path.
     */
    public static boolean isSDPresent(Context context) {
        boolean found = true;
        if (sharedPref == null) {
            sharedPref = new SharedPref(context);
        }
        String path = getExternalSdCardPathStorageDirectories();
        if (path.equals("")) {
            path = getLocation();
        }
        if (path.equals("")) {
            final File[] files = context.getExternalFilesDirs(null);
            if (files != null) {
                File file = context.getExternalFilesDir(Environment.getDataDirectory().getAbsolutePath());
                String pathInternal = "";
                if (file != null) {
                    pathInternal = file.getAbsolutePath();
                }
                String pack = "/Android/data/" + context.getPackageName();
                // From here the answer depends on the directory list: an array with no matching
                // entry leaves it false.
                found = false;

                for (File sd : files) {
                    if (sd != null) {
                        String str = sd.getAbsolutePath();
                        int index = str.indexOf(pack);
                        if (index != -1) {
                            String sdCardPath = str.substring(0, index);
                            final StatFs stat = new StatFs(sdCardPath);
                            if (!stat.equals(null)) {
                                final String sub = pathInternal.substring(0, Math.min(index, pathInternal.length()));
                                if (!sdCardPath.equals(sub)) {
                                    path = sdCardPath;
                                    found = true;
                                } else {
                                    // Each matching entry overwrites found, so the answer follows
                                    // the last match rather than any match.
                                    found = false;
                                }
                            }
                        }
                    }
                }
            } else {
                // A null directory list means no SD card, and the saved path is cleared below.
                found = false;
            }
            if (found) {
                sharedPref.editPreference(context.getString(R.string.str_externalSdCardPath), path);
            } else {
                sharedPref.editPreference(context.getString(R.string.str_externalSdCardPath), "");
            }
        } else {
            sharedPref.editPreference(context.getString(R.string.str_externalSdCardPath), path);
        }
        return found;
    }
}
