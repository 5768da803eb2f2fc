/*
 * Runs a bound and started Android service that keeps a URL-to-local-path audio cache in memory
 * and serves every CacheStore call by delegating to it. Downloads, saves and loads are handed to
 * the FileDownloader, AudioCacheSaver and AudioCacheLoader services. Their results come back as
 * broadcasts to three inner receivers, which update the store and re-broadcast them under
 * AudioCache actions. Saves and loads are matched to their replies by file name through
 * saveFileName and loadFileName. A load recorded in pendingLoadFileName runs once a save ends.
 * onDestroy unregisters the receivers, saves the store under loadedFileName and then drops it, so
 * later delegated reads return empty defaults.
 */
package com.bravenix.anak.sekolahminggu2;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

// Caches audio file downloads from remote URIs.
public class AudioCacheService extends Service implements CacheStore {

    /**
     * Every delegated call goes to this store. A LOADED broadcast replaces it wholesale and
     * onDestroy sets it to null. saveCache casts it to AudioCacheMap, so any store put here must
     * be that type.
     */
    CacheStore cache = new AudioCacheMap(); // URL to path cache map.
    /**
     * Set only when a load completes. onDestroy saves under this name, and saveCache ignores an
     * empty name, so a service that never finished a load writes nothing on destroy.
     */
    String loadedFileName = ""; // Filename of the loaded cache.
    /**
     * Read by the saver receiver after a save ends with any outcome. It is cleared there, in
     * loadCache, or on LOADED when the names match.
     */
    String pendingLoadFileName = ""; // Cache to load after save operation completes.

    private boolean saving; // whether we're saving the cache
    /**
     * Acts as the save guard: saveCache refuses a name equal to it, and saver broadcasts for any
     * other name are ignored.
     */
    private String saveFileName; // the filename of the save file name pending.
    private AudioCacheSaverReceiver saverReceiver;

    private boolean loading; // whether we're loading the cache
    /**
     * Load counterpart of saveFileName: loadCache refuses a repeat of it, and loader broadcasts
     * for other names are ignored.
     */
    private String loadFileName; // the filename of the load file name pending.
    private AudioCacheLoaderReceiver loaderReceiver;

    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Holds the single external listener; setListener replaces it. The store's own listener
     * forwards each status change here after broadcasting it.
     */
    private CacheStore.CacheListener listener;

    private final Handler handler = new Handler();

    /**
     * Turns AudioCacheSaver outcome broadcasts into AudioCache ones. Each of the three branches
     * acts only when the reply names the save in progress. It then clears the save state and
     * starts any pending load, so a load queued behind a save begins only once that save has
     * ended, whatever its outcome.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.bravenix.anak.sekolahminggu2.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.bravenix.anak.sekolahminggu2.extra.FILENAME");
                // A null or different name means the broadcast is stale or belongs to another
                // save. For example, if save A is superseded by save B, A's SAVED reply is dropped
                // here.
                if (fileName != null && fileName.equals(saveFileName)) {
                    // Re-broadcast the saved notification to service listeners.
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.bravenix.anak.sekolahminggu2.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.bravenix.anak.sekolahminggu2.extra.FILENAME", fileName);
                    sendBroadcast(broadcast);
                    saving = false;
                    // The save state is cleared before loadCache so the finished save no longer
                    // counts as in progress when the next load starts.
                    saveFileName = "";

                    // Load any pending cache file.
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        // loadCache clears this itself only when it actually starts the load. If
                        // it skipped because the same name was already loading, this reset still
                        // drops the pending entry.
                        pendingLoadFileName = "";
                    }
                }
            }
            else if ("com.bravenix.anak.sekolahminggu2.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.bravenix.anak.sekolahminggu2.extra.FILENAME");
                if (fileName != null && fileName.equals(saveFileName)) {
                    // Re-broadcast the cancelled notification to service listeners.
                    broadcastCancelled(fileName);
                    saving = false;
                    saveFileName = "";

                    // Load any pending cache file.
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
            else if ("com.bravenix.anak.sekolahminggu2.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.bravenix.anak.sekolahminggu2.extra.FILENAME");
                if (fileName != null && fileName.equals(saveFileName)) {
                    // Notify service listeners with a generic error message.
                    broadcastError();
                    saving = false;
                    saveFileName = "";

                    // Load any pending cache file.
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Turns AudioCacheLoader outcome broadcasts into AudioCache ones. Only LOADED changes the
     * store; CANCELLED and ERROR just re-broadcast and clear the load state.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.bravenix.anak.sekolahminggu2.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.bravenix.anak.sekolahminggu2.extra.FILENAME");
                // Replies for any name other than the load in progress are ignored, as in the
                // saver receiver.
                if (fileName != null && fileName.equals(loadFileName)) {
                    loadedFileName = fileName;
                    // The whole in-memory store is swapped for the map carried in the broadcast.
                    // The listener attached in onCreate stays on the old map, so the new one needs
                    // its own listener, set below.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.bravenix.anak.sekolahminggu2.extra.AUDIO_CACHE");
                    // Clear the pending load if it's the one we just loaded.
                    if (fileName.equals(pendingLoadFileName)) {
                        pendingLoadFileName = "";
                    }
                    // Listen for status changes on the loaded cache.
                    cache.setListener(new CacheStore.CacheListener() {
                        @Override
                        public void onStatusChanged(String filename, CacheItem.Status status) {
                            // Notify local listeners and broadcast status change to all.
                            broadcastStatusChange(filename, status);
                            if (listener != null) {
                                listener.onStatusChanged(filename, status);
                            }
                        }
                    });
                    // Re-broadcast the loaded notification to service listeners.
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.bravenix.anak.sekolahminggu2.AudioCache.broadcast.LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.bravenix.anak.sekolahminggu2.extra.FILENAME", fileName);
                    sendBroadcast(broadcast);
                    loading = false;
                    loadFileName = "";
                }
            }
            else if ("com.bravenix.anak.sekolahminggu2.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.bravenix.anak.sekolahminggu2.extra.FILENAME");
                // A cancelled load leaves the current store and loadedFileName unchanged.
                if (fileName != null && fileName.equals(loadFileName)) {
                    // Re-broadcast the cancelled notification to service listeners.
                    broadcastCancelled(fileName);
                    loading = false;
                    loadFileName = "";
                }
            }
            else if ("com.bravenix.anak.sekolahminggu2.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.bravenix.anak.sekolahminggu2.extra.FILENAME");
                if (fileName != null && fileName.equals(loadFileName)) {
                    // Notify service listeners with a generic error message.
                    broadcastError();
                    loading = false;
                    loadFileName = "";
                }
            }
        }
    }

    // Delegation

    @Override
    public final CacheItem getCacheItem(String fromUri) {
        // Like the other delegating methods, this returns a neutral default once onDestroy has
        // nulled the store, instead of touching it.
        return cache != null ? cache.getCacheItem(fromUri) : CacheItem.empty();
    }

    @Override
    public final String getCacheDirPath() {
        return cache != null ? cache.getCacheDirPath() : "";
    }

    @Override
    public final void setListener(CacheListener listener) {
        // Stored on the service, not on the store. A loaded map therefore keeps reaching the same
        // external listener through the forwarding listener.
        this.listener = listener;
    }

    @Override
    public final void setProgress(String fromUri, int progress) {
        if (cache != null) {
            cache.setProgress(fromUri, progress);
        }
    }

    @Override
    public final void setStatusWithProgress(String fromUri, int progress, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatusWithProgress(fromUri, progress, status);
        }
    }

    @Override
    public final void setStatus(String fromUri, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(fromUri, status);
        }
    }

    @Override
    public final void setPath(String fromUri, String toPath) {
        if (cache != null) {
            cache.setPath(fromUri, toPath);
        }
    }

    @Override
    public final void setDownloaded(String fromUri, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(fromUri, downloaded);
        }
    }

    /**
     * Returns true when the request is handled, either by reporting an existing file or by
     * starting a download. It returns false when the store is null, the URI is null or empty, or
     * there is no network. Example: with overwrite false, a cached entry and an existing file, the
     * status becomes READY and ALREADY_IN_CACHE is sent without any network check. If the file is
     * missing, execution falls through to a fresh download.
     */
    public final boolean download(final String fromUri, final boolean overwrite, boolean autoplay) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {

            String toPath;
            // With overwrite true this shortcut is skipped and a new download always follows,
            // provided the device is connected.
            if (!overwrite && cache.isCached(fromUri)) {

                toPath = cache.getPath(fromUri);
                if (new File(toPath).exists()) {
                    // Setting READY fires the store listener, so a STATUS_CHANGE broadcast goes
                    // out before ALREADY_IN_CACHE.
                    cache.setStatus(fromUri, CacheItem.Status.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.bravenix.anak.sekolahminggu2.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.bravenix.anak.sekolahminggu2.extra.FROM_URI", fromUri);
                    intent.putExtra("com.bravenix.anak.sekolahminggu2.extra.TO_PATH", toPath);
                    intent.putExtra("com.bravenix.anak.sekolahminggu2.extra.AUTOPLAY", autoplay);
                    sendBroadcast(intent); // notify immediately if local file exists.
                    return true;
                }
            }

            // Download if not in cache, cached item doesn't exist or overwrite desired, provided we are connected.
            if (NetworkUtil.isConnected()) {

                // QUEUED is set before the downloader starts, so listeners see it ahead of that
                // service's DOWNLOADING broadcast.
                cache.setStatus(fromUri, CacheItem.Status.QUEUED);

                // The result of mkdirs is ignored; it returns false when the directory already
                // exists.
                new File(cache.getCacheDirPath()).mkdirs(); // Ensure cache dir exists.
                // A new path is generated and stored on every download, even when the entry
                // already had one. The stored value is read back into TO_PATH below.
                toPath = cache.generatePath(fromUri);
                cache.setPath(fromUri, toPath);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.bravenix.anak.sekolahminggu2.extra.FROM_URI", fromUri);
                intent.putExtra("com.bravenix.anak.sekolahminggu2.extra.TO_PATH", cache.getPath(fromUri));
                intent.putExtra("com.bravenix.anak.sekolahminggu2.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.bravenix.anak.sekolahminggu2.extra.AUTOPLAY", autoplay);
                // The downloader always receives OVERWRITE false. The overwrite argument only
                // decides whether the cached-file shortcut above is skipped.
                intent.putExtra("com.bravenix.anak.sekolahminggu2.extra.OVERWRITE", false);

                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.bravenix.anak.sekolahminggu2.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                // The outcome returns asynchronously through FileDownloaderReceiver, which moves
                // the entry to DOWNLOADING, DOWNLOADED, CANCELLED or ERROR.
                startService(intent); // Initiate download and broadcast events to local receiver.
                return true;
            }
        }
        return false;
    }

    /**
     * Sends a generic AudioCache ERROR with an empty FILE extra and no ERROR_MESSAGE. The delete
     * and downloader error paths, by contrast, carry details.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.bravenix.anak.sekolahminggu2.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bravenix.anak.sekolahminggu2.extra.FILE", "");
        sendBroadcast(intent);
    }

    // Broadcast an audio cache save or load cancelled event.
    final void broadcastCancelled(String saveFileName) {
        Intent intent = new Intent();
        intent.setAction("com.bravenix.anak.sekolahminggu2.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bravenix.anak.sekolahminggu2.extra.FILENAME", saveFileName);
        sendBroadcast(intent);
    }

    // Broadcast an audio cache status change event.
    final void broadcastStatusChange(String fromUri, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.bravenix.anak.sekolahminggu2.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bravenix.anak.sekolahminggu2.extra.STATUS", status.name());
        intent.putExtra("com.bravenix.anak.sekolahminggu2.extra.FILE", fromUri);
        sendBroadcast(intent);
    }

    @Override
    public final boolean hasItem(String fromUri) {
        return cache != null ? cache.hasItem(fromUri) : false;
    }

    @Override
    public final boolean isCached(String fromUri) {
        return cache != null ? cache.isCached(fromUri) : false;
    }

    @Override
    public final CacheItem.Status getStatus(String fromUri) {
        return cache != null ? cache.getStatus(fromUri) : CacheItem.Status.NONE;
    }

    @Override
    public final String getPath(String fromUri) {
        return cache != null ? cache.getPath(fromUri) : "";
    }

    @Override
    public final String getTempPath(String fromUri) {
        return cache != null ? cache.getTempPath(fromUri) : "";
    }

    @Override
    public final String generatePath(String fromUri) {
        return cache != null ? cache.generatePath(fromUri) : "";
    }

    /**
     * Requires a non-empty name, a non-null store, and a name different from the save already in
     * progress. Starting save B while A is pending overwrites saveFileName, so A's completion is
     * ignored. The save state is set before startService so the saver's reply can be matched.
     */
    final void saveCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(saveFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The store is sent as a Parcelable extra; the cast fails unless it is an
            // AudioCacheMap.
            intent.putExtra("com.bravenix.anak.sekolahminggu2.extra.AUDIO_CACHE", (AudioCacheMap) cache);
            intent.putExtra("com.bravenix.anak.sekolahminggu2.extra.FILENAME", fileName);
            saving = true; // we are saving the cache.
            saveFileName = fileName; // the filename of the save file name pending.

            // Save the file.
            startService(intent);
        }
    }

    /**
     * Uses the same guard pattern as saveCache, keyed on loadFileName, and also requires a
     * non-null store even though a load will replace it. It does not check whether a save is
     * running; a load waits for a save only when it is routed through pendingLoadFileName.
     */
    final void loadCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(loadFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.bravenix.anak.sekolahminggu2.extra.FILENAME", fileName);
            loading = true; // we are loading the cache.
            loadFileName = fileName; // the filename of the load file name pending.

            // Load the file.
            startService(intent);

            // Clear the pending load if it's the one we're loading.
            if (fileName.equals(pendingLoadFileName)) {
                pendingLoadFileName = "";
            }
        }
    }

    // Delete the cached file of the given URI and reset its cache entry.
    public final boolean delete(final String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0 && cache.isCached(fromUri)) {
            final String toPath = cache.getPath(fromUri);
            if (toPath != null && toPath.length() > 0) {
                if (new File(toPath).exists()) {
                    new DeleteFileTask(new DeleteFileTask.Listener() {
                        @Override
                        public final void onDeleted(boolean deleted) {
                            if (deleted) {
                                cache.setDownloaded(fromUri, false);
                                // The entry is kept but marked not downloaded, with status READY.
                                // A later download call will fetch the file again.
                                cache.setStatus(fromUri, CacheItem.Status.READY);
                                Intent intent = new Intent();
                                intent.setAction("com.bravenix.anak.sekolahminggu2.AudioCache.broadcast.DELETED");
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.putExtra("com.bravenix.anak.sekolahminggu2.extra.FROM_URI", fromUri);
                                intent.putExtra("com.bravenix.anak.sekolahminggu2.extra.TO_PATH", toPath);
                                sendBroadcast(intent);
                            } else {
                                // The message comes from a string resource formatted with the path
                                // that could not be deleted, and it is sent with the URI in FILE.
                                String errorMessage = getString(R.string.unable_to_delete_file, toPath);
                                Intent intent = new Intent();
                                intent.setAction("com.bravenix.anak.sekolahminggu2.AudioCache.broadcast.ERROR");
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.putExtra("com.bravenix.anak.sekolahminggu2.extra.ERROR_MESSAGE", errorMessage);
                                intent.putExtra("com.bravenix.anak.sekolahminggu2.extra.FILE", fromUri);
                                sendBroadcast(intent);
                            }
                        }
                    }).execute(toPath);
                } else {
                    // The file is already gone, so the entry is reset at once. The only broadcast
                    // is the STATUS_CHANGE from the store listener; no DELETED is sent.
                    cache.setDownloaded(fromUri, false);
                    cache.setStatus(fromUri, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    // Register a receiver that only accepts broadcasts from this application.
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a ServiceBinder wrapping this instance, so clients call the service's
        // methods directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind instead of onBind when clients bind
        // again.
        return true;
    }

    /**
     * Ensures a store exists and gives it the forwarding listener, then registers each of the
     * three receivers once. Their null checks prevent a second registration.
     */
    @Override
    public void onCreate() {

        // If our store reference is gone then re-create it.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        cache.setListener(new CacheStore.CacheListener() {
            @Override
            public void onStatusChanged(String filename, CacheItem.Status status) {
                // Notify local listeners and broadcast status change to all.
                broadcastStatusChange(filename, status);
                if (listener != null) {
                    listener.onStatusChanged(filename, status);
                }
            }
        });

        // Create and initialise the BroadcastReceiver for AudioCache downloader.
        if (downloaderReceiver == null) {
            // Create an intent filter to respond to the file downloader broadcasts.
            IntentFilter intentFilter = new IntentFilter("com.bravenix.anak.sekolahminggu2.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.bravenix.anak.sekolahminggu2.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.bravenix.anak.sekolahminggu2.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.bravenix.anak.sekolahminggu2.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Instantiate a new File Downloader BroadcastReceiver
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                // Register the receiver and its intent filters
                registerAppReceiver(downloaderReceiver, intentFilter);
            }
        }

        // Create and initialise the BroadcastReceivers for saving and loading cache from disk.
        if (saverReceiver == null) {
            // Create an intent filter to respond to the cache saved, cancelled and error broadcasts.
            IntentFilter intentFilter = new IntentFilter("com.bravenix.anak.sekolahminggu2.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.bravenix.anak.sekolahminggu2.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.bravenix.anak.sekolahminggu2.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Instantiate a new Audio Cache saved/cancelled BroadcastReceiver
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                // Register the receiver and its intent filters
                registerAppReceiver(saverReceiver, intentFilter);

                // Set the initial saver states.
                saving = false;
                saveFileName = "";
            }
        }
        if (loaderReceiver == null) {
            // Create an intent filter to respond to the cache loaded, cancelled and error broadcasts.
            IntentFilter intentFilter = new IntentFilter("com.bravenix.anak.sekolahminggu2.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.bravenix.anak.sekolahminggu2.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.bravenix.anak.sekolahminggu2.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Instantiate a new Audio Cache loaded/cancelled BroadcastReceiver
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                // Register the receiver and its intent filters
                registerAppReceiver(loaderReceiver, intentFilter);

                // Set the initial loader states.
                loading = false;
                loadFileName = "";
            }
        }
    }

    /**
     * Receivers are unregistered first, so replies to the final save below are never handled by
     * this instance. The store is then saved and released.
     */
    @Override
    public void onDestroy() {

        // Unregister all the broadcast receivers. They are all created/destroyed in unison.

        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            saveFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadFileName = "";
        }

        // Save the memory cache to disk.
        saveCache(loadedFileName);

        if (cache != null) {
            // The listener is detached so a store still referenced elsewhere no longer broadcasts
            // through this service.
            cache.setListener(null); // Remove to avoid extra notifications.
        }
        cache = null; // Destroy the cache.
    }

    /**
     * Dispatches started intents by action. START and SET_ITEM do nothing beyond starting the
     * service, SAVE_CACHE and LOAD_CACHE fall back to a default file name, DOWNLOAD and DELETE
     * read the URI extras, and unknown actions are ignored. START_NOT_STICKY means the system will
     * not recreate the service just to redeliver work after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (!action.equals("com.bravenix.anak.sekolahminggu2.AudioCache.action.START")) {
            if (action.equals("com.bravenix.anak.sekolahminggu2.AudioCache.action.SAVE_CACHE")) {
                String fileName = intent.getStringExtra("com.bravenix.anak.sekolahminggu2.extra.FILENAME");
                // A missing or empty FILENAME extra falls back to the fixed default cache file
                // name; the load branch below does the same.
                saveCache(fileName == null || fileName.length() == 0 ? "com.bravenix.anak.sekolahminggu2_cache.dat"
                        : fileName);
            } else if (action.equals("com.bravenix.anak.sekolahminggu2.AudioCache.action.LOAD_CACHE")) {
                String fileName = intent.getStringExtra("com.bravenix.anak.sekolahminggu2.extra.FILENAME");
                loadCache(fileName == null || fileName.length() == 0 ? "com.bravenix.anak.sekolahminggu2_cache.dat"
                        : fileName);
            } else if (!action.equals("com.bravenix.anak.sekolahminggu2.AudioCache.action.SET_ITEM")) {
                if (action.equals("com.bravenix.anak.sekolahminggu2.AudioCache.action.DOWNLOAD")) {
                    download(intent.getStringExtra("com.bravenix.anak.sekolahminggu2.extra.FROM_URI"),
                            intent.getBooleanExtra("com.bravenix.anak.sekolahminggu2.extra.OVERWRITE", false),
                            intent.getBooleanExtra("com.bravenix.anak.sekolahminggu2.extra.AUTOPLAY", false));
                } else if (action.equals("com.bravenix.anak.sekolahminggu2.AudioCache.action.DELETE")) {
                    delete(intent.getStringExtra("com.bravenix.anak.sekolahminggu2.extra.FROM_URI"));
                }
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Maps FileDownloader broadcasts onto store statuses and ignores URIs the store does not hold.
     * DOWNLOADING and DOWNLOADED are re-broadcast as AudioCache actions. CANCELLED only changes
     * status, which reaches receivers as STATUS_CHANGE. ERROR is re-broadcast with the
     * downloader's message when there is one.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.bravenix.anak.sekolahminggu2.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.bravenix.anak.sekolahminggu2.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {
                    String toPath = intent.getStringExtra("com.bravenix.anak.sekolahminggu2.extra.TO_PATH");
                    cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.bravenix.anak.sekolahminggu2.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.bravenix.anak.sekolahminggu2.extra.FROM_URI", fromUri);
                    broadcast.putExtra("com.bravenix.anak.sekolahminggu2.extra.TO_PATH", toPath);
                    sendBroadcast(broadcast);
                }
            }
            // This is a separate if rather than an else-if; since the actions differ, at most one
            // of the two branches matches.
            if ("com.bravenix.anak.sekolahminggu2.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.bravenix.anak.sekolahminggu2.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {
                    String toPath = intent.getStringExtra("com.bravenix.anak.sekolahminggu2.extra.TO_PATH");
                    // The downloaded flag is set before the status, so a status listener that
                    // queries the store already sees the item as downloaded.
                    cache.setDownloaded(fromUri, true);
                    cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.bravenix.anak.sekolahminggu2.extra.AUTOPLAY", false);
                    // Notify all local and external receiver stations.
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.bravenix.anak.sekolahminggu2.AudioCache.broadcast.DOWNLOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.bravenix.anak.sekolahminggu2.extra.FROM_URI", fromUri);
                    broadcast.putExtra("com.bravenix.anak.sekolahminggu2.extra.TO_PATH", toPath);
                    broadcast.putExtra("com.bravenix.anak.sekolahminggu2.extra.AUTOPLAY", autoplay);
                    sendBroadcast(broadcast);
                }
            }
            else if ("com.bravenix.anak.sekolahminggu2.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.bravenix.anak.sekolahminggu2.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {
                    cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                }
            }
            else if ("com.bravenix.anak.sekolahminggu2.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.bravenix.anak.sekolahminggu2.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {
                    cache.setStatus(fromUri, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra("com.bravenix.anak.sekolahminggu2.extra.ERROR_MESSAGE");
                    // An empty or missing downloader message falls back to the generic
                    // broadcastError.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.bravenix.anak.sekolahminggu2.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The error text goes in the FILE extra, whereas the delete path puts its
                        // message in ERROR_MESSAGE.
                        broadcast.putExtra("com.bravenix.anak.sekolahminggu2.extra.FILE", errorMessage);
                        sendBroadcast(broadcast);
                    }
                    else {
                        broadcastError();
                    }
                }
            }
        }
    }
}
