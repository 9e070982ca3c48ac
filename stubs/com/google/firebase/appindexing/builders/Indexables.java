// Stand-in for Firebase App Indexing's Indexables builder (see FirebaseAppIndex).
package com.google.firebase.appindexing.builders;

import com.google.firebase.appindexing.Indexable;

public class Indexables {
    public static Builder digitalDocumentBuilder() {
        return new Builder();
    }

    public static class Builder {
        private String name;
        private String url;

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Indexable build() {
            if (url == null) throw new IllegalArgumentException("An indexable needs a URL");
            final String n = name;
            final String u = url;
            return new Indexable() {
                @Override
                public String getName() {
                    return n;
                }

                @Override
                public String getUrl() {
                    return u;
                }
            };
        }
    }
}
