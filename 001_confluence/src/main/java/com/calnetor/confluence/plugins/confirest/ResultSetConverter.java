/*
 * Converts the rows of a JDBC ResultSet, from the cursor's current position to its end, into a
 * JSON array with one object per row keyed by column name. extractValue picks a getter from each
 * column's SQL type, SQL NULL from object getters becomes an empty string, and string values are
 * trimmed.
 */
package com.calnetor.confluence.plugins.confirest;

import com.calnetor.confluence.plugins.confirest.utils.ConfiDocLogger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.sql.Array;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

public class ResultSetConverter {

	public static JSONArray convert(ResultSet rs) throws SQLException, JSONException
	{
	  JSONArray json = new JSONArray();
	  ResultSetMetaData rsmd = rs.getMetaData();

	  int numColumns = rsmd.getColumnCount();
	  
	  while (rs.next()) {
	    JSONObject obj = new JSONObject();

	    // JDBC columns are numbered from 1; if two columns share a name, the later value replaces
	    // the earlier one in the object.
	    for (int i=1; i<numColumns+1; i++) {
	      String column_name = rsmd.getColumnName(i);

	      Object value = extractValue(rsmd, i, rs);
	      obj.put(column_name, value instanceof String ? ((String)value).trim() : value);
	    }
	    if(ConfiDocLogger.isDebugEnabled()){
	    	ConfiDocLogger.log("Reading record as: "+obj);
	    }
	    json.put(obj);
	  }
	  return json;
	}
	/**
	 * Primitive getters return 0 or false for SQL NULL, so NULL in a BIGINT, BOOLEAN, DOUBLE,
	 * FLOAT or integer column gives 0 or false rather than an empty string.
	 */
	private static Object extractValue(ResultSetMetaData rsmd, int columnNr, ResultSet rs) throws SQLException {
		if (rsmd.getColumnType(columnNr) == Types.ARRAY) {
			Array array = rs.getArray(columnNr);
			// A NULL array column becomes an empty string rather than an empty JSON array.
			return array != null ? toJsonArray(array.getArray()) : "";
		} else if (rsmd.getColumnType(columnNr) == Types.BIGINT) {
			return emptyStringIfNull(rs.getLong(columnNr));
		} else if (rsmd.getColumnType(columnNr) == Types.BOOLEAN) {
			return emptyStringIfNull(rs.getBoolean(columnNr));
		} else if (rsmd.getColumnType(columnNr) == Types.BLOB) {
			return emptyStringIfNull(rs.getBlob(columnNr));
		} else if (rsmd.getColumnType(columnNr) == Types.DOUBLE) {
			return emptyStringIfNull(rs.getDouble(columnNr));
		} else if (rsmd.getColumnType(columnNr) == Types.FLOAT) {
			return emptyStringIfNull(rs.getFloat(columnNr));
		} else if (rsmd.getColumnType(columnNr) == Types.INTEGER) {
			return emptyStringIfNull(rs.getInt(columnNr));
		} else if (rsmd.getColumnType(columnNr) == Types.CHAR) {
			return emptyStringIfNull(rs.getString(columnNr));
		} else if (rsmd.getColumnType(columnNr) == Types.NVARCHAR) {
			return emptyStringIfNull(rs.getString(columnNr));
		} else if (rsmd.getColumnType(columnNr) == Types.VARCHAR) {
			return emptyStringIfNull(rs.getString(columnNr));
		} else if (rsmd.getColumnType(columnNr) == Types.TINYINT) {
			return emptyStringIfNull(rs.getInt(columnNr));
		} else if (rsmd.getColumnType(columnNr) == Types.SMALLINT) {
			return emptyStringIfNull(rs.getInt(columnNr));
		} else if (rsmd.getColumnType(columnNr) == Types.DATE) {
			return emptyStringIfNull(rs.getDate(columnNr));
		} else if (rsmd.getColumnType(columnNr) == Types.TIMESTAMP) {
			return emptyStringIfNull(rs.getTimestamp(columnNr));
		} else {
			// Other types use the driver's default mapping, e.g. DECIMAL as BigDecimal.
			return emptyStringIfNull(rs.getObject(columnNr));
		}
	}
	private static Object emptyStringIfNull(Object object){
		return object == null ? "" : object;
	}
	/**
	 * Uses reflection so both object and primitive arrays work, e.g. an int[] {1, 2} gives [1,2].
	 */
	private static JSONArray toJsonArray(Object array) {
		JSONArray result = new JSONArray();
		int length = java.lang.reflect.Array.getLength(array);
		for (int i = 0; i < length; i++) {
			result.put(java.lang.reflect.Array.get(array, i));
		}
		return result;
	}
}
