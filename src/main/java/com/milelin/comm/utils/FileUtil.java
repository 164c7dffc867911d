package com.milelin.comm.utils;

import android.content.Context;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import com.google.common.base.Strings;
import com.milelin.qjxiuandr.beans.UserBean;
import com.milelin.qjxiuandr.beans.UserSetting;
import com.milelin.qjxiuandr.net.NetInterface;
import com.milelin.qjxiuandr.net.WxPayResp;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Random;

public class FileUtil {

    public static final String FILE_SCHEMA = "file://";

    public static final String AppDataExternalRootDirName = "qjxfiles";

    public static final String CACHE_DOWNLOAD_SUB_DIR = "video-res";

    public static final String APP_SHARE_FILE_NAME = "app-share";


    public static String getFilePathFromFileUrl(String fileUrl) {

        if (Strings.isNullOrEmpty(fileUrl) || fileUrl.length() <= FILE_SCHEMA.length()) {
            return "";
        } else {
            return fileUrl.substring(FILE_SCHEMA.length());
        }
    }

    public static String fileSchemaWarp(String filePath) {

        if (Strings.isNullOrEmpty(filePath)) {
            return "";
        } else {
            return FILE_SCHEMA + filePath;
        }
    }

    public static String getFileOrUrlExt(String urlOrFile) {
        // The Android call can return an empty string when no extension is found.
        return  Strings.isNullOrEmpty(urlOrFile) ? "" : MimeTypeMap.getFileExtensionFromUrl(urlOrFile);

    }

    /**
     * Shared generator for the numeric suffix of download names.
     */
    private static Random fileRandom = new Random();
    /**
     * The name is the seconds timestamp, a random number from 0 to 99999 and the URL's extension,
     * for example "yyyyMMdd.HHmmss.4821.mp4". The file is not created here, and the method returns
     * null when the download folder is unavailable.
     */
    public static File newUrlDownloadTmpFile(Context context, String url) {

        File dir = getApplicationDownloadDir(context);
        if (dir == null) {
            return null;
        }
        String fileName = DateUtil.formatAsFileYmdHms(Calendar.getInstance()) + "." + fileRandom.nextInt(100000);
        String ext = getFileOrUrlExt(url);
        return new File(dir, fileName + "." + ext);
    }

    public static File getApplicationDownloadDir(Context context) {
        return context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
    }


    /**
     * Creates the "qjxfiles" folder under the app's external Pictures folder if needed, and
     * returns null only when mkdirs fails.
     */
    public static File getApplicationSaveRootDir(Context context) {
        File picturesDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File dir = new File(picturesDir, AppDataExternalRootDirName);
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                return null;
            }
        }
        return dir;
    }

    /**
     * The name is always "app-share" plus the share image URL's extension, or "jpg" when none is
     * found, so each save replaces the previous image.
     */
    public static File getAppShareImageFile(Context context) {
        File dir = getApplicationSaveRootDir(context);
        if (dir == null) {
            return null;
        } else {
            String ext = MimeTypeMap.getFileExtensionFromUrl(NetInterface.getQjxAppShareImageUrl(context));
            ext = Strings.isNullOrEmpty(ext) ? "jpg" : ext;
            return new File(dir, APP_SHARE_FILE_NAME + "." + ext);
        }
    }

    //////////////////////persistenceFileForObject////////////////////////////////////////////////////////////////////

    public static void saveUserBeanToFile(UserBean b, Context c) {
        saveToFile(b, c, USER_BEAN_SAVE_FILE_NAME);
    }

    public static UserBean loadUserBeanFromFile(Context c) {
        // The cast assumes the file was written by saveUserBeanToFile; null means the file is
        // missing or could not be read.
        return (UserBean) loadFromFile(c, USER_BEAN_SAVE_FILE_NAME);
    }

    public static boolean deleteUserBeanFile(Context c) {
        File f = fileWithName(c, USER_BEAN_SAVE_FILE_NAME);
        // Returns false both when there is no file and when deletion fails.
        return f.exists() && f.delete();
    }

    private static final String USER_BEAN_SAVE_FILE_NAME = "u.spl";




    public static void saveSettingBeanToFile(UserSetting b, Context c) {
        saveToFile(b, c, SETTING_BEAN_SAVE_FILE_NAME);
    }

    public static UserSetting loadSettingBeanFromFile(Context c) {
        return (UserSetting) loadFromFile(c, SETTING_BEAN_SAVE_FILE_NAME);
    }

    public static boolean deleteSettingBeanFile(Context c) {
        File f = fileWithName(c, SETTING_BEAN_SAVE_FILE_NAME);
        return f.exists() && f.delete();
    }

    private static final String SETTING_BEAN_SAVE_FILE_NAME = "setting.spl";




    public static void saveWxPayRespToFile(WxPayResp b, Context c) {
        saveToFile(b, c, WX_PAY_RESP_SAVE_FILE_NAME);
    }

    public static WxPayResp loadWxPayRespFromFile(Context c) {
        return (WxPayResp) loadFromFile(c, WX_PAY_RESP_SAVE_FILE_NAME);
    }

    private static final String WX_PAY_RESP_SAVE_FILE_NAME = "wxpay.spl";


    private static File fileWithName(Context c, String fileName) {
        // All persisted beans live directly in the app's private data folder, where other apps
        // cannot read them.
        return new File(c.getDataDir(), fileName);
    }

    /**
     * The object must be Serializable, otherwise writeObject throws and the error is only printed.
     * An existing file is truncated first, and the caller is never told whether the write
     * succeeded.
     */
    private static void saveToFile(Object dat, Context c, String fileName) {

        FileOutputStream fo = null;
        try {
            File f = fileWithName(c, fileName);
            fo = new FileOutputStream(f);
            ObjectOutputStream out = new ObjectOutputStream(fo);
            out.writeObject(dat);
            // Closing the object stream flushes its buffered serialized bytes; the close in
            // finally runs again on the already closed file stream, which does nothing.
            out.close();
            fo.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fo != null) {
                try {
                    fo.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static Object loadFromFile(Context c, String fileName) {
        Object r = null;
        FileInputStream fi = null;
        ObjectInputStream in = null;
        try {
            File f = fileWithName(c, fileName);
            // A missing file returns null before any stream opens, the same result as a read or
            // class-resolution failure.
            if (! f.exists()) {
                return null;
            }
            fi = new FileInputStream(f);
            in = new ObjectInputStream(fi);
            r = in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (fi != null) {
                try {
                    fi.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return r;
    }

    /**
     * Each line gets a trailing "\n", so "a\r\nb" becomes "a\nb\n". Decoding uses the platform
     * default charset. On any error the text read so far is returned, which is empty if the file
     * could not be opened.
     */
    public static String readFromFile(String filePath) {

        StringBuilder content = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(Files.newInputStream(Paths.get(filePath))))) {
            String line;
            while ((line = reader.readLine()) != null) {
                content.append(line).append("\n");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return content.toString();
    }

    public static boolean writeToFile(String filePath, String content) {
        // FileWriter creates the file or truncates an existing one and encodes with the default
        // charset; false is returned only on IOException.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(filePath))){
            writer.write(content);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    // Method to delete a folder and all its contents
    public static void deleteDirectory(File directory) {
        // Depth-first: children are deleted before their folder, because a folder must be empty to
        // delete. A plain file is simply deleted, and individual delete results are ignored.
        if (directory.isDirectory()) {
            File[] files = directory.listFiles();
            if (files != null) {
                for (File f : files) {
                    deleteDirectory(f);
                }
            }
        }
        directory.delete();
    }

    public static String getFileMD5(String filePath) throws  NoSuchAlgorithmException, IOException {

      // The whole file is read into memory before hashing.
      MessageDigest md = MessageDigest.getInstance("MD5");
      byte[] data = md.digest(Files.readAllBytes(Paths.get(filePath)));
      StringBuilder b = new StringBuilder();
      for (byte x : data) {
          // "%02x" gives two lowercase hex digits per byte, with negative bytes taken as unsigned
          // (-1 becomes "ff"), so the result is always 32 characters.
          b.append(String.format("%02x", x));
      }
      return b.toString();
    }

    /**
     * Returns false without touching dest when src is missing; dest is overwritten, and read or
     * write errors reach the caller as IOException.
     */
    public static boolean fileCopy(File src, File dest) throws IOException {
        if (! src.exists()) {
            return false;
        }
        try (FileInputStream fi = new FileInputStream(src);
             FileOutputStream fo = new FileOutputStream(dest)) {
            byte[] data = new byte[1024];
            int n;
            while ((n = fi.read(data)) != -1) {
                fo.write(data, 0, n);
            }
        }
        return true;
    }
}
