/*
 * Builds a category search index file next to the SQLite database named by the first argument,
 * deleting any older index file of the same base name first. It first collects the numeric icon
 * ids found as image sets in a resource folder into the shared existingIcons set. It then reads
 * the three category levels of the ulm_obj_type table in the order 1, 2, 3. Each level is queried,
 * turned into index entries and published before the next level starts, so deeper levels can take
 * the icon of a parent written earlier. Exit code -1 means a missing argument and -2 a failed
 * publish.
 */
package com.elbedor.algolia;

import com.algolia.search.Index;
import com.elbedor.algolia.model.MapObjectCategoriesIndexable;
import com.elbedor.algolia.model.MapObjectCategoriesIndexableListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashSet;

public class CategoryMain {
	/**
	 * Icon ids that exist on disk; main fills this before writeCategoryResult reads it.
	 */
	static HashSet<Integer> existingIcons;
	public static void main(String[] args) throws FileNotFoundException {
		if(args.length < 1) {
			System.out.println("Missing argument category name (with complete path)");
			System.exit(-1);
		}
		
		String ulmDBFileName = args[0];
		System.err.println("FileName: " + ulmDBFileName);
		// The extension is cut at the last dot, so "guide.v2.sqlite" gives "guide.v2.idx"; a name
		// without any dot makes lastIndexOf return -1, and substring then throws.
		String fileNameWithoutExtension = ulmDBFileName.substring(0, ulmDBFileName.lastIndexOf("."));
		String idxCategoryFileName = fileNameWithoutExtension + ".idx";
		Index.initLibrary("elbedor");
		File oldIndexFile = new File(idxCategoryFileName);
		if(oldIndexFile.exists()) {
			oldIndexFile.delete();
		}
		
		MapObjectCategoriesIndexableListener categoryListener = new MapObjectCategoriesIndexableListener();
		Index<MapObjectCategoriesIndexable> categoryidx = new Index<>(categoryListener, idxCategoryFileName, MapObjectCategoriesIndexable.class);
		existingIcons = new HashSet<>();
		File imagesFolder = new File("../../GuideTemplate/Resources/Images/Map categories/");
		// listFiles returns null when the folder does not exist, which makes this loop throw; the
		// relative path depends on the working directory.
		for(File fileEntry : imagesFolder.listFiles()) {
			if(fileEntry.getName().startsWith(".")) continue;
			if(fileEntry.getName().endsWith("@2x.png")) continue;
			if(fileEntry.getName().contains("Wiki")) continue;
			if(fileEntry.getName().contains("ios")) continue;
			// Only visible "*.imageset" entries count, and none whose name has "@2x.png", "Wiki"
			// or "ios"; Integer.decode throws if the cut-out part is not a number, which ends
			// main.
			if(!fileEntry.getName().contains(".imageset")) continue;
			// the icon id sits between the name prefix and the ".imageset" suffix
			existingIcons.add(Integer.decode(fileEntry.getName().substring(7, fileEntry.getName().length()-9)));
		}
		
		Connection connection = null;
        try
        {
          Class.forName("org.sqlite.JDBC");
          connection = DriverManager.getConnection("jdbc:sqlite:" + ulmDBFileName);
          
          connection.clearWarnings();
          System.err.println("Creating idx file from category table");
          // The levels must run in ascending order, because levels 2 and 3 look up their parent
          // entry, which the level before has written and published.
          for(int i = 1; i <= 3; i++) {
        	  writeCategoryTable(connection, categoryidx, i);
          }
        }
        catch(Exception e)
        {
          e.printStackTrace();
          // Any failure, including a missing SQLite driver, ends main with this exception, so the
          // success message and exit(0) are skipped.
          throw new RuntimeException(e);
        }
        finally
        {
        	try {
				connection.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
        
		// Reached only when the steps above finished without an exception.
		System.err.println("Index file successfully created.");
		System.exit(0);
	}
	
	/**
	 * Each level's query returns the columns catid, cat and parent, with parent fixed at -1 on
	 * level 1; after the rows are converted, the index is published, and a failed publish exits
	 * with -2.
	 */
	private static void writeCategoryTable(Connection connection, Index<MapObjectCategoriesIndexable> categoryIdx, int level) throws Exception {
		String categorySQL = "";
		switch (level) {
		case 1:
			categorySQL = "Select distinct cat1_id as catid, cat1 as cat, -1 as parent from ulm_obj_type;";
			break;
		case 2:
			categorySQL = "Select distinct cat2_id as catid, cat2 as cat, cat1_id as parent from ulm_obj_type;";
			break;
		case 3:
			categorySQL = "Select distinct obj_type_id as catid, cat3 as cat, cat2_id as parent from ulm_obj_type;";
			break;
		default:
			break;
		}
		
		Statement statement = null;
    	ResultSet rs = null;
    	
    	try {
    		statement = connection.createStatement();
        	rs =  statement.executeQuery(categorySQL);
        	System.err.println("Converting query to Algolia objects");
        	writeCategoryResult(rs, categoryIdx, level);
    	} finally {
    		if(statement != null)
    			statement.close();
    		if(rs != null)
    			rs.close();
    	}
    	System.err.println("Writing Category Algolia index file");
    	// Publishing happens once per level, so each level is published before the next level's
    	// rows run their parent lookups.
    	if(!categoryIdx.publishChanges()) {
    		System.err.println("Publish changes to category file failed.");
    		System.exit(-2);
    	}
	}
	
	/**
	 * Turns each row into an entry whose tag id is the category id as text, and picks its icon
	 * from existingIcons or from the parent.
	 */
	private static void writeCategoryResult(ResultSet rs, Index<MapObjectCategoriesIndexable> categoryIdx, int level) throws Exception {
		int writtenResults = 0;
		while(rs.next()) {
			MapObjectCategoriesIndexable entry = new MapObjectCategoriesIndexable();
			int catid = rs.getInt("catid");
			entry.categoryName = rs.getString("cat");
			entry.tagID = Integer.toString(catid);
			entry.parentID = rs.getInt("parent");
			// On level 1 an id without an icon gets -1; for example, catid 12 with no image set
			// gives iconID -1.
			if(level == 1) {
				if(!existingIcons.contains(catid))
					catid = -1;
				entry.iconID = catid;
			} else {
				// On deeper levels, an id without an icon takes its parent's iconID; for example,
				// catid 40 with parent 12 inherits 12's icon, which may itself be -1.
				if(!existingIcons.contains(catid)) {
					catid = categoryIdx.getEntryByUID(Integer.toString(entry.parentID)).iconID;
				}
				entry.iconID = catid;
			}
			// Rows whose textToIndex is null are neither written nor counted.
			if(entry.textToIndex() != null) {
				categoryIdx.setEntry(entry);
				writtenResults++;
			}
		}
		// This extra entry is added on every run without the textToIndex check, and only its name
		// and tag id are set.
		if(level == 1) { //Special handling for the wiki tag
			MapObjectCategoriesIndexable entry = new MapObjectCategoriesIndexable();
			entry.categoryName = "Wiki plus";
			entry.tagID = "s2";
			categoryIdx.setEntry(entry);
			writtenResults++;
		}
    	System.err.println("Wrote " + writtenResults + " entries in category index file.");
	}
}
