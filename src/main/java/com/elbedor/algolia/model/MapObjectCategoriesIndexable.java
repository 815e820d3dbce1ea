/*
 * Holds one category entry for the index. tagID serves as both the UID and the only tag, and
 * categoryName is the only indexed text. parentID and iconID are stored but not indexed. serialize
 * and deserialize handle the four fields in the same order. compare reports every pair of entries
 * as equal, so it imposes no ordering.
 */
package com.elbedor.algolia.model;

import com.algolia.search.AbstractIndexable;
import com.algolia.search.Deserializer;
import com.algolia.search.Indexable;
import com.algolia.search.Serializer;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class MapObjectCategoriesIndexable extends AbstractIndexable {
	
	public String tagID;
	public String categoryName;
	public int parentID;
	public int iconID;
	
	
	@Override
	public String getUID() {
		return tagID;
	}

	@Override
	public List<String> textToIndex() {
		// A null name returns null instead of a one-element list holding null, so the entry has no
		// indexed text.
		if(categoryName==null)
			return null;
		else
			return Arrays.asList(categoryName);
	}

	@Override
	public List<String> getTags() {
		return Arrays.asList(tagID);
	}

	@Override
	public int classVersion() {
		return 0;
	}

	@Override
	public int compare(Indexable other) {
		return 0;
	}

	@Override
	public void deserialize(Deserializer reader, int version)
			throws IOException {
		tagID=reader.readString();
		categoryName=reader.readString();
		parentID=reader.readInteger();
		iconID=reader.readInteger();
		
	}

	@Override
	public void serialize(Serializer writer) throws IOException {
		writer.writeString(tagID);
		writer.writeString(categoryName);
		writer.writeInteger(parentID);
		writer.writeInteger(iconID);
	}


}
