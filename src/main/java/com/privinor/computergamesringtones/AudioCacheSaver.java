package com.privinor.computergamesringtones;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map, in its Parcelable form, to the app's private file FILENAME, and
 * broadcasts SAVED, ERROR or CANCELLED
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA = "com.privinor.computergamesringtones.extra.";

    /**
     * Set when the service is stopped, so that a save not yet written ends as CANCELLED
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(EXTRA + "FILENAME");
        final AudioCacheMap cache = intent.getParcelableExtra(EXTRA + "AUDIO_CACHE");
        String outcome = "CANCELLED";
        Parcel parcel = Parcel.obtain();
        try {
            cache.writeToParcel(parcel, 0);
            byte[] data = parcel.marshall();
            if (!cancelled) {
                try (FileOutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                    out.write(data);
                }
                outcome = "SAVED";
            }
        } catch (IOException | IllegalArgumentException e) {
            outcome = "ERROR";
        } finally {
            parcel.recycle();
        }
        Intent i = new Intent();
        i.setAction("com.privinor.computergamesringtones.AudioCacheSaver.broadcast." + outcome);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA + "FILENAME", filename);
        sendBroadcast(i);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
