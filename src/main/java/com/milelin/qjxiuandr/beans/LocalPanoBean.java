/*
 * Maps one panorama's directory on disk onto the metadata inherited from LocalPanoInfo. Constant
 * file names locate the info, stitch and use-time json files, the normal and HD stitched images,
 * six cube faces per resolution, the thumbnail and the shoot, prep and tmp subdirectories, which
 * are created on first request. createLocalPanoBean starts a bean for a new directory, and
 * loadLocalPanoBean reads pano-info.json, attaches the directory and fills stitchSuccess and
 * shootEndTime when the stored json lacks them. When the info file is missing or unparsable, the
 * loader can instead rebuild a minimal bean from the jpg files in the shoot directory.
 */
package com.milelin.qjxiuandr.beans;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.common.base.Strings;
import com.milelin.comm.utils.BitmapUtil;
import com.milelin.comm.utils.FileUtil;
import com.milelin.comm.utils.JsonUtil;
import com.milelin.comm.utils.PanoUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Objects;

/**
 * 本地全景模型类
 * 修改类时注意同时修正 LocalPanoInfo类
 */
public class LocalPanoBean extends LocalPanoInfo {

    /**
     * Face suffixes substituted into a cube pattern; checkPanoCubeFileExist requires all six.
     */
    private static final String[] CUBE_SIDES = new String[] {"l", "f", "r", "b", "u", "d"};

    private static final String PANO_INFO_FILE_NAME = "pano-info.json";
    private static final String STITCH_INFO_FILE_NAME = "stitch-info.json";
    private static final String USE_TIME_FILE_NAME = "use-time.json";
    private static final String PANO_FILE_NAME = "pano.jpg";
    /**
     * The %s is left in place so callers substitute a face, e.g. cube_%s.jpg becomes cube_f.jpg.
     */
    private static final String CUBE_PANO_FILE_NAME = "cube_%s.jpg";
    private static final String PANO_HD_FILE_NAME = "pano_hd.jpg";
    private static final String CUBE_HD_PANO_FILE_NAME = "cube_hd_%s.jpg";
    private static final String PANO_THUMB_FILE_NAME = "pano_thumb.jpg";

    private static final String SHOOT_SUB_DIR = "shoot";
    private static final String PRE_PROCESS_SUB_DIR = "prep";
    private static final String INTERMEDIA_SUB_DIR = "tmp";

    /**
     * Pixel limit handed to the resize step when building the thumbnail.
     */
    private static final int THUMB_PIXELS = 1200000;

    /**
     * 全景原片目录名
     */
    private String panoDirName;

    /**
     * 全景原片目录
     */
    private File panoDir;

    /**
     * 缩略图.jpg
     */
    public File getPanoThumbFile() {
        return new File(panoDir, PANO_THUMB_FILE_NAME);
    }

    public String getPanoDirName() {
        return panoDirName;
    }

    public File getPanoDir() {
        return panoDir;
    }

    /**
     * Any res other than PANO_RESOLUTION_HIGH, including OLD_PANO_RESOLUTION, maps to the normal
     * pano.jpg.
     */
    public File getPanoFile(int res) {
        if(Objects.equals(res, PANO_RESOLUTION_HIGH))
            return new File(panoDir, PANO_HD_FILE_NAME);
        else
            return new File(panoDir, PANO_FILE_NAME);
    }

    /**
     * A null or 0 mode gives false; only 1 counts as a 720 shoot.
     */
    public boolean is720ShootPano() {
        return Objects.equals(getIs720Mode(), 1);
    }

    public boolean isPanoGenedHdDst() {
        return getPanoFile(PANO_RESOLUTION_HIGH).exists();
    }

    /**
     * 根据查找优先级，返回存在的拼合图文件
     * @param hdPreResult 是否优先高清结果
     */
    public File getExistPanoOutFile(boolean hdPreResult) {
        // With hdPreResult true, HD is tried before normal; otherwise, or when neither exists, the
        // normal-first check runs. E.g. false with only the HD file present still returns the HD
        // file, and null comes back only when neither exists.
        File hdDstFile = getPanoFile(PANO_RESOLUTION_HIGH);
        File normalDstFile = getPanoFile(PANO_RESOLUTION_NORMAL);
        if(hdPreResult) {
            if (hdDstFile.exists()) {
                return hdDstFile;
            } else if (normalDstFile.exists()) {
                return normalDstFile;
            }
        }
        if(normalDstFile.exists()) {
            return normalDstFile;
        } else if (hdDstFile.exists()) {
            return hdDstFile;
        }
        return null;
    }

    /**
     * 根据查找优先级，返回存在的cube图模板
     * @param hdPreResult 是否优先高清结果
     */
    public String getExistPanoCubeOutPattern(boolean hdPreResult) {

        // Same priority as getExistPanoOutFile, but a resolution counts only when all six of its
        // faces exist.
        String hdPath = getCubePanoFilePlaceholderPath(PANO_RESOLUTION_HIGH);
        String normalPath = getCubePanoFilePlaceholderPath(PANO_RESOLUTION_NORMAL);
        if(hdPreResult) {
            if(checkPanoCubeFileExist(hdPath))
                return hdPath;
            else if(checkPanoCubeFileExist(normalPath))
                return normalPath;
        }
        if(checkPanoCubeFileExist(normalPath))
            return normalPath;
        else if(checkPanoCubeFileExist(hdPath))
            return hdPath;

        return null;
    }

    /**
     * Returns an absolute path still holding %s, ready for checkPanoCubeFileExist or a per-face
     * substitution.
     */
    public String getCubePanoFilePlaceholderPath(int res) {
        if(Objects.equals(res, PANO_RESOLUTION_HIGH))
            return new File(panoDir, CUBE_HD_PANO_FILE_NAME).getAbsolutePath();
        else
            return new File(panoDir, CUBE_PANO_FILE_NAME).getAbsolutePath();
    }

    public File getPanoInfoFile() {
        return new File(panoDir, PANO_INFO_FILE_NAME);
    }

    public File getStitchInfoFile() {
        return new File(panoDir, STITCH_INFO_FILE_NAME);
    }

    public File getUseTimeDumpFile() {
        return new File(panoDir, USE_TIME_FILE_NAME);
    }

    /**
     * Created on demand; null means the directory was absent and mkdirs failed.
     */
    public File getShootDir() {
        File dir = new File(panoDir, SHOOT_SUB_DIR);
        if(!dir.exists()) {
            if(!dir.mkdirs())
                return null;
        }
        return dir;
    }

    public File getShootFileWithIdx(int idx) {
        File dir = getShootDir();
        // Zero-padded to two digits, so idx 3 gives 03.jpg and idx 123 gives 123.jpg; the file
        // itself is not created.
        String fname = String.format("%02d.jpg", idx);
        return new File(dir, fname);
    }

    public File getIntermediaDir() {
        File dir = new File(panoDir, INTERMEDIA_SUB_DIR);
        if(!dir.exists()) {
            if(!dir.mkdirs())
                return null;
        }
        return dir;
    }

    public File getPreProcessDir() {
        File dir = new File(panoDir, PRE_PROCESS_SUB_DIR);
        if(!dir.exists()) {
            if(!dir.mkdirs())
                return null;
        }
        return dir;
    }

    /**
     * 检查cube是否存在
     * @param pathPattern 含 %s 占位的路径模板
     */
    public static boolean checkPanoCubeFileExist(String pathPattern) {
        // A null or empty pattern counts as missing.
        if(Strings.isNullOrEmpty(pathPattern))
            return false;
        for(String side : CUBE_SIDES) {
            // replaceAll takes a regex, but "%s" has no metacharacters and the face letters
            // contain no $ or backslash, so every %s is replaced literally.
            String path = pathPattern.replaceAll("%s", side);
            File f = new File(path);
            if(!f.exists())
                return false;
        }
        return true;
    }

    /**
     * 生成一个小图文件
     * @param overwrite 为 true 时即使缩略图已存在也重新生成
     */
    public boolean generatePanoThumbFile(boolean overwrite) {

        // The normal image is preferred as the source; with no stitched output at all it returns
        // false and never touches the thumbnail.
        File srcFile = getExistPanoOutFile(false);
        if(srcFile == null)
            return false;

        File thumbFile = getPanoThumbFile();
        // When not overwriting, an existing thumbnail counts as success without re-encoding.
        if(!overwrite) {
            if(thumbFile.exists())
                return true;
        }

        Bitmap bitmap = BitmapUtil.getResizedImageBitmapWithLimitPixelAndOptimize(srcFile, THUMB_PIXELS);
        return BitmapUtil.saveJpgBitmap(bitmap, thumbFile);
    }

    /**
     * 将该类数据转成json文件,保存于全景目录
     */
    public boolean savePanoInfoToFile() {
        // The json comes from getJsonString, so this subclass's fields are written too.
        String js = getJsonString();
        return FileUtil.writeToFile(getPanoInfoFile().getAbsolutePath(), js);
    }

    /**
     * 从文件中加载
     */
    private static LocalPanoBean loadPanoInfoFromInfoFile(File file) {
        String js = FileUtil.readFromFile(file.getAbsolutePath());
        return JsonUtil.getBeanFromJson(js, LocalPanoBean.class);
    }

    /**
     * 从拼接文件夹中尝试加载
     * @param recoverFromStitchFail 信息文件缺失或解析失败时是否按拼合失败恢复
     */
    public static LocalPanoBean loadLocalPanoBean(Context context, String panoDirName, boolean recoverFromStitchFail) {
        // Resolving the directory creates it if absent, so loading an unknown name leaves an empty
        // directory behind.
        File panoDir = getPanoDirWithDirName(context, panoDirName);
        File infoFile = new File(panoDir, PANO_INFO_FILE_NAME);

        // The missing-file and parse-failure cases share one outcome: a rebuild from the shoot
        // photos, or null.
        if(!infoFile.exists()){
            //信息丢失
            if(recoverFromStitchFail) {
                return tryLoadStitchFailPanoBean(context, panoDirName);
            } else {
                return null;
            }
        }
        LocalPanoBean bean = loadPanoInfoFromInfoFile(infoFile);
        if(bean == null) {
            //信息解析失败
            if(recoverFromStitchFail) {
                return tryLoadStitchFailPanoBean(context, panoDirName);
            } else {
                return null;
            }
        }
        // Set after parsing so the bean points at the directory actually opened, whatever the json
        // held.
        bean.panoDirName = panoDirName;
        bean.panoDir = panoDir;

        //兼容默认值
        if(bean.getStitchSuccess() == null) {
            // For stored json without a stitch flag, the flag is inferred: 1 if either stitched
            // image exists, else 0.
            if(bean.isPanoFileExist())
                bean.setStitchSuccess(1);
            else
                bean.setStitchSuccess(0);
        }

        //兼容未曾赋值的拍摄结束时间
        if(bean.getShootEndTime() == null) {
            // isStitchFail is false only when stitchSuccess is 1 and an output exists, so the else
            // branch always finds a file; failed shoots take the shoot directory's modification
            // time instead.
            if(bean.isStitchFail()) {
                //拼合失败 取文件夹更新时间
                bean.setShootEndTime(bean.getShootDir().lastModified());
            } else {
                //拼合成功 查找拼合结果文件
                bean.setShootEndTime(bean.getExistPanoOutFile(true).lastModified());
            }
        }

        return bean;
    }

    /**
     * Nothing is written except the directory; the name starts as the directory name and the
     * version as CUR_PANO_VERSION.
     */
    public static LocalPanoBean createLocalPanoBean(Context context, String panoDirName, float shootRotateStandardDegree) {
        File panoDir = getPanoDirWithDirName(context, panoDirName);
        LocalPanoBean bean = new LocalPanoBean();
        bean.panoDirName = panoDirName;
        bean.setName(panoDirName);
        bean.panoDir = panoDir;
        bean.setPanoVersion(CUR_PANO_VERSION);
        bean.setShootRotateStandardDegree(shootRotateStandardDegree);
        return bean;
    }

    /**
     * 拼合失败的创建
     */
    private static LocalPanoBean tryLoadStitchFailPanoBean(Context context, String panoDirName) {
        // Starts from a fresh bean with the fixed standard degree shown, so every field not set
        // below keeps its default.
        LocalPanoBean bean = createLocalPanoBean(context, panoDirName, -23f);
        File shootDir = bean.getShootDir();
        // Only names ending in lowercase .jpg are counted.
        String[] shootFs = shootDir.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                if (filename.endsWith(".jpg")) return true;
                return false;
            }
        });
        // list returns null when the directory cannot be read; zero or one photo also gives up,
        // e.g. a lone 00.jpg yields null, while 00.jpg and 01.jpg yield a bean with shootCount 2.
        if(shootFs == null || shootFs.length <= 1){
            //照片不足两张，不必恢复
            return null;
        }

        // The count is the number of jpg names found, not the highest index.
        bean.setShootCount(shootFs.length);//照片数量
        bean.setName(panoDirName);
        bean.setStitchSuccess(0);//未拼合
        bean.setIsRound(0);
        bean.setShootEndTime(shootDir.lastModified());// 拍摄目录最后修改时间
        return bean;
    }

    /**
     * Returns null when the directory is missing and cannot be created.
     */
    private static File getPanoDirWithDirName(Context context, String panoDirName) {
        File rootSave = PanoUtil.getLocalPanoSaveRootDir(context);
        File panoDir = new File(rootSave, panoDirName);
        if(!panoDir.exists()) {
            if(!panoDir.mkdirs())
                return null;
        }
        return panoDir;
    }

    /**
     * 拼接文件是否存在
     */
    public boolean isPanoFileExist() {
        return getExistPanoOutFile(true) != null;
    }

    /**
     * 是否拼接失败 或者 拼接文件不存在
     */
    public boolean isStitchFail() {
        // Fails when the flag is not 1, or when it is 1 but neither stitched image exists on disk.
        return !Objects.equals(getStitchSuccess(), 1) || !isPanoFileExist();
    }

    public boolean isReported() {
        return Objects.equals(getReported(), 1);
    }

    /**
     * Published only with a positive remote id; null or 0 means not published.
     */
    public boolean isPublished() {
        return getRemoteId() != null && getRemoteId() > 0;
    }

}
