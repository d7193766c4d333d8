/*
 * Loads bitmaps from Android app resources. When a target size is set, it decodes twice: first
 * only the bounds, then at a sample size chosen from them.
 */
package com.fenrotia.image;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;

class ResourceRequestHandler extends RequestHandler {
    private final Context context;

    ResourceRequestHandler(Context context) {
        this.context = context;
    }

    @Override
    public boolean canHandle(LoadRequest data) {
        // A nonzero resourceId is enough; the uri scheme is checked only otherwise.
        if (data.resourceId != 0) {
            return true;
        }
        return "android.resource".equals(data.uri.getScheme());
    }

    @Override
    public Result load(LoadRequest data, int networkPolicy) throws IOException {
        Resources res = ImageUtils.getResources(context, data);
        int id = ImageUtils.getResourceId(res, data);
        return new Result(decodeResource(res, id, data), ImageLoader.LoadedFrom.DISK);
    }

    private static Bitmap decodeResource(Resources resources, int id, LoadRequest data) {
        BitmapFactory.Options options = createBitmapOptions(data);
        // Null options skip straight to one full decode. For a 1000x800 resource with target
        // 250x200, both ratios are 4, so inSampleSize becomes 4 and inJustDecodeBounds is cleared
        // for the second call.
        if (requiresBoundsDecode(options)) {
            BitmapFactory.decodeResource(resources, id, options);
            calculateInSampleSize(data.targetWidth, data.targetHeight, options, data);
        }
        return BitmapFactory.decodeResource(resources, id, options);
    }
}
