// Stand-in for com.tonyodev.fetch2core.Downloader (Fetch2 download manager): what moves the bytes of
// one request into a file. The stand-in queue needs a single operation, transfer.
package com.tonyodev.fetch2core;

import com.tonyodev.fetch2.Request;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

public interface Downloader {

    enum FileDownloaderType {
        SEQUENTIAL,
        PARALLEL
    }

    /** Told the total size (-1 when unknown) and then the bytes written so far. */
    interface Progress {
        void onTotal(long total);

        void onBytes(long downloaded);
    }

    /** Failure with an HTTP status the server answered. */
    class HttpStatusException extends IOException {
        public final int statusCode;

        public HttpStatusException(int statusCode) {
            super("HTTP " + statusCode);
            this.statusCode = statusCode;
        }
    }

    /** Downloads request into file; returns early (without failing) when cancelled is set. */
    void transfer(Request request, File file, Progress progress, AtomicBoolean cancelled) throws IOException;
}
