/*
 * Stand-in for Firebase Dynamic Links' link builder. The long link is the domain prefix with the
 * deep link in "link", the package in "apn" and the Android fallback url in "afl".
 */
package com.google.firebase.dynamiclinks;

import android.net.Uri;

import com.google.android.gms.tasks.Task;

public class DynamicLink {
    private final Uri uri;

    DynamicLink(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    public static class GoogleAnalyticsParameters {
        public static class Builder {
            public GoogleAnalyticsParameters build() {
                return new GoogleAnalyticsParameters();
            }
        }
    }

    public static class AndroidParameters {
        final String packageName;
        final Uri fallbackUrl;

        AndroidParameters(String packageName, Uri fallbackUrl) {
            this.packageName = packageName;
            this.fallbackUrl = fallbackUrl;
        }

        public static class Builder {
            private final String packageName;
            private Uri fallbackUrl;

            public Builder(String packageName) {
                this.packageName = packageName;
            }

            public Builder setFallbackUrl(Uri fallbackUrl) {
                this.fallbackUrl = fallbackUrl;
                return this;
            }

            public AndroidParameters build() {
                return new AndroidParameters(packageName, fallbackUrl);
            }
        }
    }

    public static class Builder {
        private final FirebaseDynamicLinks links;
        private Uri link;
        private String domainUriPrefix;
        private AndroidParameters androidParameters;

        Builder(FirebaseDynamicLinks links) {
            this.links = links;
        }

        public Builder setLink(Uri link) {
            this.link = link;
            return this;
        }

        public Builder setDomainUriPrefix(String domainUriPrefix) {
            this.domainUriPrefix = domainUriPrefix;
            return this;
        }

        public Builder setAndroidParameters(AndroidParameters androidParameters) {
            this.androidParameters = androidParameters;
            return this;
        }

        /**
         * The parameters are dropped in this stub, so no utm query parameters join the link,
         * unlike Firebase, which adds them.
         */
        public Builder setGoogleAnalyticsParameters(GoogleAnalyticsParameters parameters) {
            return this;
        }

        public DynamicLink buildDynamicLink() {
            Uri.Builder uri = Uri.parse(domainUriPrefix).buildUpon()
                    .appendQueryParameter("link", link.toString());
            if (androidParameters != null) {
                uri.appendQueryParameter("apn", androidParameters.packageName);
                if (androidParameters.fallbackUrl != null)
                    uri.appendQueryParameter("afl", androidParameters.fallbackUrl.toString());
            }
            return new DynamicLink(uri.build());
        }

        /**
         * Shortening happens locally in FirebaseDynamicLinks.shorten and the task comes back
         * already complete, unlike Firebase, which asks its service over the network and can fail.
         */
        public Task<ShortDynamicLink> buildShortDynamicLink() {
            return links.shorten(domainUriPrefix, buildDynamicLink().getUri());
        }
    }
}
