// Stand-in for ExoPlayer 1.x's buffering policy (not served by any registry here).
package com.google.android.exoplayer;

public interface LoadControl {
}
