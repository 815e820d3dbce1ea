package com.algolia.search;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the Algolia offline search SDK (not published): reads back the fields that a
 * Serializer wrote, in the same order.
 */
public class Deserializer {

    /** A position as stored in the index. */
    public static class LatitudeLongitude {
        public final double latitude;
        public final double longitude;

        LatitudeLongitude(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }

    private final DataInputStream in;

    public Deserializer(InputStream in) {
        this.in = new DataInputStream(in);
    }

    public String readString() throws IOException {
        return in.readBoolean() ? in.readUTF() : null;
    }

    public int readInteger() throws IOException {
        return in.readInt();
    }

    public int readUnsignedInteger() throws IOException {
        return in.readInt();
    }

    public long readLong() throws IOException {
        return in.readLong();
    }

    public byte readByte() throws IOException {
        return in.readByte();
    }

    public byte[] readBuffer() throws IOException {
        int length = in.readInt();
        if (length < 0) {
            return null;
        }
        byte[] buffer = new byte[length];
        in.readFully(buffer);
        return buffer;
    }

    public LatitudeLongitude readLatitudeLongitude() throws IOException {
        double latitude = in.readDouble();
        return new LatitudeLongitude(latitude, in.readDouble());
    }
}
