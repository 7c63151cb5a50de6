/*
 * Stand-in for Firebase Dynamic Links' service: it shortens a long link to the domain prefix and
 * a number of its own, the same long link always to the same short one, and resolves a short
 * link that an intent opens back to the long link and its deep link.
 */
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class FirebaseDynamicLinks {

    private static final FirebaseDynamicLinks instance = new FirebaseDynamicLinks();
    private final Map<String, String> longLinks = new HashMap<>();
    private final Map<String, String> shortLinks = new HashMap<>();

    public static FirebaseDynamicLinks getInstance() {
        return instance;
    }

    public DynamicLink.Builder createDynamicLink() {
        return new DynamicLink.Builder(this);
    }

    synchronized Task<ShortDynamicLink> shorten(String domainUriPrefix, Uri longLink) {
        String shortLink = shortLinks.get(longLink.toString());
        if (shortLink == null) {
            String prefix = domainUriPrefix.endsWith("/") ? domainUriPrefix : domainUriPrefix + "/";
            shortLink = prefix + Integer.toString(longLinks.size() + 1, 36);
            shortLinks.put(longLink.toString(), shortLink);
            longLinks.put(shortLink, longLink.toString());
        }
        return Tasks.forResult(new ShortDynamicLink(Uri.parse(shortLink)));
    }

    public synchronized Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        if (data != null && longLinks.containsKey(data.toString()))
            data = Uri.parse(longLinks.get(data.toString()));
        String link = data == null || data.isOpaque() ? null : data.getQueryParameter("link");
        return Tasks.forResult(link == null ? null : new PendingDynamicLinkData(Uri.parse(link)));
    }
}
