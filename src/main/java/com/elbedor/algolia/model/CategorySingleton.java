/*
 * Keeps one process-wide map from an object type id to a pair of category ids. The map is filled
 * through addCategory and read through getCategory, for example by MapObjectIndexable.getTags to
 * build category tags.
 */
package com.elbedor.algolia.model;

import java.util.HashMap;
import java.util.Map;

public class CategorySingleton {
	
	/**
	 * The map is static, so any instance, including one made through the protected constructor,
	 * shares the same entries.
	 */
	private static Map<Integer,Category> categories=new HashMap<Integer, Category>();
	
	public class Category{
		int cat1_id;
		int cat2_id;
		
		public Category(int aCat1_id,int aCat2_id){
			cat1_id=aCat1_id;
			cat2_id=aCat2_id;
		}
		
	}
	
	/**
	 * A second call for the same object_type_id replaces the earlier pair. Each call also prints
	 * the id to standard error.
	 */
	public void addCategory(int object_type_id,int cat1_id,int cat2_id){
		Category cat=new Category(cat1_id,cat2_id);
		System.err.println("added obj_type_id: "+object_type_id);
		categories.put(object_type_id, cat);
	}
	
	public Category getCategory(int object_type_id){
		return categories.get(object_type_id);
	}
	
	protected CategorySingleton() {
		// Exists only to defeat instantiation.
	}
	
	private static CategorySingleton instance = null;
	public static CategorySingleton getInstance() {
		if (instance == null) {
			instance = new CategorySingleton();
		}
		return instance;
	}

}
