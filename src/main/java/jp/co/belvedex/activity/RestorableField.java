/*
 * Describes one activity field that takes part in state saving and implements how its value moves
 * into and out of a Bundle. Each entry records the declaring class and field name and derives a
 * Bundle key from them, while the caller supplies the reflective Field and the target object.
 * createField maps a FieldType to one of ten private subclasses, each using the typed Bundle
 * putter and getter for its kind. Every save skips a null value and every restore sets the field
 * to null when the key is absent, so a saved null comes back as null.
 */
package jp.co.belvedex.activity;

import android.os.Bundle;
import android.os.Parcelable;

import java.io.Serializable;
import java.lang.reflect.Field;

public class RestorableField {
	/**
	 * Class that declares the field; it is passed to getDeclaredField, so it must be that exact
	 * class.
	 */
	public final Class<?> clazz;
	public final String name;
	public final String key;

	public RestorableField(Class<?> clazz, String name) {
		super();
		this.clazz = clazz;
		this.name = name;
		// Class name and field name are joined with no separator, e.g. class a.B and field mX give
		// key a.BmX, so same-named fields in different declaring classes get different keys.
		key = clazz.getName() + name;
	}

	/**
	 * Callers pass a Field already made accessible; obj is the instance whose field is read or
	 * written.
	 */
	public void save(Object obj, Field f, Bundle state) throws IllegalArgumentException, IllegalAccessException {
		// do nothing in default implementation.
	}

	public void restore(Object obj, Field f, Bundle state) throws IllegalArgumentException, IllegalAccessException {
		// do nothing in default implementation.
	}

	public static RestorableField createStringField(Class<?> clazz, String name) {
		return new RestorableStringField(clazz, name);
	}

	public static RestorableField createParcelableField(Class<?> clazz, String name) {
		return new RestorableParcelableField(clazz, name);
	}

	public static RestorableField createSerializableField(Class<?> clazz, String name) {
		return new RestorableSerializableField(clazz, name);
	}

	public static RestorableField createBooleanField(Class<?> clazz, String name) {
		return new RestorableBooleanField(clazz, name);
	}

	public static RestorableField createIntField(Class<?> clazz, String name) {
		return new RestorableIntField(clazz, name);
	}

	public static RestorableField createLongField(Class<?> clazz, String name) {
		return new RestorableLongField(clazz, name);
	}

	public static RestorableField createFloatField(Class<?> clazz, String name) {
		return new RestorableFloatField(clazz, name);
	}

	public static RestorableField createDoubleField(Class<?> clazz, String name) {
		return new RestorableDoubleField(clazz, name);
	}

	public static RestorableField createByteArrayField(Class<?> clazz, String name) {
		return new RestorableByteArrayField(clazz, name);
	}

	public static RestorableField createLongArrayField(Class<?> clazz, String name) {
		return new RestorableLongArrayField(clazz, name);
	}

	/**
	 * Picks the subclass by identity comparison on the enum; each FieldType constant has a branch,
	 * so null comes back only for a null type.
	 */
	public static RestorableField createField(Class<?> clazz, String name, FieldType type) {
		RestorableField f = null;
		if (type == FieldType.String) {
			f = createStringField(clazz, name);
		}
		else if (type == FieldType.Boolean) {
			f = createBooleanField(clazz, name);
		}
		else if (type == FieldType.ByteArray) {
			f = createByteArrayField(clazz, name);
		}
		else if (type == FieldType.Double) {
			f = createDoubleField(clazz, name);
		}
		else if (type == FieldType.Float) {
			f = createFloatField(clazz, name);
		}
		else if (type == FieldType.Integer) {
			f = createIntField(clazz, name);
		}
		else if (type == FieldType.Long) {
			f = createLongField(clazz, name);
		}
		else if (type == FieldType.Parcelable) {
			f = createParcelableField(clazz, name);
		}
		else if (type == FieldType.Serializble) {
			f = createSerializableField(clazz, name);
		}
		else if (type == FieldType.LongArray) {
			f = createLongArrayField(clazz, name);
		}
		return f;
	}

	/**
	 * Values taken by the field annotation; Serializble is the constant that selects
	 * Bundle.putSerializable.
	 */
	public static enum FieldType {
		String,
		Parcelable,
		Serializble,
		Boolean,
		Integer,
		Long,
		Float,
		Double,
		ByteArray,
		LongArray
	};

	private static class RestorableByteArrayField extends RestorableField {

		public RestorableByteArrayField(Class<?> clazz, String name) {
			super(clazz, name);
		}

		@Override
		public void save(Object obj, Field f, Bundle state) throws IllegalArgumentException, IllegalAccessException {
			// Reads the array reference itself; the Bundle stores it under key only when it is
			// non-null.
			byte[] val = (byte[]) f.get(obj);
			if (val != null) {
				state.putByteArray(key, val);
			}
		}

		@Override
		public void restore(Object obj, Field f, Bundle state) throws IllegalArgumentException, IllegalAccessException {
			// An absent key means a null was saved or nothing was saved, so the field is set back
			// to null.
			f.set(obj, state.containsKey(key) ? state.getByteArray(key) : null);
		}

	}

	private static class RestorableBooleanField extends RestorableField {

		public RestorableBooleanField(Class<?> clazz, String name) {
			super(clazz, name);
		}

		@Override
		public void save(Object obj, Field f, Bundle state) throws IllegalArgumentException, IllegalAccessException {
			// For a primitive boolean field, Field.get returns a boxed value that is never null,
			// so it is always written.
			Boolean val = (Boolean) f.get(obj);
			if (val != null) {
				state.putBoolean(key, val);
			}
		}

		@Override
		public void restore(Object obj, Field f, Bundle state) throws IllegalArgumentException, IllegalAccessException {
			// The conditional mixes boolean and null, so its type is Boolean; an absent key sets a
			// Boolean field to null rather than false.
			f.set(obj, state.containsKey(key) ? state.getBoolean(key) : null);
		}

	}

	private static class RestorableDoubleField extends RestorableField {

		public RestorableDoubleField(Class<?> clazz, String name) {
			super(clazz, name);
		}

		@Override
		public void save(Object obj, Field f, Bundle state) throws IllegalArgumentException, IllegalAccessException {
			// The cast to Double works for both double and Double fields, since Field.get boxes
			// primitives.
			Double val = (Double) f.get(obj);
			if (val != null) {
				state.putDouble(key, val);
			}
		}

		@Override
		public void restore(Object obj, Field f, Bundle state) throws IllegalArgumentException, IllegalAccessException {
			f.set(obj, state.containsKey(key) ? state.getDouble(key) : null);
		}

	}

	private static class RestorableFloatField extends RestorableField {

		public RestorableFloatField(Class<?> clazz, String name) {
			super(clazz, name);
		}

		@Override
		public void save(Object obj, Field f, Bundle state) throws IllegalArgumentException, IllegalAccessException {
			Float val = (Float) f.get(obj);
			if (val != null) {
				state.putFloat(key, val);
			}
		}

		@Override
		public void restore(Object obj, Field f, Bundle state) throws IllegalArgumentException, IllegalAccessException {
			// A present key returns the stored float; getFloat's own default is never reached
			// because containsKey is checked first.
			f.set(obj, state.containsKey(key) ? state.getFloat(key) : null);
		}

	}
	
	private static class RestorableIntField extends RestorableField {

		public RestorableIntField(Class<?> clazz, String name) {
			super(clazz, name);
		}

		@Override
		public void save(Object obj, Field f, Bundle state) throws IllegalArgumentException, IllegalAccessException {
			// Example: an int field named mN in class a.B holding 7 is stored as putInt("a.BmN",
			// 7).
			Integer val = (Integer) f.get(obj);
			if (val != null) {
				state.putInt(key, val);
			}
		}

		@Override
		public void restore(Object obj, Field f, Bundle state) throws IllegalArgumentException, IllegalAccessException {
			// After restore that field holds 7 again; with no saved entry it is set to null.
			f.set(obj, state.containsKey(key) ? state.getInt(key) : null);
		}
	}

	private static class RestorableLongArrayField extends RestorableField {

		public RestorableLongArrayField(Class<?> clazz, String name) {
			super(clazz, name);
		}

		@Override
		public void save(Object obj, Field f, Bundle state) throws IllegalArgumentException, IllegalAccessException {
			long[] val = (long[]) f.get(obj);
			if (val != null) {
				state.putLongArray(key, val);
			}
		}

		@Override
		public void restore(Object obj, Field f, Bundle state) throws IllegalArgumentException, IllegalAccessException {
			f.set(obj, state.containsKey(key) ? state.getLongArray(key) : null);
		}

	}

	private static class RestorableLongField extends RestorableField {

		public RestorableLongField(Class<?> clazz, String name) {
			super(clazz, name);
		}

		@Override
		public void save(Object obj, Field f, Bundle state) throws IllegalArgumentException, IllegalAccessException {
			// val is unboxed for putLong only after the null check.
			Long val = (Long) f.get(obj);
			if (val != null) {
				state.putLong(key, val);
			}
		}

		@Override
		public void restore(Object obj, Field f, Bundle state) throws IllegalArgumentException, IllegalAccessException {
			f.set(obj, state.containsKey(key) ? state.getLong(key) : null);
		}

	}

	private static class RestorableParcelableField extends RestorableField {

		public RestorableParcelableField(Class<?> clazz, String name) {
			super(clazz, name);
		}

		@Override
		public void save(Object obj, Field f, Bundle state) throws IllegalArgumentException, IllegalAccessException {
			Parcelable val = (Parcelable) f.get(obj);
			if (val != null) {
				state.putParcelable(key, val);
			}
		}

		@Override
		public void restore(Object obj, Field f, Bundle state) throws IllegalArgumentException, IllegalAccessException {
			// Reads with the untyped Bundle.get, and Field.set checks the stored object against
			// the field's declared type.
			f.set(obj, state.containsKey(key) ? state.get(key) : null);
		}
	}

	private static class RestorableSerializableField extends RestorableField {

		public RestorableSerializableField(Class<?> clazz, String name) {
			super(clazz, name);
		}

		@Override
		public void save(Object obj, Field f, Bundle state) throws IllegalArgumentException, IllegalAccessException {
			// The cast accepts any Serializable value, whatever the field's declared type.
			Serializable val = (Serializable) f.get(obj);
			if (val != null) {
				state.putSerializable(key, val);
			}
		}

		@Override
		public void restore(Object obj, Field f, Bundle state) throws IllegalArgumentException, IllegalAccessException {
			f.set(obj, state.containsKey(key) ? state.getSerializable(key) : null);
		}
	}

	private static class RestorableStringField extends RestorableField {

		public RestorableStringField(Class<?> clazz, String name) {
			super(clazz, name);
		}

		@Override
		public void save(Object obj, Field f, Bundle state) throws IllegalArgumentException, IllegalAccessException {
			String val = (String) f.get(obj);
			if (val != null) {
				state.putString(key, val);
			}
		}

		@Override
		public void restore(Object obj, Field f, Bundle state) throws IllegalArgumentException, IllegalAccessException {
			// getString with a null default gives the same result as the containsKey checks used
			// by the other types.
			f.set(obj, state.getString(key, null));
		}

	}

}
