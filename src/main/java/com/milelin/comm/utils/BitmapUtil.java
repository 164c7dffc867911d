/*
 * Static helpers for Android bitmaps. They write JPEG or raw bytes to files, read image bounds
 * without decoding pixels, decode with a sample size chosen from a pixel or screen budget, rotate
 * pixel by pixel, and encode PNG to a byte array. The bounded loaders share one path:
 * getBitmapSize reads width and height, a ratio against the budget becomes inSampleSize, and
 * getResizedImageBitmap decodes the file with it. loadHighQuelityBitmap decodes at full ARGB_8888
 * quality and, on OutOfMemoryError, can fall back to loadFromFile, which takes that bounded path
 * with MaxLimitLoadBitmapPixels.
 */
package com.milelin.comm.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class BitmapUtil {

	/**
	 * Writes the bytes between the buffer's position and limit, and advances that position. Any
	 * existing content is replaced since append is false. Returns false only when an IOException
	 * occurs, after printing its trace.
	 */
	public static boolean saveImageByteBuffer(File file, ByteBuffer byteBuffer) {
		boolean result = false;
		try {
			try (
			FileOutputStream fileOutputStream = new FileOutputStream(file, false);) {
				FileChannel fileChannel = fileOutputStream.getChannel();
				fileChannel.write(byteBuffer);
				fileChannel.close();
			}
			result = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Writes the array as given, without decoding, so the bytes must already form a complete JPEG
	 * for the file to be a valid image; an existing file is overwritten.
	 */
	public static boolean saveJpegByte(final byte[] jpegData, String filePath) {
		boolean result = false;
		try {
			try (FileOutputStream fos = new FileOutputStream(filePath);) {
				fos.write(jpegData);
			}
			result = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Encodes at JPEG quality 90. A true result means the file was opened and closed without
	 * IOException; such exceptions are swallowed silently here, unlike in saveJpegByte.
	 */
	public static boolean saveJpgBitmap(Bitmap bitmap, File file) {
		if (bitmap == null || file == null) {
			return false;
		}
		boolean result = false;
		try {
			try (FileOutputStream fos = new FileOutputStream(file);) {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			}
			result = true;
		} catch (IOException e) {
		}
		return result;
	}

	public static boolean saveJpeg(Bitmap bitmap, String filename) {
		File file = new File(filename);
		boolean result = false;
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			result = true;
		} catch (FileNotFoundException e) {
		} finally {
			if (fos != null)
				try {
					fos.close();
				} catch (IOException e) {
				}
		}
		return result;
	}

	static public Bitmap converttoBitmap565(Bitmap source) {
		if (source == null) {
			return null;
		}
		Bitmap newBitmap = null;
		// Only a bitmap in another config is redrawn onto a new RGB_565 canvas. An RGB_565 source
		// is returned as the same object, so recycling the result also recycles the caller's
		// source.
		if (source.getConfig() != Bitmap.Config.RGB_565) {
			newBitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(newBitmap);
			canvas.drawBitmap(source, 0, 0, null);
		} else {
			newBitmap = source;
		}
		return newBitmap;
	}

	public static Point getBitmapSize(byte[] data) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// With inJustDecodeBounds the decoder fills outWidth and outHeight without allocating
		// pixels, so this stays cheap even for very large images.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		int imageHeight = options.outHeight;
		int imageWidth = options.outWidth;
		return new Point(imageWidth, imageHeight);
	}

	public static Point getBitmapSize(InputStream is) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// The stream is read from its current position and is neither reset nor closed here, so
		// the caller owns it and can't reuse it to decode the same image.
		BitmapFactory.decodeStream(is, null, options);
		int imageHeight = options.outHeight;
		int imageWidth = options.outWidth;
		return new Point(imageWidth, imageHeight);
	}

	/**
	 * Returns null when the file can't be opened; the stream is closed here in every case.
	 */
	public static Point getBitmapSize(String path) {
		File file = new File(path);
		Point point = null;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			point = getBitmapSize(fis);
		} catch (FileNotFoundException ex) {
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}
		}
		return point;
	}

	/**
	 * inSampleSize divides each side, so 2 decodes a 4000x3000 image as 2000x1500, a quarter of
	 * the pixels.
	 */
	public static Bitmap getResizedImageBitmap(InputStream is, int inSampleSize) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = inSampleSize;
		WsUtil.err("BitmapUtil decode resized bitmap,inSampleSize: " + inSampleSize);
		return BitmapFactory.decodeStream(is, null, options);
	}

	/**
	 * @param path
	 * @param inSampleSize
	 *            set to 1 is no resize
	 */
	public static Bitmap getResizedImageBitmap(String path, int inSampleSize) {
		File file = new File(path);
		Bitmap bitmap = null;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			bitmap = getResizedImageBitmap(fis, inSampleSize);
		} catch (FileNotFoundException ex) {
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}
		}
		return bitmap;
	}

	/**
	 * Pixel budget used by loadFromFile. It is public and not final, so any caller can change it
	 * for all later loads.
	 */
	public static int MaxLimitLoadBitmapPixels = 13107200;

	public static Bitmap getResizedImageBitmapWithLimitPixel(File file, int pixel) {
		if (file == null || !file.exists()) {
			return null;
		}
		Point point = getBitmapSize(file.getAbsolutePath());
		// The ratio is by pixel count, rounded up, but inSampleSize divides each side. For example,
		// 4000x3000 with a limit of 3,000,000 gives 4, which yields 1000x750 = 750,000 pixels. A
		// ratio of 1 or below gives 1, which decodes at full size.
		float scale = ((float) (point.x * point.y)) / pixel;
		int inSampleSize = (int) Math.ceil(scale);
		return getResizedImageBitmap(file.getAbsolutePath(), inSampleSize);
	}

	/**
	 * Estimates memory at 4 bytes per pixel and raises the divisor until the estimate fits. For
	 * 1000x1000 and a limit of 1,500,000 the estimate goes 4,000,000, then 2,000,000, then
	 * 1,333,333, so the result is 3. The divisor applies to total memory, not to each side.
	 */
	public static int downsampleLimitSize(Point point, int limitSize) {
		int memorySize = point.x * point.y * 4;
		int scale = 1;
		while (memorySize > limitSize) {
			scale++;
			memorySize = (point.x * point.y * 4) / scale;
		}
		return scale;
	}



	/**
	 * 从assets中获取图片
	 * 
	 * @param fileName
	 */
	public static Bitmap getImageFromAssetsFile(Context context, String fileName) {
		Bitmap image = null;
		// Try-with-resources closes the asset stream. A missing asset or an OutOfMemoryError
		// during decode leaves the result null.
		AssetManager am = context.getResources().getAssets();
		try (InputStream is = am.open(fileName)) {
			image = BitmapFactory.decodeStream(is);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (java.lang.OutOfMemoryError oom) {

		}
		return image;
	}
	
	
	/**
	 * 获得指定bitmap顺时针旋转90度后的bitmap
	 * 
	 * @param bmp
	 */
	public static Bitmap rotateDegree90(Bitmap bmp) {
		int width = bmp.getWidth(); // 原始图片宽
		int height = bmp.getHeight(); // 原始图片高
		try {
			Bitmap bmpRotated = Bitmap.createBitmap(height, width, Bitmap.Config.ARGB_8888);
			int x, y;
			for (x = 0; x < width; x++) {
				for (y = 0; y < height; y++) {
					// Source pixel (x, y) lands at column height-1-y, row x, so the bottom-left
					// corner becomes the top-left. Width and height swap, and the result is
					// ARGB_8888 whatever the source config.
					bmpRotated.setPixel(y, x, bmp.getPixel(x, height - 1 - y));
				}
			}
			return bmpRotated;
		} catch (java.lang.OutOfMemoryError oom) {
			WsUtil.onOutOfMemory();
		}
		return null;
	}
	
	public static Bitmap rotateDegree270(Bitmap b) {
		int w = b.getWidth();
		int h = b.getHeight();
		Bitmap dst = Bitmap.createBitmap(h, w, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < w; x++) {
			for (int y = 0; y < h; y++) {
				// Source (x, y) lands at column y, row w-1-x, so the top-right corner becomes the
				// top-left. Unlike rotateDegree90, this method catches no OutOfMemoryError.
				dst.setPixel(y, x, b.getPixel(w - 1 - x, y));
			}
		}
		return dst;
	}

	public static Bitmap rotateDegree180(Bitmap b) {
		int w = b.getWidth();
		int h = b.getHeight();
		Bitmap dst = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// Each target pixel reads the point mirrored in both axes, so (0, 0) takes (w-1,
				// h-1).
				dst.setPixel(x, y, b.getPixel(w - 1 - x, h - 1 - y));
			}
		}
		return dst;
	}
	
	
	/**
	 * 将bitmap压缩为PNG字节数组
	 * 
	 * @param bmp
	 * @param needRecycle
	 *            为true时压缩后回收bmp
	 */
	public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// PNG is lossless and ignores the quality of 100. Recycling must come after compress
		// because encoding needs the pixels.
		bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
		if (needRecycle) {
			bmp.recycle();
		}
		byte[] result = output.toByteArray();
		try {
			output.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	
	public static Bitmap Load(Activity act, Uri uri) {
		int screenWidth = DisplayUtil.getDisplayWidthPixels(act);
		int screenHeight = DisplayUtil.getDisplayHeightPixels(act);
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// The bounds pass consumes its stream, so a second stream is opened from the same Uri
			// for the real decode.
			InputStream boundsIn = act.getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(boundsIn, null, options);
			boundsIn.close();

			int totalHeight = options.outHeight;
			int totalWidth = options.outWidth;

			int yscale = (int) Math.ceil((float) totalHeight / screenHeight);
			int xscale = (int) Math.ceil((float) totalWidth / screenWidth);

			// The larger per-side ratio is used so that both sides fit the screen. For 4000x3000
			// on a 1080x1920 display, yscale = ceil(3000/1920) = 2 and xscale = ceil(4000/1080) =
			// 4, so inSampleSize is 4.
			if (yscale > xscale) {
				options.inSampleSize = yscale;
			} else {
				options.inSampleSize = xscale;
			}

			options.inJustDecodeBounds = false;
			InputStream in = act.getContentResolver().openInputStream(uri);
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
			in.close();
			return bitmap;

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	
	public final static int recommLimitPixelSize() {
		// 691,200 pixels.
		return 720 * 960;
	}

	public static Bitmap getResizedImageBitmapWithLimitPixelAndOptimize(File file, int pixel){
		if(file == null || !file.exists()){
			return null;
		}
		
		Point point = getBitmapSize(file.getAbsolutePath());
		float scale = ((float)(point.x * point.y)) / pixel;
		// Clamping keeps inSampleSize at least 1 when the pixel ratio is 0.
		if (scale < 1){
			scale = 1;
		}
		try{
			return getResizedImageBitmap(file.getAbsolutePath(), (int)Math.ceil(scale));
		}
		catch (java.lang.OutOfMemoryError e) {
			WsUtil.onOutOfMemory();
		}
		return null;
	}
	
	
	public static Bitmap loadFromFile(Context context, String filePath) {
		// For 8000x6000, which is 48,000,000 pixels, the ratio against the budget is about 3.66,
		// which gives inSampleSize 4.
		return getResizedImageBitmapWithLimitPixelAndOptimize(new File(filePath), MaxLimitLoadBitmapPixels);
	}
	
	public static int getSuitBitmapDecodeSampleSizeByScale(float scale) {
		return getBitmapDecodeSampleSizeByScale(scale);
	}
	
	public static int getBitmapDecodeSampleSizeByScale(float scale) {
		int bitmapDecodeSampleSize = 1;
		// The thresholds are squares of the sample sizes, so scale reads as an area ratio: size 2
		// cuts the pixel count by 4, and size 4 by 16. A scale of 10 falls between 4 and 16 and
		// gives 4; any scale above 16 is capped at 8.
		if (scale <= 1) {
			bitmapDecodeSampleSize = 1;
		} else if (scale <= 4) {
			bitmapDecodeSampleSize = 2;
		} else if (scale <= 16) {
			bitmapDecodeSampleSize = 4;
		} else {
			bitmapDecodeSampleSize = 8;
		}
		return bitmapDecodeSampleSize;
	}

	public static Bitmap loadHighQuelityBitmap(String filePath, Activity act) {
		return loadHighQuelityBitmap(filePath, act, false);
	}

	
	public static Bitmap loadHighQuelityBitmap(String filePath, Activity act, boolean mutable) {
		return loadHighQuelityBitmap(filePath, act, mutable, false);
	}
	
	/**
	 * optimize为true时，OOM后不再降低采样重新加载，直接返回null
	 */
	public static Bitmap loadHighQuelityBitmap(String filePath, Activity act, boolean mutable, boolean optimize) {
		Bitmap cursource = null;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inDither = false;
		// inScaled false stops density scaling, so the bitmap keeps the file's own pixel
		// dimensions.
		opts.inScaled = false;
		opts.inPurgeable = true;
		opts.inPreferredConfig = Bitmap.Config.ARGB_8888; // 高画质
		opts.inPreferQualityOverSpeed = true;
		opts.inMutable = mutable;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(filePath);
			cursource = BitmapFactory.decodeFileDescriptor(fis.getFD(), null, opts);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (java.lang.OutOfMemoryError oom) {
			WsUtil.onOutOfMemory();
			// Without optimize, the retry goes through loadFromFile, which samples down to
			// MaxLimitLoadBitmapPixels. Its result ignores mutable and is null if that decode also
			// runs out of memory.
			if (!optimize) {
				WsUtil.onOutOfMemory();
				cursource = loadFromFile(act, filePath);
			} else {
				cursource = null;
			}

		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
		return cursource;
	}
	
	
}
