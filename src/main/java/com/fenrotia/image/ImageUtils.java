package com.fenrotia.image;

import android.content.Context;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.util.List;

/**
 * Helpers shared by the image loader's classes.
 */
final class ImageUtils {

    private ImageUtils() {
    }

    /**
     * Returns value, or throws a NullPointerException with the given message when it is null.
     */
    static <T> T checkNotNull(T value, String message) {
        if (value == null) {
            throw new NullPointerException(message);
        }
        return value;
    }

    /**
     * Returns the Resources a request's image lives in: the app's own.
     */
    static Resources getResources(Context context, LoadRequest data) {
        return context.getResources();
    }

    /**
     * Returns the request's resource id: resourceId when set, else the one its android.resource
     * URI names, as android.resource://package/type/name or android.resource://package/id.
     */
    static int getResourceId(Resources resources, LoadRequest data) throws FileNotFoundException {
        if (data.resourceId != 0 || data.uri == null) {
            return data.resourceId;
        }
        String pkg = data.uri.getAuthority();
        if (pkg == null) {
            throw new FileNotFoundException("No package provided: " + data.uri);
        }
        List<String> segments = data.uri.getPathSegments();
        int id;
        if (segments.size() == 1) {
            try {
                id = Integer.parseInt(segments.get(0));
            } catch (NumberFormatException e) {
                throw new FileNotFoundException("Last path segment is not a resource ID: " + data.uri);
            }
        } else if (segments.size() == 2) {
            id = resources.getIdentifier(segments.get(1), segments.get(0), pkg);
        } else {
            throw new FileNotFoundException("Not a resource URI: " + data.uri);
        }
        if (id == 0) {
            throw new FileNotFoundException("No resource found for: " + data.uri);
        }
        return id;
    }
}
