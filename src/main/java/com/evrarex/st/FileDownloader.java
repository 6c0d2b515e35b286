/*
 * Cancel requests are recorded on the main thread in a static map keyed by URL. Requests run one
 * at a time on the IntentService worker, which consults that map before connecting and before
 * writing each buffer. Every outcome goes through broadcast over LocalBroadcastManager, and error
 * first wraps its detail in the localized download_failed message.
 */
package com.evrarex.st;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and broadcasts DOWNLOADING, PROGRESS,
 * then DOWNLOADED, CANCELLED or ERROR (with ERROR_MESSAGE). Every broadcast carries the request's
 * extras. The file is written under TO_PATH + ".part" and renamed when complete, so a cancelled or
 * failed download leaves no file at TO_PATH. CANCEL (FROM_URI, TIMESTAMP) cancels the downloads of
 * that URL requested before its TIMESTAMP, running or queued.
 */
public class FileDownloader extends IntentService {

    private static final String CANCEL = "com.evrarex.st.FileDownloader.action.CANCEL";
    //newest cancel time per URL; read by the worker thread
    private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A cancel is noted here, on the main thread, because the worker is busy with the download it
     * cancels.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel without TIMESTAMP is stamped now; a newer cancel for the same URL replaces the
        // older time.
        if (intent != null && CANCEL.equals(intent.getAction())) {
            cancelTimes.put(intent.getStringExtra("com.evrarex.st.extra.FROM_URI"),
                    intent.getLongExtra("com.evrarex.st.extra.TIMESTAMP", System.currentTimeMillis()));
        }
        // Cancel intents are queued too; onHandleIntent returns at once for them.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String url, long timestamp) {
        final Long cancelTime = cancelTimes.get(url);
        // With a cancel at 1000, requests stamped 900 or 1000 are cancelled and one stamped 1001
        // runs.
        return cancelTime != null && cancelTime >= timestamp;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (CANCEL.equals(intent.getAction())) {
            return;
        }
        final String url = intent.getStringExtra("com.evrarex.st.extra.FROM_URI");
        // Unstamped requests get the time they are handled, later than any cancel already
        // recorded.
        final long timestamp = intent.getLongExtra("com.evrarex.st.extra.TIMESTAMP", System.currentTimeMillis());
        // A request cancelled while queued gets CANCELLED without DOWNLOADING or any connection.
        if (isCancelled(url, timestamp)) {
            broadcast(intent, "CANCELLED", null);
            return;
        }
        broadcast(intent, "DOWNLOADING", null);
        final File file = new File(intent.getStringExtra("com.evrarex.st.extra.TO_PATH"));
        final File partFile = new File(file.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            final String accept = intent.getStringExtra("com.evrarex.st.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            final int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                error(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            final String contentType = connection.getContentType();
            // Keeps only the lowercased media type: 'Audio/MPEG; charset=x' becomes 'audio/mpeg';
            // a missing header gives the empty string.
            final String mimeType = contentType == null ? ""
                    : contentType.split(";")[0].trim().toLowerCase(Locale.US);
            final ArrayList<String> unacceptable =
                    intent.getStringArrayListExtra("com.evrarex.st.extra.UNACCEPTABLE_MIME_TYPES");
            // The part file is not yet created when a type is rejected.
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                error(intent, mimeType);
                return;
            }
            // getContentLength gives -1 when the length is unknown; that becomes 0, so TOTAL_BYTES
            // 0 means unknown.
            final long total = Math.max(connection.getContentLength(), 0);
            final InputStream in = connection.getInputStream();
            final OutputStream out = new FileOutputStream(partFile);
            long bytes = 0;
            long lastProgressTime = 0;
            boolean cancelled = false;
            try {
                final byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked before writing, so a chunk read after the cancel is dropped.
                    if (isCancelled(url, timestamp)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    bytes += count;
                    //at most two PROGRESS broadcasts a second, and one for the last byte of a known length
                    final long now = System.currentTimeMillis();
                    // Example, 40000 bytes in full 16384-byte reads within 500 ms: the first chunk
                    // reports because lastProgressTime starts at 0, the second is skipped, and the
                    // third reaches total and reports.
                    if (now - lastProgressTime >= 500 || bytes == total) {
                        lastProgressTime = now;
                        final Intent progress = new Intent();
                        progress.putExtra("com.evrarex.st.extra.PROGRESS_BYTES", bytes);
                        progress.putExtra("com.evrarex.st.extra.TOTAL_BYTES", total);
                        broadcast(intent, "PROGRESS", progress);
                    }
                }
            } finally {
                // The part file is closed on every exit from the loop, including a throw, before
                // it is renamed or deleted.
                out.close();
                in.close();
            }
            if (!cancelled && partFile.renameTo(file)) {
                broadcast(intent, "DOWNLOADED", null);
            } else {
                partFile.delete();
                if (cancelled) {
                    broadcast(intent, "CANCELLED", null);
                } else {
                    error(intent, file.getPath());
                }
            }
        } catch (IOException e) {
            // Covers connecting, reading, writing and closing; when the failure came before the
            // part file existed, delete just returns false.
            partFile.delete();
            error(intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void error(Intent request, String detail) {
        final Intent extras = new Intent();
        extras.putExtra("com.evrarex.st.extra.ERROR_MESSAGE", getString(R.string.download_failed, detail));
        broadcast(request, "ERROR", extras);
    }

    private void broadcast(Intent request, String name, Intent extras) {
        final Intent intent = new Intent("com.evrarex.st.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // FROM_URI, TO_PATH, TIMESTAMP and any other request extras come back with each broadcast;
        // the extras added next overwrite keys of the same name.
        intent.putExtras(request);
        if (extras != null) {
            intent.putExtras(extras);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
