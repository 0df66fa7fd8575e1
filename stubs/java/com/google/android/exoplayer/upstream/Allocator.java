// Stand-in for ExoPlayer 1.x's buffer allocator (not served by any registry here).
package com.google.android.exoplayer.upstream;

public interface Allocator {
}
