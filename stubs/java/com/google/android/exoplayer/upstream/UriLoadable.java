// Stand-in for ExoPlayer 1.x's loader of one parsed object from a URI (not served by any registry
// here): reads the URI through a data source and hands the bytes to a parser.
package com.google.android.exoplayer.upstream;

import java.io.IOException;
import java.io.InputStream;

public final class UriLoadable<T> {

    public interface Parser<T> {

        T parse(String connectionUrl, InputStream inputStream) throws IOException;
    }

    private final String url;
    private final UriDataSource dataSource;
    private final Parser<T> parser;

    public UriLoadable(String url, UriDataSource dataSource, Parser<T> parser) {
        this.url = url;
        this.dataSource = dataSource;
        this.parser = parser;
    }

    /**
     * Blocks, so call it off the main thread.
     */
    public T load() throws IOException {
        InputStream inputStream = dataSource.open(url);
        try {
            return parser.parse(url, inputStream);
        } finally {
            inputStream.close();
        }
    }
}
