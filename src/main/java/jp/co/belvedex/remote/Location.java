/*
 * Database record for one remote URI, kept unique by the location column and linked to at most one
 * RawData row through data_id.
 */
package jp.co.belvedex.remote;

import android.content.ContentValues;
import android.database.Cursor;

import java.net.URI;

import jp.co.belvedex.sqlite.AbstractDao;
import jp.co.belvedex.sqlite.AbstractRecord;
import jp.co.belvedex.sqlite.MyContentValues;

// Represent the data location on Internet.
// location must be unique.
public class Location extends AbstractRecord<Location> {
	private static final int COLUMN_INDEX_LOCATION	= 1;
	private static final int COLUMN_INDEX_DATA_ID	= 2;
	public static final String SCHEMA				= "( _id INTEGER PRIMARY KEY AUTOINCREMENT, location TEXT UNIQUE, data_id INTEGER )";

	private String location;
	private RawData data;

	/**
	 * Rejects null, so a location built from a URI always holds its string.
	 */
	public Location(URI uri) {
		if (uri == null) throw new NullPointerException();
		location = uri.toString();
	}

	protected Location() {
		location = null;
	}

	@Override
	public String toString() {
		return location;
	}

	public void setData(RawData d) {
		data = d;
	}
	public RawData getData() {
		return data;
	}

	@Override
	public void refresh(Cursor cursor) {
		// Refuses to load a cursor row with a different ID rather than mixing two records.
		if (!(getRowID().equals(cursor.getLong(COLUMN_INDEX_ID)))) throw new RuntimeException();

		location = cursor.getString(COLUMN_INDEX_LOCATION);
	}

	@Override
	public void refreshRelations(Cursor cursor) {
		data = getDao().getHelper().dao(RawData.class).getObjectWithRowID(getLong(cursor, COLUMN_INDEX_DATA_ID));
	}

	@Override
	public ContentValues values() {
		final MyContentValues vals = new MyContentValues();
		vals.put("location", location);
		// The link is written only once the data has a row ID, so the data must be inserted before
		// the location update that records it.
		if (data != null && data.isInserted()) vals.put("data_id", data.getRowID());

		return vals.getValues();
	}

	/**
	 * Finds a stored row with exactly the same URI string, or returns null.
	 */
	public Location getEquivelantLocationInDao(AbstractDao<Location> dao) {
		Location l = null;

		// single quotes are doubled to keep the SQL literal intact
		final Cursor c = dao.query(String.format("location = '%s'", String.valueOf(location).replace("'", "''")));
		if (c.moveToFirst()) {
			l = dao.getObject(c);
		}
		c.close();

		return l;
	}
}
