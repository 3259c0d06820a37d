/*
 * Offers console and warning logging, whole-file text reads and writes, and file operations.
 * Copying, removing and directory creation all go through execShell, which runs one external
 * command and waits for it.
 */
package com.pt.theme;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Logger;

public class Utils {

	public static void log(String msg) {
		System.out.println(msg);
	}

	public static void error(String msg) {
		Logger.getGlobal().warning(msg);
	}

	/**
	 * Returns true only when the whole content was written; null arguments, a directory target or
	 * an IOException give false.
	 */
	public static boolean writeFile(String content, File file) {

		if (content == null || file == null || file.isDirectory()) {
			return false;
		}

		FileWriter writer = null;

		try {
			writer = new FileWriter(file);
			writer.write(content);
			writer.flush();
			writer.close();
			return true;
		} catch (IOException e) {
		}
		return false;
	}

	public static String readFile(File file) {

		String resultStr = null;
		if (file != null && !file.isDirectory()) {
			try {
				// Lines are concatenated without separators; a read failure returns whatever was
				// read so far, while a null or directory file returns null.
				resultStr = "";
				FileReader reader = new FileReader(file);
				BufferedReader bReader = new BufferedReader(reader);
				String line = bReader.readLine();
				while (line != null) {
					resultStr += line;
					line = bReader.readLine();
				}
				bReader.close();
				reader.close();

			} catch (Exception e) {
				e.printStackTrace();
				Utils.log("读取[" + file.getName() + "]失败！");
			}
		}

		return resultStr;
	}

	public static void execShell(String command) {
		try {
			// The command is split on whitespace and run directly without a shell, so a path
			// containing spaces becomes separate arguments.
			Process process = new ProcessBuilder(command.split("\\s+")).redirectErrorStream(true).start();
			// 读完子进程的输出，否则输出较多时子进程会阻塞
			InputStream in = process.getInputStream();
			byte[] buffer = new byte[8192];
			while (in.read(buffer) != -1) {
			}
			process.waitFor();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies recursively and overwrites existing targets.
	 */
	public static void copy(String src, String dest) {
		Utils.execShell("cp -rf " + src + " " + dest);
	}

	public static void remove(String src) {
		Utils.execShell("rm -rf " + src);
	}

	public static void mkDir(String src) {
		// The parent directory must already exist, because no -p flag is passed.
		Utils.execShell("mkdir " + src);
	}
}
