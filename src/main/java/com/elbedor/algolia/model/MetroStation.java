/*
 * Carries one metro station's map object id, station id and coordinates as an Algolia Indexable
 * record. The station id drives sorting, tagging and the UID, while serialize writes the four
 * fields in a fixed order: map object id, station id, longitude, latitude.
 */
package com.elbedor.algolia.model;

import com.algolia.search.Deserializer;
import com.algolia.search.Indexable;
import com.algolia.search.Serializer;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class MetroStation implements Indexable {


    public long mapobjectID;
    public int stationid;
    public double longitude;
    public double latitude;

    @Override
    public int compare(Indexable o) {

        if (o instanceof MetroStation) {
            MetroStation mapObj = (MetroStation) o;

            // Higher station ids sort first: comparing 7 with 3 returns -1, so the order is
            // descending; equal ids or an argument that is not a MetroStation give 0.
            if (stationid > mapObj.stationid) {
                return -1;
            } else if (stationid < mapObj.stationid) {
                return 1;
            }
        }

        return 0;
    }

    @Override
    public float getLatitude() {
        return (float) latitude;
    }

    @Override
    public float getLongitude() {
        return (float) longitude;
    }

    @Override
    public List<String> getTags() {
        return Arrays.asList(Integer.toString(stationid));
    }

    @Override
    public String getUID() {
        return Long.toString(stationid);
    }

    @Override
    public void serialize(Serializer writer) throws IOException {
        writer.writeLong(mapobjectID);
        writer.writeInteger(stationid);
        // A coordinate of exactly 0 is written as null, and any other value as its Double.toString
        // text, e.g. 13.4 as "13.4".
        writer.writeString(longitude != 0 ? Double.toString(longitude) : null);
        writer.writeString(latitude != 0 ? Double.toString(latitude) : null);
    }

    @Override
    public void deserialize(Deserializer deserializer, int version) throws IOException {

    }

    @Override
    public int classVersion() {
        return 0;
    }

    @Override
    public List<String> textToIndex() {
        return null;
    }

}
