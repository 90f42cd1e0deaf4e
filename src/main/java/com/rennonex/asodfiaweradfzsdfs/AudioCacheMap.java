package com.rennonex.asodfiaweradfzsdfs;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.rennonex.asodfiaweradfzsdfs.CacheItem.CacheState;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The index of the audio cache: the items of the remote files, by URI. It travels to and from
 * AudioCacheSaver and AudioCacheLoader as a Parcelable, which is also the form they store it in.
 * The cached files are kept in the app's own directory on the external storage.
 */
public class AudioCacheMap implements CacheHelper, Parcelable {

	/** An index that holds nothing. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {

		public AudioCacheMap createFromParcel(Parcel in) {
			AudioCacheMap map = new AudioCacheMap();

			for (int count = in.readInt(); count > 0; count--) {
				String key = in.readString();
				CacheItem item = map.item(key);
				item.state = CacheState.valueOf(in.readString());
				item.downloaded = in.readInt() != 0;
				item.progress = in.readInt();
				item.path = in.readString();
			}

			return map;
		}

		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};

	private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
	private CacheListener listener;

	@Override
	public final CacheItem getItem(String fileName) {
		CacheItem item = items.get(fileName);
		return (item != null ? item : CacheItem.empty());
	}

	@Override
	public final CacheState getItemStatus(String fileName) {
		return getItem(fileName).state;
	}

	@Override
	public final boolean isCached(String fileName) {
		return getItem(fileName).downloaded;
	}

	/**
	 * The file is named after the URI's hash and its last path segment, so that two files of the
	 * same name from different places do not meet.
	 */
	@Override
	public final String getTargetPath(String fileName) {
		String name = Uri.parse(fileName).getLastPathSegment();
		return new File(getCacheDirectory(), Integer.toHexString(fileName.hashCode()) + (name != null ? "_" + name : "")).getPath();
	}

	@Override
	public final void setItemStatus(String key, CacheState state) {
		CacheItem item = item(key);

		if (item.state != state) {
			item.state = state;

			if (listener != null) {
				listener.onItemStatusChanged(key, state);
			}
		}
	}

	@Override
	public final void setItemProgress(String key, int progress) {
		item(key).progress = progress;
	}

	@Override
	public final void setItemStatusWithProgress(String key, int progress, CacheState status) {
		setItemProgress(key, progress);
		setItemStatus(key, status);
	}

	@Override
	public final String getItemFileName(String key) {
		return new File(getItemPath(key)).getName();
	}

	@Override
	public final String getItemPath(String key) {
		return getItem(key).path;
	}

	@Override
	public final boolean containsItem(String key) {
		return items.containsKey(key);
	}

	@Override
	public final String getCacheDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.rennonex.asodfiaweradfzsdfs/cache/audio").getPath();
	}

	@Override
	public final void setItemDownloaded(String key, boolean downloaded) {
		item(key).downloaded = downloaded;
	}

	@Override
	public final void setItemPath(String key, String path) {
		item(key).path = path;
	}

	@Override
	public final void setListener(CacheListener listener) {
		this.listener = listener;
	}

	/** The key's item, added to the index if it is not there yet. */
	private CacheItem item(String key) {
		CacheItem item = items.get(key);

		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}

		return item;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(items.size());

		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeString(entry.getKey());
			out.writeString(item.state.name());
			out.writeInt(item.downloaded ? 1 : 0);
			out.writeInt(item.progress);
			out.writeString(item.path);
		}
	}
}
