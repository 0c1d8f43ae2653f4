/*
 * Collects column values for a SQLite write. Every put overload hands the value to BaseUtils.save,
 * and getValues exposes the result.
 */
package jp.co.belvedex.sqlite;

import android.content.ContentValues;

import jp.co.belvedex.util.BaseUtils;

/**
 * ContentValues whose puts write null as SQL NULL.
 */
public class MyContentValues {
	/**
	 * getValues returns this same instance, so puts made after the call also show up in it.
	 */
	private final ContentValues mValues = new ContentValues();

	public ContentValues getValues() {
		return mValues;
	}

	public void put(String key, String value) {
		BaseUtils.save(mValues, key, value);
	}

	public void put(String key, Integer value) {
		BaseUtils.save(mValues, key, value);
	}

	public void put(String key, Long value) {
		BaseUtils.save(mValues, key, value);
	}

	public void put(String key, Float value) {
		BaseUtils.save(mValues, key, value);
	}

	public void put(String key, Boolean value) {
		BaseUtils.save(mValues, key, value);
	}

	public void put(String key, byte[] value) {
		BaseUtils.save(mValues, key, value);
	}
}
