/*
 * Builds share intents that carry media URIs in EXTRA_STREAM: one URI with ACTION_SEND, or a list
 * with ACTION_SEND_MULTIPLE. The MIME type is set as given, and the context parameter is not used.
 */
package com.mivavan.cloudpager.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;

public class ShareUtils {

    public static Intent getMultiShareIntent(Context context, String type,
                                             ArrayList arrayListMediaUris) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        shareIntent.setType(type);
        // The list must hold Parcelable items such as Uri for this extra to be written.
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,
                arrayListMediaUris);
        return shareIntent;
    }

    public static Intent getSingleShareIntent(Context context, String type,
                                              Uri mediaUri) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType(type);
        shareIntent.putExtra(Intent.EXTRA_STREAM, mediaUri);
        return shareIntent;
    }

}
