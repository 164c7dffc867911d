/*
 * Builds the folder layout and file names for shooting and stitching panoramas, all under a
 * "qjxfiles" folder in the app's external Pictures directory. Each folder getter builds on
 * getApplicationSaveRootDir, creates its folder on demand and returns null when mkdirs fails; the
 * shot, panorama and cube getters also return null when external storage is not mounted.
 * getOutputFile names a stitched result by time and index, and the config and preview getters
 * derive sibling .txt and _preview.jpg paths from that result after stripping the cube "_%s"
 * placeholder.
 */
package com.milelin.qjxiuandr.shoot;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.util.Calendar;

public class DefaultStitcherFolderConfig implements StitcherFolderConfig {

    /**
     * Subfolder names under the save root; the dot-prefixed ones are hidden from ordinary
     * directory listings.
     */
    public final static String AppData_SubIntermediaName = ".intermedia";
    public final static String AppDataExternal_SubShootDirName = "shoots";

    public final static String AppDataExternal_SubPanoDirName = "panos";

    public final static String AppDataExternal_CubeSubPanoDirName = "cubepanos";

    /**
     * Prefix that starts every name produced by getOutputFile.
     */
    public final static String PanosFilePrefix = "qjx_";

    public final static String AppDataExternal_SubAssetsDirName = ".qjxassets";

    /**
     * An existing folder is returned as is; null comes back only when mkdirs fails.
     */
    public static File getApplicationSaveRootDir(Context context) {
        File picdir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File appdir = new File(picdir, "qjxfiles");
        if (!appdir.exists()) {
            if (!appdir.mkdirs()) {
                return null;
            }
        }
        return appdir;
    }

    public static File getLocalShootSaveDir(Context context) {
        // Any storage state other than MEDIA_MOUNTED, such as read-only or removed, yields null
        // before any folder is touched.
        if (TextUtils.equals(Environment.getExternalStorageState(), Environment.MEDIA_MOUNTED)) {
            File appdir = getApplicationSaveRootDir(context);

            File shotSavedir = new File(appdir, AppDataExternal_SubShootDirName);
            if (!shotSavedir.exists()) {
                if (!shotSavedir.mkdirs()) {
                    return null;
                }
            }
            return shotSavedir;
        }
        return null;
    }

    public static File getLocalPanoSaveDir(Context context) {
        if (TextUtils.equals(Environment.getExternalStorageState(), Environment.MEDIA_MOUNTED)) {
            File appdir = getApplicationSaveRootDir(context);

            File panodir = new File(appdir, AppDataExternal_SubPanoDirName);
            if (!panodir.exists()) {
                if (!panodir.mkdirs()) {
                    return null;
                }
            }
            return panodir;
        }
        return null;
    }

    @Override
    public File saveFileWithIdx(Context context, int idx) {
        File saveDir = getLocalShootSaveDir(context);
        return new File(saveDir, idx + ".jpg");
    }

    /**
     * Same mount check and create-on-demand steps as the panorama folder, for the "cubepanos"
     * subfolder that getOutputFile picks for outtype 1.
     */
    public static File getLocalCubePanoSaveDir(Context context) {
        if (TextUtils.equals(Environment.getExternalStorageState(), Environment.MEDIA_MOUNTED)) {

            File appdir = getApplicationSaveRootDir(context);

            File panodir = new File(appdir, AppDataExternal_CubeSubPanoDirName);
            if (!panodir.exists()) {
                if (!panodir.mkdirs()) {
                    return null;
                }
            }
            return panodir;
        }
        return null;
    }

    @Override
    public void resetPrepareStitch() {

    }

    @Override
    public File getOutputFile(Context context, int idx, int outtype) {
        // Defaults to the panorama folder; any outtype other than 1 is treated as a flat panorama.
        File saveDir = getLocalPanoSaveDir(context);
        if (outtype == 1) {
            saveDir = getLocalCubePanoSaveDir(context);
        }
        Calendar calendar = Calendar.getInstance();
        // Calendar months are 0-based, hence the +1. Fields are not zero-padded, so 9:05:03 gives
        // "9.5.3". The resolution is one second, so two calls in the same second with the same idx
        // get the same name. The index follows the time, e.g. "qjx_2024-1-5_9.5.3.0" for idx 0.
        String timestamp = PanosFilePrefix + calendar.get(Calendar.YEAR) + "-" + (calendar.get(Calendar.MONTH) + 1) + "-" + calendar.get(Calendar.DATE) + "_" + calendar.get(Calendar.HOUR_OF_DAY) + "." + calendar.get(Calendar.MINUTE) + "." + calendar.get(Calendar.SECOND) + "." + idx;
        if ( outtype == 1 ) {
            // Cube names end in a literal "_%s" placeholder, after the index and right before the
            // extension, where the config and preview derivations strip it.
            timestamp = timestamp + "_%s";
        }
        return new File(saveDir, timestamp + ".jpg");
    }

    @Override
    public File getConfigFileWithOutputFile(File output, int outtype, int id) {
        if (output == null) {
            return null;
        }
        String absolutePath = output.getAbsolutePath();
        int dotIndex = absolutePath.lastIndexOf(".");
        String pathWithoutExt = absolutePath.substring(0, dotIndex);
        if ( pathWithoutExt.endsWith("_%s")) {
            int iend = pathWithoutExt.length() - 3;
            pathWithoutExt = pathWithoutExt.substring(0, iend);
        }
        return new File(pathWithoutExt + ".txt");
    }

    @Override
    public File getPreviewFileWithOutputFile(File file, int outtype, int id) {
        if (file == null) {
            return null;
        }
        String absolutePath = file.getAbsolutePath();
        int dotIndex = absolutePath.lastIndexOf(".");
        String pathWithoutExt = absolutePath.substring(0, dotIndex);
        if ( pathWithoutExt.endsWith("_%s")) {
            int iend = pathWithoutExt.length() - 3;
            pathWithoutExt = pathWithoutExt.substring(0, iend);
        }
        return new File(pathWithoutExt + "_preview" + ".jpg");
    }

    @Override
    public File getApplicationIntermediaDir(Context context) {
        File appdir = getApplicationSaveRootDir(context);
        File tmpdir = new File(appdir, AppData_SubIntermediaName);
        if (!tmpdir.exists()) {
            if (!tmpdir.mkdirs()) {
                return null;
            }
        }
        return tmpdir;
    }

    @Override
    public File getApplicationAssetsDir(Context context) {
        File appdir = getApplicationSaveRootDir(context);
        File assetsdir = new File(appdir, AppDataExternal_SubAssetsDirName);
        if (!assetsdir.exists()) {
            if (!assetsdir.mkdirs()) {
                return null;
            }
        }
        return assetsdir;
    }

}
