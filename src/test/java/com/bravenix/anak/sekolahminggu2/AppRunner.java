/*
 * Reads the script one line at a time, and turns each line either into a current playlist or into
 * an intent for one of the two services. start hands the intent to the application, and runStarted
 * then drives Robolectric until nothing is left to do. While it runs, it keeps one controller per
 * service class in running and counts start ids in startId. broadcastsSeen marks where the last
 * call stopped, so every call returns only the broadcasts that came after it. service can reach
 * only a service whose controller is still kept in running.
 */
package com.bravenix.anak.sekolahminggu2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Starts the app with Robolectric standing in for Android, on the script that -Dscript names (see
 * README), and prints every broadcast the app sends. It does Android's part and no more: it starts
 * the services that are started, runs IntentService work and AsyncTasks, and delivers broadcasts.
 * Left out of the test run; the tests use its Android part too.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {

    /**
     * Package-visible so that tests can build intents against the same application.
     */
    final Application application = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name, so a service that is not an IntentService is created once and keeps its
     * state across starts.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Increments before each startCommand, so the first start gets id 1.
     */
    private int startId;
    /**
     * Starts at the count already sent when the runner is built, so the first runStarted leaves
     * out earlier broadcasts; with 3 already sent, it returns from index 3 on.
     */
    private int broadcastsSeen = shadowOf(application).getBroadcastIntents().size();

    @Test
    public void run() throws Exception {
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
            String[] words = line.trim().split("\\s+");
            // A blank line splits to a single empty word and is skipped, as is a line whose first
            // word starts with "#".
            if (words[0].isEmpty() || words[0].startsWith("#")) {
                continue;
            }
            if (words[0].equals("PLAYLIST")) {
                // A PLAYLIST line needs six more words, and fewer throw
                // ArrayIndexOutOfBoundsException.
                setPlaylist(words[1], words[2], words[3], words[4], words[5], words[6]);
                continue;
            }
            Intent intent = new Intent(words[0]);
            for (int i = 1; i < words.length; i++) {
                // Splits on the first '=', so a value may itself contain '='; a word with no '='
                // gives indexOf -1 and substring throws.
                String key = words[i].substring(0, words[i].indexOf('='));
                String value = words[i].substring(key.length() + 1);
                // The type comes from the text: "true" gives a boolean, "5000" gives the long
                // 5000, "-1" stays a string because \d+ takes no sign, and more than 19 digits
                // make parseLong throw.
                if (value.equals("true") || value.equals("false")) {
                    intent.putExtra(key, Boolean.parseBoolean(value));
                } else if (value.matches("\\d+")) {
                    intent.putExtra(key, Long.parseLong(value));
                } else if (value.startsWith("@array/")) {
                    // Drops the seven characters of "@array/" and passes the int id of that array
                    // resource in the app's own package.
                    intent.putExtra(key, application.getResources().getIdentifier(value.substring(7), "array", application.getPackageName()));
                } else {
                    intent.putExtra(key, value);
                }
            }
            // Every action that does not contain ".PlaylistManager." goes to AudioCacheService.
            intent.setClass(application, words[0].contains(".PlaylistManager.") ? PlaylistManager.class : AudioCacheService.class);
            for (Intent broadcast : start(intent)) {
                StringBuilder text = new StringBuilder(broadcast.getAction());
                Bundle extras = broadcast.getExtras();
                if (extras != null) {
                    // Sorts the keys, so the printed line does not depend on the order of the
                    // Bundle.
                    for (String key : new TreeSet<>(extras.keySet())) {
                        text.append(' ').append(key).append('=').append(extras.get(key));
                    }
                }
                System.out.println(text);
            }
        }
    }

    // Sets the current playlist as a caller would.
    static void setPlaylist(String id, String genre, String title, String artist, String category, String description) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(id, genre);
        builder.title = title;
        builder.artist = artist;
        builder.category = category;
        builder.description = description;
        PlaylistManager.setCurrentPlaylist(builder.create());
    }

    // A caller starts the intent; returns the broadcasts the app sent until it is idle again.
    List<Intent> start(Intent intent) {
        application.startService(intent);
        return runStarted();
    }

    List<Intent> runStarted() {
        // Runs AsyncTask work inline on the calling thread, so it finishes inside the idle calls
        // below.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Runs whatever the main looper already has queued before any started intent is taken.
        shadowOf(Looper.getMainLooper()).idle();
        // Keeps taking started intents until none are left, including any that a service starts
        // during this loop.
        for (Intent next; (next = shadowOf(application).getNextStartedService()) != null; ) {
            String name = next.getComponent().getClassName();
            ServiceController<? extends Service> controller = running.get(name);
            if (controller == null) {
                // Loads the class named in the intent's component and calls create only the first
                // time that class is started.
                controller = Robolectric.buildService(ReflectionHelpers.loadClass(getClass().getClassLoader(), name).asSubclass(Service.class), next).create();
                running.put(name, controller);
            }
            controller.withIntent(next).startCommand(0, ++startId);
            if (controller.get() instanceof IntentService) {
                // Android ends an IntentService once its work is done; the next start makes a new one.
                shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).idle();
                // Removed, so service() can no longer find that IntentService after this.
                running.remove(name).destroy();
            }
            // Runs the main-thread work and delivers the broadcasts of this start before the next
            // started intent is taken.
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<Intent> all = shadowOf(application).getBroadcastIntents();
        // Copies out of the subList view, so the list returned does not depend on all.
        List<Intent> sent = new ArrayList<>(all.subList(broadcastsSeen, all.size()));
        broadcastsSeen = all.size();
        return sent;
    }

    <T extends Service> T service(Class<T> type) {
        return type.cast(running.get(type.getName()).get());
    }
}
