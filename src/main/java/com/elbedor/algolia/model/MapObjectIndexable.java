/*
 * Holds one map object for the search index: localized names, position, contact and address
 * fields, wiki titles and abstracts, hotel data, scores, and a gzip-compressed address text. Its
 * UID is mapobjectID. equals and hashCode use matchOverlapID when it is positive, so in hashed
 * collections an object and the one it overlaps count as one. serialize writes a fixed field
 * sequence that deserialize reads back in the same order, with scores and prices sent as unsigned
 * integers scaled by 100. getTags builds tags from the type id, score thresholds, cleaned titles
 * and names, and category ids taken from CategorySingleton.
 */
package com.elbedor.algolia.model;

import com.algolia.search.Deserializer;
import com.algolia.search.Indexable;
import com.algolia.search.Serializer;
import com.elbedor.algolia.util.NumberToStringUtil;
import com.elbedor.algolia.util.SearchTermCleaner;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class MapObjectIndexable implements Indexable{

    /**
     * Floor that serialize applies to customScore: a score of 2.5 is raised to 4.0 and written as
     * 400.
     */
    public static float MIN_CUSTOMSCORE=4.0f;

    @Override
    public String getUID() {
    	return Long.toString(mapobjectID);
	}

    /**
     * The overlap id is used only when it is non-null and above zero. For example, mapobjectID 10
     * with matchOverlapID 7 gives 7, and with matchOverlapID 0 gives 10.
     */
    private long getMapobjectID() {
		if(matchOverlapID!=null && matchOverlapID>0)
			return matchOverlapID;
		else
			return mapobjectID;
	}

	@Override
	public List<String> textToIndex() {
    	// Always a six-element list in this order. Missing names stay in the list as null entries.
    	return Arrays.asList(name, nameEN, nameDE, nameFR, nameES, nameIT);
    }

    /**
     * Hashcode is the linked overlap ID if present, otherwise the mapobject ID
     */
    @Override
	public int hashCode() {
		// The cast keeps only the low 32 bits of the long id. Objects that are equal share the
		// same id, so they always get the same hash.
		return (int)getMapobjectID();
	}

	/** Equal when the ids of the hash codes are: a POI and the POI it overlaps count as one. */
	@Override
	public boolean equals(Object other) {
		// getMapobjectID returns a primitive long, so == compares the values, not the identities
		// of Long objects.
		return other instanceof MapObjectIndexable && ((MapObjectIndexable) other).getMapobjectID() == getMapobjectID();
	}

	@Override
	public String toString() {
		  // Also prints fields that serialize never writes: type, hasRating, hasNotes, the hotel
		  // descriptions and matchOverlapID. These fields are not restored by deserialize.
		  return "[mapobjectID=" + mapobjectID
					+ ", latitude=" + latitude + ", longitude=" + longitude
					+ ", name=" + name + ", nameEN=" + nameEN + ", nameDE="
					+ nameDE + ", nameFR=" + nameFR + ", nameES=" + nameES
					+ ", nameIT=" + nameIT + ", type="
					+ type + ", hasRating=" + hasRating
					+ ", hasNotes=" + hasNotes + ", objTypeID=" + objTypeID
					+ ", cuisine=" + cuisine + ", denomination=" + denomination
					+ ", operator=" + operator + ", phone=" + phone + ", website="
					+ website + ", openingHours=" + openingHours + ", street="
					+ street + ", postcode=" + postcode + ", housenumber="
					+ housenumber + ", boundaryID=" + boundaryID + ", title_en="
					+ title_en + ", title_de=" + title_de + ", title_fr="
					+ title_fr + ", title_es=" + title_es + ", title_it="
					+ title_it + ", abstract_en=" + abstract_en + ", abstract_de="
					+ abstract_de + ", abstract_fr=" + abstract_fr
					+ ", abstract_es=" + abstract_es + ", abstract_it="
					+ abstract_it
		
					+ ", wikiScore=" + wikiScore
		
					+ ", hotelDescriptionEN=" + hotelDescriptionEN + ", hotelDescriptionDE="
					+ hotelDescriptionDE + ", hotelDescriptionFR=" + hotelDescriptionFR
					+ ", hotelDescriptionES=" + hotelDescriptionES + ", hotelDescriptionIT="
					+ hotelDescriptionIT
					
					+ ", hotelPriceMin=" + hotelPriceMin 
					+ ", hotelPriceMax=" + hotelPriceMax
					+ ", hotelRating=" + hotelRating
					+ ", bookingURL=" + bookingURL
					+ ", hotelCoverImage=" + hotelCoverImage
					+ ", hotelCurrency=" + hotelCurrency
					+ ", bookingReviewNumber=" + bookingReviewNumber
					+ ", bookingReviewScore=" + bookingReviewScore
					+ ", isMetroStation=" + isMetroStation
					+ ", addresses=" + addresses
					+ ", customScore=" + customScore
					
					+ ", matchOverlapID=" + matchOverlapID
		
					+ "]";
		
	}

	@Override
	public int classVersion() {
		// deserialize ignores its version argument and always reads the same layout, whatever
		// number is returned here.
		return 1;
	}

	@Override
	public int compare(final Indexable other) {
    	int result = 0;
    	if (other instanceof MapObjectIndexable) {
			MapObjectIndexable mapObj = (MapObjectIndexable)other;
			// The arguments are swapped so a higher customScore sorts first. With this object at
			// 9.0 and the other at 5.0, Float.compare(5.0, 9.0) gives -1, so this object comes
			// first.
			result = Float.compare(mapObj.customScore, customScore);
			//second level criterion: bookingNumberReview
			if(result==0){
				// The tie-break applies only when both objects have a booking URL. In that case
				// the object with more reviews comes first, and otherwise the result stays 0. Any
				// object that is not a MapObjectIndexable also compares as 0.
				boolean bothHaveBookingURL=bookingURL!=null && mapObj.bookingURL!=null;
				if(bothHaveBookingURL){
					if(this.bookingReviewNumber>mapObj.bookingReviewNumber)
						result= -1;
					else if (this.bookingReviewNumber<mapObj.bookingReviewNumber)
						result= 1;
				}
			}
			
		} 
        return result;
    }

	@Override
	public float getLatitude() {
		// latitude is stored as a double and narrowed to float for the index interface.
		return (float)latitude;
	}

	@Override
	public float getLongitude() {
		return (float)longitude;
	}

	@Override
	public List<String> getTags() {
		List<String> tags=new ArrayList<String>();
		// The type id is always the first tag, so the list is never empty.
		tags.add(Integer.toString(objTypeID));

		//wiki score tags
		if(wikiScore>=2.0f)
			tags.add("s2");
		// "s2" is added for any wikiScore of 2 or more, but "s6" and "s7" need an exact match: 6.5
		// gets only "s2". Scores read back from the index are whole hundredths, so a stored 600
		// gives exactly 6.0. "tp" needs customScore of at least 8 and no booking URL.
		if(wikiScore==6.0f)
			tags.add("s6");
		if(wikiScore==7.0f)
			tags.add("s7");

		//top places that are not hotels
		if(customScore>=8.0f && bookingURL==null)
			tags.add("tp");

		// Titles come first, then names, each passed through SearchTermCleaner.convertName.
		// Duplicates are not removed, so a title and a name that clean to the same text both
		// appear.
		if(title_en!=null)
			tags.add(SearchTermCleaner.convertName(title_en));
		if(title_de!=null)
			tags.add(SearchTermCleaner.convertName(title_de));
		if(title_es!=null)
			tags.add(SearchTermCleaner.convertName(title_es));
		if(title_fr!=null)
			tags.add(SearchTermCleaner.convertName(title_fr));
		if(title_it!=null)
			tags.add(SearchTermCleaner.convertName(title_it));

		if(nameEN!=null)
			tags.add(SearchTermCleaner.convertName(nameEN));
		if(nameDE!=null)
			tags.add(SearchTermCleaner.convertName(nameDE));
		if(nameES!=null)
			tags.add(SearchTermCleaner.convertName(nameES));
		if(nameFR!=null)
			tags.add(SearchTermCleaner.convertName(nameFR));
		if(nameIT!=null)
			tags.add(SearchTermCleaner.convertName(nameIT));

		//category tags
		CategorySingleton.Category cat=CategorySingleton.getInstance().getCategory(objTypeID);
		// CategorySingleton must be filled before this runs, or no category tags are added and an
		// error line is printed instead.
		if(cat!=null){
			tags.add(Integer.toString(cat.cat1_id));
			// cat1_id is always added. cat2_id is skipped when it equals the type id, which is
			// already the first tag.
			if(objTypeID!=cat.cat2_id)
				tags.add(Integer.toString(cat.cat2_id));
		}
		else
			System.err.println("Category id not found for "+objTypeID);

		// tags always holds at least the type id here, so a blank line goes to standard error on
		// every call.
		if(tags.size()>0)
			System.err.println("");

		return tags;
	}

	@Override
	public void deserialize(final Deserializer reader, final int version) throws IOException {
		
		// Each read must follow the exact order and type used in serialize, from the long id down
		// to the address buffer.
		mapobjectID = reader.readLong();
		name = reader.readString();
		//name presence flags, not needed when reading
		reader.readByte();
		// serialize writes a language name as null when it equals name, so these fields can come
		// back null even though the original held a copy of name.
		nameEN = reader.readString();
		nameDE = reader.readString();
		nameFR = reader.readString();
		nameES = reader.readString();
		nameIT = reader.readString();
		// These are the coordinates as written by serialize, already rounded to five decimals.
		Deserializer.LatitudeLongitude lonLat = reader.readLatitudeLongitude();
		latitude = lonLat.latitude;
		longitude = lonLat.longitude;
		objTypeID = reader.readUnsignedInteger();
		cuisine = reader.readString();
		denomination = reader.readString();
		operator = reader.readString();
		phone = reader.readString();
		website = reader.readString();
		openingHours = reader.readString();
		street = reader.readString();
		postcode = reader.readString();
		housenumber = reader.readString();
		boundaryID = reader.readUnsignedInteger();
		title_en = reader.readString();
		title_de = reader.readString();
		title_fr = reader.readString();
		title_es = reader.readString();
		title_it = reader.readString();
		abstract_en = reader.readString();
		abstract_de = reader.readString();
		abstract_fr = reader.readString();
		abstract_es = reader.readString();
		abstract_it = reader.readString();
		
		//wikiscore
		wikiScore=((float)reader.readUnsignedInteger()/100.0f);
		
		//customScore
		customScore=((float)reader.readUnsignedInteger()/100.0f);

		// Prices and rating are divided by 100 to undo the writer's scaling: 12345 reads as
		// 123.45.
		hotelPriceMin=((float)reader.readUnsignedInteger()/100.0f);
		hotelPriceMax=((float)reader.readUnsignedInteger()/100.0f);
		hotelRating=((float)reader.readUnsignedInteger()/100.0f);
		bookingURL = reader.readString();
		hotelCoverImage = reader.readString();
		hotelCurrency = reader.readString();
		
		// The review count is sent unscaled, unlike the review score on the next line.
		bookingReviewNumber=reader.readUnsignedInteger();
		bookingReviewScore=((float)reader.readUnsignedInteger()/100.0f);
		
		// Any non-zero value reads as true.
		isMetroStation=(reader.readUnsignedInteger()==0?false:true);
		byte[] addressByte=reader.readBuffer();
		// A null or empty buffer gives null addresses. Otherwise the gzip text is unpacked with
		// its line breaks removed.
		addresses=MapObjectIndexable.decompress(addressByte);
	}

	@Override
	public void serialize(final Serializer writer) throws IOException {
		// Any exception is passed on as an IOException, so a failure midway is reported to the
		// caller.
		try{
		// The field order from here on is the layout that deserialize expects.
		writer.writeLong(mapobjectID);
		writer.writeString(name);

		// Presence bits: 1 for EN, 2 for DE, 4 for FR, 8 for ES and 16 for IT. Each bit is still
		// zero when its XOR runs, so XOR works like OR here: EN and FR present give 1^4 = 5. A
		// name sets its bit even if it matches name and is then written as null below.
		byte name_exist=0;


		if(nameEN!=null && nameEN.length()>0)
			name_exist=1;

		if(nameDE!=null && nameDE.length()>0)
			name_exist^=2;

		if(nameFR!=null && nameFR.length()>0)
			name_exist^=4;

		if(nameES!=null && nameES.length()>0)
			name_exist^=8;

		if(nameIT!=null && nameIT.length()>0)
			name_exist^=16;




		writer.writeByte((byte) name_exist);

		// A language name equal to the default name is written as null to avoid storing the same
		// text twice.
		writer.writeString(nameEN==null || nameEN.equals(name)?null:nameEN);
		writer.writeString(nameDE==null || nameDE.equals(name)?null:nameDE);
		writer.writeString(nameFR==null || nameFR.equals(name)?null:nameFR);
		writer.writeString(nameES==null || nameES.equals(name)?null:nameES);
		writer.writeString(nameIT==null || nameIT.equals(name)?null:nameIT);

		// Both coordinates are rounded to five decimals before they are written.
		writer.writeLatitudeLongitude(NumberToStringUtil.roundFloat5Digits(latitude), NumberToStringUtil.roundFloat5Digits(longitude));
		writer.writeUnsignedInteger(objTypeID);
		
		// Street and house number are kept or dropped together: if either is null, both are set to
		// null. This changes the object itself, not only the output.
		if(housenumber==null || street==null)
			housenumber=street=null;
		
		writer.writeString(cuisine);
		writer.writeString(denomination);
		writer.writeString(operator);
		writer.writeString(phone);
		writer.writeString(website);
		writer.writeString(openingHours);
		writer.writeString(street);
		writer.writeString(postcode);
		writer.writeString(housenumber);
		writer.writeUnsignedInteger(boundaryID);
		writer.writeString(title_en);
		writer.writeString(title_de);
		writer.writeString(title_fr);
		writer.writeString(title_es);
		writer.writeString(title_it);
		writer.writeString(abstract_en);
		writer.writeString(abstract_de);
		writer.writeString(abstract_fr);
		writer.writeString(abstract_es);
		writer.writeString(abstract_it);
		
		//wiki-score
		writer.writeUnsignedInteger((int)(wikiScore*100));
		
		// wikiScore, just above, is multiplied by 100 and truncated by the int cast, so 6.789
		// becomes 678. The floor here writes into the field, so later calls to compare and getTags
		// see the raised score.
		customScore=Math.max(customScore, MIN_CUSTOMSCORE);
		
		//customScore
		int custScoreInt=(int)(customScore*100);
		writer.writeUnsignedInteger(custScoreInt);
		
		// Each value is rounded to two decimals, multiplied by 100 and cast to int, matching the
		// division by 100 in deserialize: 49.5 is written as 4950.
		writer.writeUnsignedInteger((int)(NumberToStringUtil.roundFloat2Digits(hotelPriceMin)*100));
		writer.writeUnsignedInteger((int)(NumberToStringUtil.roundFloat2Digits(hotelPriceMax)*100));
		writer.writeUnsignedInteger((int)(NumberToStringUtil.roundFloat2Digits(hotelRating)*100));
		writer.writeString(bookingURL);
		writer.writeString(hotelCoverImage);
		writer.writeString(hotelCurrency);
		
		writer.writeUnsignedInteger(bookingReviewNumber);
		writer.writeUnsignedInteger((int)(NumberToStringUtil.roundFloat2Digits(bookingReviewScore)*100));
		
		// The boolean is sent as 1 or 0 because the format has no boolean field.
		writer.writeUnsignedInteger(isMetroStation?1:0);
		
		//compress address String
		byte[] addressByte=null;
		// null addresses write a null buffer. compress also returns null for an empty string, so
		// both cases read back as null.
		if(addresses!=null)
			addressByte=MapObjectIndexable.compress(addresses);
		writer.writeBuffer(addressByte);
		
		
		// TODO find a way to add object version or fallback in case of missing fields
	}
	catch (Exception e) {
		throw new IOException(e);
	}
	}
	
	/**
	 * gzip-compress String str and return the compressed bytes decoded as an ISO-8859-1 string
	 * @param str the string to compress
	 * @return the compressed text as string, or null for a null or empty input
	 * @throws IOException
	 */
	public static String compressString(String str) throws IOException {
		// ISO-8859-1 maps every byte from 0 to 255 to exactly one character. This lets
		// decompress(String) get the exact bytes back with getBytes("ISO-8859-1").
		byte[] bytearray=MapObjectIndexable.compress(str);
		return (bytearray!=null?new String(bytearray,"ISO-8859-1"):null);
	}


	/**
	 * compress String to Byte
	 * @param str the string to compress
	 * @return the gzip-compressed bytes, or null for a null or empty input
	 * @throws IOException
	 */
	public static byte[] compress(String str) throws IOException {
		if (str == null || str.length() == 0) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GZIPOutputStream gzip = new GZIPOutputStream(out);
		gzip.write(str.getBytes("UTF-8"));
		// close finishes the gzip stream and writes its trailer. toByteArray must come after it,
		// or the returned bytes are incomplete.
		gzip.close();
		return out.toByteArray();
	}


	/**
	 * decompress byte buffer to string
	 * @param bytes the gzip-compressed bytes
	 * @return the decompressed text with line breaks removed, or null for a null or empty input
	 * @throws IOException
	 */
	public static String decompress(byte[] bytes) throws IOException {
		if (bytes == null || bytes.length == 0) {
			return null;
		}
		GZIPInputStream gis = new GZIPInputStream(new ByteArrayInputStream(bytes));
		BufferedReader bf = new BufferedReader(new InputStreamReader(gis,"UTF-8"));
		String outStr = "";
		String line;
		// Lines are joined with no separator, so "a\nb" comes back as "ab". Compressed text with
		// no characters comes back as "".
		while ((line=bf.readLine())!=null) {
			outStr += line;
		}
		
		return outStr;
	}
	
	/**
	 * Applies the same decoding to a string's ISO-8859-1 bytes; a null or empty string is returned as
	 * it is.
	 */
	public static String decompress(String str) throws IOException{
		if (str == null || str.length() == 0) {
			return str;
		}
		// This reverses compressString: the characters become the original compressed bytes again.
		byte[] bytes=str.getBytes("ISO-8859-1");
		return decompress(bytes);
	}

	/**
	 * The id is a boxed Long. getUID and toString use it directly, while equals and hashCode go
	 * through getMapobjectID.
	 */
	public Long mapobjectID;
	public double latitude;
	public double longitude;

	public String  name;
	public String nameEN;
	public String nameDE;
	public String nameFR;
	public String nameES;
	public String nameIT;

	/**
	 * type, hasRating and hasNotes are neither serialized nor used in tags or ordering.
	 */
	public String type;

	public boolean hasRating;

	public boolean hasNotes;

	public int objTypeID;

	// optional fields
	public String cuisine;
	public String denomination;
	public String operator;
	public String phone;
	public String website;
	public String openingHours;
	public String street;
	public String postcode;
	public String housenumber;
	public int boundaryID;
	// titles
	public String title_en;
	public String title_de;
	public String title_fr;
	public String title_es;
	public String title_it;
	//abstracts
	public String abstract_en;
	public String abstract_de;
	public String abstract_fr;
	public String abstract_es;
	public String abstract_it;
	
	//wikipedia score
	public float wikiScore;
	
	//hotel description
	public String hotelDescriptionEN;
	/**
	 * The hotel descriptions are not part of the serialized layout, so they do not survive a write
	 * and read.
	 */
	public String hotelDescriptionDE;
	public String hotelDescriptionFR;
	public String hotelDescriptionES;
	public String hotelDescriptionIT;
	
	//hotel price
	public float hotelPriceMin;
	public float hotelPriceMax;
	public float hotelRating;
	public String bookingURL;
	public String hotelCoverImage;
	public String hotelCurrency;
	
	//booking review number and score
	public int bookingReviewNumber;
	public float bookingReviewScore;
	
	public boolean  isMetroStation;
	
	/**
	 * Plain text in memory, gzip-compressed only when written by serialize.
	 */
	public String addresses;
	
	//custom score
	public float customScore;
	
	//pois linked overlap
	public Long matchOverlapID;

}
