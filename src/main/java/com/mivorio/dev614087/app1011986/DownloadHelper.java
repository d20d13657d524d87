package com.mivorio.dev614087.app1011986;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/** HTTP GET of a URL into a file, reporting progress in chunks. */
final class DownloadHelper {

    interface Callback {
        /** Bytes between two onProgress calls. */
        int getChunkSize();

        /** Bytes copied so far; returns true to stop the download. */
        boolean onProgress(long bytes);

        /** The response's length, or -1 when it is unknown. */
        void setTotalBytes(long totalBytes);
    }

    private DownloadHelper() {
    }

    /**
     * Downloads url into file, sending acceptHeader as Accept. Fails with an IOException on a
     * response other than 2xx or of a MIME type in unacceptableMimeTypes. A stopped or failed
     * download leaves no file.
     */
    static void download(String url, File file, String acceptHeader, Collection<String> unacceptableMimeTypes,
                         Callback callback) throws IOException {
        // The connection is disconnected in the outer finally on every path, including the status
        // and MIME type checks below.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
            int code = connection.getResponseCode();
            // Any non-2xx code, including a 3xx that was not followed, fails before the file is
            // opened, so no file is created.
            if (code < 200 || code > 299) throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            String type = connection.getContentType();
            if (type != null) {
                // Parameters are dropped before matching, e.g. "Text/HTML; charset=UTF-8" becomes
                // "text/html".
                type = type.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(type)) {
                    throw new IOException("Unacceptable MIME type " + type);
                }
            }
            // getContentLength() gives -1 when the length is unknown or does not fit in an int.
            callback.setTotalBytes(connection.getContentLength());
            int chunkSize = callback.getChunkSize();
            boolean complete = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long copied = 0, reported = 0;
                // read() returns -1 at the end of the stream. With this 8192-byte buffer it never
                // returns 0, so the loop ends only at the end of the stream.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    copied += n;
                    // With a chunk size of 65536 and full reads, progress is reported every 8
                    // reads, at 65536, 131072 and so on. A chunk size of 0 or less reports after
                    // every read.
                    if (copied - reported >= chunkSize) {
                        reported = copied;
                        // Returning here leaves complete false, so the partial file is deleted
                        // below.
                        if (callback.onProgress(copied)) return;
                    }
                }
                // The final count is reported only if it was not already reported. If that last
                // call asks to stop, the finished file is deleted as well.
                complete = copied == reported || !callback.onProgress(copied);
            } finally {
                // This also runs when a read or write throws, so a failed download leaves no
                // partial file.
                if (!complete) file.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
