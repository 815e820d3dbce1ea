package com.algolia.search;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Stand-in for the Algolia offline search SDK (not published): writes a record's fields to the
 * index file, in the order Deserializer reads them back. Strings and buffers may be null.
 */
public class Serializer {

    private final DataOutputStream out;

    public Serializer(OutputStream out) {
        this.out = new DataOutputStream(out);
    }

    public void writeString(String value) throws IOException {
        out.writeBoolean(value != null);
        if (value != null) {
            out.writeUTF(value);
        }
    }

    public void writeInteger(int value) throws IOException {
        out.writeInt(value);
    }

    public void writeUnsignedInteger(int value) throws IOException {
        if (value < 0) {
            throw new IOException("negative value for an unsigned integer: " + value);
        }
        out.writeInt(value);
    }

    public void writeLong(long value) throws IOException {
        out.writeLong(value);
    }

    public void writeByte(byte value) throws IOException {
        out.writeByte(value);
    }

    public void writeBuffer(byte[] value) throws IOException {
        out.writeInt(value == null ? -1 : value.length);
        if (value != null) {
            out.write(value);
        }
    }

    public void writeLatitudeLongitude(double latitude, double longitude) throws IOException {
        out.writeDouble(latitude);
        out.writeDouble(longitude);
    }
}
