/*
 * Names the metadata keys stored in mapped documents and the MongoDB query operators, and declares
 * build(), whose result GenericDAO passes to the collection as a find, update or delete filter.
 */
package com.syvivo.mongo4j;

import com.mongodb.DBObject;

public interface Query {
	
	public static final String CLASS_FIELD = "mongo4j-class"; // String
	public static final String EMBEDDED_FIELD = "mongo4j-embedded";
	public static final String ID_FIELD = "mongo4j-id"; // Long
	public static final String BINDATA_FIELD = "mongo4j-bindata";
	public static final String MONGO_ID = "_id"; // ObjectID
	public static final String GT = "$gt";
	public static final String LT = "$lt";
	public static final String GTE = "$gte";
	public static final String LTE = "$lte";
	public static final String NE = "$ne";
	public static final String IN = "$in";
	public static final String NIN = "$nin";
	public static final String OR = "$or";
	public static final String AND = "$and";
	public static final String NOT = "$not";
	
	/**
	 * GenericDAO may replace nested documents in the result with DBRefs before searching.
	 */
	public DBObject build();
}
