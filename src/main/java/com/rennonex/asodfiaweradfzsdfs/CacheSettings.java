/*
 * Gives the cache two fixed switches, both on, and the live mount state of external storage;
 * nothing is kept, so each call reads a constant or asks Environment afresh.
 */
package com.rennonex.asodfiaweradfzsdfs;

import android.os.Environment;

/**
 * The audio cache's settings, which are those of this build, and whether the storage that holds
 * the cached files can be written.
 */
public final class CacheSettings {

	/** Caching is on: items stay marked as downloaded while their files are in the cache. */
	private static final boolean CACHE_ENABLED = true;

	/** Downloads left queued are started again. */
	private static final boolean AUTO_DOWNLOAD_ENABLED = true;

	/**
	 * Only static methods are used, so the private constructor keeps the class from being
	 * instantiated.
	 */
	private CacheSettings() {
	}

	/**
	 * True if the external storage, which holds the cached files, is mounted for writing.
	 */
	public static boolean isStorageWritable() {
		// Storage mounted read-only reports a different state, so it counts as not writable.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * True if caching is on. The screens then keep an item marked as downloaded while its cached
	 * file exists; with caching off they mark every downloaded item as not downloaded.
	 */
	public static boolean isCacheEnabled() {
		return CACHE_ENABLED;
	}

	/**
	 * True if items that were left QUEUED are to be downloaded without being asked for again.
	 */
	public static boolean isAutoDownloadEnabled() {
		return AUTO_DOWNLOAD_ENABLED;
	}
}
