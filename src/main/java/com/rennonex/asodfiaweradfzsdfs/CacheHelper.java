package com.rennonex.asodfiaweradfzsdfs;

/**
 * An audio cache's index: for each remote file (its URI, the key), its state, whether it has been
 * downloaded, its playback progress and the path of its cached copy. The setters add an item for
 * a key that the index does not hold yet.
 */
public interface CacheHelper {

	/** The item of the given file, or an empty item if the index does not hold it. */
	CacheItem getItem(String fileName);

	/** The state of the given file's item, NONE if the index does not hold it. */
	CacheItem.CacheState getItemStatus(String fileName);

	/** True if the given file has been downloaded into the cache. */
	boolean isCached(String fileName);

	/** The path in the cache directory where the given file is to be downloaded. */
	String getTargetPath(String fileName);

	/** Sets the item's state; the listener hears of it when the state changes. */
	void setItemStatus(String key, CacheItem.CacheState state);

	/** Sets the playback progress kept for the item. */
	void setItemProgress(String key, int progress);

	/** Sets the item's progress and state together. */
	void setItemStatusWithProgress(String key, int progress, CacheItem.CacheState status);

	/** The name of the item's cached file, or "" if it has none. */
	String getItemFileName(String key);

	/** The path of the item's cached file, or "" if it has none. */
	String getItemPath(String key);

	/** True if the index holds an item for the key. */
	boolean containsItem(String key);

	/** The directory that holds the cached files. */
	String getCacheDirectory();

	/** Marks the item as downloaded into the cache, or as no longer there. */
	void setItemDownloaded(String key, boolean downloaded);

	/** Sets the path of the item's cached file. */
	void setItemPath(String key, String path);

	/** Sets the listener that hears of each change of an item's state (null for none). */
	void setListener(CacheListener listener);
}
