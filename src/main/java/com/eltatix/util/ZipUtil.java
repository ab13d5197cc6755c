package com.eltatix.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Unpacks an emotion pack: its pictures go into the given (dot) folder, its relation.json into
 * the visible folder named by the pack id beside it, where EmotionUtil reads it.
 */
public class ZipUtil {

	private static final String TAG = "Wheel365--Ledi--" + ZipUtil.class.getSimpleName();

	public static boolean unzip(File zip, String folder, String goodsid) {
		File dir = new File(folder);
		// The folder for relation.json sits beside dir, not inside it.
		File relationDir = new File(dir.getParentFile(), goodsid);
		try {
			ZipFile zipFile = new ZipFile(zip);
			try {
				Enumeration<? extends ZipEntry> entries = zipFile.entries();
				while (entries.hasMoreElements()) {
					ZipEntry entry = entries.nextElement();
					String name = entry.getName();
					// Only a top-level entry named exactly relation.json goes there;
					// "x/relation.json" stays under dir.
					File out = name.equals("relation.json") ? new File(relationDir, name) : new File(dir, name);
					// Entries that would land outside the folders, e.g. "../x", are skipped.
					if (!out.getCanonicalPath().startsWith(dir.getParentFile().getCanonicalPath() + File.separator)) {
						continue;
					}
					if (entry.isDirectory()) {
						out.mkdirs();
						continue;
					}
					out.getParentFile().mkdirs();
					InputStream in = zipFile.getInputStream(entry);
					OutputStream os = new FileOutputStream(out);
					byte[] buffer = new byte[8192];
					int read;
					while ((read = in.read(buffer)) != -1) {
						os.write(buffer, 0, read);
					}
					os.close();
					in.close();
				}
			} finally {
				// Closed whether or not an entry fails.
				zipFile.close();
			}
			return true;
		} catch (IOException e) {
			CommonUtil.debug(TAG, "unzip " + zip + ": " + e);
			// Files written before the error stay on disk.
			return false;
		}
	}
}
