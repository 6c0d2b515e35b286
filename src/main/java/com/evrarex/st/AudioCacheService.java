/*
 * Runs an Android service that keeps one current map of audio cache items, queues downloads into
 * it, and saves it to and loads it from named cache files. The download, save, load and update
 * work is done by separate services that report back through local broadcasts. Callers start work
 * through onStartCommand actions or the bound interface methods. Four inner receivers, registered
 * in onCreate, take the worker results, update item statuses in the current map and rebroadcast
 * them under this service's own actions. A static registry keyed by cache file name passes map
 * objects between this service and the saver and loader, while activeDownloads and
 * pendingDownloads track queued downloads so the map is saved and the foreground notification
 * removed once the last one resolves.
 */
package com.evrarex.st;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheListener {

    /**
     * The four receivers are created and registered with the local broadcast manager in onCreate
     * only while null, and are unregistered and nulled in onDestroy, so each is registered once
     * per service instance.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    //name of the current cache file
    String currentFileName = "";
    /**
     * Static, so it outlives any single service instance and is shared with whatever looks maps up
     * by name through getCache. It is created on the first registerCache call, so getCache gives
     * null before any registration. ConcurrentHashMap cannot hold null values, which is why
     * registerCache removes the entry instead of storing a null cache.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
    /**
     * When set, it receives every item status change after the local STATUS_CHANGE broadcast has
     * been sent.
     */
    private AudioCacheListener.StatusCallback externalListener;

    /**
     * Name of the cache file whose save is in flight; startSaveTask drops a new save for the same
     * name while it is set. Each SAVED, CANCELLED or ERROR result for this name resets it to "",
     * and results for any other name are ignored.
     */
    private String savingFileName;
    /**
     * Same guard for loads: loadFile skips a name equal to it, and loader results for that name
     * reset it to "" so the name can be loaded again.
     */
    private String loadingFileName;
    /**
     * A load held back until the running save ends; after any save result for savingFileName, a
     * non-empty value here is loaded and cleared.
     */
    private String pendingFileName = "";

    //times are in milliseconds
    private long lastActivityTime;
    /**
     * Set on SAVED to the start time of that save, not to the time it finished, so changes made
     * while it ran stay newer.
     */
    private long lastSaveTime;
    /**
     * Stamped when a save service is started and copied to lastSaveTime only when that save
     * reports SAVED.
     */
    private long saveStartTime;

    /**
     * Downloads queued but not yet resolved. Example: two URLs queued gives 2; the first result
     * lowers it to 1 and the notification stays; the second lowers it to 0, which saves the map if
     * changed and leaves the foreground. It is clamped at 0, so a result with no matching queued
     * download cannot push it negative.
     */
    private int activeDownloads;

    /**
     * URLs currently downloading, read by isDownloading; startDownload returns early for any URL
     * in it. An emptied set is replaced by null, so null and empty mean the same.
     */
    private Set<String> pendingDownloads;

    /**
     * Built once and reused, so each build carries whatever content text and progress the last
     * caller set on it.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Set in onCreate and used to post progress under the same id that startForeground uses, so
     * each update replaces the foreground notification.
     */
    private NotificationManager notificationManager;

    /**
     * Every result from the workers and every broadcast from this service goes through this
     * process-local manager. It is set in onCreate, so no broadcasting method may run before that.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Creates the builder on first use on the "audio_cache" channel that onCreate creates on API
     * 26 and later. It is ongoing and alerts only once, so repeated progress updates stay silent
     * and the user cannot swipe the notification away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * These three setters forward to the current map and do nothing when it is null, as it is
     * after onDestroy.
     */
    @Override
    public final void setItemCached(final String key, final boolean cached) {
        if (currentCache != null) {
            currentCache.setCached(key, cached);
        }
    }

    @Override
    public final void setItemProgress(final String key, final int progress) {
        if (currentCache != null) {
            currentCache.setProgress(key, progress);
        }
    }

    @Override
    public final void setItemStatus(final String key, final CacheItem.CacheStatus status) {
        if (currentCache != null) {
            currentCache.setStatus(key, status);
        }
    }


    //listener set on the current cache map; broadcasts each item's status change
    private AudioCacheListener.StatusCallback statusListener = new AudioCacheListener.StatusCallback() {
        // Stamping lastActivityTime first makes needsSave true, so the next saveCurrentCache, for
        // example when the download count reaches zero, writes this change out.
        @Override
        public final void onStatusChanged(final String key, final CacheItem.CacheStatus status) {
            //note the change so the cache gets saved
            lastActivityTime = System.currentTimeMillis();

            // The intent carries the status enum name and the item key. Because it has
            // CATEGORY_DEFAULT, a receiving filter must list that category too in order to match.
            final Intent intent = new Intent();
            intent.setAction("com.evrarex.st.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.evrarex.st.extra.STATUS", status.name());
            intent.putExtra("com.evrarex.st.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);

            // The external callback runs after the broadcast is queued, with the same key and
            // status.
            if (externalListener != null) {
                externalListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Null or empty names are ignored. A non-null cache is stored under the name, replacing any
     * earlier map for it; a null cache removes the entry.
     */
    public static void registerCache(final String fileName, final AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheRegistry != null) {
                if (cache != null) {
                    cacheRegistry.put(fileName, cache);
                } else {
                    cacheRegistry.remove(fileName);
                }
            }
        }
    }

    /**
     * Prefix of the boolean keys kept in the private "AudioCacheService" preferences; for a file
     * named "a.cache" the key is "notfound_a.cache".
     */
    private static final String PREF_NOT_FOUND = "notfound_";
    /**
     * Gives true only after markNotFound has stored the flag for this name, and false by default.
     * The name must be non-null; an empty name gives false without reading the preferences.
     */
    static boolean isNotFound(Context context, String fileName) {
        boolean notFound = false;
        if (fileName.length() > 0) {
            final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean(PREF_NOT_FOUND + fileName, false);
            }
        }
        return notFound;
    }

    /**
     * Given to every map this service makes current. A delete reported by the map becomes a
     * DELETED broadcast on success, or an ERROR broadcast carrying a message formatted with the
     * path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onDeleted(final String key, final String path, final boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * All item methods work on this map. It starts empty with the delete callback but without
     * statusCallback until onCreate attaches it. switchCurrentCache and the merge branch of the
     * loader receiver replace it, and onDestroy sets it to null.
     */
    AudioCacheMap currentCache = new AudioCacheMap(deleteCallback);

    /**
     * Saves the current map under currentFileName only when it has changed since the last
     * completed save. Called when the download count reaches zero, after each SAVED result, and in
     * onDestroy.
     */
    private void saveCurrentCache() {
        if (needsSave()) {
            startSaveTask(currentFileName, currentCache);
        }
    }

    /**
     * Only the file name travels in the intent; the saver gets the map itself from the registry. A
     * save for the name already saving is dropped, while a save for another name starts at once
     * and replaces savingFileName, so only the newest save's result is then matched.
     */
    private void startSaveTask(final String filename, final AudioCacheMap cacheToSave) {
        if (filename != null && filename.length() > 0
                && cacheToSave != null) {
            if (!filename.equals(savingFileName)) {
                final Intent intent = new Intent(this, AudioCacheSaver.class);

                // Registration has to come before the service starts, or the saver could look the
                // name up before the map is stored.
                registerCache(filename, cacheToSave);

                intent.putExtra("com.evrarex.st.extra.FILENAME", filename);

                savingFileName = filename;
                // Stamped before the start so that any change after this moment stays newer than
                // lastSaveTime once this save reports SAVED.
                saveStartTime = System.currentTimeMillis();

                // On API 26 and later a service started this way must call startForeground itself
                // soon after it starts.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Returns null for null or empty names and before any map has been registered. Otherwise it
     * returns the registered map object itself, so changes made through it show up in the
     * registry.
     */
    public static AudioCacheMap getCache(final String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheRegistry != null) {
                return cacheRegistry.get(fileName);
            }
        }
        return null;
    }

    /**
     * Writes the flag that isNotFound reads, with apply, so the write finishes in the background.
     * It is set when a merge-and-delete load has merged a file or found it missing, and this class
     * only ever sets it to true.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(PREF_NOT_FOUND + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    private boolean needsSave() {
        // A save is due when a status change came after the start of the last completed save.
        // Example: a change at 5000 ms and a save started at 4000 ms gives true. Once a save started
        // at 5500 ms reports SAVED it gives false until the next change. lastSaveTime moves only on
        // SAVED, so a cancelled or failed save leaves the save due.
        return lastActivityTime > lastSaveTime;
    }

    /**
     * Creates the set on first use. Because it is a set, the same URL added by startDownload and
     * again by the DOWNLOADING result stays a single entry.
     */
    private void addPendingDownload(final String fileKey) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(fileKey);
    }

    /**
     * Unlike saveCurrentCache, it does not check needsSave and can save the current map under any
     * given name.
     */
    final void saveCache(final String fileName) {
        startSaveTask(fileName, currentCache);
    }

    /**
     * If a map is registered for the name, it becomes current with this service's callbacks, and
     * with merge true the old current items are merged into it. Otherwise a fresh empty map is
     * registered under the name and the loader is started. If the loader then registers its own
     * map under that name, the LOADED handler's call with merge true moves any items added in the
     * meantime into the loaded map.
     */
    final void switchCurrentCache(final String fileName, final boolean merge) {
        final AudioCacheMap newCache = getCache(fileName);
        if (newCache == null) {
            //maybe it hasn't been loaded yet - try to load it
            currentCache = new AudioCacheMap(deleteCallback);
            currentCache.statusCallback = statusListener;
            registerCache(fileName, currentCache);
            loadFile(fileName);
        } else {
            newCache.deleteCallback = deleteCallback;
            newCache.statusCallback = statusListener;
            if (merge && currentCache != null && newCache != currentCache) {
                //merge in the items of the current cache
                newCache.merge(currentCache);
            }
            currentCache = newCache;
        }
        // Set in both branches, so a later LOADED result for this name passes the currentFileName
        // check in the loader receiver.
        currentFileName = fileName;
    }

    /**
     * Gives CacheItem.empty() instead of null when there is no current map.
     */
    @Override
    public final CacheItem getItem(String fileKey) {
        if (currentCache != null) {
            return currentCache.getItem(fileKey);
        }
        return CacheItem.empty();
    }

    /**
     * False when there is no current map, as after onDestroy.
     */
    @Override
    public final boolean hasItem(String fileKey) {
        if (currentCache != null) {
            return currentCache.contains(fileKey);
        }
        return false;
    }

    @Override
    public final boolean isCached(String fileKey) {
        if (currentCache != null) {
            return currentCache.isCached(fileKey);
        }
        return false;
    }

    /**
     * Gives "" instead of null when there is no current map.
     */
    @Override
    public final String getCachedPath(String fileKey) {
        if (currentCache != null) {
            return currentCache.getPath(fileKey);
        }
        return "";
    }



    /**
     * Plain request: no overwrite, no autoplay and no follow-up intent. The result is true when
     * the download is queued, already running or already cached.
     */
    @Override
    public final boolean download(String url) {
        return startDownload(url, false, false, null);
    }

    /**
     * Checks run in this order: already downloading, cached file present, connectivity, then
     * queueing. It returns false for a null or empty URL, when there is no current map, or when
     * there is no connection. Outcomes after queueing arrive later as broadcasts.
     */
    public final boolean startDownload(final String url,
                                final boolean overwriteExistingFile,
                                final boolean playAfterDownloading,
                                final PendingIntent intentAfterDownloading) {
        // A URL already in flight gives true without starting a second download, even when an
        // overwrite was asked for.
        if (isDownloading(url)) {
            return true;
        }

        // Built before any check but used only by startForeground when a download is actually
        // queued.
        final Notification notification = getNotificationBuilder()
            .setContentText("")
            .build();

        if (currentCache != null && url != null && url.length() > 0) {
            // The cached flag alone is not trusted; the file must also exist. Example: an item
            // flagged as cached whose file was removed falls through and is downloaded again.
            if (!overwriteExistingFile && currentCache.isCached(url)) {
                final String cachedPath = currentCache.getPath(url);
                final File cachedFile = new File(cachedPath);
                if (cachedFile.exists()) {
                    //already downloaded
                    currentCache.setStatus(url, CacheItem.CacheStatus.READY);
                    final Intent intent = new Intent();
                    intent.setAction("com.evrarex.st.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.evrarex.st.extra.FROM_URI", url);
                    intent.putExtra("com.evrarex.st.extra.TO_PATH", cachedPath);
                    localBroadcastManager.sendBroadcast(intent);
                    return true;
                }
            }

            // Offline, it returns false without setting any status, so the item keeps its previous
            // state.
            if (ConnectivityChecker.isConnected()) {
                // The status is set before the worker is started, so QUEUED is reported before any
                // DOWNLOADING result can arrive.
                currentCache.setStatus(url, CacheItem.CacheStatus.QUEUED);
                final File dirFile = new File(currentCache.getDirectory());
                dirFile.mkdirs();
                // Storing the generated name first lets getPath below return the target path
                // inside the cache directory.
                final String fileName = currentCache.createFileName(url);
                currentCache.setFileName(url, fileName);
                final Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.evrarex.st.extra.FROM_URI", url);
                intent.putExtra("com.evrarex.st.extra.TO_PATH", currentCache.getPath(url));
                intent.putExtra("com.evrarex.st.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.evrarex.st.extra.AUTOPLAY", playAfterDownloading);
                // This tag comes back in every downloader result and lets FileDownloaderReceiver
                // tell whether the result still belongs to the current cache file.
                intent.putExtra("com.evrarex.st.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.evrarex.st.extra.TIMESTAMP", System.currentTimeMillis());
                if (intentAfterDownloading != null) {
                    intent.putExtra("com.evrarex.st.extra.AUTOPLAY_INTENT", intentAfterDownloading);
                }
                intent.putExtra("com.evrarex.st.extra.OVERWRITE", false);
                //reject HTML responses
                final ArrayList<String> unacceptable = new ArrayList<String>();
                // Listing text/html as unacceptable makes the downloader refuse an HTML page
                // served at an audio URL.
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("com.evrarex.st.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                // The count rises and the service enters the foreground only for a queued download.
                ++activeDownloads;
                // Every queued download calls startForeground with the same id, so later calls
                // update the one notification instead of adding more.
                startForeground(R.id.audio_download_notification, notification);
                startService(intent);
                // Added after the start; the DOWNLOADING result adds it again without making a
                // duplicate.
                addPendingDownload(url);
                return true;
            }
        }
        return false;
    }

    /**
     * A null set counts as empty, and a null key always gives false.
     */
    final boolean isDownloading(String fileKey) {
        return pendingDownloads != null && fileKey != null && pendingDownloads.contains(fileKey);
    }

    /**
     * Works only while connected; offline it returns false and changes nothing. It returns true
     * when an asynchronous delete was started or when the record was updated for a file that is
     * already gone, and false when the item is not cached. An item with an empty path also gives
     * true without any change.
     */
    @Override
    public final boolean deleteCachedFile(final String fileName) {
        boolean result = false;
        if (currentCache != null && fileName != null && fileName.length() > 0) {
            if (ConnectivityChecker.isConnected()) {
                if (currentCache.isCached(fileName)) {
                    final String path = currentCache.getPath(fileName);
                    if (path != null && path.length() > 0) {
                        final File file = new File(path);
                        if (file.exists()) {
                            // On success the item is marked not cached and READY and DELETED is
                            // broadcast; on failure only an ERROR with the path is broadcast and
                            // the record is kept.
                            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                                @Override
                                public final void onDeleteResult(final boolean success) {
                                    if (success) {
                                        currentCache.setCached(fileName, false);
                                        currentCache.setStatus(fileName, CacheItem.CacheStatus.READY);
                                        broadcastDeleted(fileName, path);
                                    } else {
                                        broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            deleteTask.execute(path);
                            // Returns true at once, before the delete result is known.
                            return true;
                        } else {
                            //file not extant - just update the cache record
                            currentCache.setCached(fileName, false);
                            currentCache.setStatus(fileName, CacheItem.CacheStatus.READY);
                        }
                    }
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Ignores null or empty names and a name already being loaded. The loader is started with
     * plain startService and reports back through AudioCacheLoaderReceiver.
     */
    final void loadFile(final String filename) {
        if (filename != null && filename.length() > 0
                && !filename.equals(loadingFileName)) {

            final Intent intent = new Intent(this, AudioCacheLoader.class);

            intent.putExtra("com.evrarex.st.extra.FILENAME", filename);

            loadingFileName = filename;

            startService(intent);

            // Clearing the pending name keeps the saver receiver from loading the same file a
            // second time once a save ends.
            if (filename.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /**
     * Tells listeners that the named cache file is now reflected in the current map.
     */
    final void broadcastLoaded(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.evrarex.st.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evrarex.st.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The source URI is the item key and the path is where the file was written; the same extra
     * names are used by ALREADY_IN_CACHE and DELETED.
     */
    final void broadcastDownloaded(final String fromUri, final String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.evrarex.st.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evrarex.st.extra.FROM_URI", fromUri);
        intent.putExtra("com.evrarex.st.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent only for the save or load that was in flight for this name.
     */
    final void broadcastCancelled(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.evrarex.st.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evrarex.st.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A generic error with an empty FILE key, used when no item or message applies.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.evrarex.st.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evrarex.st.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Error tied to one item key, with a text listeners can show.
     */
    final void broadcastErrorMessage(final String key, final String message) {
        final Intent intent = new Intent();
        intent.setAction("com.evrarex.st.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evrarex.st.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.evrarex.st.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The item key goes in FROM_URI and the removed file's path in TO_PATH, matching the download
     * broadcasts.
     */
    final void broadcastDeleted(final String fileKey, final String filePath) {
        final Intent intent = new Intent();
        intent.setAction("com.evrarex.st.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evrarex.st.extra.FROM_URI", fileKey);
        intent.putExtra("com.evrarex.st.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles loader results in two modes chosen by MERGE_AND_DELETE: a plain load adopts the
     * loaded map as current, while merge-and-delete folds another file's map into the current one
     * and removes that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.evrarex.st.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.evrarex.st.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // In merge-and-delete mode loadingFileName is never checked or cleared.
                    final boolean mergeAndDelete = intent.getBooleanExtra("com.evrarex.st.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        //merge the loaded cache map into the current one, then delete its file
                        boolean merged = false;
                        if (filename.length() > 0) {
                            // The current file itself is skipped, because merging it into itself
                            // would end with its own file being deleted.
                            if (!filename.equals(currentFileName)) {
                                final AudioCacheMap loadedCache = getCache(filename);
                                if (loadedCache != null) {
                                    loadedCache.deleteCallback = deleteCallback;
                                    loadedCache.statusCallback = statusListener;
                                    // The loaded map receives the current items and then takes the
                                    // place of the current map.
                                    if (loadedCache != currentCache) {
                                        if (currentCache != null) {
                                            loadedCache.merge(currentCache);
                                        }
                                    }
                                    currentCache = loadedCache;
                                    // Registered under the current file name, so the next save
                                    // writes the combined map to the current file rather than to
                                    // the merged one.
                                    registerCache(currentFileName, currentCache);

                                    //delete the loaded cache file
                                    final File file = getFileStreamPath(filename);
                                    final String path = file.getAbsolutePath();
                                    if (file.exists()) {
                                        final FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                                            @Override
                                            public final void onDeleteResult(boolean success) {
                                                //the result is not reported
                                            }
                                        });
                                        deleteTask.execute(path);
                                    }

                                    // From here on, isNotFound reports true for the merged name.
                                    markNotFound(AudioCacheService.this, filename);

                                    // Drops the registry entry for the old name; the map itself
                                    // lives on as the current map under the current name.
                                    if (filename.length() > 0 && cacheRegistry != null) {
                                        //we no longer need to register this cache
                                        cacheRegistry.remove(filename);
                                    }

                                    merged = true;
                                }
                            }
                        }
                        // Stamping activity makes needsSave true, so the merged result is saved on
                        // the next save check.
                        if (merged) {
                            lastActivityTime = System.currentTimeMillis();

                            broadcastLoaded(filename);
                        }

                    } else {
                        // A plain load result counts only if its file is still the current one.
                        // Results for a name that has since been switched away from are dropped,
                        // and either way the name can be loaded again.
                        if (filename.equals(currentFileName)) {
                            // With merge true, items added to the current map while the load ran
                            // are moved into the map the loader registered.
                            switchCurrentCache(filename, true);
                            if (filename.equals(pendingFileName)) {
                                pendingFileName = "";
                            }
                            // Marks the map as changed so the adopted state is saved later.
                            lastActivityTime = System.currentTimeMillis();

                            broadcastLoaded(filename);
                        }
                        if (filename.equals(loadingFileName)) {
                            loadingFileName = "";
                        }
                    }
                }

            } else if ("com.evrarex.st.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.evrarex.st.extra.FILENAME");
                if (filename != null) {
                    // Only the load in flight counts; a late cancel for another name is ignored.
                    if (filename.equals(loadingFileName)) {
                        broadcastCancelled(filename);
                        loadingFileName = "";
                    }
                }

            } else if ("com.evrarex.st.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.evrarex.st.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.evrarex.st.extra.MERGE_AND_DELETE", false);
                // A missing file in merge mode is only flagged as not found; there is no error
                // broadcast and loadingFileName is left unchanged.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null) {
                        if (filename.equals(loadingFileName)) {
                            broadcastError();
                            loadingFileName = "";
                        }
                    }
                }

            } else if ("com.evrarex.st.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.evrarex.st.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.evrarex.st.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    //just stop loading
                } else {
                    if (filename != null) {
                        // Reports a generic error only for the load in flight.
                        if (filename.equals(loadingFileName)) {
                            broadcastError();
                            loadingFileName = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Matches saver results against savingFileName. Every result for that name clears it and then
     * starts the pending load if there is one; only SAVED moves lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.evrarex.st.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.evrarex.st.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // Changes made while the save ran may be missing from the file, so they
                    // stay due and are saved now.
                    lastSaveTime = saveStartTime;

                    final Intent resultIntent = new Intent();
                    resultIntent.setAction("com.evrarex.st.AudioCache.broadcast.SAVED");
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    resultIntent.putExtra("com.evrarex.st.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(resultIntent);
                    // Cleared before saveCurrentCache, because startSaveTask drops a save for the
                    // name still in savingFileName. Example: a save started at 5000 ms and a
                    // change at 5200 ms give lastSaveTime 5000, which is below 5200, so a
                    // follow-up save starts here.
                    savingFileName = "";
                    saveCurrentCache();

                    //load the pending file, if any
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        // loadFile does not check savingFileName, so this load can run while the
                        // follow-up save started just above is still in progress.
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }

            } else if ("com.evrarex.st.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.evrarex.st.extra.FILENAME");
                if (filename != null) {
                    // lastSaveTime is left as it was, so the change stays due and is saved on the
                    // next check.
                    if (filename.equals(savingFileName)) {
                        broadcastCancelled(filename);
                        savingFileName = "";
                        //load the pending file, if any
                        if (pendingFileName != null && pendingFileName.length() > 0) {
                            loadFile(pendingFileName);
                            pendingFileName = "";
                        }
                    }
                }
            } else if ("com.evrarex.st.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.evrarex.st.extra.FILENAME");
                if (filename != null) {
                    // Same handling as a cancel, but with a generic ERROR broadcast instead of
                    // CANCELLED.
                    if (filename.equals(savingFileName)) {
                        broadcastError();
                        savingFileName = "";
                        //load the pending file, if any
                        if (pendingFileName != null && pendingFileName.length() > 0) {
                            loadFile(pendingFileName);
                            pendingFileName = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles downloader results. isCurrentCache is worked out per broadcast from the cache file
     * name the download was started under. A result for another file still updates the current map
     * whenever that map holds the URL.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final String audioCacheFileName = intent.getStringExtra("com.evrarex.st.extra.AUDIO_CACHE_FILENAME");
            // Example: a download started under "a.cache" whose result arrives after a switch to
            // "b.cache" gives false, and the current map is updated only if "b.cache" contains the
            // URL.
            final boolean isCurrentCache = (audioCacheFileName != null && audioCacheFileName.equals(currentFileName));
            if ("com.evrarex.st.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String url = intent.getStringExtra("com.evrarex.st.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCurrentCache || currentCache.contains(url)) {
                        final String path = intent.getStringExtra("com.evrarex.st.extra.TO_PATH");
                        currentCache.setStatus(url, CacheItem.CacheStatus.DOWNLOADING);
                        // Recording the URL lets later results for it lower activeDownloads even
                        // when the cache file has changed.
                        addPendingDownload(url);
                        final Intent resultIntent = new Intent();
                        resultIntent.setAction("com.evrarex.st.AudioCache.broadcast.DOWNLOADING");
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        resultIntent.putExtra("com.evrarex.st.extra.FROM_URI", url);
                        resultIntent.putExtra("com.evrarex.st.extra.TO_PATH", path);
                        localBroadcastManager.sendBroadcast(resultIntent);
                    }
                }
            }
            // The actions are distinct, so at most one branch runs even though this is a new if
            // and not an else-if.
            if ("com.evrarex.st.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String url = intent.getStringExtra("com.evrarex.st.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCurrentCache || currentCache.contains(url)) {
                        final String path = intent.getStringExtra("com.evrarex.st.extra.TO_PATH");
                        currentCache.setCached(url, true);
                        currentCache.setStatus(url, CacheItem.CacheStatus.DOWNLOADED);
                        final boolean playAfterDownloading = intent.getBooleanExtra("com.evrarex.st.extra.AUTOPLAY", false);
                        if (playAfterDownloading) {
                            //send the autoplay intent
                            final PendingIntent thenPlay = intent.getParcelableExtra("com.evrarex.st.extra.AUTOPLAY_INTENT");
                            if (thenPlay != null) {
                                try {
                                    // Fires the caller's follow-up intent; one that has been
                                    // cancelled is skipped without error.
                                    thenPlay.send();
                                } catch (PendingIntent.CanceledException ce) {
                                    //Fail silently
                                }
                            }
                        }
                        // The count drops for results of the current file or for URLs still
                        // pending here. An unmatched current-file result can also lower it, which
                        // the clamp at zero absorbs.
                        boolean lowerDownloadCount = false;
                        if (isCurrentCache) {
                            lowerDownloadCount = true;
                        } else if (isDownloading(url)) {
                            lowerDownloadCount = true;
                        }
                        // An emptied set becomes null, which isDownloading treats as empty.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(url, path);
                        if (lowerDownloadCount) {
                            --activeDownloads;
                            // At zero the map is saved if it changed, and stopForeground(true)
                            // removes the notification as well.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                    // A result for another file is handed to AudioCacheUpdater, whose results come
                    // back through AudioCacheUpdaterReceiver. When the branch above already
                    // removed the URL from pendingDownloads, that receiver finds it no longer
                    // downloading and does not lower the count a second time.
                    if (!isCurrentCache) {
                        //the download belongs to another cache file - have AudioCacheUpdater record it there
                        final String path = intent.getStringExtra("com.evrarex.st.extra.TO_PATH");
                        if (audioCacheFileName != null && audioCacheFileName.length() > 0
                                && url != null && url.length() > 0
                                && path != null && path.length() > 0) {
                            final Intent updaterIntent = new Intent("com.evrarex.st.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies every downloader extra, including AUTOPLAY and
                                // AUTOPLAY_INTENT, before the three named extras are set.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.evrarex.st.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                            updaterIntent.putExtra("com.evrarex.st.extra.KEY", url);
                            updaterIntent.putExtra("com.evrarex.st.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.evrarex.st.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String url = intent.getStringExtra("com.evrarex.st.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCurrentCache || currentCache.contains(url)) {
                        // Both byte counts default to 0 when missing, which gives a zero-size bar.
                        final long bytesDownloaded = intent.getLongExtra("com.evrarex.st.extra.PROGRESS_BYTES", 0);
                        final long bytesTotal = intent.getLongExtra("com.evrarex.st.extra.TOTAL_BYTES", 0);
                        final String filePath = intent.getStringExtra("com.evrarex.st.extra.TO_PATH");
                        String fileName = "";
                        if (filePath != null) {
                            fileName = filePath;
                            // Keeps the text after the last slash, trying '\\' only when there is
                            // no '/'. Example: "/cache/track.mp3" gives "track.mp3", "dir\\a.mp3"
                            // gives "a.mp3", and a path with neither slash is shown whole.
                            int slashIndex = filePath.lastIndexOf('/');
                            if (slashIndex < 0) {
                                slashIndex = filePath.lastIndexOf('\\');
                            }
                            if (slashIndex >= 0) {
                                fileName = filePath.substring(slashIndex + 1);
                            }
                        }
                        final Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) bytesTotal, (int) bytesDownloaded, false)
                            .build();
                        // Posted under the foreground notification's id, so it updates that
                        // notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.evrarex.st.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String url = intent.getStringExtra("com.evrarex.st.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCurrentCache || currentCache.contains(url)) {
                        // Same counting rules as DOWNLOADED, but the URL is removed from
                        // pendingDownloads only when the count is lowered.
                        currentCache.setStatus(url, CacheItem.CacheStatus.CANCELLED);
                        boolean lowerDownloadCount = false;
                        if (isCurrentCache) {
                            lowerDownloadCount = true;
                        } else if (isDownloading(url)) {
                            lowerDownloadCount = true;
                        }
                        if (lowerDownloadCount) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(url);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.evrarex.st.FileDownloader.broadcast.ERROR".equals(action)) {
                final String url = intent.getStringExtra("com.evrarex.st.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCurrentCache || currentCache.contains(url)) {
                        // A message from the downloader is forwarded with the URL; without one,
                        // only the generic error with an empty key is sent.
                        currentCache.setStatus(url, CacheItem.CacheStatus.ERROR);
                        final String errorMessage = intent.getStringExtra("com.evrarex.st.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            final Intent resultIntent = new Intent();
                            resultIntent.setAction("com.evrarex.st.AudioCache.broadcast.ERROR");
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            resultIntent.putExtra("com.evrarex.st.extra.ERROR_MESSAGE", errorMessage);
                            resultIntent.putExtra("com.evrarex.st.extra.FILE", url);
                            localBroadcastManager.sendBroadcast(resultIntent);
                        } else {
                            broadcastError();
                        }
                        boolean lowerDownloadCount = false;
                        if (isCurrentCache) {
                            lowerDownloadCount = true;
                        } else if (isDownloading(url)) {
                            lowerDownloadCount = true;
                        }
                        if (lowerDownloadCount) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(url);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results of recording downloads into non-current cache files. Keys are matched only
     * through pendingDownloads, and the count drops only for keys still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.evrarex.st.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.evrarex.st.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.evrarex.st.extra.PATH");
                    final boolean playAfterDownloading = intent.getBooleanExtra("com.evrarex.st.extra.AUTOPLAY", false);
                    if (playAfterDownloading) {
                        //send the autoplay intent
                        final PendingIntent thenPlay = intent.getParcelableExtra("com.evrarex.st.extra.AUTOPLAY_INTENT");
                        if (thenPlay != null) {
                            try {
                                thenPlay.send();
                            } catch (PendingIntent.CanceledException ce) {
                                //Fail silently
                            }
                        }
                    }
                    boolean lowerDownloadCount = false;

                    if (isDownloading(key)) {
                        lowerDownloadCount = true;
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                    }
                    // DOWNLOADED is broadcast whether or not the key was pending, so listeners
                    // hear about the file once the other cache file has recorded it.
                    broadcastDownloaded(key, path);
                    if (lowerDownloadCount) {
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.evrarex.st.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.evrarex.st.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean lowerDownloadCount = false;
                    // A key already removed by FileDownloaderReceiver is not counted again here.
                    if (isDownloading(key)) {
                        lowerDownloadCount = true;
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                    }
                    if (lowerDownloadCount) {
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.evrarex.st.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.evrarex.st.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean lowerDownloadCount = false;
                    if (isDownloading(key)) {
                        lowerDownloadCount = true;
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                    }
                    if (lowerDownloadCount) {
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that wraps this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind for later binds instead of onBind.
        return true;
    }

    @Override
    public void onCreate() {
        // Order matters here: the broadcast manager has to be set before the receivers and status
        // callbacks can use it, and the channel has to exist before any notification is posted on
        // API 26 and later.
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        AudioCacheMap.init(this);
        ConnectivityChecker.init(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance, hidden from the lock screen, with no badge, lights or vibration, so
            // the ongoing download notification stays quiet.
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The EMPTY map is swapped for a fresh one so that callbacks are never attached to that
        // shared map.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(deleteCallback);
        }
        // Attaching the callback here makes changes in the first map stamp lastActivityTime and be
        // broadcast.
        currentCache.statusCallback = statusListener;

        if (downloaderReceiver == null) {
            final IntentFilter downloaderFilter = new IntentFilter("com.evrarex.st.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.evrarex.st.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.evrarex.st.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.evrarex.st.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.evrarex.st.FileDownloader.broadcast.ERROR");
            // Without CATEGORY_DEFAULT in the filter, the worker broadcasts, which carry that
            // category, would not match.
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null) {
            final IntentFilter saverFilter = new IntentFilter("com.evrarex.st.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.evrarex.st.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.evrarex.st.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Reset on registration so no earlier name blocks the first save.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            final IntentFilter loaderFilter = new IntentFilter("com.evrarex.st.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.evrarex.st.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.evrarex.st.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.evrarex.st.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // Reset on registration so no earlier name blocks the first load.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            final IntentFilter updaterFilter = new IntentFilter("com.evrarex.st.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.evrarex.st.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.evrarex.st.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so no worker result can touch the map while it is being
        // released.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The saver's result arrives after its receiver is gone, so lastSaveTime is not updated;
        // the map stays reachable for the saver through cacheRegistry.
        saveCurrentCache();

        if (currentCache != null) {
            // Detaching the callbacks keeps a map still held in the registry from calling back
            // into this destroyed service.
            currentCache.statusCallback = null;
            currentCache.deleteCallback = null;
        }
        currentCache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent and its action are expected to be non-null. START and SET_ITEM do no more
        // than start the service.
        final String action = intent.getAction();
        if (action.equals("com.evrarex.st.AudioCache.action.START")) {
        } else if (action.equals("com.evrarex.st.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty name falls back to the current file; if both are empty,
            // startSaveTask ignores the request.
            String saveFilename = intent.getStringExtra("com.evrarex.st.extra.FILENAME");
            if (saveFilename == null || saveFilename.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    saveFilename = currentFileName;
                }
            }
            // Example: with ONLY_IF_CHANGED true, a change at 5000 ms after a save that started at
            // 6000 ms gives no save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.evrarex.st.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || needsSave()) {
                saveCache(saveFilename);
            }
        } else if (action.equals("com.evrarex.st.AudioCache.action.LOAD_CACHE")) {
            // Same fallback as for saving; loadFile ignores a name that is still empty.
            String loadFilename = intent.getStringExtra("com.evrarex.st.extra.FILENAME");
            if (loadFilename == null || loadFilename.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    loadFilename = currentFileName;
                }
            }
            loadFile(loadFilename);
        } else if (action.equals("com.evrarex.st.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.evrarex.st.AudioCache.action.DOWNLOAD")) {
            final String fromUri = intent.getStringExtra("com.evrarex.st.extra.FROM_URI");
            final boolean overwriteExistingFile = intent.getBooleanExtra("com.evrarex.st.extra.OVERWRITE", false);
            final boolean playAfterDownloading = intent.getBooleanExtra("com.evrarex.st.extra.AUTOPLAY", false);
            final PendingIntent intentAfterDownloading = intent.getParcelableExtra("com.evrarex.st.extra.AUTOPLAY_INTENT");
            // The boolean result is dropped; callers learn the outcome from broadcasts, and a
            // request made offline produces none.
            startDownload(fromUri, overwriteExistingFile, playAfterDownloading, intentAfterDownloading);

        } else if (action.equals("com.evrarex.st.AudioCache.action.DELETE")) {
            final String fromUri = intent.getStringExtra("com.evrarex.st.extra.FROM_URI");
            // The result is dropped here too; the outcome arrives as DELETED or ERROR broadcasts.
            deleteCachedFile(fromUri);
        }

        // START_NOT_STICKY means the system does not recreate the service with a null intent after
        // killing it.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
}
