package com.algolia.search;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Algolia offline search SDK (not published): an index file of records. Records
 * set are written to the file, with the tags they had then, when the changes are published; only
 * published records are looked up and searched. An existing file is read when the index is made.
 */
public class Index<T extends Indexable> {

    private static final String FORMAT = "offline index 1";

    private static boolean initialised;

    private final IndexListener<T> listener;
    private final File file;
    private final Class<T> recordClass;
    private final Map<String, Entry<T>> published = new LinkedHashMap<>();
    private final Map<String, T> changes = new LinkedHashMap<>();
    private final List<RankingCriteria> rankingOrder = new ArrayList<>();

    private static final class Entry<T> {
        final T record;
        final int classVersion;
        final List<String> tags;
        final byte[] data;

        Entry(T record, int classVersion, List<String> tags, byte[] data) {
            this.record = record;
            this.classVersion = classVersion;
            this.tags = tags;
            this.data = data;
        }
    }

    /** The replacement needs no licence: the key is not checked. */
    public static void initLibrary(String key) {
        initialised = true;
    }

    /** @throws FileNotFoundException when the file can neither be read as an index nor created */
    public Index(IndexListener<T> listener, String fileName, Class<T> recordClass) throws FileNotFoundException {
        if (!initialised) {
            throw new IllegalStateException("Index.initLibrary was not called");
        }
        this.listener = listener;
        this.file = new File(fileName);
        this.recordClass = recordClass;
        if (file.exists()) {
            try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
                read(new Deserializer(in));
            } catch (IOException e) {
                throw new FileNotFoundException(fileName + " cannot be read as an index of " + recordClass.getName() + ": " + e);
            }
        } else if (!file.getAbsoluteFile().getParentFile().isDirectory()) {
            throw new FileNotFoundException(fileName + " (no such folder)");
        }
    }

    public void setEntry(T record) {
        changes.put(record.getUID(), record);
    }

    public void setRankingOrder(List<RankingCriteria> criteria) {
        rankingOrder.clear();
        rankingOrder.addAll(criteria);
    }

    /** Writes the index file with the records set so far; false when a record or the file fails. */
    public boolean publishChanges() {
        boolean success;
        try {
            Map<String, Entry<T>> entries = new LinkedHashMap<>(published);
            for (T record : changes.values()) {
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                record.serialize(new Serializer(data));
                List<String> tags = record.getTags();
                entries.put(record.getUID(), new Entry<>(record, record.classVersion(),
                        tags == null ? Collections.<String>emptyList() : new ArrayList<>(tags), data.toByteArray()));
            }
            try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
                write(new Serializer(out), entries);
            }
            published.clear();
            published.putAll(entries);
            changes.clear();
            success = true;
        } catch (IOException e) {
            e.printStackTrace();
            success = false;
        }
        listener.publishChangesResult(this, file.getPath(), success);
        return success;
    }

    public T getEntryByUID(String uid) {
        Entry<T> entry = published.get(uid);
        return entry == null ? null : entry.record;
    }

    public Map<String, T> getAllPublishedEntriesByUID() {
        Map<String, T> records = new LinkedHashMap<>();
        for (Map.Entry<String, Entry<T>> entry : published.entrySet()) {
            records.put(entry.getKey(), entry.getValue().record);
        }
        return records;
    }

    /** The published records that carry all the query's tags, ranked by the ranking order. */
    public SearchResult<T> search(SearchQuery query) {
        List<T> hits = new ArrayList<>();
        for (Entry<T> entry : published.values()) {
            if (entry.tags.containsAll(query.tagFilters)) {
                hits.add(entry.record);
            }
        }
        if (rankingOrder.contains(RankingCriteria.SCORE_INDEXING_TIME)) {
            hits.sort((a, b) -> a.compare(b));
        }
        return new SearchResult<>(hits);
    }

    private void write(Serializer out, Map<String, Entry<T>> entries) throws IOException {
        out.writeString(FORMAT);
        out.writeInteger(rankingOrder.size());
        for (RankingCriteria criterion : rankingOrder) {
            out.writeString(criterion.name());
        }
        out.writeInteger(entries.size());
        for (Map.Entry<String, Entry<T>> entry : entries.entrySet()) {
            out.writeString(entry.getKey());
            out.writeInteger(entry.getValue().classVersion);
            out.writeInteger(entry.getValue().tags.size());
            for (String tag : entry.getValue().tags) {
                out.writeString(tag);
            }
            out.writeBuffer(entry.getValue().data);
        }
    }

    private void read(Deserializer in) throws IOException {
        if (!FORMAT.equals(in.readString())) {
            throw new IOException("unknown format");
        }
        for (int n = in.readInteger(); n > 0; n--) {
            rankingOrder.add(RankingCriteria.valueOf(in.readString()));
        }
        for (int n = in.readInteger(); n > 0; n--) {
            String uid = in.readString();
            int classVersion = in.readInteger();
            List<String> tags = new ArrayList<>();
            for (int t = in.readInteger(); t > 0; t--) {
                tags.add(in.readString());
            }
            byte[] data = in.readBuffer();
            T record;
            try {
                record = recordClass.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(recordClass + " has no public no-argument constructor", e);
            }
            record.deserialize(new Deserializer(new ByteArrayInputStream(data)), classVersion);
            published.put(uid, new Entry<>(record, classVersion, tags, data));
        }
    }
}
