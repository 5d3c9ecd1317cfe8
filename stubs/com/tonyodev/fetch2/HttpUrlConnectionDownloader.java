// Stand-in for com.tonyodev.fetch2.HttpUrlConnectionDownloader (Fetch2 download manager): downloads
// with HttpURLConnection (GET, the request's headers, redirects followed) into the target file,
// through a ".part" file renamed when complete.
package com.tonyodev.fetch2;

import com.tonyodev.fetch2core.Downloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class HttpUrlConnectionDownloader implements Downloader {
    private static final int TIMEOUT_MS = 20_000;
    /** PARALLEL or SEQUENTIAL; either way the stand-in moves one file as a single block. */
    public HttpUrlConnectionDownloader(FileDownloaderType fileDownloaderType) {
    }

    @Override
    public void transfer(Request request, File file, Progress progress, AtomicBoolean cancelled) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setInstanceFollowRedirects(true);
            for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            int status = connection.getResponseCode();
            if (status < 200 || status > 299) {
                throw new HttpStatusException(status);
            }
            progress.onTotal(connection.getContentLengthLong());
            File parent = file.getAbsoluteFile().getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                throw new IOException("Cannot create " + parent);
            }
            File part = new File(file.getPath() + ".part");
            long written = 0;
            // The part file is opened fresh each time, so every attempt, retry included, starts
            // from the first byte; real Fetch can resume a partial download.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16 * 1024];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    if (cancelled.get()) break;
                    out.write(buffer, 0, n);
                    written += n;
                    progress.onBytes(written);
                }
            }
            if (cancelled.get()) {
                part.delete();
                return;
            }
            if (file.exists() && !file.delete() || !part.renameTo(file)) {
                throw new IOException("Cannot write " + file);
            }
        } finally {
            connection.disconnect();
        }
    }
}
