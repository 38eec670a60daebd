package io.tpa.tpalib.feedback;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Bitmap helpers of the feedback screen.
 */
public class BitmapUtils {
    /**
     * The pixel format of screenshots and drawings.
     */
    public static Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;

    /**
     * Null for a null path or a file that cannot be decoded.
     */
    public static Bitmap decodeFile(String path) {
        if (path == null) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes into the same pixel format as screenshots and drawing copies. The decoder treats
        // this as a preference, not a guarantee.
        options.inPreferredConfig = bitmapConfig;
        return BitmapFactory.decodeFile(path, options);
    }
}
