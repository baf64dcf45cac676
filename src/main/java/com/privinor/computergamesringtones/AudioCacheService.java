/*
 * Runs an Android service that keeps a cache of downloaded audio files keyed by source URI,
 * implementing CacheStore itself by delegating to a CacheStore it owns. Work starts from intent
 * actions in onStartCommand or from direct calls, and is handed to the FileDownloader,
 * AudioCacheSaver and AudioCacheLoader services or to a FileDeleter. Their results come back as
 * broadcasts caught by three inner receivers, which update the cache and re-broadcast them under
 * AudioCache action names. Saves and loads are tracked by file name so replies for other files are
 * ignored, and a load asked for during a save waits until that save ends. onCreate must register
 * the receivers before any of this works; onDestroy unregisters them, saves the cache to the last
 * loaded file if there is one, and drops the cache.
 */
package com.privinor.computergamesringtones;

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

/**
 * The Audio Cache Service manages retrieval and caching of audio files
 */
public class AudioCacheService extends Service implements CacheStore {

    /**
     * Set only when a LOADED broadcast is accepted, and used by onDestroy as the save target;
     * while it is still "" that final save is skipped by saveCache's length check.
     */
    String cacheFileName = "";
    /**
     * Holds a single deferred load, so a second request made during the same save replaces the
     * first; "" or null means nothing is pending.
     */
    String pendingLoadFileName = "";

    /**
     * Replaced by the parcelled map when a load completes and set to null in onDestroy, which is
     * why every delegating method below checks it for null first.
     */
    CacheStore cache = new AudioCacheMap();

    /**
     * Each receiver is null until onCreate registers it and null again after onDestroy unregisters
     * it; the null checks in onCreate keep each one from being registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    private boolean isSaving;
    /**
     * Compared with the FILENAME extra of saver broadcasts, so only the reply for the save now in
     * flight changes state; "" means no save is being waited for.
     */
    private String savingFileName;

    private boolean isLoading;
    /**
     * Plays the same role as savingFileName for loader broadcasts, and also stops a second load of
     * a file that is already loading.
     */
    private String loadingFileName;

    /**
     * Only one external listener is kept; setListener replaces it, and it is told about each
     * status change after the STATUS_CHANGE broadcast is sent.
     */
    private CacheStore.StatusListener            listener;
    private final Handler handler = new Handler();

    @Override
    public final CacheItem getItem(String fromUri) {
        // Once onDestroy has nulled the cache, callers get CacheItem.empty() instead of a null.
        if (cache != null) {
            return cache.getItem(fromUri);
        } else {
            return CacheItem.empty();
        }
    }

    @Override
    public final String getCacheDirectory() {
        // Falls back to "" when there is no cache, which download never reaches because it checks
        // the cache first.
        if (cache != null) {
            return cache.getCacheDirectory();
        } else {
            return "";
        }
    }

    @Override
    public final void setListener(CacheStore.StatusListener listener) {
        // The listener is not passed to the inner cache; the forwarding listener set in onCreate
        // or after a load calls it.
        this.listener = listener;
    }

    @Override
    public final void setProgress(String cacheId, int progress) {
        // These setters, like the ones below, do nothing when the cache is null, which makes them
        // usable from callbacks that may run after onDestroy.
        if (cache != null) {
            cache.setProgress(cacheId, progress);
        }
    }

    @Override
    public final void setStatusWithProgress(String cacheId, int progress, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatusWithProgress(cacheId, progress, status);
        }
    }

    @Override
    public final void setStatus(String cacheId, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(cacheId, status);
        }
    }

    @Override
    public final void setTargetPath(String cacheId, String path) {
        if (cache != null) {
            cache.setTargetPath(cacheId, path);
        }
    }

    @Override
    public final void setDownloaded(String cacheId, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(cacheId, downloaded);
        }
    }

    /**
     * Returns true when the file is already present or a download was dispatched, and false when
     * the cache is gone, the URI is null or empty, or there is no connection. With overwrite
     * false, an item marked downloaded whose file still exists is answered at once with
     * ALREADY_IN_CACHE; if its file was deleted it falls through and is fetched again. With
     * overwrite true the existence check is skipped and a download is always started when
     * connected.
     */
    public final boolean download(final String fromUri, boolean overwrite, boolean autoPlay) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // Unless overwriting, check if a downloaded item's file still exists
            if (!overwrite && cache.isDownloaded(fromUri)) {
                final String toPath = cache.getPath(fromUri);
                if (new File(toPath).exists()) {
                    // Set the status to ready
                    cache.setStatus(fromUri, CacheItem.Status.READY);
                    // Notify any listeners that the file is already in the cache
                    Intent i = new Intent();
                    i.setAction("com.privinor.computergamesringtones.AudioCache.broadcast.ALREADY_IN_CACHE");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.privinor.computergamesringtones.extra.FROM_URI", fromUri);
                    i.putExtra("com.privinor.computergamesringtones.extra.TO_PATH", toPath);
                    i.putExtra("com.privinor.computergamesringtones.extra.AUTOPLAY", autoPlay);
                    // The AUTOPLAY flag rides along so a receiver can start playback of the cached
                    // file just as it would after a fresh download.
                    sendBroadcast(i);
                    // Do not continue
                    return true;
                }
                // The item is in the cache, but the file is gone.  Continue to download
            }
            // Without connectivity the status is left unchanged and the method returns false.
            if (ConnectivityCheck.isAvailable()) {
                // Mark the item as QUEUED
                cache.setStatus(fromUri, CacheItem.Status.QUEUED);
                // Create the directory if it does not exist
                File dest = new File(cache.getCacheDirectory());
                // mkdirs also creates any missing parents and leaves an existing directory alone.
                dest.mkdirs();
                // Set up the path where the file will be downloaded
                String newPath = cache.makePath(fromUri);
                // The target path is recorded before the intent is built, so the TO_PATH read back
                // through getPath below carries the path the cache now holds for this URI.
                cache.setTargetPath(fromUri, newPath);
                // Send an intent to the downloader to start the download
                Intent download = new Intent(AudioCacheService.this, FileDownloader.class);
                download.putExtra("com.privinor.computergamesringtones.extra.FROM_URI", fromUri);
                download.putExtra("com.privinor.computergamesringtones.extra.TO_PATH", cache.getPath(fromUri));
                download.putExtra("com.privinor.computergamesringtones.extra.ACCEPT_HEADER", "audio/*");
                download.putExtra("com.privinor.computergamesringtones.extra.AUTOPLAY", autoPlay);
                download.putExtra("com.privinor.computergamesringtones.extra.OVERWRITE", false);
                ArrayList<String> unacceptable = new ArrayList<String>();
                unacceptable.add("text/html");
                download.putStringArrayListExtra("com.privinor.computergamesringtones.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptable);
                AudioCacheService.this.startService(download);
                // All is well
                return true;
            }
        }
        return false;
    }

    /**
     * Used where no message is available, so the FILE extra is always "" here, unlike the ERROR
     * broadcast built in FileDownloaderReceiver, which puts the message in FILE.
     */
    final void sendErrorBroadcast() {
        Intent i = new Intent();
        i.setAction("com.privinor.computergamesringtones.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.privinor.computergamesringtones.extra.FILE", "");
        sendBroadcast(i);
    }

    final void sendStatusBroadcast(String fromUri, CacheItem.Status status) {
        Intent i = new Intent();
        i.setAction("com.privinor.computergamesringtones.AudioCache.broadcast.STATUS_CHANGE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as its enum name, e.g. "DOWNLOADING", so a receiver can turn it back
        // with CacheItem.Status.valueOf.
        i.putExtra("com.privinor.computergamesringtones.extra.STATUS", status.name());
        i.putExtra("com.privinor.computergamesringtones.extra.FILE", fromUri);
        sendBroadcast(i);
    }

    /**
     * Turns FileDownloader broadcasts into cache status changes and AudioCache broadcasts; every
     * branch ignores URIs the cache has no item for, so downloads not started through this cache
     * change nothing.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // DOWNLOADING is tested in its own if; the chain below still matches only one action
            // because each test compares the same string.
            if ("com.privinor.computergamesringtones.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.privinor.computergamesringtones.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {
                    final String toPath = intent.getStringExtra("com.privinor.computergamesringtones.extra.TO_PATH");
                    cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    // Notify any listeners
                    Intent i = new Intent();
                    i.setAction("com.privinor.computergamesringtones.AudioCache.broadcast.DOWNLOADING");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.privinor.computergamesringtones.extra.FROM_URI", fromUri);
                    i.putExtra("com.privinor.computergamesringtones.extra.TO_PATH", toPath);
                    AudioCacheService.this.sendBroadcast(i);
                }
            }
            if ("com.privinor.computergamesringtones.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.privinor.computergamesringtones.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {
                    final String toPath = intent.getStringExtra("com.privinor.computergamesringtones.extra.TO_PATH");
                    // The downloaded flag is recorded before the status moves to DOWNLOADED, so
                    // anything reading the item once the status changes already sees it marked
                    // downloaded.
                    cache.setDownloaded(fromUri, true);
                    cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                    // AUTOPLAY is read back from the downloader's broadcast, defaulting to false
                    // when it is missing, and passed on so listeners know whether to play.
                    boolean autoPlay = intent.getBooleanExtra("com.privinor.computergamesringtones.extra.AUTOPLAY",
                            false);
                    // Notify any listeners
                    Intent i = new Intent();
                    i.setAction("com.privinor.computergamesringtones.AudioCache.broadcast.DOWNLOADED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.privinor.computergamesringtones.extra.FROM_URI", fromUri);
                    i.putExtra("com.privinor.computergamesringtones.extra.TO_PATH", toPath);
                    i.putExtra("com.privinor.computergamesringtones.extra.AUTOPLAY", autoPlay);
                    AudioCacheService.this.sendBroadcast(i);
                }
            } else if ("com.privinor.computergamesringtones.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.privinor.computergamesringtones.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {
                    // A cancelled download only changes the status; no AudioCache broadcast is
                    // sent for it.
                    cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                }
            } else if ("com.privinor.computergamesringtones.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.privinor.computergamesringtones.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {
                    cache.setStatus(fromUri, CacheItem.Status.ERROR);
                    String errorMsg = intent.getStringExtra("com.privinor.computergamesringtones.extra.ERROR_MESSAGE");
                    // A non-empty downloader message is forwarded in the FILE extra; otherwise the
                    // generic error broadcast with an empty FILE is sent.
                    if (errorMsg != null && errorMsg.length() > 0) {
                        // Notify any listeners
                        Intent i = new Intent();
                        i.setAction("com.privinor.computergamesringtones.AudioCache.broadcast.ERROR");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.privinor.computergamesringtones.extra.FILE", errorMsg);
                        AudioCacheService.this.sendBroadcast(i);
                    } else {
                        sendErrorBroadcast();
                    }
                }
            }
        }
    }

    /**
     * Handles the three possible ends of a save the same way for bookkeeping: clear the saving
     * state, then start any load that was waiting; only the broadcast sent to listeners differs.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.privinor.computergamesringtones.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.privinor.computergamesringtones.extra.FILENAME");
                // Verify that the file that was saved is the one being waited for
                if (filename != null && filename.equals(savingFileName)) {
                    // Notify any listeners
                    Intent i = new Intent();
                    i.setAction("com.privinor.computergamesringtones.AudioCache.broadcast.SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.privinor.computergamesringtones.extra.FILENAME", filename);
                    AudioCacheService.this.sendBroadcast(i);
                    // Set the flag for "saving"
                    isSaving = false;
                    savingFileName = "";
                    // Check for a pending load
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        // loadCache already clears the pending name when it starts that same file;
                        // clearing it here also drops a pending name that loadCache rejected, such
                        // as one already loading.
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.privinor.computergamesringtones.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.privinor.computergamesringtones.extra.FILENAME");
                // Verify that the file that was saved is the one being waited for
                if (filename != null && filename.equals(savingFileName)) {
                    // Notify any listeners
                    sendCancelledBroadcast(filename);
                    // Set the flag for "saving"
                    isSaving = false;
                    savingFileName = "";
                    // Check for a pending load
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.privinor.computergamesringtones.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.privinor.computergamesringtones.extra.FILENAME");
                // Verify that the file that was saved is the one being waited for
                if (filename != null && filename.equals(savingFileName)) {
                    // Notify any listeners
                    sendErrorBroadcast();
                    // Set the flag for "saving"
                    isSaving = false;
                    savingFileName = "";
                    // Check for a pending load
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * The request is ignored when the name is null or empty, when there is no cache, or when the
     * same file is already being saved; saving a different file replaces savingFileName, so
     * replies for the earlier file are then ignored.
     */
    final void saveCache(String filename) {
        if (filename != null && filename.length() > 0
                && cache != null
                && !filename.equals(savingFileName)) {
            Intent saver = new Intent(this, AudioCacheSaver.class);
            // The cast relies on cache holding an AudioCacheMap, which every assignment in this
            // class keeps; the whole map is passed in the intent for AudioCacheSaver to write.
            saver.putExtra("com.privinor.computergamesringtones.extra.AUDIO_CACHE", (AudioCacheMap) cache);
            saver.putExtra("com.privinor.computergamesringtones.extra.FILENAME", filename);
            isSaving = true;
            savingFileName = filename;
            startService(saver);
        }
    }

    /**
     * Accepts loader replies only for the file in loadingFileName; a successful load replaces the
     * cache, while a cancel or error just clears the loading state.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.privinor.computergamesringtones.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.privinor.computergamesringtones.extra.FILENAME");
                // Verify that the file that was loaded is the one being waited for
                if (filename != null && filename.equals(loadingFileName)) {
                    // Assign the new cache
                    cacheFileName = filename;
                    // The new map is a different object from the old one, so the listener attached
                    // in onCreate does not reach it and is attached again below.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.privinor.computergamesringtones.extra.AUDIO_CACHE");

                    // Check for a pending load
                    if (filename.equals(pendingLoadFileName)) {
                        pendingLoadFileName = "";
                    }

                    // Forward status changes of the new cache
                    cache.setListener(new CacheStore.StatusListener() {
                        @Override
                        public void onStatusChanged(final String fromUri, final CacheItem.Status status) {
                            sendStatusBroadcast(fromUri, status);
                            if (listener != null) {
                                listener.onStatusChanged(fromUri, status);
                            }
                        }
                    });

                    // Notify any listeners that the loading is complete
                    Intent i = new Intent();
                    i.setAction("com.privinor.computergamesringtones.AudioCache.broadcast.LOADED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.privinor.computergamesringtones.extra.FILENAME", filename);
                    AudioCacheService.this.sendBroadcast(i);
                    // Set the flag for "loading"
                    isLoading = false;
                    loadingFileName = "";
                }
            } else if ("com.privinor.computergamesringtones.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.privinor.computergamesringtones.extra.FILENAME");
                // Verify that the file that was loaded is the one being waited for
                if (filename != null && filename.equals(loadingFileName)) {
                    // Notify any listeners
                    sendCancelledBroadcast(filename);
                    // Set the flag for "loading"
                    isLoading = false;
                    loadingFileName = "";
                }
            } else if ("com.privinor.computergamesringtones.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.privinor.computergamesringtones.extra.FILENAME");
                // Verify that the file that was loaded is the one being waited for
                if (filename != null && filename.equals(loadingFileName)) {
                    // Notify any listeners
                    sendErrorBroadcast();
                    // Set the flag for "loading"
                    isLoading = false;
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * For example, saveCache("x") sets isSaving; loadCache("y") then stores "y" as pending; when
     * the SAVED reply for "x" arrives the saver receiver clears isSaving and calls loadCache("y"),
     * which starts the loader. Outside a save, a null or empty name, a missing cache, or a name
     * already loading is ignored. During a save the name is stored without checks, and the saver
     * receiver later skips it if it is null or empty.
     */
    final void loadCache(String filename) {
        // A load asked for while a save runs waits for that save; the saver receiver starts it
        if (isSaving) {
            pendingLoadFileName = filename;
        } else if (filename != null && filename.length() > 0
                && cache != null
                && !filename.equals(loadingFileName)) {
            Intent loader = new Intent(this, AudioCacheLoader.class);
            loader.putExtra("com.privinor.computergamesringtones.extra.FILENAME", filename);
            // Only loadingFileName is compared against loader replies; the reply must carry the
            // same FILENAME for the loaded map to be taken.
            isLoading = true;
            loadingFileName = filename;
            startService(loader);
            // Check for a pending load
            if (filename.equals(pendingLoadFileName)) {
                pendingLoadFileName = "";
            }
        }
    }

    /**
     * Returns true once the guards pass, even if the path is empty or the deletion later fails,
     * since the outcome arrives only in the callback. With no connection, an item not marked
     * downloaded, or an empty URI it returns false and changes nothing.
     */
    public final boolean deleteItem(final String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0
                && ConnectivityCheck.isAvailable()
                && cache.isDownloaded(fromUri)) {
            final String path = cache.getPath(fromUri);
            if (path != null && path.length() > 0) {
                // A file already removed from storage is treated as deleted at once, but without a
                // DELETED broadcast.
                if (!new File(path).exists()) {
                    // The previously downloaded item has been manually removed
                    cache.setDownloaded(fromUri, false);
                    cache.setStatus(fromUri, CacheItem.Status.READY);
                } else {
                    FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean success) {
                            if (success) {
                                // The service setters skip a cache that onDestroy has nulled
                                AudioCacheService.this.setDownloaded(fromUri, false);
                                AudioCacheService.this.setStatus(fromUri, CacheItem.Status.READY);
                                Intent i = new Intent();
                                i.setAction("com.privinor.computergamesringtones.AudioCache.broadcast.DELETED");
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                i.putExtra("com.privinor.computergamesringtones.extra.FROM_URI", fromUri);
                                i.putExtra("com.privinor.computergamesringtones.extra.TO_PATH", path);
                                AudioCacheService.this.sendBroadcast(i);
                            } else {
                                // The failure message is built from a string resource with the
                                // path filled in, and sent with the URI in FILE, unlike the
                                // generic error broadcast.
                                final String msg = AudioCacheService.this.getString(R.string.unable_to_delete_file, path);
                                Intent i = new Intent();
                                i.setAction("com.privinor.computergamesringtones.AudioCache.broadcast.ERROR");
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                i.putExtra("com.privinor.computergamesringtones.extra.ERROR_MESSAGE", msg);
                                i.putExtra("com.privinor.computergamesringtones.extra.FILE", fromUri);
                                AudioCacheService.this.sendBroadcast(i);
                            }
                        }
                    });
                    // The callback may run after the service is destroyed, which is why it calls
                    // the service setters rather than the cache field directly.
                    deleter.execute(path);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Shared by the saver and loader receivers, so listeners cannot tell a cancelled save from a
     * cancelled load by the broadcast alone.
     */
    final void sendCancelledBroadcast(String filename) {
        Intent i = new Intent();
        i.setAction("com.privinor.computergamesringtones.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.privinor.computergamesringtones.extra.FILENAME", filename);
        AudioCacheService.this.sendBroadcast(i);
    }

    @Override
    public final boolean hasItem(String fromUri) {
        // Like the other getters, answers as if the item were absent once the cache is null.
        return cache != null && cache.hasItem(fromUri);
    }

    @Override
    public final boolean isDownloaded(String fromUri) {
        return cache != null && cache.isDownloaded(fromUri);
    }

    @Override
    public final CacheItem.Status getStatus(String fromUri) {
        if (cache != null) {
            return cache.getStatus(fromUri);
        } else {
            // NONE is returned after onDestroy, when there is no cache to ask.
            return CacheItem.Status.NONE;
        }
    }

    @Override
    public final String getPath(String fromUri) {
        if (cache != null) {
            return cache.getPath(fromUri);
        } else {
            return "";
        }
    }

    @Override
    public final String getFileName(String fromUri) {
        if (cache != null) {
            return cache.getFileName(fromUri);
        } else {
            return "";
        }
    }

    @Override
    public final String makePath(String fromUri) {
        if (cache != null) {
            return cache.makePath(fromUri);
        } else {
            return "";
        }
    }

    @Override
    public void onCreate() {
        // The field initializer normally leaves a fresh map here; the check also swaps out the
        // shared AudioCacheMap.EMPTY instance so the listener below is never set on it.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        // Every status change in the cache becomes a STATUS_CHANGE broadcast first, then reaches
        // the external listener.
        cache.setListener(new CacheStore.StatusListener() {
            @Override
            public void onStatusChanged(final String fromUri, final CacheItem.Status status) {
                sendStatusBroadcast(fromUri, status);
                if (listener != null) {
                    listener.onStatusChanged(fromUri, status);
                }
            }
        });
        if (downloaderReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.privinor.computergamesringtones.FileDownloader.broadcast.DOWNLOADED");
            iFilter.addAction("com.privinor.computergamesringtones.FileDownloader.broadcast.DOWNLOADING");
            iFilter.addAction("com.privinor.computergamesringtones.FileDownloader.broadcast.CANCELLED");
            iFilter.addAction("com.privinor.computergamesringtones.FileDownloader.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, iFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.privinor.computergamesringtones.AudioCacheSaver.broadcast.SAVED");
            iFilter.addAction("com.privinor.computergamesringtones.AudioCacheSaver.broadcast.CANCELLED");
            iFilter.addAction("com.privinor.computergamesringtones.AudioCacheSaver.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, iFilter);
                // The saving and loading state is reset only when a receiver is newly registered,
                // so replies from before registration are not waited for.
                isSaving = false;
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.privinor.computergamesringtones.AudioCacheLoader.broadcast.LOADED");
            iFilter.addAction("com.privinor.computergamesringtones.AudioCacheLoader.broadcast.CANCELLED");
            iFilter.addAction("com.privinor.computergamesringtones.AudioCacheLoader.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, iFilter);
                isLoading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * From API level 33 the receivers are registered with RECEIVER_NOT_EXPORTED, so broadcasts
     * from other apps are not delivered to them; older levels take no export flag.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each action is handled by the same methods that direct callers use; START and SET_ITEM
        // do nothing beyond starting the service.
        final String action = intent.getAction();
        if (action.equals("com.privinor.computergamesringtones.AudioCache.action.START")) {
            // Do nothing
        } else if (action.equals("com.privinor.computergamesringtones.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.privinor.computergamesringtones.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                // Saves and loads without a FILENAME extra share this default file name.
                filename = "com.privinor.computergamesringtones_cache.dat";
            }
            saveCache(filename);
        } else if (action.equals("com.privinor.computergamesringtones.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.privinor.computergamesringtones.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = "com.privinor.computergamesringtones_cache.dat";
            }
            loadCache(filename);
        } else if (action.equals("com.privinor.computergamesringtones.AudioCache.action.SET_ITEM")) {
            // Do nothing
        } else if (action.equals("com.privinor.computergamesringtones.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.privinor.computergamesringtones.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.privinor.computergamesringtones.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.privinor.computergamesringtones.extra.AUTOPLAY", false);
            download(fromUri, overwrite, autoPlay);
        } else if (action.equals("com.privinor.computergamesringtones.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.privinor.computergamesringtones.extra.FROM_URI");
            deleteItem(fromUri);
        }
        // START_NOT_STICKY means the system does not restart the service after killing it unless
        // new start intents are pending.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        // savingFileName is reset before the final save, so a save of the same file already in
        // flight cannot make saveCache ignore it.
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            isSaving = false;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            isLoading = false;
            loadingFileName = "";
        }
        // The save runs after the receivers are unregistered, so this instance gets no reply for
        // it; it must run before the cache is nulled because saveCache puts the cache into its
        // intent.
        saveCache(cacheFileName);
        if (cache != null) {
            // Clearing the listener stops a cache still referenced elsewhere from forwarding
            // status changes into this destroyed service.
            cache.setListener(null);
        }
        cache = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this service.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all have
        // unbound.
        return true;
    }
}
