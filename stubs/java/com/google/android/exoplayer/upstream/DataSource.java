// Stand-in for ExoPlayer 1.x's source of bytes (not served by any registry here).
package com.google.android.exoplayer.upstream;

import java.io.IOException;
import java.io.InputStream;

public interface DataSource {

    /**
     * Opens the data at the URI; blocks, so call it off the main thread. The caller closes the
     * stream.
     */
    InputStream open(String uri) throws IOException;
}
