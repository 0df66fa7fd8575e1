// Stand-in for ExoPlayer 1.x's manifest fetcher (not served by any registry here): singleLoad
// fetches and parses the manifest on its own thread and hands the result, or the IOException, to
// the callback on the given looper.
package com.google.android.exoplayer.util;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer.upstream.UriDataSource;
import com.google.android.exoplayer.upstream.UriLoadable;

import java.io.IOException;

/**
 * Only singleLoad exists here; the real fetcher also refreshes the manifest on request.
 */
public class ManifestFetcher<T> {

    public interface ManifestCallback<T> {

        void onSingleManifest(T manifest);

        void onSingleManifestError(IOException e);
    }

    private final UriLoadable<T> loadable;

    public ManifestFetcher(String manifestUrl, UriDataSource uriDataSource, UriLoadable.Parser<T> parser) {
        loadable = new UriLoadable<T>(manifestUrl, uriDataSource, parser);
    }

    public void singleLoad(Looper callbackLooper, final ManifestCallback<T> callback) {
        final Handler handler = new Handler(callbackLooper);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final T manifest = loadable.load();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSingleManifest(manifest);
                        }
                    });
                } catch (final IOException e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSingleManifestError(e);
                        }
                    });
                }
            }
        }, "ManifestFetcher");
        thread.setDaemon(true);
        thread.start();
    }
}
