/*
 * Rebuilds three local tables (user, recommendation, mapobj) and loads users and recommendations
 * for the configured map area from the score hub. getUserAndRecommendation drops and recreates the
 * tables, reads the bounding-box corners from map_config, then hands them to userFromHub.
 * userFromHub posts the corners as JSON to the hub's getfeaturablerec.php endpoint, using the base
 * URL from ScoreHubController.HUB_URL, and parses users, mapobjs and recommendations from the
 * reply. Users are batch-inserted as sent, while the mapobjs only build an in-memory map from hub
 * id to unique id that each recommendation needs before it is inserted. The getString and getInt
 * helpers turn absent or "null" values into null or 0.
 */
package com.elbedor.algolia.hub;

import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This document creates users, mapobj and recommendation table and inserts the data in these tables
 * 
 */
public class UserAndRecommendations {

	/**
	 * Schema for mapobj: an auto-incrementing hubID key paired with the object's uniqueID.
	 */
	final static String createMapObjTable = 
			"CREATE TABLE \"mapobj\" ("+
            "  \"hubID\" INTEGER PRIMARY KEY AUTOINCREMENT,"+
           "  \"uniqueID\" INTEGER); ";
	
	/**
	 * The NOT NULL date and lastUpdated columns must be filled by every insert; the recommendation
	 * insert in userFromHub sets lastUpdated to SQLite's strftime('%s','now'), the current epoch
	 * seconds.
	 */
	final static String createRecommendationTable=
			
 " CREATE TABLE \"recommendation\" ("+
"  \"r_id\" INTEGER PRIMARY KEY AUTOINCREMENT,"+
"  \"hub_id\" INTEGER,"  + // hub id of recommendation
"  \"r_elbedor_id\" INTEGER,"+
"  \"r_uniqueid\" INTEGER,"+
"  \"mapobj_id\" INTEGER,"+ // hub id of mapobj
"  \"author_id\" INTEGER,"+
"  \"date\" INTEGER NOT NULL,"+
"  \"message\" TEXT,"+
"  \"rating\" REAL,"+
"  \"price\" REAL,"+
"  \"languageDetected\" TEXT,"+
"  \"directRecommendation\" INTEGER,"+
"  \"recommendationID\" INTEGER,"+
"  \"persistState\" INTEGER NOT NULL Default 1,"+
"  \"lastUpdated\" INTEGER NOT NULL "+// timestamp
" ); ";
	
	
	
	    /**
	     * Columns left out of the user insert take their defaults, so each loaded user gets
	     * noOfDevices 1, newsletter 0 and temporary 0, and NULL email, score and phonenumber.
	     */
	    final static String createUserTable =   
		"CREATE TABLE \"user\" ("+
        "  \"user_id\" INTEGER PRIMARY KEY AUTOINCREMENT,"+
        
        " \"user_hub_id\" INTEGER,"  + // hub id of the user
        " \"u_name\" TEXT(255),"+
        " \"about\" TEXT,"+
        " \"location\" TEXT(255),"+
        " \"website\" TEXT(255),"+
        " \"email\" TEXT(255),"+
       
        " \"authenticated\" INTEGER,"+
        " \"standardPicture\" INTEGER Default 255,"+
        " \"score\" REAL,"+
        " \"phonenumber\" TEXT,"+
        " \"gender\" INTEGER,"+
        " \"lastSyncTime\" INTEGER,"+
        " \"lastLoginMethod\" INTEGER Default 0,"+
        " \"newsletter\" INTEGER Default 0, "+
        " \"followingCount\" INTEGER, "+
        " \"followersCount\" INTEGER, "+
        " \"ratingsCount\" INTEGER, "+
        " \"picture\" BLOB, "+
        " \"noOfDevices\" INTEGER Default 1, "+
        " \"self\" INTEGER, "+
        " \"topScore\" INTEGER, "+
	    " \"temporary\" INTEGER Default 0,"+
	    "  \"persistState\" INTEGER NOT NULL Default 1,"+ 
	    "  \"lastUpdated\" INTEGER, "+ 
	    " \"pic\" TEXT,"+ 
	    " \"picL\" TEXT, "+
	    " \"picO\" TEXT "+ 
        " ); ";
	 
    /**
	 * Method which executes all the needed methods and starts all the logic of
	 * the code
	 * 
	 * @param dbconnection
	 * @throws Exception
	 */
	public static void getUserAndRecommendation( Connection dbconnection) throws Exception {

		Statement statement = null;
		ResultSet rs = null;
         

		try {

			statement = dbconnection.createStatement();
			System.err.println("Creating user and recommendation table");
			// Each drop/create pair has its own try, so a failure on one table does not stop the
			// others; the exception is swallowed, so a failed create shows up only later, when the
			// inserts run.
			try{
				statement.execute("drop table if exists user");
				statement.execute(createUserTable);
			}catch(Exception e){
				// nothing
			}
			
			
			try{
				statement.execute("drop table if exists recommendation");
				statement.execute(createRecommendationTable);
			}catch(Exception e){
				// nothing
			}
			
			try{
				statement.execute("drop table if exists mapobj");
				statement.execute(createMapObjTable);
			}catch(Exception e){
				// nothing
			}
			
			
			
			 // With several map_config rows the last row's corners win; with none, all four stay 0
			 // and the hub is asked for a box at (0,0).
			 String mapconfigQuery ="Select * from map_config";
			 rs = statement.executeQuery(mapconfigQuery);
			 double northWestlat = 0;
			 double northWestlon= 0;
			 double southEastLat=0;
			 double southEastLon=0;
			 
			 while(rs.next())
			 {
				 northWestlat= rs.getDouble("CORD1_LATITUDE");
				 northWestlon=rs.getDouble("CORD1_LONGITUDE");
				 southEastLat= rs.getDouble("CORD2_LATITUDE");
				 southEastLon= rs.getDouble("CORD2_LONGITUDE");
				 
			 }
			 
			 // The hub load runs while statement and rs are still open; both are closed in the
			 // finally block only after it returns.
			 userFromHub( dbconnection,northWestlat,northWestlon,southEastLat,southEastLon);
			
		} finally {
			if (statement != null) {
				statement.close();
			}
			if (rs != null) {
				rs.close();
			}
		}
	}

	/**
	 * call hub to get the users, mapobjs and recommendations inside the bounding box
	 * 
	 * @param dbconnection
	 * @throws Exception
	 */
	private static void userFromHub( Connection dbconnection,double northWestlat,  double northWestlon,  double southEastLat, double southEastLon)
			throws Exception {

		// These keys become the JSON field names of the request body, e.g.
		// {"northWestLat":48.2,...}.
		Map<String, Double> params = new HashMap<String,Double>();
		params.put("northWestLat", northWestlat);
		params.put("northWestLon", northWestlon);
		params.put("southEastLat", southEastLat);
		params.put("southEastLon", southEastLon);

		JSONObject jsonBody = new JSONObject(params);
		String body= jsonBody.toString();
		/**
		 * Using the HttpURLConnection for making the POST request with the
		 * bounding box corners to get users, mapobjs and recommendations
		 */
		HttpURLConnection connection = (HttpURLConnection) new URL(
				ScoreHubController.HUB_URL + "/getfeaturablerec.php")
				.openConnection();
		connection.setRequestMethod("POST");

		connection.setDoInput(true);
		connection.setDoOutput(true);
		connection.setUseCaches(false);

		// The body is raw JSON text, not form-encoded pairs; Content-Length uses its character
		// count, which equals its byte count because it holds only keys and numbers.
		connection.setRequestProperty("Content-Type",
				"application/x-www-form-urlencoded");
		connection.setRequestProperty("Content-Length",
				String.valueOf(body.length()));
		OutputStreamWriter writer = new OutputStreamWriter(
				connection.getOutputStream());
		writer.write(body);

		writer.flush();

		// Reading the input stream completes the request; for a 4xx or 5xx status
		// HttpURLConnection throws here, before any insert.
		String response = convertStreamToString(connection.getInputStream());

		JSONObject result = new JSONObject(response);
		// Expects {"return":{"users":[...],"mapobjs":[...],"recommendations":[...]}}; a missing
		// key throws before the database is touched.
		JSONObject retrievedJson = result.getJSONObject("return");

		JSONArray usersJson 		= retrievedJson.getJSONArray("users");
		JSONArray mapobjsJson 		= retrievedJson.getJSONArray("mapobjs");
		JSONArray recommendations 	= retrievedJson.getJSONArray("recommendations");

		// All inserts commit together at the end; if an exception escapes first, neither the
		// commit nor the reset of auto-commit runs.
		dbconnection.setAutoCommit(false);
		Statement stmt = null;
		PreparedStatement prepStmt = null;
		/**
		 * parsing all the user parameters from JSON in this for loop
		 */
		try {

			stmt = dbconnection.createStatement();
			// authenticated is fixed to 1 and self to 0 in the SQL; the twelve placeholders are
			// bound below in order, with gender at 7 and the three counts at 10 to 12.
			prepStmt = dbconnection.prepareStatement("insert into user"+
					"(user_hub_id,u_name,about,location,website,standardPicture," +
					"authenticated,self,gender,pic,picL,  followingCount,followersCount," +
				    "ratingsCount) values (?,?,?,?,?,?,1,0,?,?,?,"
					+ " ?,?,?)");
			
			for (int i = 0; i < usersJson.length(); i++) {
				JSONObject user				= usersJson.getJSONObject(i);
				// getInt throws on a missing id, standardPicture, following, followers or ratings
				// key, aborting the whole load; only gender goes through the lenient helper.
				int userID 					= user.getInt("id");
				String name 				= getString(user, "name");
				String about 				= getString(user, "about");
				String location 			= getString(user, "location");
				String website 				= getString(user, "website");

				int standardPicture 		= user.getInt("standardPicture");
				int followingCount 			= user.getInt("following");

				int followersCount 			= user.getInt("followers");
				int ratingsCount 			= user.getInt("ratings");
				
				int gender                  = getInt(user,"gender");      
				String pic                  = getString(user,"pic");  
				String picL                 = getString(user,"picL"); 
			

				/**
				 * filling the prepared statement for user insert
				 */
				prepStmt.setInt(1, userID);
				prepStmt.setString(2, name);
				// Absent optional text is bound as an explicit NULL so the column stays NULL
				// rather than holding "null".
				if( about != null){
					prepStmt.setString(3, about);
				}else{
					prepStmt.setNull(3, java.sql.Types.CHAR);
				}
				if( location != null){
					prepStmt.setString(4, location);
				}else{
					prepStmt.setNull(4, java.sql.Types.CHAR);
				}
				if( website != null){
					prepStmt.setString(5, website);
				}else{
					prepStmt.setNull(5, java.sql.Types.CHAR);
				}
				
				prepStmt.setInt(6, standardPicture);
				prepStmt.setInt(7, gender);
				if(pic != null){
					prepStmt.setString(8, pic);
				}else{
					prepStmt.setNull(8, java.sql.Types.CHAR);
				}
				if(picL != null){
					prepStmt.setString(9, picL);
				}else{
					prepStmt.setNull(9, java.sql.Types.CHAR);
				}
				prepStmt.setInt(10, followingCount);
				prepStmt.setInt(11, followersCount);
				prepStmt.setInt(12, ratingsCount);
			
				prepStmt.addBatch();
			}
			prepStmt.executeBatch();
			prepStmt.close();
			
			/**
			 * map the hub ids of the mapobjs to their unique ids
			 */
			HashMap<Long,Long> mapObjs = new HashMap<Long,Long>();
			// A mapobj without a readable uniqueId is logged and skipped, and recommendations
			// pointing at it are dropped later; a repeated hub id keeps the last uniqueId.
			for (int i = 0; i < mapobjsJson.length(); i++) {
			
				JSONObject mapobject 		= mapobjsJson.getJSONObject(i);
				Long hubID					= mapobject.getLong("id");
				Long uniqueID = null;
			
				try{
					uniqueID				= mapobject.getLong("uniqueId");
				}
				catch(Exception e){
					System.err.println("ERRROR (skipping object): "+e.getMessage()+" ->"+mapobject.toString());
					continue;
				}
				mapObjs.put(hubID,uniqueID);
			}
			
			
			/**
			 * insert recommendations
			 */
			prepStmt = dbconnection.prepareStatement("insert into recommendation("+
					" r_id," +
					" hub_id," +
					" r_elbedor_id,r_uniqueid,mapobj_id,author_id,date,message,rating,price,languageDetected," +
					"directRecommendation,recommendationID,persistState,lastUpdated) values" +
					" (?,?,null,?,?,?, ?,?,?,?,?," +
					"null,?,?,strftime('%s','now'))");
			// Both r_id and hub_id get the hub recommendation id, so a repeated id in the reply
			// breaks the primary key and fails the batch; r_elbedor_id and directRecommendation
			// stay NULL in the SQL.
			for (int i = 0; i < recommendations.length(); i++) {
				JSONObject recommendation   = recommendations.getJSONObject(i);
				String message               = getString(recommendation,"message"); 
				// Recommendations with no message, or the literal "null", are never stored.
				if(message==null){
					continue; // skip recommendations without message
				}
				
				int recID               = recommendation.getInt("id");
				int authorID               = recommendation.getInt("authorId");
				Long mapObjID =  recommendation.getLong("mapobjId");
				if(mapObjID==null){
					System.err.println("mapobjid is null!!! ");
					continue;
				}
				Long uniqueID = null;
				try{
					 uniqueID = 
								mapObjs.get(mapObjID);
					// Skips recommendations whose map object was not kept, e.g. mapobjId 7 when no
					// mapobj 7 came back or it lacked a uniqueId.
					if(uniqueID == null){
						continue;
					}
				}catch(NullPointerException npe){
					npe.printStackTrace();
					continue;
				}
		
				int date               = recommendation.getInt("date");
				// org.json's getInt takes the integer part of a decimal, so a rating of 4.5 is
				// stored as 4 in the REAL column.
				int rating                 = recommendation.getInt("rating");
				int price            = recommendation.getInt("price");
				String lang               = getString(recommendation,"language"); 
				
				prepStmt.setInt(1, recID);
				prepStmt.setInt(2, recID);
				prepStmt.setLong(3, uniqueID);
				prepStmt.setLong(4, mapObjID);
				prepStmt.setInt(5, authorID);
				prepStmt.setInt(6, date);
				prepStmt.setString(7, message);
				prepStmt.setInt(8, rating);
				prepStmt.setInt(9, price);
				if( lang != null){
					prepStmt.setString(10, lang);
				}else{
					prepStmt.setNull(10, java.sql.Types.CHAR);
				}
				
				prepStmt.setNull(11, java.sql.Types.INTEGER);
				// persistState is bound to 0 here, overriding the column default of 1.
				prepStmt.setInt(12, 0);
				
				prepStmt.addBatch();
			}
			prepStmt.executeBatch();

		} finally {
			if (stmt != null) {
				stmt.close();
			}
			
			if (prepStmt != null) {
				prepStmt.close();
			}
		}

		dbconnection.commit();
		dbconnection.setAutoCommit(true);

		writer.close();

	}
	/**
	 * Returns null both when getString yields the text "null" and when it throws (missing key or
	 * non-string value), so callers check a single null case.
	 */
	private static String getString(JSONObject object, String key){
		String string ;
		try{
			string = object.getString(key);
			
			if(string!=null && string.equals("null"))
			{
				string= null;
			}
		}catch(Exception e){
			e.printStackTrace();
			string = null;
		}
		return string;
	}
	/**
	 * A missing or unreadable key yields 0, e.g. a user without gender is stored with gender 0.
	 */
	private static int getInt(JSONObject object, String key){
		int value =0 ;
		try{
			value =  object.getInt(key);
		}catch(Exception e){
		}
		return value;
	}
	/**
	 * Converts the stream it writes it as a string and returns it
	 * 
	 * @param inputStream
	 * @return
	 */
	private static String convertStreamToString(InputStream inputStream) {

		// The "\\A" delimiter matches only at the start of input, so next() returns the whole
		// stream as one token; an empty stream gives "".
		Scanner scanner = new Scanner(inputStream).useDelimiter("\\A");
		String string = scanner.hasNext() ? scanner.next() : "";
		return string;
	}
}
