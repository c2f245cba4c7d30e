/*
 * Resolves, creates and prunes the app's storage directories, preferring external storage when
 * DeviceHelper reports it mounted and otherwise using the internal files directory.
 * getOrCreateAppFolder picks a per-app folder name under a shared external root and persists it in
 * the default SharedPreferences, so later calls reuse it. createExternalDirs builds that folder
 * with its two fixed subfolders and a package-named one. The getters rebuild this tree on demand
 * when their directory is missing. Path pieces, the preference key and a cleanup pattern all come
 * from a seven-entry string table built by XOR at class load.
 */
package cn.jpush.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;
import java.util.regex.Pattern;

public final class AppContext {

    /**
     * Index 2 is the external root prefix, 3 the preference key, 0 and 6 subfolder names, 1 the
     * cleanup regex, and 4 and 5 log prefixes.
     */
    private static final String[] strings;
    /**
     * Wrapped in File.separator on both sides; getStorageDir uses it under the internal files
     * directory when external storage is not mounted.
     */
    public static final String dirSegment;

    // Decodes the obfuscated string table with a five-value rolling XOR key
    static {
        String[] strings2 = new String[7];
        String[] encoded = { "", "", "", "", "", "", "" };
        for (int index = 0; index < encoded.length; index++) {
            char[] charArray = encoded[index].toCharArray();
            int length = charArray.length;
            int i = 0;
            do {
                int key;
                // Key chosen by position modulo 5; the same sequence is reused for dirSegment
                // below.
                switch (i % 5) {
                    case 0:
                        key = 55;
                        break;
                    case 1:
                        key = 54;
                        break;
                    case 2:
                        key = 5;
                        break;
                    case 3:
                        key = 16;
                        break;
                    default:
                        key = 49;
                        break;
                }
                charArray[i] = (char) (key ^ charArray[i]);
                i++;
            } while (length > i);
            strings2[index] = new String(charArray).intern();
        }
        strings = strings2;

        char[] sepChar = "".toCharArray();
        int sepLen = sepChar.length;
        int j = 0;
        do {
            int key;
            switch (j % 5) {
                case 0:
                    key = 55;
                    break;
                case 1:
                    key = 54;
                    break;
                case 2:
                    key = 5;
                    break;
                case 3:
                    key = 16;
                    break;
                default:
                    key = 49;
                    break;
            }
            sepChar[j] = (char) (key ^ sepChar[j]);
            j++;
        } while (sepLen > j);
        dirSegment = new StringBuilder().append(File.separator)
                .append(new String(sepChar).intern())
                .append(File.separator).toString();
    }

    /**
     * Creates only one directory level with mkdir, and returns the path whether or not creation
     * succeeded.
     */
    public static String getFilesSubdir(Context context, final String name) {
        final String dirPath = context.getFilesDir() + "" + name;
        final File fileSubDir = new File(dirPath);
        if (!fileSubDir.exists()) {
            fileSubDir.mkdir();
        }
        return dirPath + "";
    }

    /**
     * Null or empty input gives "". Otherwise a separator is appended unless the last separator
     * sits at index 0: "/sdcard" is returned unchanged, while "/sdcard/x" becomes "/sdcard/x/".
     */
    private static String normalizeDir(final String strDir) {
        String result;
        if (TextUtils.isEmpty(strDir)) {
            result = "";
        } else {
            result = strDir;
            if (result.lastIndexOf(File.separator) != 0) {
                result += File.separator;
            }
        }
        return result;
    }

    public static void createExternalDirs(Context context) {
        // With no mounted card nothing is created and the call is only logged.
        if (DeviceHelper.isSdCardMounted()) {
            final String folderName = getOrCreateAppFolder(context);
            final String externalRoot = Environment
                    .getExternalStorageDirectory().getAbsolutePath();
            // mkdirs also creates any missing parents, and an existing directory is left
            // untouched.
            File dir = new File(externalRoot + folderName);
            if (!dir.isDirectory()) {
                dir.mkdirs();
            }
            dir = new File(externalRoot + folderName + strings[6]);
            if (!dir.isDirectory()) {
                dir.mkdirs();
            }
            dir = new File(externalRoot + folderName + strings[0]);
            if (!dir.isDirectory()) {
                dir.mkdirs();
            }
            dir = new File(externalRoot + folderName + File.separator
                    + context.getPackageName());
            if (!dir.isDirectory()) {
                dir.mkdirs();
            }
        } else {
            Logger.sync();
        }

    }

    /**
     * Recurses into subdirectories, then deletes the top entry. The returned flag reflects only
     * the top delete, so a child that could not be removed leaves it false. A null listing throws
     * inside the try, is logged, and gives false.
     */
    private static boolean deleteFileTree(File file) {
        boolean deleted = false;
        try {
            if (file.exists()) {
                if (file.isFile()) {
                    deleted = file.delete();
                } else {
                    final String[] names = file.list();
                    final int count = names.length;
                    for (int j = 0; j < count; ++j) {
                        final File child = new File(file,
                                names[j]);
                        if (child.isDirectory()) {
                            deleteFileTree(child);
                        } else {
                            child.delete();
                        }
                    }
                    deleted = file.delete();
                }
            }
        } catch (Exception e) {
            Logger.sync();
        }
        return deleted;
    }

    /**
     * Returns "" when not mounted. Otherwise it returns the app folder plus subfolder 6 with a
     * trailing separator, and rebuilds the whole tree first if that subfolder is missing.
     */
    public static String getExternalStorageDir(Context context) {
        String dir = "";
        if (DeviceHelper.isSdCardMounted()) {
            dir = normalizeDir(Environment.getExternalStorageDirectory()
                    .getAbsolutePath())
                    + getOrCreateAppFolder(context) + strings[6];
            File fileSubDir = new File(dir);
            if (!fileSubDir.isDirectory()) {
                createExternalDirs(context);
            }
            dir += File.separator;
        }
        return dir;
    }

    public static String getStorageDir(Context context, String name) {
        String dir = "";
        if (DeviceHelper.isSdCardMounted()) {
            // External layout: root, then table prefix 2, then package name, then name, with a
            // trailing separator.
            dir = Environment.getExternalStorageDirectory().getAbsolutePath()
                    + strings[2] + context.getPackageName()
                    + File.separator + name + File.separator;
            File file = new File(dir);
            if (!file.exists()) {
                file.mkdirs();
            }
        } else {
            // Internal fallback: before creating the subdirectory, the entry that FileComparator
            // sorts last is removed when the root holds more than 10 entries.
            final String dirRoot = context.getFilesDir() + dirSegment;
            final File dir2DeleteRoot = new File(dirRoot);
            if (dir2DeleteRoot.exists() && dir2DeleteRoot.isDirectory()) {
                final File[] list = dir2DeleteRoot.listFiles();
                // With 11 entries one is deleted per call, so an overfull root shrinks by at most
                // one per call.
                if (list.length > 10) {
                    Arrays.sort(list, new FileComparator());
                    deleteFileTree(list[list.length - 1]);
                }
            }
            final String dirPath = context.getFilesDir() + dirSegment
                    + name;
            final File fileSubDir = new File(dirPath);
            if (!fileSubDir.exists()) {
                fileSubDir.mkdirs();
            }
            // Unlike the external branch, this path has no trailing separator.
            return dirPath + "";
        }
        return dir;
    }

    /**
     * Same as getExternalStorageDir but for subfolder 0, and with no trailing separator added.
     */
    public static String getExternalCacheDir(Context context) {
        String strResult = "";
        if (DeviceHelper.isSdCardMounted()) {
            strResult = normalizeDir(Environment.getExternalStorageDirectory()
                    .getAbsolutePath())
                    + getOrCreateAppFolder(context) + strings[0];
            File fileDir = new File(strResult);
            if (!fileDir.isDirectory()) {
                createExternalDirs(context);
            }
            strResult += "";
        }
        return strResult;
    }

    /**
     * Removes each top-level entry of the internal files directory whose whole name matches regex
     * 1; the pattern is recompiled for every entry.
     */
    public static void cleanOldFiles(Context context) {
        final File[] oldFiles = context.getFilesDir().listFiles();
        for (File oldFile : oldFiles) {
            String fileName = oldFile.getName();
            boolean matches = !TextUtils.isEmpty(fileName)
                    && Pattern.compile(strings[1]).matcher(fileName).matches();
            if (matches) {
                FileUtil2.deleteRecursively(oldFile.getAbsolutePath());
            }
        }
    }

    /**
     * A stored non-empty preference value wins. Otherwise an existing directory under the root is
     * reused, or a new name is made from the first five characters of a random UUID. The result is
     * committed so every later call returns the same folder.
     */
    private static String getOrCreateAppFolder(Context context) {
        SharedPreferences preference = PreferenceManager
                .getDefaultSharedPreferences(context);
        final String folder = preference.getString(strings[3], "");
        if (!TextUtils.isEmpty(folder)) {
            return folder;
        }

        String appFolderToReturn = null;
        final String externalRoot = Environment.getExternalStorageDirectory()
                .getAbsolutePath();
        File rootFile = new File(externalRoot + strings[2]);
        boolean rootExists = rootFile.exists();
        if (rootExists) {
            final ArrayList<String> appFolders = new ArrayList<String>();
            final File[] dirs = rootFile.listFiles();
            // A null listing is treated as an empty one.
            for (File file : dirs != null ? dirs : new File[0]) {
                if (file.isDirectory()) {
                    appFolders.add(file.getName());
                    new StringBuilder(strings[5]).append(file.getName())
                            .toString();
                    Logger.init();
                }
            }
            final int size = appFolders.size();
            if (size > 0) {
                // Takes the middle entry: 5 folders give index 2, and 4 folders also give index 2.
                // The choice follows listFiles order, which File does not guarantee.
                final String appFolder = appFolders.get(size / 2);
                appFolderToReturn = strings[2] + appFolder;
            } else {
                appFolderToReturn = strings[2]
                        + UUID.randomUUID().toString().substring(0, 5);
            }

        } else {
            // Only the shared root is created here; the app folder itself is made later by
            // createExternalDirs.
            rootFile.mkdirs();
            appFolderToReturn = strings[2]
                    + UUID.randomUUID().toString().substring(0, 5);
        }
        new StringBuilder(strings[4]).append(appFolderToReturn).toString();
        Logger.reset();
        SharedPreferences.Editor editor = preference.edit();
        // commit writes synchronously, so the name is persisted before it is returned.
        editor.putString(strings[3], appFolderToReturn).commit();
        return appFolderToReturn;
    }

}
