package com.bravenix.anak.sekolahminggu2;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.IOException;

// Reads the map that AudioCacheSaver wrote to FILENAME on its worker thread, then broadcasts
// LOADED with FILENAME and AUDIO_CACHE, or ERROR with FILENAME.
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.bravenix.anak.sekolahminggu2.extra.FILENAME");
        Intent broadcast = new Intent("com.bravenix.anak.sekolahminggu2.AudioCacheLoader.broadcast.LOADED");

        Parcel parcel = Parcel.obtain();
        try (DataInputStream in = new DataInputStream(openFileInput(fileName))) {
            byte[] bytes = new byte[(int) getFileStreamPath(fileName).length()];
            in.readFully(bytes);
            parcel.unmarshall(bytes, 0, bytes.length);
            parcel.setDataPosition(0);
            broadcast.putExtra("com.bravenix.anak.sekolahminggu2.extra.AUDIO_CACHE", AudioCacheMap.CREATOR.createFromParcel(parcel));
        } catch (IOException | RuntimeException e) {
            // A missing file, or one that holds no map.
            e.printStackTrace();
            broadcast.setAction("com.bravenix.anak.sekolahminggu2.AudioCacheLoader.broadcast.ERROR");
        } finally {
            parcel.recycle();
        }

        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.bravenix.anak.sekolahminggu2.extra.FILENAME", fileName);
        sendBroadcast(broadcast);
    }
}
