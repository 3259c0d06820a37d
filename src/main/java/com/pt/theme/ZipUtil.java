/*
 * Packs a directory tree into a zip archive: fileToZip checks the source and owns the output
 * stream, while addToZip recurses through subdirectories, writing one entry per regular file.
 */
package com.pt.theme;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtil {

	// 将目录下的所有文件压缩到zip文件，条目名为相对该目录的路径
	public static void fileToZip(String sourceFilePath, String zipFilePath) throws IOException {
		File source = new File(sourceFilePath);
		// Checked before the output stream opens, so a missing source leaves no zip file behind.
		if (!source.isDirectory()) {
			throw new IOException("目录不存在：" + sourceFilePath);
		}
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFilePath));
		try {
			addToZip(out, source, "");
		} finally {
			out.close();
		}
	}

	private static void addToZip(ZipOutputStream out, File dir, String prefix) throws IOException {
		File[] files = dir.listFiles();
		byte[] buffer = new byte[8192];
		for (File file : files) {
			String name = prefix + file.getName();
			if (file.isDirectory()) {
				// Subdirectories get no entry of their own; only their files appear, e.g. b.png
				// inside folder a becomes entry a/b.png.
				addToZip(out, file, name + "/");
				continue;
			}
			out.putNextEntry(new ZipEntry(name));
			FileInputStream in = new FileInputStream(file);
			try {
				int len;
				while ((len = in.read(buffer)) > 0) {
					out.write(buffer, 0, len);
				}
			} finally {
				in.close();
			}
			out.closeEntry();
		}
	}
}
