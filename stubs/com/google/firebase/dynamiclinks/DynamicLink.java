// Stand-in for Firebase Dynamic Links' DynamicLink (see FirebaseDynamicLinks).
package com.google.firebase.dynamiclinks;

import android.net.Uri;

import com.google.android.gms.tasks.Task;

public class DynamicLink {
    public static class Builder {
        private Uri link;
        private String domainUriPrefix;
        private AndroidParameters androidParameters;
        private IosParameters iosParameters;

        public Builder setLink(Uri link) {
            this.link = link;
            return this;
        }

        public Builder setDomainUriPrefix(String prefix) {
            domainUriPrefix = prefix;
            return this;
        }

        public Builder setAndroidParameters(AndroidParameters parameters) {
            androidParameters = parameters;
            return this;
        }

        public Builder setIosParameters(IosParameters parameters) {
            iosParameters = parameters;
            return this;
        }

        private Uri buildLongLink() {
            if (link == null || domainUriPrefix == null) {
                throw new IllegalArgumentException("Link and domain URI prefix are required");
            }
            Uri.Builder b = Uri.parse(domainUriPrefix).buildUpon().appendQueryParameter("link", link.toString());
            if (androidParameters != null) {
                b.appendQueryParameter("amv", String.valueOf(androidParameters.minimumVersion));
            }
            if (iosParameters != null) {
                b.appendQueryParameter("ibi", iosParameters.bundleId);
            }
            return b.build();
        }

        /** The suffix option matters only to a shortening server, which is not reachable here. */
        public Task<ShortDynamicLink> buildShortDynamicLink(int suffix) {
            // Unlike the real call, which waits on the shortening server, the task returned here
            // is already complete, and a missing link or prefix fails it at once.
            Task<ShortDynamicLink> task = new Task<>();
            try {
                Uri longLink = buildLongLink();
                Uri preview = longLink.buildUpon().appendQueryParameter("d", "1").build();
                task.setResult(new ShortDynamicLink() {
                    @Override
                    public Uri getShortLink() {
                        return longLink;
                    }

                    @Override
                    public Uri getPreviewLink() {
                        return preview;
                    }
                });
            } catch (IllegalArgumentException e) {
                task.setException(e);
            }
            return task;
        }
    }

    public static class AndroidParameters {
        final int minimumVersion;

        AndroidParameters(int minimumVersion) {
            this.minimumVersion = minimumVersion;
        }

        public static class Builder {
            private int minimumVersion;

            public Builder setMinimumVersion(int version) {
                minimumVersion = version;
                return this;
            }

            public AndroidParameters build() {
                return new AndroidParameters(minimumVersion);
            }
        }
    }

    public static class IosParameters {
        final String bundleId;

        IosParameters(String bundleId) {
            this.bundleId = bundleId;
        }

        public static class Builder {
            private final String bundleId;

            public Builder(String bundleId) {
                this.bundleId = bundleId;
            }

            public IosParameters build() {
                return new IosParameters(bundleId);
            }
        }
    }
}
