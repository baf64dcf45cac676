package com.privinor.computergamesringtones;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME, written by AudioCacheSaver, back into an AudioCacheMap,
 * and broadcasts LOADED with it as AUDIO_CACHE, ERROR or CANCELLED
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA = "com.privinor.computergamesringtones.extra.";

    /**
     * Set when the service is stopped, so that a load not yet handed on ends as CANCELLED
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(EXTRA + "FILENAME");
        Intent i = new Intent();
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA + "FILENAME", filename);
        String outcome;
        Parcel parcel = Parcel.obtain();
        try {
            byte[] data = new byte[(int) getFileStreamPath(filename).length()];
            try (DataInputStream in = new DataInputStream(openFileInput(filename))) {
                in.readFully(data);
            }
            parcel.unmarshall(data, 0, data.length);
            parcel.setDataPosition(0);
            AudioCacheMap cache = AudioCacheMap.CREATOR.createFromParcel(parcel);
            if (cancelled) {
                outcome = "CANCELLED";
            } else {
                outcome = "LOADED";
                i.putExtra(EXTRA + "AUDIO_CACHE", cache);
            }
        } catch (IOException | RuntimeException e) {
            // A missing file, or one that does not hold a saved map
            outcome = "ERROR";
        } finally {
            parcel.recycle();
        }
        i.setAction("com.privinor.computergamesringtones.AudioCacheLoader.broadcast." + outcome);
        sendBroadcast(i);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
