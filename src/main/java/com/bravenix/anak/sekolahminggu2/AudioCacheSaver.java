package com.bravenix.anak.sekolahminggu2;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.IOException;
import java.io.OutputStream;

// Writes the AUDIO_CACHE map to FILENAME in the app's files on its worker thread, then
// broadcasts SAVED or ERROR with FILENAME.
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.bravenix.anak.sekolahminggu2.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.bravenix.anak.sekolahminggu2.extra.AUDIO_CACHE");
        Intent broadcast = new Intent("com.bravenix.anak.sekolahminggu2.AudioCacheSaver.broadcast.SAVED");

        Parcel parcel = Parcel.obtain();
        try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
            cache.writeToParcel(parcel, 0);
            out.write(parcel.marshall());
        } catch (IOException e) {
            e.printStackTrace();
            broadcast.setAction("com.bravenix.anak.sekolahminggu2.AudioCacheSaver.broadcast.ERROR");
        } finally {
            parcel.recycle();
        }

        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.bravenix.anak.sekolahminggu2.extra.FILENAME", fileName);
        sendBroadcast(broadcast);
    }
}
