// Stand-in for Google Play services' com.google.android.gms.drive.MetadataChangeSet (not served):
// the title, MIME type and custom properties a new file gets.
package com.google.android.gms.drive;

import com.google.android.gms.drive.metadata.CustomPropertyKey;

import java.util.LinkedHashMap;
import java.util.Map;

public class MetadataChangeSet {

    final String title;
    final String mimeType;
    final Map<CustomPropertyKey, String> customProperties;

    private MetadataChangeSet(Builder builder) {
        title = builder.title;
        mimeType = builder.mimeType;
        customProperties = new LinkedHashMap<>(builder.customProperties);
    }

    public static class Builder {

        private String title;
        private String mimeType;
        private final Map<CustomPropertyKey, String> customProperties = new LinkedHashMap<>();

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMimeType(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        /**
         * This builder stores any number of properties of any size, while the library's builder
         * rejects a property over its size limit with IllegalArgumentException.
         */
        public Builder setCustomProperty(CustomPropertyKey key, String value) {
            customProperties.put(key, value);
            return this;
        }

        public MetadataChangeSet build() {
            return new MetadataChangeSet(this);
        }
    }
}
