/*
 * Creates a directory before returning a File inside it, and appends lines of text to a fixed log
 * file.
 */
package mpos.sdk.lib.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class FileUtil {
	
	public static File getFilePath(String strPath, String strFile) {
		File ret = null;

		FileUtil.makeRootDirectory(strPath);

		try {
			// The path is joined by plain concatenation, so strPath must end with a separator.
			ret = new File(strPath + strFile);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	public static void makeRootDirectory(String filePath) {

		File file = null;
		try {
			file = new File(filePath);
			if (!file.exists()) {
				// mkdir creates only the last level, and its result and any exception are ignored,
				// so a missing parent leaves the directory uncreated without notice.
				file.mkdir();
			}
		} catch (Exception e) {

		}
	}

	public static void appendLog(String text) {

		File logFile = new File("sdcard/MPOS_MP506/MPOS_log.txt");

		if (!logFile.exists()) {
			try {
				logFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// BufferedWriter for performance, true to set append to file flag
		try (BufferedWriter buf = new BufferedWriter(new FileWriter(logFile,
				true))) {
			// Closing the writer at the end of the try block flushes it, so each call writes its
			// line before returning.
			buf.append(text);
			buf.newLine();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
