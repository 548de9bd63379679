package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google Cloud Messaging, which can't be had here: it registers nothing with a push
 * service and hands out a registration id made on this device.
 */
public class GoogleCloudMessaging {

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    public String register(String... senderIds) throws IOException {
        // The sender ids are ignored here; the library registers the app with the push service for
        // those senders.
        return "stand-in-" + UUID.randomUUID();
    }
}
