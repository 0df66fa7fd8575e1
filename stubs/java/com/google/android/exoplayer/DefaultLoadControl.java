// Stand-in for ExoPlayer 1.x's default buffering policy (not served by any registry here): no
// media is buffered, so it holds nothing.
package com.google.android.exoplayer;

import com.google.android.exoplayer.upstream.Allocator;

public class DefaultLoadControl implements LoadControl {

    public DefaultLoadControl(Allocator allocator) {
    }
}
