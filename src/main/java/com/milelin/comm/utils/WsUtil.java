/*
 * Static helpers shared across the app: logging under one tag, short toasts and server error text,
 * relative-age text, MD5 hex digests, stream and file copying, cache-size text, the clipboard, and
 * sharing or saving files. Sharing runs shareImage or shareMp4Video through shareFile, which turns
 * the file into a FileProvider content URI. Saving to the gallery runs saveImageFileToGallery or
 * saveVideoToGallery through saveToMediaStore, which inserts a media row and streams the file into
 * it with copyFile. The class holds no mutable state.
 */
package com.milelin.comm.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.milelin.qjxiuandr.R;
import com.milelin.qjxiuandr.net.NetResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Locale;

/**
 * Logging, toasts, files, sharing and device facts used across the app.
 */
public class WsUtil {

    /**
     * err, warn and info all log under this one tag, so filtering logcat on it shows all three
     * levels.
     */
    private static final String TAG = "qjx";

    /** Authority of the FileProvider declared in the manifest (res/xml/file_paths.xml). */
    public static final String FILE_PROVIDER_AUTHORITY = "com.milelin.qjxiuandr.fileprovider";

    /**
     * String.valueOf turns a null message into the text "null" before it reaches Log; warn and
     * info do the same.
     */
    public static void err(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void warn(String msg) {
        Log.w(TAG, String.valueOf(msg));
    }

    public static void info(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    /**
     * Logs under the app tag, then only asks the VM for a collection; System.gc does not guarantee
     * that any memory is freed.
     */
    public static void onOutOfMemory() {
        err("out of memory");
        System.gc();
    }

    public static void toastUser(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void toastUser(Context context, int textRes) {
        toastUser(context, context.getString(textRes));
    }

    /**
     * The server's message, or the unknown-error text when there is none.
     */
    public static String getErrorMsg(Context context, NetResult<?> netResult) {
        // A null result, and a result whose msg is null or "", both fall back to error_unknown.
        if (netResult == null || TextUtils.isEmpty(netResult.getMsg())) {
            return context.getString(R.string.error_unknown);
        }
        return netResult.getMsg();
    }

    public static void errorToast(Context context, NetResult<?> netResult) {
        toastUser(context, getErrorMsg(context, netResult));
    }

    /**
     * Relative age, with whole units floored. For example, 90 s gives "1" plus minute_pass, 7200 s
     * gives "2" plus hour_pass, and 200000 s gives "2" plus day_pass. A time of zero or below
     * gives "", and a future time counts as now.
     */
    public static String humanTimeShow(Context context, long dataTimeMillis) {
        if (dataTimeMillis <= 0) {
            return "";
        }
        // Whole seconds since the given time, truncated by integer division; a future time gives a
        // negative count, which the next check reports as now.
        long passSec = (Calendar.getInstance().getTimeInMillis() - dataTimeMillis) / 1000;
        // The bound is inclusive: exactly 60 s still reads as now, while 61 s gives 1 plus
        // minute_pass.
        if (passSec <= 60) {
            return context.getString(R.string.now);
        }
        if (passSec < 3600) {
            return passSec / 60 + context.getString(R.string.minute_pass);
        }
        // 86400 s is the first value reported in days; 86399 s gives 23 plus hour_pass.
        if (passSec < 24 * 60 * 60) {
            return passSec / 3600 + context.getString(R.string.hour_pass);
        }

        return passSec / (24 * 60 * 60) + context.getString(R.string.day_pass);
    }

    public static String getVersionName(Context context) {
        try {
            // Flags 0 asks only for basic package info; any failure, including the package not
            // being found, yields "".
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getSystemLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getDeviceInfo() {
        return Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE;
    }

    public static String md5(String text) {
        try {
            // The text is encoded as UTF-8 before hashing; MD5 yields 16 bytes, and each is
            // written as two lowercase hex digits (a negative byte such as -1 prints as ff), so
            // the result is always 32 characters.
            byte[] data = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder b = new StringBuilder();
            for (byte x : data) {
                b.append(String.format("%02x", x));
            }
            return b.toString();
        } catch (NoSuchAlgorithmException e) {
            // Rethrown unchecked, so callers declare nothing.
            throw new IllegalStateException(e);
        }
    }

    public static String md5LimitLength(String text, int length) {
        // Keeps the first length hex digits of the 32-character digest; length must be 0 to 32, or
        // substring throws StringIndexOutOfBoundsException.
        return md5(text).substring(0, length);
    }

    /**
     * Copies until read returns -1, writing only the n bytes each read filled; neither stream is
     * closed or flushed here, so the caller owns both.
     */
    public static void copyFile(InputStream is, OutputStream os) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        while ((n = is.read(buf)) != -1) {
            os.write(buf, 0, n);
        }
    }

    /**
     * Null when the file is missing or cannot be read.
     */
    public static String readFileToString(File file) {
        try {
            // Reads the whole file into memory at once and decodes it as UTF-8.
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    public static boolean writeStringToFile(String content, File file) {
        return FileUtil.writeToFile(file.getAbsolutePath(), content);
    }

    public static void deleteFile(File file) {
        FileUtil.deleteDirectory(file);
    }

    /**
     * listFiles gives null for a plain file or a directory that can't be listed, so that case
     * falls back to length; directories sum their children recursively, so an empty directory
     * counts 0.
     */
    private static long fileSize(File file) {
        File[] children = file.listFiles();
        if (children == null) {
            return file.length();
        }
        long size = 0;
        for (File f : children) {
            size += fileSize(f);
        }
        return size;
    }

    /**
     * The size of the app's cache dir, e.g. "1.20 MB".
     */
    public static String calcuCacheSize(Context context) {
        // formatFileSize picks the unit from the byte count and formats it for the Context's
        // locale.
        return Formatter.formatFileSize(context, fileSize(context.getCacheDir()));
    }

    public static boolean copyToClipboard(Context context, String text) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm == null) {
            return false;
        }
        // The clip label is the app name; the copied content is the plain text.
        cm.setPrimaryClip(ClipData.newPlainText(context.getString(R.string.app_name), text));
        return true;
    }

    public static void shareText(Context context, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // createChooser shows the system picker titled with the share string on each call, rather
        // than a remembered default app.
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.share)));
    }

    private static void shareFile(Context context, File file, String mimeType) {
        // getUriForFile throws IllegalArgumentException when the file lies outside the roots the
        // provider declares.
        Uri uri = FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, file);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // The receiving app can read the content URI only through this grant; without it, opening
        // EXTRA_STREAM fails for that app.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.share)));
    }

    public static void shareImage(Context context, File imageFile) {
        shareFile(context, imageFile, "image/*");
    }

    public static void shareMp4Video(Context context, File videoFile) {
        shareFile(context, videoFile, "video/mp4");
    }

    /**
     * Copies the file into the shared media store under the given display name.
     */
    private static boolean saveToMediaStore(Context context, Uri collection, File file, String name) {
        // Returns false before touching the media store when there is nothing to copy.
        if (file == null || !file.exists()) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        // The MIME type comes from the file's own extension, not from the name parameter, so the
        // display name and the stored type are set independently.
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(FileUtil.getFileOrUrlExt(file.getName())));
        // The media row is created first; a null URI means the store refused the insert.
        Uri uri = context.getContentResolver().insert(collection, values);
        if (uri == null) {
            return false;
        }
        // try-with-resources closes both streams even when copying fails, since copyFile itself
        // closes neither.
        try (InputStream is = new FileInputStream(file);
             OutputStream os = context.getContentResolver().openOutputStream(uri)) {
            copyFile(is, os);
            return true;
        } catch (IOException e) {
            // An I/O failure is logged and returned to the caller as false.
            err(e.getMessage());
            return false;
        }
    }

    public static boolean saveImageFileToGallery(Context context, File imageFile, String name) {
        return saveToMediaStore(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageFile, name);
    }

    public static boolean saveVideoToGallery(Context context, File videoFile, String name) {
        return saveToMediaStore(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoFile, name);
    }
}
