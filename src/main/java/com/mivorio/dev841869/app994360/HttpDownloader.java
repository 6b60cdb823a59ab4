/*
 * Streams an HTTP GET response into a file in one static call, checking the status and the content
 * type before any byte is written. The listener first receives the announced length, then running
 * byte counts at least getProgressInterval() bytes apart, and it can stop the transfer by
 * returning true. Two flags record whether the destination was opened and whether the copy
 * finished, so the outer finally can remove a partial file after any exception or cancel.
 */
package com.mivorio.dev841869.app994360;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a resource over HTTP into a file, reporting the progress to a
 * {@link ProgressListener} that may cancel the download.
 */
public final class HttpDownloader {

    public interface ProgressListener {
        /** Bytes between two onProgress calls. */
        int getProgressInterval();

        /** The size the server announced, or -1 if unknown; called before any onProgress. */
        void setTotalBytes(long totalBytes);

        /** Returns true to cancel the download. */
        boolean onProgress(long bytesDownloaded);
    }

    private HttpDownloader() {
    }

    /**
     * Fetches fromUri with a GET carrying the Accept header into dst. A status outside 2xx or a
     * content type in unacceptableMimeTypes throws an IOException with a message. The listener
     * is called every getProgressInterval() bytes and at the end; when it returns true the
     * download stops and this returns normally. On failure or cancel the partial file is deleted.
     */
    public static void download(String fromUri, File dst, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        // Set only once the FileOutputStream exists, so a failure before that point never deletes
        // a file this call did not create.
        boolean written = false;
        boolean complete = false;
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters are cut off and the type is lowercased, e.g. "Text/HTML;
                // charset=UTF-8" becomes "text/html", so the collection must hold lowercase types
                // to match.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
                }
            }
            // getContentLength() gives -1 when the server sends no length.
            listener.setTotalBytes(connection.getContentLength());
            int interval = listener.getProgressInterval();
            long total = 0;
            long reported = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(dst);
            written = true;
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    total += n;
                    // Reports once at least interval bytes have arrived since the last report;
                    // with interval 100000 and full 8192-byte reads, the first report comes at
                    // 106496 bytes.
                    if (total - reported >= interval) {
                        reported = total;
                        if (listener.onProgress(total)) {
                            return;
                        }
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // A last report covers the bytes after the previous one, so the final total is
            // reported once; for an empty body both counts are 0 and onProgress is never called.
            if (total != reported && listener.onProgress(total)) {
                return;
            }
            complete = true;
        } finally {
            connection.disconnect();
            if (written && !complete) {
                dst.delete();
            }
        }
    }
}
