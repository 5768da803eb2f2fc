package com.bravenix.anak.sekolahminggu2;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

// A playlist and its tracks, as PlaylistManager loads, expands and saves it.
public class Playlist {

    public String id;
    public String title;
    public String artist;
    public String category;
    public String genre;
    public String description;
    public List<Track> tracks = new ArrayList<Track>();

    private Playlist() {
    }

    // The playlist read by file.load.
    public Playlist(PlaylistFile file, Context context) {
        Playlist loaded = file.playlist;
        id = loaded.id;
        title = loaded.title;
        artist = loaded.artist;
        category = loaded.category;
        genre = loaded.genre;
        description = loaded.description;
        tracks = loaded.tracks;
    }

    public static class Track {

        public final String file;
        public final String title;
        public final String description;
        public final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    // A playlist's file in the app's private files: the time it was written, then the playlist.
    public static class PlaylistFile {

        public enum FileState { NEW, READING, READ, WRITING, WRITTEN, CANCELLED, ERROR }

        // Set on the main thread by a CANCEL while the worker thread loads or writes.
        public volatile FileState state = FileState.NEW;
        public long timestamp; // when the file was written
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        // True once a CANCEL (or onDestroy) has given the file up.
        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        // Throws FileNotFoundException when there is no such file.
        public void load(Context context, String filename) throws IOException {
            state = FileState.READING;
            DataInputStream stream = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
            try {
                long writtenAt = stream.readLong();
                Playlist loaded = new Playlist();
                loaded.id = readString(stream);
                loaded.title = readString(stream);
                loaded.artist = readString(stream);
                loaded.category = readString(stream);
                loaded.genre = readString(stream);
                loaded.description = readString(stream);
                for (int count = stream.readInt(); count > 0; count--) {
                    loaded.tracks.add(new Track(readString(stream), readString(stream), readString(stream), readString(stream)));
                }
                timestamp = writtenAt;
                playlist = loaded;
            } catch (IOException e) {
                state = FileState.ERROR;
                throw e;
            } finally {
                stream.close();
            }
            // A CANCEL during the load is kept.
            if (state == FileState.READING) {
                state = FileState.READ;
            }
        }

        public void write(DataOutputStream stream) throws IOException {
            timestamp = System.currentTimeMillis();
            stream.writeLong(timestamp);
            writeString(stream, playlist.id);
            writeString(stream, playlist.title);
            writeString(stream, playlist.artist);
            writeString(stream, playlist.category);
            writeString(stream, playlist.genre);
            writeString(stream, playlist.description);
            stream.writeInt(playlist.tracks.size());
            for (Track track : playlist.tracks) {
                writeString(stream, track.file);
                writeString(stream, track.title);
                writeString(stream, track.description);
                writeString(stream, track.type);
            }
        }

        private static String readString(DataInputStream stream) throws IOException {
            return stream.readBoolean() ? stream.readUTF() : null;
        }

        private static void writeString(DataOutputStream stream, String value) throws IOException {
            stream.writeBoolean(value != null);
            if (value != null) {
                stream.writeUTF(value);
            }
        }
    }

    // Makes a playlist from string arrays paired by index. cancel() may come from another thread.
    public static class PlaylistBuilder {

        public enum BuilderState { PENDING, RUNNING, FINISHED, CANCELLED }

        public volatile BuilderState state = BuilderState.PENDING;
        public String title;
        public String artist;
        public String category;
        public String genre;
        public String description;
        private final String id;
        private final List<Track> tracks = new ArrayList<Track>();

        public PlaylistBuilder(String id, String genre) {
            this.id = id;
            this.genre = genre;
        }

        public void cancel() {
            state = BuilderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == BuilderState.CANCELLED;
        }

        public PlaylistBuilder build(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (state == BuilderState.PENDING) {
                state = BuilderState.RUNNING;
            }
            for (int i = 0; i < files.length && state == BuilderState.RUNNING; i++) {
                tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            if (state == BuilderState.RUNNING) {
                state = BuilderState.FINISHED;
            }
            return this;
        }

        public Playlist create() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.artist = artist;
            playlist.category = category;
            playlist.genre = genre;
            playlist.description = description;
            playlist.tracks = new ArrayList<Track>(tracks);
            return playlist;
        }
    }
}
