/*
 * Streams an HTTP response into a file. Refused statuses and MIME types throw before any data is
 * copied. The body then goes in 8 KB reads into a part file, while the listener learns the total
 * size, hears progress and may abort. Only a complete body is renamed onto the target, so the
 * target never holds partial data.
 */
package com.evvezo.droid.karaoke.nike.ardila;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

public final class DownloadUtils {
    public interface ProgressListener {
        void setTotalBytes(long totalBytes);

        /** Bytes between two onProgress calls. */
        int getProgressThreshold();

        /** Returns true to abort the download. */
        boolean onProgress(long downloadedBytes);
    }

    private DownloadUtils() {
    }

    /**
     * Downloads into a ".part" file next to the target and renames it when complete. Returns false,
     * with the part file gone, when the listener aborts; a failed request, an unaccepted MIME type or
     * an I/O error throws.
     */
    public static boolean downloadFile(String fromUri, File file, String acceptHeader, Collection<String> unacceptedMimes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        File part = new File(file.getPath() + ".part");
        try {
            if (acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);
            // getResponseCode sends the request, which is why the Accept header has to be set
            // before it.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage() + ": " + fromUri);
            String type = connection.getContentType();
            // Only the media type before any parameters is compared: "text/html; charset=UTF-8"
            // checks "text/html".
            if (type != null && unacceptedMimes != null && unacceptedMimes.contains(type.split(";")[0].trim()))
                throw new IOException("Unacceptable content type " + type + ": " + fromUri);
            // HttpURLConnection gives -1 here when the server sends no length.
            listener.setTotalBytes(connection.getContentLength());
            int threshold = listener.getProgressThreshold();
            long done = 0, next = threshold;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    // Example: a threshold of 100000 with full 8192-byte reads first reports at
                    // 106496 bytes, then waits for 206496.
                    if (done >= next) {
                        next = done + threshold;
                        if (listener.onProgress(done))
                            return false;
                    }
                }
            }
            if (!part.renameTo(file))
                throw new IOException("Unable to rename " + part + " to " + file);
            return true;
        } finally {
            // After a successful rename the part file no longer exists; this removes only an
            // aborted or failed download.
            part.delete();
            connection.disconnect();
        }
    }
}
