/*
 * Runs playlist work on an IntentService worker thread: it loads a saved playlist, expands the
 * current one from string-array resources, and saves it, and a CANCEL action can stop any of
 * these. Each step records its PlaylistStatus both in a field and in SharedPreferences, so other
 * components can poll it through the static getters. It reports each outcome as a broadcast. The
 * static currentPlaylist carries state between requests: LOAD or EXPAND replaces it, and EXPAND
 * and SAVE read it, so a playlist must be loaded or set before either of those can succeed.
 */
package com.bravenix.anak.sekolahminggu2;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService {

    /**
     * @see android.app.IntentService
     */
    public PlaylistManager() {
        // The name is handed to IntentService, which uses it to name its worker thread.
        super("PlaylistManager");
    }

    /**
     * These fields are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent reads them on the worker thread during a long load or build.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistBuilder builder;
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status set by setStatus; broadcastError and the not-loaded
     * broadcast read it as their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a single service instance for as long as the process lives; LOAD,
     * EXPAND and setCurrentPlaylist replace it.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; stored values come from setStatus via
     * name(), so valueOf maps them back to a constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences("com.bravenix.anak.sekolahminggu2.Audio278356.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                String statusName = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(statusName);
            }
        }

        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as saving too, because an EXPAND request may save right after it builds.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Skipped while SAVING, so an interrupted save leaves the file state as it is; in any other
     * status, a file still NEW or WRITING is marked CANCELLED.
     */
    @Override
    public void onDestroy() {
        // clean up in case we were cancelled during loading/saving/expanding
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null && (playlistFile.state == Playlist.PlaylistFile.FileState.NEW || playlistFile.state == Playlist.PlaylistFile.FileState.WRITING)) {
                playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        }

        if (builder != null && (builder.state == Playlist.PlaylistBuilder.BuilderState.RUNNING || builder.state == Playlist.PlaylistBuilder.BuilderState.PENDING)) {
            builder.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // If the MAX_AGE extra is missing, a loaded file older than one day counts as stale.
            if ("com.bravenix.anak.sekolahminggu2.Audio278356.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String loadFilename = intent.getStringExtra("com.bravenix.anak.sekolahminggu2.PlaylistManager.extra.FILENAME");
                long maxAgeMillisecs = intent.getLongExtra("com.bravenix.anak.sekolahminggu2.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                if (loadFilename != null && !"".equals(loadFilename)) {
                    Playlist playlist = loadPlaylist(loadFilename, maxAgeMillisecs);

                    // Cancellation wins over any result; it is detected through the flag set in
                    // onStartCommand or through the cancelled state of the file or builder.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(loadFilename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.bravenix.anak.sekolahminggu2.Audio278356.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the broadcast goes out, so receivers
                            // can read it through getCurrentPlaylist.
                            setCurrentPlaylist(playlist);
                            loadedIntent.putExtra("com.bravenix.anak.sekolahminggu2.PlaylistManager.extra.FILENAME", loadFilename);
                            sendBroadcast(loadedIntent);
                        }
                    } else {
                        // Reached when loadPlaylist returned null without a cancel; STATUS carries
                        // STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if the file ended in
                        // ERROR without throwing.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.bravenix.anak.sekolahminggu2.Audio278356.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra("com.bravenix.anak.sekolahminggu2.PlaylistManager.extra.STATUS", status.name());
                        notLoadedIntent.putExtra("com.bravenix.anak.sekolahminggu2.PlaylistManager.extra.FILENAME", loadFilename);
                        sendBroadcast(notLoadedIntent);
                    }
                } else {
                    // loadFilename is missing or empty
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(loadFilename, null);
                }
            } else if ("com.bravenix.anak.sekolahminggu2.Audio278356.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                String currentPlaylistId = null;
                Playlist expandedPlaylist = null;

                if (currentPlaylist != null) {
                    currentPlaylistId = currentPlaylist.id;

                    // Missing resource extras default to 0; getStringArray throws
                    // Resources.NotFoundException for an id that does not exist.
                    int filesResourceId = intent.getIntExtra("com.bravenix.anak.sekolahminggu2.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResourceId = intent.getIntExtra("com.bravenix.anak.sekolahminggu2.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResourceId = intent.getIntExtra("com.bravenix.anak.sekolahminggu2.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResourceId = intent.getIntExtra("com.bravenix.anak.sekolahminggu2.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.bravenix.anak.sekolahminggu2.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test, so with the flag true savePlaylist is
                    // still called, rejects the null name, and reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.bravenix.anak.sekolahminggu2.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                    } else { // expand the playlist we loaded
                        if (currentPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The builder is kept in a field so that a CANCEL arriving during
                                // build(), or onDestroy, can call its cancel().
                                builder = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.genre);
                                if (builder != null) {
                                    String[] files = resources.getStringArray(filesResourceId);
                                    String[] titles = resources.getStringArray(titlesResourceId);
                                    String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                                    builder.title = currentPlaylist.title;
                                    builder.artist = currentPlaylist.artist;
                                    builder.category =currentPlaylist.category;
                                    builder.description = currentPlaylist.description;
                                    expandedPlaylist = builder.build(files, titles, descriptions, trackTypes).create();
                                }
                            }
                        }
                    }

                    // A cancel that lands during build() overrides any playlist that build()
                    // managed to return.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else if (expandedPlaylist != null) {
                        // EXPANDED is broadcast first; if a save follows, the status then moves on
                        // to SAVING and to SAVED or ERROR_SAVING, with its own broadcast.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.bravenix.anak.sekolahminggu2.Audio278356.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expandedPlaylist);
                            expandedIntent.putExtra("com.bravenix.anak.sekolahminggu2.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(expandedIntent);
                        }

                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                } else { // no playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.bravenix.anak.sekolahminggu2.Audio278356.PlaylistManager.action.SAVE".equals(action)) {
            // Saves whatever currentPlaylist holds; a null playlist or a missing filename ends in
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);

            String filename = intent.getStringExtra("com.bravenix.anak.sekolahminggu2.PlaylistManager.extra.FILENAME");

            savePlaylist(currentPlaylist, filename);
        } else if ("com.bravenix.anak.sekolahminggu2.Audio278356.PlaylistManager.action.CANCEL".equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * The new PlaylistFile is assigned to the field before load() so a concurrent CANCEL can mark
     * it cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;

        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
            	// The time is taken before load() runs, so the time spent reading never counts
            	// toward the file's age.
            	long timestamp = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (playlistFile.isCancelled() || playlistFile.state == Playlist.PlaylistFile.FileState.ERROR) {
                    // failed to load the playlist
                } else {
                    long ageMillisecs = timestamp - playlistFile.timestamp;
                    // A maxAge of zero or less turns off the age check. With one day (86,400,000
                    // ms) and a file stamped 90,000,000 ms earlier, the age exceeds the limit and
                    // the result is STALE; a negative age, meaning a file stamped in the future,
                    // is STALE as well.
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        // the playlist is too old (or it was read from a later date)
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = new Playlist(playlistFile, this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // the playlist file does not exist
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // FileNotFoundException is a subclass of IOException, so its catch must come
                // first; any other read error lands here.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The field points at the file being written, which lets onDestroy and CANCEL see that
            // its state is WRITING.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile != null) {
                try {
                    Playlist.PlaylistFile file = playlistFile;
                    file.state = Playlist.PlaylistFile.FileState.WRITING;
                    DataOutputStream stream = null;
                    try {
                        // openFileOutput with MODE_PRIVATE replaces any existing file of that name
                        // in the app's private storage.
                        stream = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
                        file.write(stream);
                        file.state = Playlist.PlaylistFile.FileState.WRITTEN;
                    } catch (IOException e) {
                        // The state is marked ERROR and the exception rethrown, so the outer catch
                        // skips setting saved.
                        file.state = Playlist.PlaylistFile.FileState.ERROR;
                        throw e;
                    } finally {
                        if (stream != null) {
                            try {
                                // The nested try makes sure close runs even if flush throws; an
                                // exception from either one also reaches the outer catch and
                                // leaves saved false.
                                stream.flush();
                            } finally {
                                stream.close();
                            }
                        }
                    }
                    saved = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (saved) {
            setStatus(PlaylistStatus.SAVED);
            Intent savedIntent = new Intent();
            savedIntent.setAction("com.bravenix.anak.sekolahminggu2.Audio278356.PlaylistManager.broadcast.PLAYLIST_SAVED");
            savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            savedIntent.putExtra("com.bravenix.anak.sekolahminggu2.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(savedIntent);
        } else { // error while saving the playlist
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Runs on the main thread, even while the worker is busy in onHandleIntent, which is why
     * CANCEL takes effect here rather than waiting in the queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // intent can be null when the service is restarted by the system
        if (intent != null) {
            String action = intent.getAction();
            if("com.bravenix.anak.sekolahminggu2.Audio278356.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }

                if (builder != null) {
                    builder.cancel();
                }

                stopSelf();
            }
        }
        // CANCEL intents are still passed on and queued; onHandleIntent ignores them when their
        // turn comes.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Callers set the status before they broadcast, and commit() writes synchronously, so
     * receivers that call getStatus already see the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // save the current status so that getStatus can read it later
        SharedPreferences preferences = getSharedPreferences("com.bravenix.anak.sekolahminggu2.Audio278356.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * STATUS is always attached; FILENAME and PLAYLIST_ID are added only when non-null.
     */
    private void broadcastError(String filename, String currentPlaylistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.bravenix.anak.sekolahminggu2.Audio278356.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.bravenix.anak.sekolahminggu2.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            errorIntent.putExtra("com.bravenix.anak.sekolahminggu2.PlaylistManager.extra.FILENAME", filename);
        }
        if (currentPlaylistId != null) {
            errorIntent.putExtra("com.bravenix.anak.sekolahminggu2.PlaylistManager.extra.PLAYLIST_ID", currentPlaylistId);
        }
        sendBroadcast(errorIntent);
    }
}
