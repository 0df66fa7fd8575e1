// Stand-in for ExoPlayer 1.x's source of bytes read from a URI (not served by any registry here).
package com.google.android.exoplayer.upstream;

public interface UriDataSource extends DataSource {
}
