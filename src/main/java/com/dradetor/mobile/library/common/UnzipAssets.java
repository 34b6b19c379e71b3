/*
 * Copies each entry of the named zip asset under outputDirectory, making folders as needed and
 * reading the whole asset in one pass.
 */
package com.dradetor.mobile.library.common;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks a zip from the app's assets into a folder.
 */
public class UnzipAssets {
	/**
	 * Files already there are kept unless isReWrite is true.
	 */
	public static void unZip(Context context, String assetName, String outputDirectory, boolean isReWrite) throws IOException {
		File target = new File(outputDirectory);
		try (ZipInputStream zip = new ZipInputStream(context.getAssets().open(assetName))) {
			ZipEntry entry;
			byte[] buffer = new byte[4096];
			while ((entry = zip.getNextEntry()) != null) {
				File file = new File(target, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				if (file.exists() && !isReWrite) {
					continue;
				}
				// A file entry can come before its folder's entry, or without one, so the parent
				// folders are made here.
				file.getParentFile().mkdirs();
				try (OutputStream out = new FileOutputStream(file)) {
					int read;
					// read returns -1 at the end of the current entry, not the end of the whole
					// zip.
					while ((read = zip.read(buffer)) != -1) {
						out.write(buffer, 0, read);
					}
				}
			}
		}
	}
}
