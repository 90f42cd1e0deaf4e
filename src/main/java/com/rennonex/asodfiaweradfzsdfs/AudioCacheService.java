/*
 * Keeps one audio cache map in memory, answers cache queries from it, and runs separate worker
 * services to save, load and download, then listens to their result broadcasts. onStartCommand
 * turns action intents into saveCache, loadCache, download or deleteItem calls. Three inner
 * receivers accept a worker result only if its file name matches the job in flight, update the
 * map, and send the service's own AudioCache broadcasts. Switching caches is a save followed by a
 * load: pendingFileName holds the next file until the saver reports success, cancellation or
 * error. Every successful load replaces the map, so the status listener has to be attached again
 * each time.
 */
package com.rennonex.asodfiaweradfzsdfs;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.rennonex.asodfiaweradfzsdfs.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * Each CacheHelper method forwards to cacheMap and returns an empty default ("", false, NONE or
 * CacheItem.empty()) while the map is null, as it is after onDestroy.
 */
public class AudioCacheService extends Service implements CacheHelper {
	/**
	 * Set to null in onDestroy and replaced whenever the loader returns a map; saveCache casts it
	 * to AudioCacheMap, so it must always hold that concrete type.
	 */
	private CacheHelper cacheMap;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * loadingFileName and savingFileName mark the job in flight, with "" meaning none; a second
	 * request for the same name is dropped and results for other names are ignored. An empty
	 * loadedFileName means nothing has been loaded yet, and pendingFileName is the file to load
	 * once the current save ends.
	 */
	private String loadingFileName, loadedFileName = "", pendingFileName = "", savingFileName;
	/**
	 * These flags are set when a save or load starts, and cleared when its result arrives or its
	 * receiver is set up or torn down.
	 */
	private boolean loading, saving;
	/**
	 * Gets each item status change after the STATUS_CHANGE broadcast for it has been sent.
	 */
	private CacheListener listener;
	private final Handler handler = new Handler();

	public AudioCacheService() {
		// The map is built here so the accessors have something to answer from even before
		// onCreate runs.
		cacheMap = new AudioCacheMap();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new binder that wraps this service instance.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind, not onBind, when clients bind again.
		return true;
	}

	@Override
	public void onCreate() {
		// Replaces a missing map or the AudioCacheMap.EMPTY instance with a fresh one.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap();
		}

		// Every status change in the map first goes out as a STATUS_CHANGE broadcast and only then
		// goes to the listener.
		cacheMap.setListener(new CacheListener() {

			public final void onItemStatusChanged(final String fileName, final CacheState state) {
				broadcastStatusChange(fileName, state);

				if (listener != null) {
					listener.onItemStatusChanged(fileName, state);
				}
			}
		});

		// The null checks register each receiver only once per service lifetime, and onDestroy
		// sets them back to null.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.rennonex.asodfiaweradfzsdfs.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.rennonex.asodfiaweradfzsdfs.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.rennonex.asodfiaweradfzsdfs.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.rennonex.asodfiaweradfzsdfs.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();

			if (downloaderReceiver != null) {
				registerLocalReceiver(this, downloaderReceiver, filter);
			}
		}

		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.rennonex.asodfiaweradfzsdfs.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.rennonex.asodfiaweradfzsdfs.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.rennonex.asodfiaweradfzsdfs.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();

			if (saverReceiver != null) {
				registerLocalReceiver(this, saverReceiver, filter);

				// Clears any earlier save name so the duplicate guard in saveCache cannot block
				// the first save.
				saving = false;
				savingFileName = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.rennonex.asodfiaweradfzsdfs.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.rennonex.asodfiaweradfzsdfs.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.rennonex.asodfiaweradfzsdfs.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();

			if (loaderReceiver != null) {
				registerLocalReceiver(this, loaderReceiver, filter);

				loading = false;
				loadingFileName = "";
			}
		}
	}

	/** Registers a receiver that takes the app's own broadcasts only; the screens use it too. */
	static Intent registerLocalReceiver(final Context context, final BroadcastReceiver receiver, final IntentFilter filter) {
		// From Android 13 the flag keeps other apps from reaching the receiver; on older releases
		// the sender must hold the package-named INTERNAL_BROADCAST permission.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			return context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			return context.registerReceiver(receiver, filter, context.getPackageName() + ".permission.INTERNAL_BROADCAST", null);
		}
	}

	@Override
	public void onDestroy() {
		// Receivers are unregistered first so that worker results stop reaching a map that is
		// about to be nulled.
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;

			saving = false;
			savingFileName = "";
		}

		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;

			loading = false;
			loadingFileName = "";
		}

		// This runs after savingFileName was reset to "" and before cacheMap is nulled; in the
		// other order the guards in saveCache would return early. With nothing loaded,
		// loadedFileName is "" and no save starts.
		saveCache(loadedFileName);

		if (cacheMap != null) {
			cacheMap.setListener((CacheListener) null);
		}

		cacheMap = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Each action maps to one method below, and the file extras use the same keys the
		// receivers read.
		final String action = intent.getAction();

		// Starting the service needs no further work
		if (action.equals("com.rennonex.asodfiaweradfzsdfs.AudioCache.action.START")) {
		}

		else if (action.equals("com.rennonex.asodfiaweradfzsdfs.AudioCache.action.SAVE_CACHE")) {
			// Save the cache
			String fileName = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.FILENAME");

			// Without a file name the default cache file is used, so a bare SAVE_CACHE or
			// LOAD_CACHE still targets one fixed file.
			if (fileName == null || fileName.length() == 0) {
				fileName = "com.rennonex.asodfiaweradfzsdfs_cache.dat";
			}

			saveCache(fileName);
		}

		else if (action.equals("com.rennonex.asodfiaweradfzsdfs.AudioCache.action.LOAD_CACHE")) {
			// Load the cache
			String fileName = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.FILENAME");

			if (fileName == null || fileName.length() == 0) {
				fileName = "com.rennonex.asodfiaweradfzsdfs_cache.dat";
			}

			loadCache(fileName);
		}

		else if (action.equals("com.rennonex.asodfiaweradfzsdfs.AudioCache.action.SET_ITEM")) {
			// Not handled
		}

		else if (action.equals("com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DOWNLOAD")) {
			// Start downloading the given file
			String uri = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI");
			// Both flags default to false when the extra is missing.
			boolean overwrite = intent.getBooleanExtra("com.rennonex.asodfiaweradfzsdfs.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.rennonex.asodfiaweradfzsdfs.extra.AUTOPLAY", false);

			download(uri, overwrite, autoplay);
		}

		else if (action.equals("com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DELETE")) {
			String uri = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI");

			deleteItem(uri);
		}

		// START_NOT_STICKY means the system will not restart the service with a null intent after
		// killing it.
		return START_NOT_STICKY;
	}

	/**
	 * A call for the file already being saved returns at once; for example, two quick SAVE_CACHE
	 * intents for the default file start only one saver.
	 */
	private void saveCache(String fileName) {
		if (fileName == null || fileName.length() <= 0 || cacheMap == null || fileName.equals(savingFileName)) {
			return;
		}

		final Intent intent = new Intent(this, AudioCacheSaver.class);
		// The whole map goes to the saver as a parcelable extra, so the cast requires cacheMap to
		// be an AudioCacheMap.
		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.AUDIO_CACHE", (AudioCacheMap) cacheMap);
		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FILENAME", fileName);

		saving = true;
		savingFileName = fileName;

		startService(intent);
	}

	/**
	 * Starts the loader unless the same file is already loading; the result comes back through
	 * AudioCacheLoaderReceiver.
	 */
	final void loadCache(final String fileName) {
		if (fileName == null || fileName.length() <= 0 || cacheMap == null || fileName.equals(loadingFileName)) {
			return;
		}

		final Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FILENAME", fileName);

		loading = true;
		loadingFileName = fileName;

		startService(intent);

		// Example: switchCache("b") sets pendingFileName to "b", the saver's result calls
		// loadCache("b"), and the pending name is cleared here so it is not loaded a second time.
		if (fileName.equals(pendingFileName)) {
			pendingFileName = "";
		}
	}

	/**
	 * Matches loader results against loadingFileName, so a result for an older or replaced load
	 * request changes nothing.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.rennonex.asodfiaweradfzsdfs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.FILENAME");

				if (fileName != null && fileName.equals(loadingFileName)) {
					// The map sent back by the loader replaces the current one, along with every
					// item and status in it; the listener set on the old map does not carry over.
					loadedFileName = fileName;

					// Get the cache object back
					cacheMap = (AudioCacheMap) intent.getParcelableExtra("com.rennonex.asodfiaweradfzsdfs.extra.AUDIO_CACHE");

					if (fileName.equals(pendingFileName)) {
						pendingFileName = "";
					}

					// Same listener as in onCreate, attached again because the loaded map arrives
					// without one.
					cacheMap.setListener(new CacheListener() {

						public final void onItemStatusChanged(final String fileName, final CacheItem.CacheState state) {
							broadcastStatusChange(fileName, state);

							if (listener != null) {
								listener.onItemStatusChanged(fileName, state);
							}
						}
					});

					// Clients learn that the new map is active through this LOADED broadcast,
					// which carries the file name.
					Intent bIntent = new Intent();
					bIntent.setAction("com.rennonex.asodfiaweradfzsdfs.AudioCache.broadcast.LOADED");
					bIntent.addCategory(Intent.CATEGORY_DEFAULT);
					bIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FILENAME", fileName);

					sendBroadcast(bIntent);

					loading = false;
					loadingFileName = "";
				}
			}

			else if ("com.rennonex.asodfiaweradfzsdfs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.FILENAME");

				if (fileName != null && fileName.equals(loadingFileName)) {
					// After a cancelled load, loadedFileName and the current map stay as they
					// were.
					broadcastCancelled(fileName);

					loading = false;
					loadingFileName = "";
				}
			}

			else if ("com.rennonex.asodfiaweradfzsdfs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.FILENAME");

				if (fileName != null && fileName.equals(loadingFileName)) {
					// The no-argument broadcastError sends an empty FILE extra, so the loader's
					// file name does not reach clients.
					broadcastError();

					loading = false;
					loadingFileName = "";
				}
			}
		}
	}

	/**
	 * Three cases: nothing loaded, so load at once; the same file, so just drop any pending
	 * switch; a different file, so save the current cache first. Example: with "a" loaded,
	 * switchCache("b") saves "a", and the saver receiver then loads "b".
	 */
	public final void switchCache(String fileName) {
		if (fileName.length() <= 0) {
			return;
		}

		if (loadedFileName == null || loadedFileName.length() == 0) {
			loadCache(fileName);
			return;
		}

		// If it's already loaded, do nothing
		if (fileName.equals(loadedFileName)) {
			pendingFileName = "";
			return;
		}

		// Save the cache and then load immediately afterwards
		pendingFileName = fileName;
		// The load is not started here; AudioCacheSaverReceiver starts it after the saver reports
		// any result.
		saveCache(loadedFileName);
	}

	@Override
	public final CacheItem getItem(String fileName) {
		// Without a map these query methods return fixed defaults and never throw.
		return (cacheMap != null ? cacheMap.getItem(fileName) : CacheItem.empty());
	}

	@Override
	public final CacheState getItemStatus(final String fileName) {
		return (cacheMap != null ? cacheMap.getItemStatus(fileName) : CacheState.NONE);
	}

	@Override
	public final boolean isCached(final String fileName) {
		return (cacheMap != null ? cacheMap.isCached(fileName) : false);
	}

	@Override
	public final String getTargetPath(final String fileName) {
		return (cacheMap != null ? cacheMap.getTargetPath(fileName) : "");
	}

	/**
	 * Returns true when the file is already cached or when a download request has been sent, and
	 * false when there is no map, the uri is empty, or storage cannot be written.
	 */
	public final boolean download(String uri, boolean overwrite, boolean autoplay) {
		if (cacheMap == null || uri == null || uri.length() <= 0) {
			return false;
		}

		// If overwrite is set to false, we need to check if the item is already
		// in cache, and whether it really exists
		if (!overwrite && cacheMap.isCached(uri)) {
			// A cache entry whose recorded file no longer exists falls through to a fresh
			// download.
			String path = cacheMap.getItemPath(uri);

			File file = new File(path);

			// Found, just send a notification that it's already downloaded
			if (file.exists()) {
				// Setting READY makes the map listener send a STATUS_CHANGE broadcast before the
				// ALREADY_IN_CACHE broadcast below.
				cacheMap.setItemStatus(uri, CacheItem.CacheState.READY);

				// Generate a broadcast that file is already in cache
				Intent bIntent = new Intent();
				bIntent.setAction("com.rennonex.asodfiaweradfzsdfs.AudioCache.broadcast.ALREADY_IN_CACHE");
				bIntent.addCategory(Intent.CATEGORY_DEFAULT);
				bIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI", uri);
				bIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.TO_PATH", path);
				bIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.AUTOPLAY", autoplay);

				sendBroadcast(bIntent);

				return true;
			}
		}

		// The storage check comes after the cache-hit branch, so a file already on disk can still
		// be reported when storage is not writable.
		if (!CacheSettings.isStorageWritable()) {
			// Cannot download at this time
			return false;
		}

		// QUEUED is set before the downloader starts; DOWNLOADING is only set once the downloader
		// broadcasts that it has begun.
		cacheMap.setItemStatus(uri, CacheState.QUEUED);

		final File path = new File(cacheMap.getCacheDirectory());

		// Make sure the cache directory exists
		path.mkdirs();

		// Prepare the destination file path
		String dest = cacheMap.getTargetPath(uri);

		// The target path is stored on the item before the request is built, and the TO_PATH extra
		// reads it back from the map.
		cacheMap.setItemPath(uri, dest);

		// Download the file
		Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI", uri);
		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.TO_PATH", cacheMap.getItemPath(uri));
		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.AUTOPLAY", autoplay);
		// The downloader always gets OVERWRITE set to false; the overwrite argument only decides
		// whether the cache-hit check above is skipped.
		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.OVERWRITE", false);

		ArrayList<String> mimes = new ArrayList<String>();
		mimes.add("text/html");

		intent.putStringArrayListExtra("com.rennonex.asodfiaweradfzsdfs.extra.UNACCEPTABLE_MIME_TYPES", mimes);

		startService(intent);

		return true;
	}

	/**
	 * Only items in the DOWNLOADING state get a cancel request; QUEUED or finished items are left
	 * alone.
	 */
	public final void cancelDownload(final String uri) {
		if (cacheMap == null || uri == null || uri.length() <= 0) {
			return;
		}

		final CacheState state = cacheMap.getItemStatus(uri);

		if (state == CacheState.DOWNLOADING) {
			// Send a cancellation request to the downloader service.
			// Only when we receive the CANCELLED broadcast do we actually
			// cancel the process
			final Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
			// The status changes only later, when FileDownloaderReceiver gets the CANCELLED
			// broadcast.
			intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI", uri);

			startService(intent);
		}
	}

	@Override
	public final void setItemStatus(final String key, final CacheState state) {
		// While the map is null these setters do nothing, so status updates made after onDestroy
		// are lost.
		if (cacheMap != null) {
			cacheMap.setItemStatus(key, state);
		}
	}

	@Override
	public final void setItemProgress(final String key, final int progress) {
		if (cacheMap != null) {
			cacheMap.setItemProgress(key, progress);
		}
	}

	@Override
	public final void setItemStatusWithProgress(final String key, final int progress, final CacheState status) {
		if (cacheMap != null) {
			cacheMap.setItemStatusWithProgress(key, progress, status);
		}
	}

	@Override
	public final String getItemFileName(final String key) {
		return (cacheMap != null ? cacheMap.getItemFileName(key) : "");
	}

	@Override
	public final String getItemPath(final String key) {
		return (cacheMap != null ? cacheMap.getItemPath(key) : "");
	}

	@Override
	public final boolean containsItem(final String key) {
		return (cacheMap != null ? cacheMap.containsItem(key) : false);
	}

	@Override
	public final String getCacheDirectory() {
		return (cacheMap != null ? cacheMap.getCacheDirectory() : "");
	}

	@Override
	public final void setItemDownloaded(final String key, final boolean downloaded) {
		if (cacheMap != null) {
			cacheMap.setItemDownloaded(key, downloaded);
		}
	}

	@Override
	public final void setItemPath(final String key, final String path) {
		if (cacheMap != null) {
			cacheMap.setItemPath(key, path);
		}
	}

	/**
	 * Ignores results for uris the current map does not contain, for example after a load has
	 * replaced the map.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.rennonex.asodfiaweradfzsdfs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String fromUri = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI");

				if (fromUri == null || fromUri.length() <= 0 || !cacheMap.containsItem(fromUri)) {
					return;
				}

				String toPath = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.TO_PATH");

				// Through the map listener this sends STATUS_CHANGE before the DOWNLOADING
				// broadcast below.
				cacheMap.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADING);

				// Broadcast that file is downloading
				broadcastDownloadingItem(fromUri, toPath);
			}

			if ("com.rennonex.asodfiaweradfzsdfs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI");

				if (fromUri == null || fromUri.length() <= 0 || !cacheMap.containsItem(fromUri)) {
					return;
				}

				String toPath = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.TO_PATH");

				// The downloaded flag is set before the status, so a listener that reacts to
				// DOWNLOADED already sees the item as downloaded.
				cacheMap.setItemDownloaded(fromUri, true);
				cacheMap.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

				// The AUTOPLAY value passed to download() comes back through the downloader's
				// broadcast and is passed on to clients.
				boolean autoplay = intent.getBooleanExtra("com.rennonex.asodfiaweradfzsdfs.extra.AUTOPLAY", false);

				broadcastDownloadSuccess(fromUri, toPath, autoplay);
			}

			else if ("com.rennonex.asodfiaweradfzsdfs.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI");

				if (fromUri == null || fromUri.length() <= 0 || !cacheMap.containsItem(fromUri)) {
					return;
				}

				// No AudioCache CANCELLED broadcast is sent for downloads; clients see the change
				// only through STATUS_CHANGE.
				cacheMap.setItemStatus(fromUri, CacheItem.CacheState.CANCELLED);
			}

			else if ("com.rennonex.asodfiaweradfzsdfs.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI");

				if (fromUri == null || fromUri.length() <= 0 || !cacheMap.containsItem(fromUri)) {
					return;
				}

				cacheMap.setItemStatus(fromUri, CacheItem.CacheState.ERROR);

				String message = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.ERROR_MESSAGE");

				// The one-argument broadcastError puts its argument in the FILE extra, so the
				// downloader's message travels under that key.
				if (message != null && message.length() > 0) {
					broadcastError(message);
				} else {
					broadcastError();
				}
			}
		}
	}

	/**
	 * The state travels as its enum constant name under STATUS, and the file under FILE.
	 */
	final void broadcastStatusChange(final String fileName, final CacheItem.CacheState state) {
		Intent bIntent = new Intent();
		bIntent.setAction("com.rennonex.asodfiaweradfzsdfs.AudioCache.broadcast.STATUS_CHANGE");
		bIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.STATUS", state.name());
		bIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FILE", fileName);

		sendBroadcast(bIntent);
	}

	final void broadcastDownloadingItem(final String fileName, final String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.rennonex.asodfiaweradfzsdfs.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI", fileName);
		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.TO_PATH", toPath);

		sendBroadcast(intent);
	}

	final void broadcastDownloadSuccess(final String fileName, final String toPath, final boolean autoplay) {
		Intent intent = new Intent();
		intent.setAction("com.rennonex.asodfiaweradfzsdfs.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI", fileName);
		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.TO_PATH", toPath);
		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.AUTOPLAY", autoplay);

		sendBroadcast(intent);
	}

	/**
	 * Sends an AudioCache ERROR broadcast with its argument as the FILE extra.
	 */
	final void broadcastError(final String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.rennonex.asodfiaweradfzsdfs.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FILE", fileName);

		sendBroadcast(intent);
	}

	/**
	 * Same ERROR broadcast with FILE set to "", used when there is no file name or message to
	 * report.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.rennonex.asodfiaweradfzsdfs.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FILE", "");

		sendBroadcast(intent);
	}

	/**
	 * Used for cancelled saves and loads, with the name under FILENAME rather than FILE.
	 */
	final void broadcastCancelled(final String fileName) {
		Intent bIntent = new Intent();
		bIntent.setAction("com.rennonex.asodfiaweradfzsdfs.AudioCache.broadcast.CANCELLED");
		bIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FILENAME", fileName);

		sendBroadcast(bIntent);
	}

	/**
	 * Any result for the current save (saved, cancelled or error) ends it and starts a pending
	 * load, so a cache switch goes ahead even when the save fails.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.rennonex.asodfiaweradfzsdfs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.FILENAME");

				if (fileName != null && fileName.equals(savingFileName)) {
					Intent bIntent = new Intent();
					bIntent.setAction("com.rennonex.asodfiaweradfzsdfs.AudioCache.broadcast.SAVED");
					bIntent.addCategory(Intent.CATEGORY_DEFAULT);
					bIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FILENAME", fileName);

					sendBroadcast(bIntent);

					saving = false;
					savingFileName = "";

					// If we have a pending file we need to load, we can load
					// it now
					if (pendingFileName != null && pendingFileName.length() > 0) {
						// loadCache already clears pendingFileName when the names match; the next
						// line also clears it if loadCache returned early.
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			}

			else if ("com.rennonex.asodfiaweradfzsdfs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.FILENAME");

				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastCancelled(fileName);

					saving = false;
					savingFileName = "";

					// If we have a pending file we need to load, we can load
					// it now
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			}

			else if ("com.rennonex.asodfiaweradfzsdfs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.FILENAME");

				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastError();

					saving = false;
					savingFileName = "";

					// If we have a pending file we need to load, we can load
					// it now
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
	}

	@Override
	public final void setListener(final CacheListener listener) {
		// Replaces any earlier listener; passing null stops the forwarding, but the STATUS_CHANGE
		// broadcasts still go out.
		this.listener = listener;
	}

	/**
	 * Returns false only when the checks fail; true means the item was already handled or a
	 * deletion was started, and that deletion's result arrives later as a DELETED or ERROR
	 * broadcast.
	 */
	public final boolean deleteItem(String fileName) {
		if (cacheMap == null || fileName == null || fileName.length() <= 0 || !CacheSettings.isStorageWritable() || !cacheMap.isCached(fileName)) {
			return false;
		}

		final String filePath = cacheMap.getItemPath(fileName);

		// An item with no recorded path counts as deleted, and its state is left unchanged.
		if (filePath == null || filePath.length() <= 0) {
			return true;
		}

		final File referenceFile = new File(filePath);

		// If the file is already gone, only the item's state is reset: not downloaded, and status
		// READY.
		if (!referenceFile.exists()) {
			cacheMap.setItemDownloaded(fileName, false);
			cacheMap.setItemStatus(fileName, CacheState.READY);

			return true;
		}

		// A final copy that the anonymous callback below can capture.
		final String fromUri = fileName;

		AudioFileDeleter deleter = new AudioFileDeleter(new AudioFileDeleter.DeleteCallback() {

			// Success resets the item the same way as the missing-file case above and then
			// broadcasts DELETED; failure sends an ERROR with a localized message that includes
			// the path.
			public final void onComplete(final boolean success) {
				if (success) {
					// It's been deleted
					cacheMap.setItemDownloaded(fromUri, false);
					cacheMap.setItemStatus(fromUri, CacheState.READY);

					broadcastDeletion(fromUri, filePath);
				} else {
					// Failed to delete
					broadcastDeletionFailed(fromUri, filePath, getString(R.string.unable_to_delete_file, filePath));
				}
			}
		});

		// Deletion starts with the stored path, and its outcome comes back only through
		// onComplete.
		deleter.execute(filePath);

		return true;
	}

	final void broadcastDeletion(final String fromUri, final String toPath) {
		// Generate a broadcast that the file has been deleted
		final Intent bIntent = new Intent();
		bIntent.setAction("com.rennonex.asodfiaweradfzsdfs.AudioCache.broadcast.DELETED");
		bIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI", fromUri);
		bIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.TO_PATH", toPath);

		sendBroadcast(bIntent);
	}

	/**
	 * Unlike download errors, this ERROR broadcast carries the text under ERROR_MESSAGE and the
	 * uri under FILE.
	 */
	final void broadcastDeletionFailed(final String fromUri, final String toPath, final String message) {
		// Generate a broadcast that the file could not be deleted
		final Intent bIntent = new Intent();
		bIntent.setAction("com.rennonex.asodfiaweradfzsdfs.AudioCache.broadcast.ERROR");
		bIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.ERROR_MESSAGE", message);
		bIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FILE", fromUri);

		sendBroadcast(bIntent);
	}
}
