// Stand-in for Google Play services' com.google.android.gms.drive.MetadataBuffer (not served):
// the listed children of a folder.
package com.google.android.gms.drive;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MetadataBuffer implements Iterable<Metadata> {

    private final List<Metadata> items;

    MetadataBuffer(List<Metadata> items) {
        this.items = new ArrayList<>(items);
    }

    public int getCount() {
        return items.size();
    }

    @Override
    public Iterator<Metadata> iterator() {
        return items.iterator();
    }

    /**
     * This is package-private here, so only BufferResult.release() empties the list; in the
     * library, release() is public on the buffer.
     */
    void release() {
        items.clear();
    }
}
