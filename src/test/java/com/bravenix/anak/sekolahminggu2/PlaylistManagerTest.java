/*
 * Before each test the current playlist is set to p1, and the tests send PlaylistManager intents
 * through AppRunner. named reduces the broadcasts to short names for compact comparison. The tests
 * cover a round trip of expand, save and load, how load judges the age of a saved file, the errors
 * that are reported, cancelling queued work, and the static status getters.
 */
package com.bravenix.anak.sekolahminggu2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private final AppRunner app = new AppRunner();

    @Before
    public void setPlaylist() {
        AppRunner.setPlaylist("p1", "hymns", "Sunday Songs", "Choir", "kids", "Songs for Sunday");
    }

    /**
     * The action contains ".PlaylistManager.", the same text AppRunner routes on, and the filename
     * extra may be null, as it is for CANCEL.
     */
    private Intent intent(String action, String filename) {
        return new Intent("com.bravenix.anak.sekolahminggu2.Audio278356.PlaylistManager.action." + action)
                .setClass(app.application, PlaylistManager.class)
                .putExtra("com.bravenix.anak.sekolahminggu2.PlaylistManager.extra.FILENAME", filename);
    }

    /**
     * Four string-array resource ids plus SAVE_AFTER_EXPANDING, so a single EXPAND is expected to
     * broadcast both EXPANDED and SAVED.
     */
    private Intent expandAndSave(String filename) {
        return intent("EXPAND", filename)
                .putExtra("com.bravenix.anak.sekolahminggu2.PlaylistManager.extra.FILES_RES_ID", R.array.playlist_files)
                .putExtra("com.bravenix.anak.sekolahminggu2.PlaylistManager.extra.TITLES_RES_ID", R.array.playlist_titles)
                .putExtra("com.bravenix.anak.sekolahminggu2.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra("com.bravenix.anak.sekolahminggu2.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra("com.bravenix.anak.sekolahminggu2.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    }

    // Each broadcast as its action's last word and its STATUS extra, e.g. "PLAYLIST_NOT_LOADED STALE".
    private static List<String> named(List<Intent> broadcasts) {
        List<String> names = new ArrayList<>();
        for (Intent broadcast : broadcasts) {
            String status = broadcast.getStringExtra("com.bravenix.anak.sekolahminggu2.PlaylistManager.extra.STATUS");
            // A broadcast with no STATUS extra is reduced to the last word of its action alone.
            names.add(broadcast.getAction().substring(broadcast.getAction().lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
        }
        return names;
    }

    @Test
    public void expandSavesAndLoadBringsThePlaylistBackWhole() {
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), named(app.start(expandAndSave("p1.dat"))));
        // Cleared, so the playlist can only come back from the saved file.
        PlaylistManager.setCurrentPlaylist(null);

        assertEquals(List.of("PLAYLIST_LOADED"), named(app.start(intent("LOAD", "p1.dat"))));
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.getStatus(app.application));
        Playlist loaded = PlaylistManager.getCurrentPlaylist();
        // The header fields come back in the order the values of setPlaylist were given, with the
        // genre stored apart from them.
        assertEquals(List.of("p1", "Sunday Songs", "Choir", "kids", "hymns", "Songs for Sunday"),
                Arrays.asList(loaded.id, loaded.title, loaded.artist, loaded.category, loaded.genre, loaded.description));
        assertEquals(2, loaded.tracks.size());
        // Index 1 is the second of the two tracks built from the resource arrays.
        Playlist.Track track = loaded.tracks.get(1);
        assertEquals(List.of("track_2.mp3", "Track 2", "The second track", "audio"), Arrays.asList(track.file, track.title, track.description, track.type));
    }

    @Test
    public void saveWritesWhenAndLoadJudgesTheAge() throws InterruptedException {
        assertEquals(List.of("PLAYLIST_SAVED"), named(app.start(intent("SAVE", "p1.dat"))));
        // Waits 5 ms, so the saved file is older than the 1 ms maximum age that LOAD is given.
        Thread.sleep(5);
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), named(app.start(intent("LOAD", "p1.dat")
                .putExtra("com.bravenix.anak.sekolahminggu2.PlaylistManager.extra.MAX_AGE_MILLISECS", 1L))));
    }

    @Test
    public void missingFileEmptyNameAndNoPlaylistAreReported() {
        // A missing file gives PLAYLIST_NOT_LOADED with NOT_FOUND, but an empty filename gives
        // ERROR with ERROR_LOADING.
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), named(app.start(intent("LOAD", "absent.dat"))));
        assertEquals(List.of("ERROR ERROR_LOADING"), named(app.start(intent("LOAD", ""))));
        // With no current playlist, both SAVE and EXPAND report an error.
        PlaylistManager.setCurrentPlaylist(null);
        assertEquals(List.of("ERROR ERROR_SAVING"), named(app.start(intent("SAVE", "p1.dat"))));
        assertEquals(List.of("ERROR ERROR_EXPANDING"), named(app.start(expandAndSave("p1.dat"))));
    }

    @Test
    public void cancelEndsTheLoadAndExpandThatItCatches() {
        // Saves first, so LOAD has a file to read.
        app.start(intent("SAVE", "p1.dat"));
        // Built outside the runner, so onStartCommand can be called directly while its worker
        // looper is blocked.
        PlaylistManager manager = Robolectric.buildService(PlaylistManager.class).create().get();
        Looper worker = ReflectionHelpers.getField(manager, "mServiceLooper");
        // The worker is busy, as with a long load, while LOAD, EXPAND and CANCEL arrive.
        Semaphore busy = new Semaphore(0);
        // The semaphore starts with no permits, so this posted task holds the worker until
        // release, and LOAD, EXPAND and CANCEL (start ids 1 to 3) all arrive before either piece
        // of work runs.
        new Handler(worker).post(busy::acquireUninterruptibly);
        manager.onStartCommand(intent("LOAD", "p1.dat"), 0, 1);
        manager.onStartCommand(expandAndSave("p1.dat"), 0, 2);
        manager.onStartCommand(intent("CANCEL", null), 0, 3);
        busy.release();
        // Runs the queued LOAD and EXPAND after the worker is freed.
        shadowOf(worker).idle();

        // An EXPAND cancelled before it builds goes on to report ERROR_EXPANDING as well.
        assertEquals(List.of("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), named(app.runStarted()).subList(0, 2));
    }

    @Test
    public void statusGettersReadWhatTheManagerStored() {
        assertEquals(PlaylistStatus.UNKNOWN, PlaylistManager.getStatus(app.application));
        PlaylistManager manager = Robolectric.buildService(PlaylistManager.class).create().get();
        // All 14 values are stored in turn, and each one must be read back by the getters through
        // the application.
        for (PlaylistStatus status : PlaylistStatus.values()) {
            // setStatus is private, so it is called by reflection with its enum parameter type.
            ReflectionHelpers.callInstanceMethod(manager, "setStatus", ClassParameter.from(PlaylistStatus.class, status));
            assertEquals(status, PlaylistManager.getStatus(app.application));
            // isExpanding is true only for EXPANDING, and EXPANDING is the one value that also
            // makes both combined getters true.
            assertEquals(status == PlaylistStatus.EXPANDING, PlaylistManager.isExpanding(app.application));
            assertEquals(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING, PlaylistManager.isLoadingOrExpanding(app.application));
            assertEquals(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING, PlaylistManager.isSavingOrExpanding(app.application));
        }
    }
}
