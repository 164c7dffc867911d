/*
 * Supplies the folders and file paths for shooting and stitching: per-index shot files, stitched
 * outputs, and the config and preview files derived from them. SticherExecutor falls back to
 * DefaultStitcherFolderConfig when none is given.
 */
package com.milelin.qjxiuandr.shoot;

import android.content.Context;

import java.io.File;

public interface StitcherFolderConfig {

    File saveFileWithIdx(Context context, int idx);

    void resetPrepareStitch();


    /**
     * return output file
     *
     * @param out_panotype
     *            1: cube; 0: panorama
     */
    File getOutputFile(Context context, int idx, int out_panotype);

    File getConfigFileWithOutputFile(File output, int out_panotype, int idx);

    File getPreviewFileWithOutputFile(File file, int out_panotype, int idx);

    /**
     * return directory for intermediate stitching files
     */
    File getApplicationIntermediaDir(Context context);

    File getApplicationAssetsDir(Context context);

}
