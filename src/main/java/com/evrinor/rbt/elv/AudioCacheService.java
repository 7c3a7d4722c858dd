/*
 * Android service that keeps the audio cache, a store of entries keyed by remote URI, and
 * delegates the slow work to other services through intents: FileDownloader fetches files,
 * AudioCacheSaver writes the store to a file, and AudioCacheLoader reads it back. Three receivers
 * take those services' result broadcasts, update the entries and re-broadcast them under this
 * service's own actions. Every status change in the store is turned into a STATUS_CHANGE broadcast
 * and then passed to an optional external listener. Switching cache files saves the current one
 * first, and the saver's reply then starts the load of the file kept in pendingFilename.
 */
package com.evrinor.rbt.elv;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.evrinor.rbt.elv.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements AudioCacheStore by forwarding each call to the `cache` field, so bound clients and
 * the receivers below read and change the same store.
 */
public class AudioCacheService extends Service implements AudioCacheStore {
	// Запись в файл завершена
	public static final String BR_ACTION_SAVED     = "com.evrinor.rbt.elv.AudioCache.broadcast.SAVED";
	// Запись или чтение кэша прервано
	public static final String BR_ACTION_CANCELLED = "com.evrinor.rbt.elv.AudioCache.broadcast.CANCELLED";
	// Произошла ошибка
	public static final String BR_ACTION_ERROR     = "com.evrinor.rbt.elv.AudioCache.broadcast.ERROR";

	// Запущена загрузка файла
	public static final String BR_ACTION_DOWNLOADING = "com.evrinor.rbt.elv.AudioCache.broadcast.DOWNLOADING";
	// Загрузка файла завершена
	public static final String BR_ACTION_DOWNLOADED = "com.evrinor.rbt.elv.AudioCache.broadcast.DOWNLOADED";
	// Файл уже находится в кэше
	public static final String BR_ACTION_ALREADY_IN_CACHE = "com.evrinor.rbt.elv.AudioCache.broadcast.ALREADY_IN_CACHE";
	// Файл удален
	public static final String BR_ACTION_DELETED = "com.evrinor.rbt.elv.AudioCache.broadcast.DELETED";

	/**
	 * Sent for every status change reported by the store, with the status as its enum name under
	 * EXTRA_STATUS and the URI under EXTRA_FILE.
	 */
	public static final String BR_ACTION_STATUS_CHANGE = "com.evrinor.rbt.elv.AudioCache.broadcast.STATUS_CHANGE";
	// Кэш загружен
	public static final String BR_ACTION_LOADED = "com.evrinor.rbt.elv.AudioCache.broadcast.LOADED";

	/**
	 * onStartCommand does no work for this action, so sending it only starts the service.
	 */
	public static final String ACTION_START = "com.evrinor.rbt.elv.AudioCache.action.START";
	// Запись кэша в файл
	public static final String ACTION_SAVE_CACHE = "com.evrinor.rbt.elv.AudioCache.action.SAVE_CACHE";
	// Загрузка кэша из файла
	public static final String ACTION_LOAD_CACHE = "com.evrinor.rbt.elv.AudioCache.action.LOAD_CACHE";
	// Загрузить файл в кэш
	public static final String ACTION_DOWNLOAD = "com.evrinor.rbt.elv.AudioCache.action.DOWNLOAD";
	public static final String ACTION_SET_ITEM = "com.evrinor.rbt.elv.AudioCache.action.SET_ITEM";
	// Удалить файл из кэша и с карты памяти
	public static final String ACTION_DELETE = "com.evrinor.rbt.elv.AudioCache.action.DELETE";

	/**
	 * Shared prefix of all extra keys; downloadItem builds two downloader-only keys with the same
	 * prefix written out in full.
	 */
	public static final String EXTRA_URL_PREFIX = "com.evrinor.rbt.elv.extra.";
	// Полный URI к удаленному файлу
	public static final String EXTRA_FROM_URI = EXTRA_URL_PREFIX + "FROM_URI";
	// Путь к локальному файлу на диске
	public static final String EXTRA_TO_PATH = EXTRA_URL_PREFIX + "TO_PATH";
	// Если установлен, загрузить файл заново, даже если он уже есть в кэше
	public static final String EXTRA_OVERWRITE = EXTRA_URL_PREFIX + "OVERWRITE";
	// Если установлен, начать проигрывание файла после загрузки
	public static final String EXTRA_AUTOPLAY = EXTRA_URL_PREFIX + "AUTOPLAY";
	// Новый статус элемента кэша
	public static final String EXTRA_STATUS = EXTRA_URL_PREFIX + "STATUS";

	// Имя файла кэша
	public static final String EXTRA_FILENAME = EXTRA_URL_PREFIX + "FILENAME";
	// Содержимое кэша
	public static final String EXTRA_AUDIO_CACHE = EXTRA_URL_PREFIX + "AUDIO_CACHE";

	/**
	 * Holds the item URI in status broadcasts and an empty string in the argument-less error
	 * broadcast.
	 */
	public static final String EXTRA_FILE = EXTRA_URL_PREFIX + "FILE";
	public static final String EXTRA_ERROR_MESSAGE = EXTRA_URL_PREFIX + "ERROR_MESSAGE";

	/**
	 * The live store. It is replaced by the map a loader returns and set to null in onDestroy,
	 * which is why every delegate below checks it for null.
	 */
	private AudioCacheStore cache              = new AudioCacheMap();
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;

	/**
	 * Optional external listener, called after the status broadcast; it lives on the service, so
	 * it keeps working after the store is swapped.
	 */
	private StatusListener statusListener;

	private final Handler handler = new Handler();

	private boolean loading = false;
	/**
	 * Stays empty until the first LOADED reply; switchCacheFile treats empty as "no cache loaded
	 * yet" and loads directly instead of saving first.
	 */
	private String loadedFilename = "";
	/**
	 * File of the load in flight; a second loadCache for the same name is ignored, and loader
	 * replies for other names are dropped. Reset to "" when a reply for it arrives.
	 */
	private String loadingFilename;
	/**
	 * File to load once the current save reports back; cleared when that load starts or when the
	 * switch is undone.
	 */
	private String pendingFilename = "";

	private boolean saving = false;
	/**
	 * File of the save in flight; it blocks a duplicate save of the same name and is matched
	 * against the saver's replies.
	 */
	private String savingFilename;

	@Override
	public IBinder onBind(Intent intent) {
		// Binding hands out a binder that wraps this service, so clients call its methods directly
		// instead of sending intents.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the framework to call onRebind for clients that bind again later.
		return true;
	}

	@Override
	public void onCreate() {
		// A store that is, by reference, AudioCacheMap.EMPTY is replaced with a new map before a
		// listener is attached to it.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}

		// This forwarding listener is attached again in AudioCacheLoaderReceiver each time a
		// loaded map replaces the store.
		cache.setStatusListener(
				new AudioCacheStore.StatusListener() {
					@Override
					public final void onStatusChanged(String filename, CacheStatus status) {
						sendStatusBroadcast(filename, status);

						if (statusListener != null) {
							statusListener.onStatusChanged(filename, status);
						}
					}
				});

		// Registered once per service instance; it receives the downloader's four result actions
		// and is unregistered in onDestroy.
		if (downloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.evrinor.rbt.elv.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.evrinor.rbt.elv.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.evrinor.rbt.elv.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.evrinor.rbt.elv.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();

			if (downloaderReceiver != null) {
				registerAppReceiver(downloaderReceiver, intentFilter);
			}
		}

		if (saverReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.evrinor.rbt.elv.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.evrinor.rbt.elv.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.evrinor.rbt.elv.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();

			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, intentFilter);
				// Registering the saver receiver resets the save state, so no earlier file name
				// blocks the first save.
				saving = false;
				savingFilename = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.evrinor.rbt.elv.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.evrinor.rbt.elv.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.evrinor.rbt.elv.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();

			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, intentFilter);

				loading = false;
				loadingFilename = "";
			}
		}
	}

	/**
	 * On API 33 and later the receiver is registered with RECEIVER_NOT_EXPORTED, so broadcasts
	 * from other apps do not reach it; older versions use the two-argument overload.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter intentFilter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		}
		else {
			registerReceiver(receiver, intentFilter);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The intent and its action must be non-null, because equals is called on the action.
		String action = intent.getAction();

		if (action.equals(ACTION_START)) {
		}
		else if (action.equals(ACTION_SAVE_CACHE)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);

			// A missing or empty name falls back to the default cache file; the load branch below
			// does the same.
			if (filename == null || filename.length() == 0) {
				filename = "com.evrinor.rbt.elv_cache.dat";
			}

			saveCache(filename);
		}
		else if (action.equals(ACTION_LOAD_CACHE)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);

			if (filename == null || filename.length() == 0) {
				filename = "com.evrinor.rbt.elv_cache.dat";
			}

			loadCache(filename);
		}
		else if (action.equals(ACTION_SET_ITEM)) {
		}
		else if (action.equals(ACTION_DOWNLOAD)) {
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			// Both flags default to false when the extra is absent.
			boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);

			downloadItem(fromUri, overwrite, autoplay);
		}
		else if (action.equals(ACTION_DELETE)) {
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

			deleteItem(fromUri);
		}

		// START_NOT_STICKY: if the system kills the service, it is not recreated unless new start
		// intents are pending.
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// The receivers are unregistered first, so the saver's reply to the final save below never
		// reaches this instance.
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);

			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);

			saverReceiver = null;
			saving = false;
			savingFilename = "";
		}

		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);

			loaderReceiver = null;
			loading = false;
			loadingFilename = "";
		}

		// This must run before `cache` is set to null, because saveCache does nothing without a
		// store; if no cache was ever loaded, loadedFilename is empty and nothing is saved.
		saveCache(loadedFilename);

		if (cache != null) {
			// Detaching the listener stops the old map from broadcasting through this destroyed
			// service.
			cache.setStatusListener((StatusListener)null);
		}

		cache = null;
	}

	// Загрузить файл в кэш
	public final boolean downloadItem(String fromUri, boolean overwrite, boolean autoplay) {
		// Проверки
		if (cache == null || fromUri == null || fromUri.length() <= 0) {
			// False means no request was made and no status changed.
			return false;
		}

		// An entry marked downloaded counts as cached only if its file still exists; if the file
		// is missing, control falls through and the file is fetched again.
		if (!overwrite && cache.isDownloaded(fromUri)) {
			String path = cache.getItemPath(fromUri);
			File downloaded_file = new File(path);

			if (downloaded_file.exists()) {
				cache.setItemStatus(fromUri, CacheStatus.READY);

				Intent intent = new Intent();
				intent.setAction(BR_ACTION_ALREADY_IN_CACHE);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FROM_URI, fromUri);
				intent.putExtra(EXTRA_TO_PATH, path);
				intent.putExtra(EXTRA_AUTOPLAY, autoplay);
				sendBroadcast(intent);

				// True here means the file was served from the cache and no download started.
				return true;
			}
		}

		if (!CachePrefs.isStorageAvailable()) {
			// When storage is unavailable the method returns false before marking the item QUEUED,
			// so its status is unchanged.
			return false;
		}

		// The item stays QUEUED until the downloader's DOWNLOADING broadcast moves it on.
		cache.setItemStatus(fromUri, CacheStatus.QUEUED);

		File cachedir = new File(cache.getCacheDirPath());
		// The result of mkdirs is ignored; a directory that already exists is fine.
		cachedir.mkdirs();

		// A fresh path is generated and stored on every download, so a re-download can change the
		// item's path.
		String path = cache.generatePath(fromUri);

		cache.setItemPath(fromUri, path);

		Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, cache.getItemPath(fromUri));
		intent.putExtra("com.evrinor.rbt.elv.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra(EXTRA_AUTOPLAY, autoplay);
		intent.putExtra(EXTRA_OVERWRITE, false);
		ArrayList<String> mimetypes = new ArrayList<String>(); mimetypes.add("text/html");
		intent.putStringArrayListExtra("com.evrinor.rbt.elv.extra.UNACCEPTABLE_MIME_TYPES", mimetypes);
		startService(intent);

		return true;
	}

	// Прервать загрузку файла
	public final void cancelDownload(String fromUri) {
		if (cache == null || fromUri == null || fromUri.length() <= 0) {
			return;
		}

		// Only a DOWNLOADING item gets a cancel request; for QUEUED and every other status nothing
		// is done. The downloader's CANCELLED reply later sets CANCELLED.
		CacheStatus status = cache.getItemStatus(fromUri);

		if (status == CacheStatus.QUEUED) {
		}
		else if (status == CacheStatus.DOWNLOADING) {
			Intent intent = new Intent("com.evrinor.rbt.elv.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
			intent.putExtra(EXTRA_FROM_URI, fromUri);
			startService(intent);
		}
	}

	// Удалить указанный файл из кэша и с карты памяти
	// Переводит указанный файл в READY
	// @param fromUri URI удаленного файла
	// @return true, если кэш и хранилище доступны и файл был загружен
	public final boolean deleteItem(final String fromUri) {
		// Every check here returns false before any state changes.
		if (cache == null || fromUri == null || fromUri.length() <= 0 ||
				!CachePrefs.isStorageAvailable() || !cache.isDownloaded(fromUri)) {
			return false;
		}

		final String path = cache.getItemPath(fromUri);

		// An entry with no stored path counts as deleted, and its flags are left as they are.
		if (path == null || path.length() <= 0) {
			return true;
		}

		File file = new File(path);

		if (file.exists()) {
			// The file is deleted off the main thread. The callback sets the entry state only on
			// success, and it reports either a DELETED broadcast or an error broadcast with the
			// path in its message.
			DeleteTask task = new DeleteTask(
					new DeleteTask.DeleteCallback() {
						@Override
						public final void onResult(boolean result) {
							if (result) {
								// The service may have been destroyed meanwhile, and its cache
								// dropped.
								if (cache != null) {
									cache.setItemSaved(fromUri, false);
									cache.setItemStatus(fromUri, CacheStatus.READY);
								}

								sendDeletedBroadcast(fromUri, path);
							}
							else {
								String message = getString(R.string.unable_to_delete_file, path);

								sendErrorBroadcast(fromUri, message);
							}
						}
				});
			task.execute(path);
		}
		else {
			// A file that is already gone just has its flags reset; no DELETED broadcast is sent.
			cache.setItemSaved(fromUri, false);
			cache.setItemStatus(fromUri, CacheStatus.READY);
		}

		// True means the request was accepted; the outcome of an async delete is only reported by
		// broadcast.
		return true;
	}

	@Override
	public final boolean hasItem(String filename) {
		// While `cache` is null the read delegates return false, "", NONE or CacheItem.empty(),
		// and the write delegates do nothing.
		return (cache != null) ? cache.hasItem(filename) : false;
	}

	@Override
	public final boolean isDownloaded(String filename) {
		return (cache != null) ? cache.isDownloaded(filename) : false;
	}

	@Override
	public final String getCacheDirPath() {
		return (cache != null) ? cache.getCacheDirPath() : "";
	}

	@Override
	public final String getItemFileName(String uri) {
		return (cache != null) ? cache.getItemFileName(uri) : "";
	}

	@Override
	public final String getItemPath(String uri) {
		return (cache != null) ? cache.getItemPath(uri) : "";
	}

	@Override
	public final CacheStatus getItemStatus(String uri) {
		return (cache != null) ? cache.getItemStatus(uri) : CacheStatus.NONE;
	}

	@Override
	public final CacheItem getItem(String filename) {
		return (cache != null) ? cache.getItem(filename) : CacheItem.empty();
	}

	@Override
	public final void setStatusListener(StatusListener listener) {
		// This sets only the external listener; the store keeps the internal forwarding listener.
		this.statusListener = listener;
	}

	@Override
	public final void setItemPath(String uri, String path) {
		if (cache != null) {
			cache.setItemPath(uri, path);
		}
	}

	@Override
	public final void setItemStatus(String uri, CacheStatus status) {
		if (cache != null) {
			cache.setItemStatus(uri, status);
		}
	}

	@Override
	public final void setItemSaved(String uri, boolean saved) {
		if (cache != null) {
			cache.setItemSaved(uri, saved);
		}
	}

	@Override
	public final void setItemProgress(String uri, int progress) {
		if (cache != null) {
			cache.setItemProgress(uri, progress);
		}
	}

	@Override
	public final void updateItem(String uri, int progress, CacheStatus status) {
		if (cache != null) {
			cache.updateItem(uri, progress, status);
		}
	}

	@Override
	public final String generatePath(String fromUri) {
		return (cache != null) ? cache.generatePath(fromUri) : "";
	}

	public final void switchCacheFile(String filename) {
		// The name must be non-null, because length is called on it.
		if (filename.length() <= 0) {
			return;
		}

		if (loadedFilename == null || loadedFilename.length() == 0) { // Состояние сразу после запуска службы, когда ни один кэш не загружен
			loadCache(filename);
		}
		else {
			// Example: with a.dat loaded, switching to b.dat sets pending to b.dat and saves
			// a.dat, and the saver's reply for a.dat then loads b.dat. If a save of a.dat is
			// already running, saveCache ignores this call, but the pending load still follows
			// that save's reply.
			if (!filename.equals(loadedFilename)) {
				pendingFilename = filename;
				saveCache(loadedFilename);
			}
			else {
				// Switching back to the loaded file before the save replies clears the pending
				// load, so that reply starts nothing.
				pendingFilename = ""; // Перезагрузка запрошенного файла необходимости не возникло, так что текущий выполняемый запрос на перезагрузку кэша можно отменить
			}
		}
	}

	final void loadCache(String filename) {
		// Only a load of the same name already in flight blocks this one; loadedFilename is not
		// checked, so the current file can be reloaded.
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals(loadingFilename)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra(EXTRA_FILENAME, filename);
			loading = true;
			// The name is set before startService, so a repeated call for it is ignored until the
			// loader replies.
			loadingFilename = filename;

			startService(intent);

			if (filename.equals(pendingFilename)) {
				pendingFilename = "";
			}
		}
	}

	private void saveCache(String filename) {
		// The cast needs the store to be an AudioCacheMap. This class only ever assigns one: the
		// field initializer, onCreate and the loader reply all produce AudioCacheMap.
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFilename)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			intent.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap)cache);
			intent.putExtra(EXTRA_FILENAME, filename);
			saving = true;
			savingFilename = filename;

			startService(intent);
		}
	}

	final void sendStatusBroadcast(String uri, CacheStatus status) {
		Intent intent = new Intent();
		intent.setAction(BR_ACTION_STATUS_CHANGE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is sent as its enum name, so a receiver can get it back with
		// CacheStatus.valueOf.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILE, uri);
		sendBroadcast(intent);
	}

	final void sendSavedBroadcast(String filename) {
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.BR_ACTION_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(intent);
	}

	final void sendLoadedBroadcast(String filename) {
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.BR_ACTION_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(intent);
	}

	final void sendCancelledBroadcast(String filename) {
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.BR_ACTION_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(intent);
	}

	/**
	 * Sent with an empty EXTRA_FILE and no error message.
	 */
	final void sendErrorBroadcast() {
		Intent intent = new Intent();
		intent.setAction(BR_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, "");
		sendBroadcast(intent);
	}

	final void sendErrorBroadcast(String file, String message) {
		Intent intent = new Intent();
		intent.setAction(BR_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		intent.putExtra(EXTRA_FILE, file);
		sendBroadcast(intent);
	}

	final void sendDeletedBroadcast(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction(BR_ACTION_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
		intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
		sendBroadcast(intent);
	}

	/**
	 * Every branch ignores URIs that have no entry in the store, for example after a different
	 * cache file was loaded while a download was running.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.evrinor.rbt.elv.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

				if (fromUri != null && fromUri.length() > 0) {
					if (cache.hasItem(fromUri)) {
						String toPath = intent.getStringExtra(EXTRA_TO_PATH);

						// The status change already triggers a STATUS_CHANGE broadcast; the
						// DOWNLOADING broadcast below also gives the target path.
						cache.setItemStatus(fromUri, CacheStatus.DOWNLOADING);

						Intent brintent = new Intent();
						brintent.setAction(AudioCacheService.BR_ACTION_DOWNLOADING);
						brintent.addCategory(Intent.CATEGORY_DEFAULT);
						brintent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
						brintent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
						sendBroadcast(brintent);
					}
				}
			}

			if ("com.evrinor.rbt.elv.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

				if (fromUri != null && fromUri.length() > 0) {
					if (cache.hasItem(fromUri)) {
						String toPath = intent.getStringExtra(EXTRA_TO_PATH);
						// The saved flag is set before the status, so a listener that sees
						// DOWNLOADED also sees the item marked saved.
						cache.setItemSaved(fromUri, true);
						cache.setItemStatus(fromUri, CacheStatus.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);

						Intent brintent = new Intent();
						brintent.setAction(AudioCacheService.BR_ACTION_DOWNLOADED);
						brintent.addCategory(Intent.CATEGORY_DEFAULT);
						brintent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
						brintent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
						brintent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
						sendBroadcast(brintent);
					}
				}
			}
			else if ("com.evrinor.rbt.elv.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

				if (fromUri != null && fromUri.length() > 0) {
					if (cache.hasItem(fromUri)) {
						// A cancel only changes the status, so the listener's STATUS_CHANGE
						// broadcast is its only notice.
						cache.setItemStatus(fromUri, CacheStatus.CANCELLED);
					}
				}
			}
			else if ("com.evrinor.rbt.elv.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

				if (fromUri != null && fromUri.length() > 0) {
					if (cache.hasItem(fromUri)) {
						// The status becomes ERROR before any error broadcast, whether or not the
						// downloader sent a message.
						cache.setItemStatus(fromUri, CacheStatus.ERROR);

						String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);

						if (message != null && message.length() > 0) {
							Intent brintent = new Intent();
							brintent.setAction(AudioCacheService.BR_ACTION_ERROR);
							brintent.addCategory(Intent.CATEGORY_DEFAULT);
							brintent.putExtra(AudioCacheService.EXTRA_FILE, message);
							sendBroadcast(brintent);
						}
						else {
							sendErrorBroadcast();
						}
					}
				}
			}
		}
	}

	/**
	 * Replies are matched to savingFilename, so replies for other names are ignored. Saved,
	 * cancelled and failed saves all clear the save state and start the pending load, so a switch
	 * goes ahead even when the save fails.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.evrinor.rbt.elv.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				if (filename != null && filename.equals(savingFilename)) {
					sendSavedBroadcast(filename);

					saving = false;
					savingFilename = "";

					if (pendingFilename != null && pendingFilename.length() > 0) {
						loadCache(pendingFilename);
						pendingFilename = "";
					}
				}
			}
			else if ("com.evrinor.rbt.elv.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				if (filename != null && filename.equals(savingFilename)) {
					sendCancelledBroadcast(filename);

					saving = false;
					savingFilename = "";

					if (pendingFilename != null && pendingFilename.length() > 0) {
						loadCache(pendingFilename);
						pendingFilename = "";
					}
				}
			}
			else if ("com.evrinor.rbt.elv.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				if (filename != null && filename.equals(savingFilename)) {
					sendErrorBroadcast();

					saving = false;
					savingFilename = "";

					if (pendingFilename != null && pendingFilename.length() > 0) {
						loadCache(pendingFilename);
						pendingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Replies are matched to loadingFilename. A cancelled or failed load keeps the previous store
	 * and loadedFilename.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.evrinor.rbt.elv.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				if (filename != null && filename.equals(loadingFilename)) {
					loadedFilename = filename;
					// The whole store is replaced by the map sent in the reply; entries changed in
					// the old store after the load started are not carried over.
					cache = (AudioCacheMap)intent.getParcelableExtra(EXTRA_AUDIO_CACHE);

					if (filename.equals(pendingFilename)) {
						pendingFilename = "";
					}

					// The new map gets the same forwarding listener as onCreate installs, so
					// status broadcasts keep working after the swap.
					cache.setStatusListener(
						new AudioCacheStore.StatusListener() {
							@Override
							public final void onStatusChanged(String filename, CacheStatus status) {
								sendStatusBroadcast(filename, status);

								if (statusListener != null) {
									statusListener.onStatusChanged(filename, status);
								}
							}
						});

					sendLoadedBroadcast(filename);

					loading = false;
					loadingFilename = "";
				}
			}
			else if ("com.evrinor.rbt.elv.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				if (filename != null && filename.equals(loadingFilename)) {
					sendCancelledBroadcast(filename);

					loading = false;
					loadingFilename = "";
				}
			}
			else if ("com.evrinor.rbt.elv.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				if (filename != null && filename.equals(loadingFilename)) {
					sendErrorBroadcast();

					loading = false;
					loadingFilename = "";
				}
			}
		}
	}
}
