package com.rennonex.asodfiaweradfzsdfs;

/**
 * Told of every change of an item's state in an audio cache's index.
 */
public interface CacheListener {

	/**
	 * The item of the given file (its remote URI) has changed to the given state.
	 */
	void onItemStatusChanged(String fileName, CacheItem.CacheState state);
}
