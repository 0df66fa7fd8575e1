// Stand-in for ExoPlayer 1.x's parse error (not served by any registry here): thrown on text
// that is not what the parser reads.
package com.google.android.exoplayer;

import java.io.IOException;

public class ParserException extends IOException {

    public ParserException(String message) {
        super(message);
    }
}
