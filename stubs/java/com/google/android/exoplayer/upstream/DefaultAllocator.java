// Stand-in for ExoPlayer 1.x's default buffer allocator (not served by any registry here): no
// media is buffered, so it hands out nothing.
package com.google.android.exoplayer.upstream;

public class DefaultAllocator implements Allocator {

    public DefaultAllocator(int individualAllocationSize) {
    }
}
