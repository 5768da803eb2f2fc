package com.bravenix.anak.sekolahminggu2;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

// Downloads FROM_URI to TO_PATH over HTTP on its worker thread and reports through
// FileDownloader broadcasts, which AudioCacheService listens for.
public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra("com.bravenix.anak.sekolahminggu2.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.bravenix.anak.sekolahminggu2.extra.TO_PATH");
        File file = new File(toPath);

        Intent broadcast = new Intent();
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.bravenix.anak.sekolahminggu2.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.bravenix.anak.sekolahminggu2.extra.TO_PATH", toPath);

        // Without OVERWRITE a file already at TO_PATH is kept and counts as downloaded.
        if (intent.getBooleanExtra("com.bravenix.anak.sekolahminggu2.extra.OVERWRITE", false) || !file.exists()) {
            sendBroadcast(new Intent(broadcast).setAction("com.bravenix.anak.sekolahminggu2.FileDownloader.broadcast.DOWNLOADING"));
            // The file is written beside its path and moved there once whole, so a failed
            // download leaves no file.
            File tempFile = new File(toPath + ".tmp");
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
                try {
                    connection.setRequestProperty("Accept", intent.getStringExtra("com.bravenix.anak.sekolahminggu2.extra.ACCEPT_HEADER"));
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage() + ": " + fromUri);
                    }
                    String contentType = connection.getContentType();
                    ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.bravenix.anak.sekolahminggu2.extra.UNACCEPTABLE_MIME_TYPES");
                    if (contentType != null && unacceptableMimeTypes != null
                            && unacceptableMimeTypes.contains(contentType.split(";")[0].trim().toLowerCase())) {
                        throw new IOException("Unacceptable content type " + contentType + ": " + fromUri);
                    }
                    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(tempFile)) {
                        byte[] buffer = new byte[8192];
                        for (int count; (count = in.read(buffer)) != -1; ) {
                            out.write(buffer, 0, count);
                        }
                    }
                    if (!tempFile.renameTo(file)) {
                        throw new IOException("Unable to write " + toPath);
                    }
                } finally {
                    connection.disconnect();
                }
            } catch (IOException e) {
                tempFile.delete();
                sendBroadcast(new Intent(broadcast)
                        .setAction("com.bravenix.anak.sekolahminggu2.FileDownloader.broadcast.ERROR")
                        .putExtra("com.bravenix.anak.sekolahminggu2.extra.ERROR_MESSAGE", e.toString()));
                return;
            }
        }
        sendBroadcast(new Intent(broadcast)
                .setAction("com.bravenix.anak.sekolahminggu2.FileDownloader.broadcast.DOWNLOADED")
                .putExtra("com.bravenix.anak.sekolahminggu2.extra.AUTOPLAY", intent.getBooleanExtra("com.bravenix.anak.sekolahminggu2.extra.AUTOPLAY", false)));
    }
}
