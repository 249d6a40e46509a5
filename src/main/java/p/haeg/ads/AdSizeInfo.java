/*
 * Holds an ad's width and height, either given directly or taken from the SDK's ad size config for
 * a format, with 0 meaning unknown. The format-based constructors start from the configured size
 * and let positive explicit values override each side separately.
 */
package p.haeg.ads;

import android.content.res.Configuration;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mibefen.sdk.engine.MibeFen;
import com.mibefen.sdk.engine.adformat.AdFormat;

public class AdSizeInfo {

    public int height;
    public int width;

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }


    public AdSizeInfo(AdFormat format) {
        // Without a context, both sides stay 0.
        if (MibeFen.getContext() == null) {
            height = 0;
            width = 0;
            return;
        }
        // Orientation values below ORIENTATION_LANDSCAPE (0 undefined, 1 portrait) keep the
        // configured sizes. In landscape (2) the configured width and height are swapped, so a
        // config of 320 by 50 gives width 50 and height 320.
        if (MibeFen.getContext().getResources().getConfiguration().orientation < Configuration.ORIENTATION_LANDSCAPE) {
            height = AdManager.getInstance().getAdSizeConfig().getHeight(format);
            width = AdManager.getInstance().getAdSizeConfig().getWidth(format);
        } else {
            height = AdManager.getInstance().getAdSizeConfig().getWidth(format);
            width = AdManager.getInstance().getAdSizeConfig().getHeight(format);
        }
    }

    public AdSizeInfo(@Nullable Integer width, @Nullable Integer height) {
        this.height = height != null ? height : 0;
        this.width = width != null ? width : 0;
    }

    public AdSizeInfo(@NonNull AdFormat format, @Nullable Object width, @Nullable Object height) {
        this(format);
        // Both values must be Integer or neither is used; for example, width 300 with height null
        // keeps the configured size.
        if (!(width instanceof Integer) || !(height instanceof Integer)) {
            return;
        }
        try {
            if ((Integer) height > 0) {
                this.height = (Integer) height;
            }
            if ((Integer) width > 0) {
                this.width = (Integer) width;
            }
        } catch (ClassCastException e) {
            SdkLogger.log(e);
        }
    }


    public AdSizeInfo(@NonNull AdFormat format, @Nullable Integer width, @Nullable Integer height) {
        this(format);
        // Each side is replaced only when it is positive, so (null, 250) keeps the configured
        // width and sets the height to 250.
        if (height != null && height > 0) {
            this.height = height;
        }
        if (width != null && width > 0) {
            this.width = width;
        }
    }
}
