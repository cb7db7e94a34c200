// Working replacement for the Fetch library (not served): downloads each request's URL into its
// file over java.net on worker threads, at most the configured number at once. Every instance in
// the process shares the same downloads; closing an instance drops the listeners it added. Results
// and listeners are called on the main thread.
package com.tonyodev.fetch2;

import android.os.Handler;
import android.os.Looper;

import com.tonyodev.fetch2core.Func;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Unlike Fetch, downloads are kept only in memory and are lost when the process ends, and none is
 * ever paused, resumed or left waiting for the network.
 */
public interface Fetch {
    void enqueue(Request request, Func<Request> func, Func<Error> func2);

    void getDownloads(Func<List<Download>> func);

    void addListener(FetchListener listener);

    void removeListener(FetchListener listener);

    /** Releases this instance: the listeners added through it are removed. */
    void close();

    /** Stops the download, deletes its file and forgets it. */
    void delete(int id);

    /** The process's downloads, reached through a new instance for each getInstance call. */
    final class Impl {
        private static Impl instance;

        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        private final Map<Integer, Item> downloads = new LinkedHashMap<>();
        private final List<FetchListener> listeners = new ArrayList<>();
        private final ExecutorService workers;

        private Impl(FetchConfiguration configuration) {
            workers = Executors.newFixedThreadPool(Math.max(1, configuration.concurrentLimit));
            // Progress is reported every half second for each running download.
            Executors.newSingleThreadScheduledExecutor().scheduleAtFixedRate(this::reportProgress, 500, 500, TimeUnit.MILLISECONDS);
        }

        /**
         * Unlike Fetch, which reports a time estimate and a speed with progress, this reports -1
         * for both.
         */
        private synchronized void reportProgress() {
            for (Item item : downloads.values()) {
                if (item.status == Status.DOWNLOADING) {
                    tell(listener -> listener.onProgress(item, -1, -1));
                }
            }
        }

        /**
         * Only the first call's configuration is used, and later ones are ignored; Fetch instead
         * gives each call an instance built from its own configuration.
         */
        public static synchronized Fetch getInstance(FetchConfiguration configuration) {
            if (instance == null) {
                instance = new Impl(configuration);
            }
            return instance.new Instance();
        }

        private final class Instance implements Fetch {
            private final List<FetchListener> added = new ArrayList<>();

            @Override
            public void enqueue(Request request, Func<Request> func, Func<Error> func2) {
                Impl.this.enqueue(request, func, func2);
            }

            @Override
            public void getDownloads(Func<List<Download>> func) {
                Impl.this.getDownloads(func);
            }

            @Override
            public synchronized void addListener(FetchListener listener) {
                added.add(listener);
                Impl.this.addListener(listener);
            }

            @Override
            public synchronized void removeListener(FetchListener listener) {
                added.remove(listener);
                Impl.this.removeListener(listener);
            }

            @Override
            public void delete(int id) {
                Impl.this.delete(id);
            }

            @Override
            public synchronized void close() {
                for (FetchListener listener : added) {
                    Impl.this.removeListener(listener);
                }
                added.clear();
            }
        }

        synchronized void enqueue(Request request, Func<Request> func, Func<Error> func2) {
            Item item = new Item(request);
            downloads.put(item.id, item);
            tell(listener -> listener.onAdded(item));
            tell(listener -> listener.onQueued(item, false));
            workers.execute(() -> download(item));
            if (func != null) {
                mainHandler.post(() -> func.call(request));
            }
        }

        synchronized void getDownloads(Func<List<Download>> func) {
            List<Download> list = new ArrayList<>(downloads.values());
            mainHandler.post(() -> func.call(list));
        }

        synchronized void addListener(FetchListener listener) {
            listeners.add(listener);
        }

        synchronized void removeListener(FetchListener listener) {
            listeners.remove(listener);
        }

        synchronized void delete(int id) {
            Item item = downloads.remove(id);
            if (item != null) {
                item.status = Status.DELETED;
                new File(item.file).delete();
                tell(listener -> listener.onDeleted(item));
            }
        }

        private synchronized void tell(Consumer<FetchListener> event) {
            List<FetchListener> current = new ArrayList<>(listeners);
            mainHandler.post(() -> {
                for (FetchListener listener : current) {
                    event.accept(listener);
                }
            });
        }

        private void download(Item item) {
            if (item.status != Status.QUEUED) {
                return;
            }
            item.status = Status.DOWNLOADING;
            tell(listener -> listener.onStarted(item, Collections.emptyList(), 1));
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(item.url).openConnection();
                if (connection.getResponseCode() >= 400) {
                    throw new IOException("HTTP " + connection.getResponseCode());
                }
                item.total = connection.getContentLengthLong();
                File file = new File(item.file);
                if (file.getParentFile() != null) {
                    file.getParentFile().mkdirs();
                }
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1 && item.status == Status.DOWNLOADING) {
                        out.write(buffer, 0, count);
                        item.downloaded += count;
                    }
                }
                if (item.status != Status.DOWNLOADING) {
                    file.delete();
                    return;
                }
                item.total = item.downloaded;
                item.status = Status.COMPLETED;
                tell(listener -> listener.onProgress(item, 0, -1));
                tell(listener -> listener.onCompleted(item));
            } catch (IOException e) {
                item.status = Status.FAILED;
                // Any failure, whether of the connection, the HTTP status or the file, reports
                // REQUEST_NOT_SUCCESSFUL, where Fetch picks an error that fits the cause.
                tell(listener -> listener.onError(item, Error.REQUEST_NOT_SUCCESSFUL, e));
            }
        }

        private static class Item implements Download {
            final int id;
            final String url;
            final String file;
            volatile Status status = Status.QUEUED;
            volatile long downloaded;
            volatile long total = -1;

            Item(Request request) {
                id = request.getId();
                url = request.url;
                file = request.file;
            }

            @Override
            public int getId() {
                return id;
            }

            @Override
            public Status getStatus() {
                return status;
            }

            @Override
            public int getProgress() {
                return total > 0 ? (int) (downloaded * 100 / total) : -1;
            }

            @Override
            public long getDownloaded() {
                return downloaded;
            }
        }
    }
}
