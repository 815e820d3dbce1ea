package com.algolia.search;

import java.io.IOException;
import java.util.List;

/**
 * Stand-in for the Algolia offline search SDK (not published): a record that an index stores.
 * It names itself (UID), gives the text and tags to index, ranks itself against another record
 * and writes and reads its fields in a fixed order.
 */
public interface Indexable {

    String getUID();

    List<String> textToIndex();

    List<String> getTags();

    int classVersion();

    /** Below zero: this record ranks before the other one. */
    int compare(Indexable other);

    void serialize(Serializer writer) throws IOException;

    void deserialize(Deserializer reader, int version) throws IOException;

    /** A record with a place overrides these; others stay at 0. */
    default float getLatitude() {
        return 0f;
    }

    default float getLongitude() {
        return 0f;
    }
}
