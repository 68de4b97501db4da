// Stand-in for Google Play services' com.google.android.gms.drive.metadata.CustomPropertyKey
// (not served): a custom property's key and visibility; equal keys look up the same value.
package com.google.android.gms.drive.metadata;

public class CustomPropertyKey {

    public static final int PRIVATE = 1;

    private final String key;
    private final int visibility;

    /**
     * The stub accepts any key and visibility, while the library rejects a bad key or an unknown
     * visibility. Here, a null key throws NullPointerException later, in hashCode or equals.
     */
    public CustomPropertyKey(String key, int visibility) {
        this.key = key;
        this.visibility = visibility;
    }

    public String getKey() {
        return key;
    }

    public int getVisibility() {
        return visibility;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CustomPropertyKey)) {
            return false;
        }
        CustomPropertyKey other = (CustomPropertyKey) o;
        return visibility == other.visibility && key.equals(other.key);
    }

    @Override
    public int hashCode() {
        return key.hashCode() * 31 + visibility;
    }

    @Override
    public String toString() {
        return key + "/" + visibility;
    }
}
