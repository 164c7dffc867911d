/*
 * Packs a file or directory tree into a .tar.gz in two passes, and unpacks one back into a
 * directory. tarGZip writes a tar to tarFilePath through the recursive private overload. It then
 * streams that tar through GZIPOutputStream to gzFilePath and deletes the intermediate tar.
 * untarGZip reads the file, gzip and tar chain in one pass and writes each entry under the target
 * directory, skipping entries whose canonical path falls outside it.
 */
package com.milelin.comm.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;

/**
 * Note: Compress/Decompress Gz/Tar file
 *
 */
public class CompressUtil {

	/**
	 * Recurses depth-first and appends each directory's name and a separator to the prefix, so the
	 * archive is rooted at the given file's name: a directory a holding b/c.txt yields the entry
	 * a/b/c.txt. Directories get no entries of their own, so empty ones are not archived.
	 */
	private static boolean tarGZip(File file, TarArchiveOutputStream tOut, String path) {
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			if (files == null) {
				return false;
			}
			for (File subfile : files) {
				tarGZip(subfile, tOut, path + file.getName() + File.separator);
			}
		} else {
			FileInputStream fis = null;
			TarArchiveEntry tarEntry = null;
			try {
				fis = new FileInputStream(file);
				tarEntry = new TarArchiveEntry(path + file.getName());
				// The size is set before putArchiveEntry because the tar header that carries it
				// precedes the data.
				tarEntry.setSize(file.length());
				tOut.putArchiveEntry(tarEntry);
				int buffIndex = 0;
				byte[] bufferbyte = new byte[BUFF_SIZE];
				while ((buffIndex = fis.read(bufferbyte)) != -1) {
					tOut.write(bufferbyte, 0, buffIndex);
				}
				tOut.flush();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (fis != null) {
						fis.close();
					}
					// closeArchiveEntry runs only when an entry was created, so a file that fails
					// to open leaves no open entry behind.
					if (tarEntry != null) {
						tOut.closeArchiveEntry();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return true;
	}

	public static boolean tarGZip(File file, String tarFilePath, String gzFilePath) {
		// create tar first
		FileOutputStream fos = null;
		TarArchiveOutputStream tOut = null;
		try {
			// An existing file at tarFilePath is overwritten.
			fos = new FileOutputStream(tarFilePath);
			tOut = new TarArchiveOutputStream(fos);
			// Entry paths longer than 100 characters are written as POSIX long names.
			tOut.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
			tarGZip(file, tOut, "");
			tOut.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (tOut != null) {
					// tOut closes first so that its final records reach fos before fos is closed.
					tOut.close();
				}
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// create gzip from tar
		File tarFile = new File(tarFilePath);
		GZIPOutputStream gos = null;
		FileOutputStream gzFos = null;
		FileInputStream fis = null;
		try {
			gzFos = new FileOutputStream(gzFilePath);
			gos = new GZIPOutputStream(gzFos);
			fis = new FileInputStream(tarFile);
			byte[] buff = new byte[BUFF_SIZE];
			int buffIndex = 0;
			while ((buffIndex = fis.read(buff)) != -1) {
				gos.write(buff, 0, buffIndex);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
				if (gos != null) {
					// Closing writes the gzip trailer, which must happen before gzFos closes.
					gos.close();
				}
				if (gzFos != null) {
					gzFos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// The intermediate tar is removed once the gzip pass has run, so only gzFilePath remains.
		if (tarFile.exists()) {
			tarFile.delete();
		}
		return true;
	}

	/**
	 * One 1 KiB buffer size serves every copy loop in this class.
	 */
	private static final int BUFF_SIZE = 1024 * 1;

	/**
	 * 解压Gz和Tar 成文件夹
	 * 
	 * @param gzFile
	 *            gz文件
	 * @param untarFilePath
	 *            解压路径
	 * @return false when the archive can't be read to its end, e.g. a corrupt or truncated file
	 */
	@SuppressWarnings("resource")
	public static boolean untarGZip(File gzFile, String untarFilePath) {
		// 解压目标目录
		File file = new File(untarFilePath);
		// 目标文件不存在，或者不是文件夹，则创建
		if (!file.exists() || !file.isDirectory()) {
			file.mkdirs();
		}

		byte[] b = new byte[BUFF_SIZE];
		FileInputStream gzIn = null;
		GzipCompressorInputStream gzIpt = null;
		TarArchiveInputStream tin = null;
		try {
			gzIn = new FileInputStream(gzFile);
			gzIpt = new GzipCompressorInputStream(gzIn);
			tin = new TarArchiveInputStream(gzIpt);

			String destDirPath = file.getCanonicalPath();
			TarArchiveEntry te = null;
			// 针对tin中的每一个文件
			while ((te = tin.getNextTarEntry()) != null) {
				// Canonical paths resolve ".." and links. With target /data/out, the entry
				// ../x.txt becomes /data/x.txt and is skipped. Appending the separator keeps
				// /data/out2/f from passing as inside /data/out.
				File destFile = new File(untarFilePath + File.separator + te.getName());
				// 跳过解压到目标目录之外的条目
				String destFilePath = destFile.getCanonicalPath();
				if (!destFilePath.equals(destDirPath) && !destFilePath.startsWith(destDirPath + File.separator)) {
					continue;
				}
				if (te.isDirectory()) {// 是目录的话,创建目录，并跳出
					destFile.mkdirs();
					continue;
				} else {// 不是目录，先获取父目录，然后创建
					File dir = destFile.getParentFile();
					if (!dir.exists()) {
						dir.mkdirs();
					}
				}
				// Each entry's file is closed before the next getNextTarEntry call, and an
				// existing file at that path is overwritten.
				try (FileOutputStream fout = new FileOutputStream(destFile)) {
					int l = 0;
					// TarArchiveInputStream.read(byte[] b)方法被重写后，读到的是当前entry的内容
					while ((l = tin.read(b)) != -1) {
						fout.write(b, 0, l);
					}
					fout.flush();
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (gzIn != null) {
					gzIn.close();
				}
				if (tin != null) {
					tin.close();
				}
				if (gzIpt != null) {
					gzIpt.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return true;
	}

}
