/*
 * Database record holding one fetched payload as a blob plus a type flag, tied to the Location it
 * came from. Strings are stored as bytes in the platform default charset, and getStringData
 * decodes them the same way.
 */
package jp.co.belvedex.remote;

import android.content.ContentValues;
import android.database.Cursor;

import jp.co.belvedex.sqlite.AbstractRecord;
import jp.co.belvedex.sqlite.MyContentValues;

public class RawData extends AbstractRecord<RawData> {
	private static final int DATA_TYPE_STRING	= 1;
	private static final int DATA_TYPE_BINARY	= 2;

	public enum Type {
		STRING_DATA, BINARY_DATA
	}

	private Location	location;
	private int			type;
	public Type getType() {
		// Any stored type other than the string flag reads as binary.
		return (type == DATA_TYPE_STRING)
				? Type.STRING_DATA
						: Type.BINARY_DATA;
	}

	private byte[] binaryData;
	public String getStringData() {
		return (binaryData != null) ? new String(binaryData) : null;
	}
	public byte[] getBinaryData() {
		return binaryData;
	}

	/**
	 * Used when loading rows; starts as string type with no payload or location until it is
	 * refreshed from a row.
	 */
	RawData() {					// package-private constructor
		type			= DATA_TYPE_STRING;
		binaryData	= null;
	}

	// [Design] RawData shouldn't exist without Location object.
	public RawData(Location l, String string) {
		if (l == null) {
			throw new IllegalArgumentException();
		}
		location = l;

		type			= DATA_TYPE_STRING;
		binaryData	= string.getBytes();
	}

	public RawData(Location l, byte[] bytes) {
		if (l == null) {
			throw new IllegalArgumentException();
		}
		location = l;

		type			= DATA_TYPE_BINARY;
		binaryData	= bytes;
	}

	public Location getLocation() {
		return location;
	}

	@Override
	public void refresh(Cursor cursor) {
		// A cursor row with a different ID is ignored, and the fields stay as they were.
		if (getRowID().equals(cursor.getLong(COLUMN_INDEX_ID))) {
			type			= getInteger(cursor, COLUMN_INDEX_TYPE);
			binaryData	= cursor.getBlob(COLUMN_INDEX_DATA);
		}
	}

	public static final int COLUMN_INDEX_LOCATION_ID	= 1;
	public static final int COLUMN_INDEX_DATA			= 2;
	public static final int COLUMN_INDEX_TYPE			= 3;
	@Override
	public void refreshRelations(Cursor cursor) {
		location = getDao().getHelper().dao(Location.class).getObjectWithRowID(getLong(cursor, COLUMN_INDEX_LOCATION_ID));
	}

	@Override
	public ContentValues values() {
		final MyContentValues vals = new MyContentValues();

		vals.put("data"	, binaryData);
		vals.put("type"	, Integer.valueOf(type));

		// location_id is written only when the location already has a row ID.
		if (location != null && location.isInserted()) {
			vals.put("location_id", location.getRowID());
		}

		return vals.getValues();
	}

	public static final String SCHEMA = "( _id INTEGER PRIMARY KEY AUTOINCREMENT, location_ID INTEGER, data BLOB, type INTEGER )";

	/**
	 * Copies only the payload and type. This record keeps its own row ID and location, which lets
	 * persistResponse update the stored row in place.
	 */
	public void mergeContent(RawData data) {
		binaryData	= data.binaryData;
		type		= data.type;
	}
}
