/*
 * Handles one download intent at a time on the IntentService worker thread. It opens an HTTP
 * connection with an optional Accept header and answers a non-2xx code or a listed MIME type with
 * ERROR. Otherwise it broadcasts DOWNLOADING and streams the body to TO_PATH. The result is
 * DOWNLOADED, carrying TO_PATH and AUTOPLAY, or CANCELLED when onDestroy has set the cancelled
 * flag mid-transfer, in which case the file is deleted. Every broadcast is built by broadcast and
 * carries FROM_URI.
 */
package com.privinor.computergamesringtones;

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

/**
 * Downloads one file at a time, off the main thread, from FROM_URI to TO_PATH, and broadcasts
 * DOWNLOADING, DOWNLOADED, ERROR or CANCELLED
 */
public class FileDownloader extends IntentService {

    private static final String EXTRA = "com.privinor.computergamesringtones.extra.";
    private static final String BROADCAST = "com.privinor.computergamesringtones.FileDownloader.broadcast.";

    /**
     * Set when the service is stopped, so that a transfer still running ends as CANCELLED
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        final String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        final String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
        final ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
        final boolean autoPlay = intent.getBooleanExtra(EXTRA + "AUTOPLAY", false);
        final File target = new File(toPath);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Only 2xx codes go on; a 404 becomes an ERROR whose message is "HTTP 404", then the
            // reason phrase, then the URI.
            if (code < HttpURLConnection.HTTP_OK || code >= HttpURLConnection.HTTP_MULT_CHOICE) {
                sendError(fromUri, "HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
                return;
            }
            String contentType = connection.getContentType();
            // Parameters are dropped and the type is lowercased before the lookup, so "text/html;
            // charset=utf-8" is matched as "text/html". A reply with no Content-Type is never
            // rejected here.
            if (contentType != null && unacceptable != null
                    && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase())) {
                sendError(fromUri, "Unacceptable content type " + contentType + ": " + fromUri);
                return;
            }
            Intent downloading = broadcast("DOWNLOADING", fromUri);
            downloading.putExtra(EXTRA + "TO_PATH", toPath);
            sendBroadcast(downloading);
            boolean written = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                int read;
                // The flag is checked before each read of up to 8192 bytes, so a stop takes effect
                // between chunks; a read already waiting for data still waits.
                while (!cancelled && (read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                // True only when the stream ended without a stop. An exception while copying
                // leaves it false, so the finally deletes the partial file before the IOException
                // reaches the catch and is sent as ERROR.
                written = !cancelled;
            } finally {
                // A partly written file is not kept
                if (!written) {
                    target.delete();
                }
            }
            if (!written) {
                sendBroadcast(broadcast("CANCELLED", fromUri));
                return;
            }
            Intent downloaded = broadcast("DOWNLOADED", fromUri);
            downloaded.putExtra(EXTRA + "TO_PATH", toPath);
            downloaded.putExtra(EXTRA + "AUTOPLAY", autoPlay);
            sendBroadcast(downloaded);
        } catch (IOException e) {
            // Also catches a malformed URI, since MalformedURLException is an IOException.
            sendError(fromUri, "Unable to download " + fromUri + ": " + e);
        } finally {
            // Runs on every path, including the early returns after an ERROR.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    private Intent broadcast(String name, String fromUri) {
        Intent i = new Intent();
        i.setAction(BROADCAST + name);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA + "FROM_URI", fromUri);
        return i;
    }

    private void sendError(String fromUri, String message) {
        Intent i = broadcast("ERROR", fromUri);
        i.putExtra(EXTRA + "ERROR_MESSAGE", message);
        sendBroadcast(i);
    }
}
