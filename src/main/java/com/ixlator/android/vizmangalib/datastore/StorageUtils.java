package com.ixlator.android.vizmangalib.datastore;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * The storage of downloaded manga: one folder per manga in the app's external files folder.
 */
public final class StorageUtils {

	/**
	 * Writable needs the storage mounted; readable also accepts it mounted read-only.
	 */
	public static boolean isExternalStorageAvailable(boolean write) {
		String state = Environment.getExternalStorageState();
		if (write) {
			return Environment.MEDIA_MOUNTED.equals(state);
		}
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	public static String getMangaDirPath(Context context, String mangaId) {
		// The folder name comes from PageCache.getDirectoryName, under the app's external files
		// folder.
		return new File(context.getExternalFilesDir(null), PageCache.getDirectoryName(context, mangaId)).getAbsolutePath();
	}

	/**
	 * True when the manga's folder holds at least one file.
	 */
	public static boolean mangaExists(Context context, String mangaId) {
		String[] files = new File(getMangaDirPath(context, mangaId)).list();
		// list() returns null when the folder is missing or is not a directory. An empty folder
		// counts as no manga.
		return files != null && files.length > 0;
	}

	/**
	 * Removes the manga's files and its folder.
	 */
	public static void deleteMangaFiles(Context context, String mangaId) {
		File dir = new File(getMangaDirPath(context, mangaId));
		File[] files = dir.listFiles();
		if (files != null) {
			// Only direct entries are removed, and the delete results are not checked. A non-empty
			// subfolder stays, and so does the folder holding it. A missing folder does nothing.
			for (File file : files) {
				file.delete();
			}
		}
		dir.delete();
	}
}
