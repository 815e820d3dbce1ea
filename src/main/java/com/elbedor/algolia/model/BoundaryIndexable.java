/*
 * Holds one boundary record for the search index: an unsigned integer id and twelve string fields.
 * serialize and deserialize write and read these fields in one fixed order. The id is both the UID
 * and the only indexed text. The record has no tags, class version 0 and a position of 0,0.
 * compare sorts records by id from highest to lowest.
 */
package com.elbedor.algolia.model;

import com.algolia.search.Deserializer;
import com.algolia.search.Indexable;
import com.algolia.search.Serializer;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class BoundaryIndexable implements Indexable {
	
	public int boundary_id;
	public String boundary_1;
	public String boundary_2;
	public String boundary_3;
	public String boundary_4;
	public String boundary_5;
	public String boundary_6;
	public String boundary_7;
	public String boundary_8;
	public String boundary_9;
	public String boundary_10;
	public String boundary_11;
	public String boundary_empty;

	@Override
	public String getUID() {
		return Integer.toString(boundary_id);
	}

	@Override
	public List<String> textToIndex() {
		return Arrays.asList(Integer.toString(boundary_id));
	}

	@Override
	public List<String> getTags() {
		return null;
	}

	@Override
	public int classVersion() {
		return 0;
	}

	@Override
	public int compare(Indexable otherBoundary) {

		if(otherBoundary instanceof BoundaryIndexable){
			BoundaryIndexable boundary=(BoundaryIndexable)otherBoundary;
			// Higher ids sort first: with ids 9 and 4, the object with 9 returns -1 and comes
			// first. Equal ids, or another kind of Indexable, give 0.
			if(boundary_id>boundary.boundary_id)
				return -1;
			if(boundary_id<boundary.boundary_id)
				return 1;
		}
		return 0;
	}

	@Override
	public void deserialize(Deserializer reader, int version)
			throws IOException {
		// The read order must match serialize field for field. A new field has to be added at the
		// same position in both methods, or every later string is read into the wrong slot.
		boundary_id=reader.readUnsignedInteger();
		boundary_1=reader.readString();
		boundary_2=reader.readString();
		boundary_3=reader.readString();
		boundary_4=reader.readString();
		boundary_5=reader.readString();
		boundary_6=reader.readString();
		boundary_7=reader.readString();
		boundary_8=reader.readString();
		boundary_9=reader.readString();
		boundary_10=reader.readString();
		boundary_11=reader.readString();
		boundary_empty=reader.readString();
		
	}

	@Override
	public void serialize(Serializer writer) throws IOException {
		writer.writeUnsignedInteger(boundary_id);
		writer.writeString(boundary_1);
		writer.writeString(boundary_2);
		writer.writeString(boundary_3);
		writer.writeString(boundary_4);
		writer.writeString(boundary_5);
		writer.writeString(boundary_6);
		writer.writeString(boundary_7);
		writer.writeString(boundary_8);
		writer.writeString(boundary_9);
		writer.writeString(boundary_10);
		writer.writeString(boundary_11);
		writer.writeString(boundary_empty);
		
	}

	@Override
	public float getLatitude() {
		// Boundaries carry no position, so both coordinates always report 0.
		return 0;
	}

	@Override
	public float getLongitude() {
		return 0;
	}

}
