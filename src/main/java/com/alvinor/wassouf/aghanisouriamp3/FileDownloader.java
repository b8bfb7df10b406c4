package com.alvinor.wassouf.aghanisouriamp3;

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
 * Downloads FROM_URI to TO_PATH, one request after another, through a ".part" file renamed on
 * success. Reports DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR as local broadcasts.
 * The CANCEL action cancels the requests for FROM_URI made up to its TIMESTAMP, the running one
 * included.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA = "com.alvinor.wassouf.aghanisouriamp3.extra.";
    private static final String BROADCAST = "com.alvinor.wassouf.aghanisouriamp3.FileDownloader.broadcast.";
    private static final String ACTION_CANCEL = "com.alvinor.wassouf.aghanisouriamp3.FileDownloader.action.CANCEL";

    /** The time of the last CANCEL of each URI. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here, because queued intents wait behind the running download. It is
        // still passed to super and ignored by onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (fromUri != null) {
                cancelTimes.put(fromUri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null || request.getAction() != null) {
            return;
        }
        final String fromUri = request.getStringExtra(EXTRA + "FROM_URI");
        final String toPath = request.getStringExtra(EXTRA + "TO_PATH");
        final String cacheFilename = request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        final long timestamp = request.getLongExtra(EXTRA + "TIMESTAMP", 0);
        if (fromUri == null || toPath == null) {
            return;
        }
        if (isCancelled(fromUri, timestamp)) {
            broadcastCancelled(fromUri, cacheFilename);
            return;
        }
        Intent downloading = newBroadcast("DOWNLOADING", fromUri, cacheFilename);
        downloading.putExtra(EXTRA + "TO_PATH", toPath);
        send(downloading);

        File target = new File(toPath);
        File partFile = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                broadcastError(fromUri, cacheFilename, "HTTP error " + code);
                return;
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptable != null) {
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptable.contains(mimeType)) {
                    broadcastError(fromUri, cacheFilename, "Unacceptable content type " + mimeType);
                    return;
                }
            }
            long total = connection.getContentLength();
            long received = 0;
            long lastProgressTime = 0;
            target.getParentFile().mkdirs();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) >= 0) {
                    if (isCancelled(fromUri, timestamp)) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    received += count;
                    // Progress is sent at most four times a second, and once at the end.
                    long now = System.currentTimeMillis();
                    if (now - lastProgressTime >= 250) {
                        lastProgressTime = now;
                        broadcastProgress(fromUri, toPath, cacheFilename, received, total);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (isCancelled(fromUri, timestamp)) {
                partFile.delete();
                broadcastCancelled(fromUri, cacheFilename);
                return;
            }
            broadcastProgress(fromUri, toPath, cacheFilename, received, total < 0 ? received : total);
            if (!partFile.renameTo(target)) {
                partFile.delete();
                broadcastError(fromUri, cacheFilename, "Unable to write " + toPath);
                return;
            }
            Intent downloaded = new Intent(BROADCAST + "DOWNLOADED");
            downloaded.addCategory(Intent.CATEGORY_DEFAULT);
            downloaded.putExtras(request);
            send(downloaded);
        } catch (IOException e) {
            partFile.delete();
            broadcastError(fromUri, cacheFilename, e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = cancelTimes.get(fromUri);
        return cancelTime != null && cancelTime >= timestamp;
    }

    private Intent newBroadcast(String name, String fromUri, String cacheFilename) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FROM_URI", fromUri);
        intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", cacheFilename);
        return intent;
    }

    private void broadcastProgress(String fromUri, String toPath, String cacheFilename, long received, long total) {
        Intent intent = newBroadcast("PROGRESS", fromUri, cacheFilename);
        intent.putExtra(EXTRA + "TO_PATH", toPath);
        intent.putExtra(EXTRA + "PROGRESS_BYTES", received);
        intent.putExtra(EXTRA + "TOTAL_BYTES", total);
        send(intent);
    }

    private void broadcastCancelled(String fromUri, String cacheFilename) {
        send(newBroadcast("CANCELLED", fromUri, cacheFilename));
    }

    private void broadcastError(String fromUri, String cacheFilename, String message) {
        Intent intent = newBroadcast("ERROR", fromUri, cacheFilename);
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        send(intent);
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
