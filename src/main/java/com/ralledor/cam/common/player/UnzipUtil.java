package com.ralledor.cam.common.player;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * <p>
 * 解压(减压)工具类
 * </p>
 */
public class UnzipUtil {
	private static final int BUFFER_SIZE = 4096;

	/**
	 * <pre>
	 * 解压zip到指定的路径
	 * </pre>
	 */
	public static void unzip(String zipfilePath, String destDirectory)
			throws IOException {
		File file = new File(destDirectory);
		if (!file.exists()) {
			file.mkdirs();
		}
		// The path is made canonical and ends in a separator, so the prefix test below matches
		// only paths inside the directory. Without the separator, "/out" would also accept
		// "/outside/x".
		String destPath = file.getCanonicalPath();
		if (!destPath.endsWith(File.separator)) {
			destPath = destPath + File.separator;
		}
		ZipInputStream zipIn = new ZipInputStream(new FileInputStream(zipfilePath));
		ZipEntry entry = zipIn.getNextEntry();
		// iterates over entries in the zip file
		while (entry != null) {
			String filePath = destDirectory + File.separator + entry.getName();
			// skip entries that would land outside the destination directory
			if (!new File(filePath).getCanonicalPath().startsWith(destPath)) {
				zipIn.closeEntry();
				entry = zipIn.getNextEntry();
				continue;
			}
			if (!entry.isDirectory()) {
				// if the entry is a file, extracts it, making folders that the archive does not list
				new File(filePath).getParentFile().mkdirs();
				extractFile(zipIn, filePath);
			} else {
				// if the entry is a directory, make the directory
				File dir = new File(filePath);
				dir.mkdirs();
			}
			zipIn.closeEntry();
			entry = zipIn.getNextEntry();
		}
		zipIn.close();
	}
	
	/**
	 * <pre>
	 * 提取zip中指定文件
	 * </pre>
	 */
	public static void extractFile(String zipfilePath, String fileName, String destDirectory) throws IOException {
		ZipInputStream zipIn;
		zipIn = new ZipInputStream(new FileInputStream(zipfilePath));
		ZipEntry entry = zipIn.getNextEntry();
		// iterates over entries in the zip file
		while (entry != null) {
			// Only the first entry whose full name matches is extracted. If none matches, nothing
			// is written and no error is raised.
			if (!entry.isDirectory() && fileName.equals(entry.getName())) {
				String fileName_sub = entry.getName(); 
				// Keeps only the last path segment, so "a/b/c.txt" lands as "c.txt" directly in
				// destDirectory.
				// Entry names always separate folders with '/'.
				int lastIndexOf = fileName_sub.lastIndexOf('/');
				if (lastIndexOf > -1) {
					fileName_sub = fileName_sub.substring(lastIndexOf + 1, fileName_sub.length());
				}
				String filePath = destDirectory + File.separator + fileName_sub;
				extractFile(zipIn, filePath);
				break;
			} else {
				zipIn.closeEntry();
				entry = zipIn.getNextEntry();
			}
		}
		zipIn.close();
	}
	
	/**
	 * <pre>
	 * Extracts a zip file entry.
	 * </pre>
	 */
	private static void extractFile(ZipInputStream zipIn, String filePath)
			throws IOException {
		// An existing file at this path is overwritten.
		BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(
				filePath));
		byte[] bytesIn = new byte[BUFFER_SIZE];
		int read = 0;
		while ((read = zipIn.read(bytesIn)) != -1) {
			bos.write(bytesIn, 0, read);
		}
		bos.close();
	}
}
