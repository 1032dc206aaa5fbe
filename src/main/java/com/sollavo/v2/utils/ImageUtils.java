package com.sollavo.v2.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.sollavo.v2.view.RatioImageView;
import com.bralevio.v2.rc.R;

/**
 * Image helpers for the hero and the players: Fresco paths of local resources, the placeholder
 * hierarchy of a hero image and the blurred background drawn behind a fitted image.
 */
public class ImageUtils {

    private static final int BLUR_RADIUS = 8;

    private final Context context;

    public ImageUtils(Context context) {
        this.context = context;
    }

    /**
     * Fresco URI of a drawable resource, for example "res:///2131230890".
     */
    public static String generateLocalPath(int resId) {
        return "res:///" + resId;
    }

    /**
     * Gives a freshly inflated hero image the placeholder it shows until its first image loads.
     */
    public static void addImg(RatioImageView imageView) {
        if (imageView == null)
            return;
        GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(imageView.getResources())
                .setPlaceholderImage(R.drawable.album_cover_placeholder)
                .setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP)
                .build();
        imageView.setHierarchy(hierarchy);
    }

    public static void setBackground(View view, Bitmap background) {
        view.setBackground(new BitmapDrawable(view.getResources(), background));
    }

    /**
     * Scales the bitmap down to width x height and blurs it with a two-pass box blur. The source
     * bitmap is left unchanged.
     */
    public Bitmap getBlurredBackground(Bitmap source, int width, int height) {
        Bitmap scaled = Bitmap.createScaledBitmap(source, width, height, true);
        Bitmap result = scaled.copy(Bitmap.Config.ARGB_8888, true);
        int[] pixels = new int[width * height];
        result.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] buffer = new int[pixels.length];
        boxBlur(pixels, buffer, width, height, true);
        boxBlur(buffer, pixels, width, height, false);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    private static void boxBlur(int[] in, int[] out, int width, int height, boolean horizontal) {
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, count = 0;
                for (int k = Math.max(0, i - BLUR_RADIUS); k <= Math.min(length - 1, i + BLUR_RADIUS); k++) {
                    int pixel = horizontal ? in[line * width + k] : in[k * width + line];
                    a += pixel >>> 24;
                    r += (pixel >> 16) & 0xff;
                    g += (pixel >> 8) & 0xff;
                    b += pixel & 0xff;
                    count++;
                }
                int index = horizontal ? line * width + i : i * width + line;
                out[index] = ((a / count) << 24) | ((r / count) << 16) | ((g / count) << 8) | (b / count);
            }
        }
    }
}
