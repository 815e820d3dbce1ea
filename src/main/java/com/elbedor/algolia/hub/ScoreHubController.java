package com.elbedor.algolia.hub;

import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fills the object_score column of a map table
 * 
 */
public class ScoreHubController {

	/** The score hub's base URL; the system property hub.url points it elsewhere. */
	public static final String HUB_URL = System.getProperty("hub.url", "http://hub.example");

	/**
	 * Fetches the scores of all objects of the map table from the score hub
	 * and stores them in the object_score column
	 * 
	 * @param dbconnection
	 * @throws Exception
	 */

	public static void getScores(Connection dbconnection, String maptable)
			throws Exception {

		Statement statement = null;
		ResultSet rs = null;
		String ids = "";
		try {
			try {
				statement = dbconnection.createStatement();
				// A failure here is taken to mean the column already exists, so the method goes on
				// and fills it.
				statement.execute("alter table "+maptable+" add column object_score double default 0.0");
				
			} catch (Exception ex) {
				// go on, since probably already exists
				ex.printStackTrace();
			}finally{
				if (statement != null) {
					statement.close();
				}
			}
			
			
		
			statement = dbconnection.createStatement();
			System.err.println("Getting list of all uniqueids for getting scores");
			rs = statement.executeQuery("Select MM_OBJECT_ID from "+maptable);
			boolean firstOne = true;
			while (rs.next()) {
				String objID = Long.toString(rs.getLong("MM_OBJECT_ID")) ;
				// Rows are prepended, so the list ends up in reverse result order; ids 1, 2, 3
				// give "3,2,1". The first id gets no comma so the list has no trailing separator.
				ids = (firstOne) ? ("" + objID + "" + ids) : ("" + objID + "," + ids);
				firstOne = false;
			}
		} finally {
			if (statement != null) {
				statement.close();
			}
			if (rs != null) {
				rs.close();
			}
		}

		/**
		 * Using the HttpURLConnection for making the POST request to get the
		 * scores of the collected object ids
		 */
		if (ids.trim().length() == 0) {
			return;
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(
				HUB_URL + "/getscore.php")
				.openConnection();
		connection.setRequestMethod("POST");

		connection.setDoInput(true);
		connection.setDoOutput(true);
		connection.setUseCaches(false);

		connection.setRequestProperty("Content-Type",
				"application/x-www-form-urlencoded");
		// The length counts the ids only, not the "uniqueIds=" prefix that is written with them.
		connection.setRequestProperty("Content-Length",
				String.valueOf(ids.length()));
		OutputStreamWriter writer = new OutputStreamWriter(
				connection.getOutputStream());

		writer.write("uniqueIds=" + ids);

		writer.flush();

		String response = convertStreamToString(connection.getInputStream());

		JSONObject result = new JSONObject(response);
		JSONArray retrievedJson = result.getJSONArray("return");

		// All updates are applied in one transaction, so a failure in the loop leaves no score
		// written.
		dbconnection.setAutoCommit(false);
		PreparedStatement stmt = null;
	
		/**
		 * parsing all the object id / score pairs from JSON in this for loop
		 */
		try {

			stmt = dbconnection.prepareStatement("update "+maptable+" set object_score=? where mm_object_id=?");
			for (int i = 0; i < retrievedJson.length(); i++) {
				JSONArray arrayValue = retrievedJson.getJSONArray(i);
				long mmobjID = arrayValue.getLong(0);
				String scoreStr = arrayValue.getString(1);
				// A JSON null or the literal text "null" both become SQL NULL, which the update
				// after the commit turns into 0.
				if (scoreStr == null || scoreStr.equals("null")) {
					stmt.setNull(1, Types.DOUBLE);
				} else {
					// The score is bound as text and left for the database to convert to the
					// double column.
					stmt.setString(1, scoreStr);
				}
				stmt.setLong(2, mmobjID);
				stmt.addBatch();
			}
			stmt.executeBatch();
		} finally {
			if (stmt != null) {
				stmt.close();
			}
		}

		dbconnection.commit();
		dbconnection.setAutoCommit(true);
		
		
		try{
			statement = dbconnection.createStatement();
			// Scores the hub returned as null are reset to 0, the same as the column default, so
			// later readers never see NULL.
			statement.execute("update "+maptable+" set object_score=0 where object_score is null");
			
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if (statement != null) {
				statement.close();
			}
		}

		writer.close();

	}
	/**
	 * Sets the object_score column of the map table from its reviews score
	 * 
	 * @param dbconnection
	 * @throws Exception
	 */

	public static void getScoresForBooking(Connection dbconnection, String maptable)
			throws Exception {

		Statement statement = null;
		try {
			try {
				statement = dbconnection.createStatement();
				statement.execute("alter table "+maptable+" add column object_score double default 0.0");
				
			} catch (Exception ex) {
				// go on, since probably already exists
				ex.printStackTrace();
			}finally{
				if (statement != null) {
					statement.close();
				}
			}
			
			
		
			statement = dbconnection.createStatement();
			System.err.println("Getting list of all ulmonids");
			// Booking objects take three quarters of their reviews score; a REVIEWS_SCORE of 8.0
			// gives 6.0.
			statement.execute("update "+maptable+" set object_score=REVIEWS_SCORE*0.75");
			
		} finally {
			if (statement != null) {
				statement.close();
			}
			
		}

	}

	/**
	 * Converts the stream it writes it as a string and returns it
	 * 
	 * @param inputStream
	 * @return
	 */
	public static String convertStreamToString(InputStream inputStream) {

		// The \A delimiter matches only at the start of input, so one next() returns the whole
		// stream.
		Scanner scanner = new Scanner(inputStream).useDelimiter("\\A");
		String string = scanner.hasNext() ? scanner.next() : "";
		scanner.close();
		return string;
	}
}
