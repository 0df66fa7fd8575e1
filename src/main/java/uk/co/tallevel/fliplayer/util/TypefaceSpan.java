/*
 * Loads a font from assets once per name and sets it on the paint for both measuring and drawing.
 */
package uk.co.tallevel.fliplayer.util;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import java.util.HashMap;
import java.util.Map;

/**
 * Draws the spanned text in a font from assets/dosis/, e.g. "Dosis-Light.ttf". Loaded fonts are
 * kept for the life of the process.
 */
public class TypefaceSpan extends MetricAffectingSpan {
    /**
     * Shared by every instance on any thread and guarded by synchronizing on the map itself. If
     * loading throws, nothing is stored for that name.
     */
    private static final Map<String, Typeface> typefaceCache = new HashMap<>();

    private final Typeface typeface;

    public TypefaceSpan(Context context, String typefaceName) {
        synchronized (typefaceCache) {
            Typeface loaded = typefaceCache.get(typefaceName);
            if (loaded == null) {
                loaded = Typeface.createFromAsset(context.getApplicationContext().getAssets(),
                        "dosis/" + typefaceName);
                typefaceCache.put(typefaceName, loaded);
            }
            typeface = loaded;
        }
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        // The typeface must also be set when measuring, or line widths would come from the font
        // the text already had.
        paint.setTypeface(typeface);
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        paint.setTypeface(typeface);
    }
}
