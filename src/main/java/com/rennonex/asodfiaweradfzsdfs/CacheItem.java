/*
 * Holds one index entry as plain public fields that the cache and the screens read and write in
 * place; a new item's defaults are already the unknown-file item, so empty() needs no setup of its
 * own.
 */
package com.rennonex.asodfiaweradfzsdfs;

/**
 * One entry of the audio cache's index: the state of a remote file, whether it has been
 * downloaded into the cache, the playback progress kept for it and the path of its cached copy.
 */
public class CacheItem {

	/**
	 * The states of an item: those of its download (QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED,
	 * ERROR, READY once it is in the cache) and those that the screens give it while it plays.
	 */
	public enum CacheState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
	}

	/** The item's state; NONE for an item that the cache does not know. */
	public CacheState state = CacheState.NONE;

	/** True while the item's file is in the cache. */
	public boolean downloaded;

	/** The playback progress kept for the item. */
	public int progress;

	/** The path of the item's cached copy, or "" if it has none. */
	public String path = "";

	/**
	 * An item for a file that the cache does not know: state NONE, not downloaded, no path.
	 */
	public static CacheItem empty() {
		// Each call makes a new object, so a caller that changes the item it got touches no other
		// item.
		return new CacheItem();
	}
}
