package com.pelvavex.photosuit.imageuri;

import android.content.Context;
import android.net.Uri;

import com.android.objects.FrameData;
import com.android.objects.ImageData;
import com.loopj.android.http.RequestParams;
import com.pelvavex.photosuit.R;
import com.pelvavex.photosuit.utils.AppUtils;

/**
 * Image uris for the image loader and the requests to the app's server. The server's base url
 * is the "server_url" setting, by default the string resource of the same name.
 */
public class FrameImageUri {

    /**
     * The base url comes from preferences first, so a stored "server_url" overrides the resource.
     */
    public static String getServerUrl(Context context) {
        String url = AppUtils.getString(context, "server_url", context.getString(R.string.server_url));
        return url.endsWith("/") ? url : url + "/";
    }

    public static String getAssetUri(Context context, String folder, String name) {
        return "assets://" + (folder.endsWith("/") ? folder : folder + "/") + name;
    }

    public static String getUri(Context context, FrameData frame) {
        return "file://" + frame.sdcardPath;
    }

    /** The downloaded copy when local and there is one, else the server's image sized to height. */
    public static String getImageUrl(Context context, ImageData image, int height, boolean local) {
        // The downloaded file is looked up only when local is set. A missing file gives null, so
        // the server url is used instead.
        String path = local ? AppUtils.getDownloadedPath(context, image.id) : null;
        if (path != null) {
            return "file://" + path;
        }
        // Uri.encode escapes the file name, so spaces or slashes in it stay inside one path
        // segment.
        String url = getServerUrl(context) + "images/" + Uri.encode(image.file);
        // A height of zero or less asks for the image with no query string.
        return height > 0 ? url + "?height=" + height : url;
    }

    public static String getListUrl(Context context) {
        return getServerUrl(context) + "images";
    }

    public static RequestParams getListParams(Context context, String start, String count) {
        // The list request carries the package name and version code as well as the paging values.
        RequestParams params = getAppDataParams(context);
        params.put("start", start);
        params.put("count", count);
        return params;
    }

    public static String getAppDataUrl(Context context) {
        return getServerUrl(context) + "app_data";
    }

    public static RequestParams getAppDataParams(Context context) {
        RequestParams params = new RequestParams();
        params.put("package_name", context.getPackageName());
        params.put("version_code", String.valueOf(AppUtils.getVersionCode(context)));
        return params;
    }
}
