/*
 * Converts between Java values and SQLite columns through Cursor reads and ContentValues writes.
 * The boxed loaders and each save overload map SQL NULL to and from Java null, while the lowercase
 * primitive loaders read without a null check. Dates are stored as epoch milliseconds, classes as
 * names, and arrays as big-endian blobs, so each load method reads back what the matching save
 * wrote.
 */
package jp.co.belvedex.util;

import android.content.ContentValues;
import android.database.Cursor;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BaseUtils {

	private static final boolean ENABLE_LOG = true;
	private static final boolean LOG = ENABLE_LOG && false;

	public static Long loadLong(Cursor c, int index) {
		return c.isNull(index) ? null : c.getLong(index);
	}

	public static Integer loadInteger(Cursor c, int index) {
		return c.isNull(index) ? null : c.getInt(index);
	}

	public static Short loadShort(Cursor c, int index) {
		return c.isNull(index) ? null : c.getShort(index);
	}

	public static Float loadFloat(Cursor c, int index) {
		return c.isNull(index) ? null : c.getFloat(index);
	}

	public static Double loadDouble(Cursor c, int index) {
		return c.isNull(index) ? null : c.getDouble(index);
	}

	public static Boolean loadBoolean(Cursor c, int index) {
		// Any nonzero integer counts as true.
		return c.isNull(index) ? null : c.getInt(index) != 0;
	}

	public static byte[] loadByteArray(Cursor c, int index) {
		return c.isNull(index) ? null : c.getBlob(index);
	}

	public static String loadString(Cursor c, int index) {
		return c.isNull(index) ? null : c.getString(index);
	}

	/**
	 * No null check, unlike loadLong; for a NULL column the result is whatever the Cursor returns.
	 */
	public static long loadlong(Cursor c, int index) {
		return c.getLong(index);
	}

	public static int loadint(Cursor c, int index) {
		return c.getInt(index);
	}

	public static short loadshort(Cursor c, int index) {
		return c.getShort(index);
	}

	public static float loadfloat(Cursor c, int index) {
		return c.getFloat(index);
	}

	public static double loaddouble(Cursor c, int index) {
		return c.getDouble(index);
	}

	public static boolean loadboolean(Cursor c, int index) {
		return c.getInt(index) != 0;
	}

	public static Date loadDate(Cursor c, int index) {
		return c.isNull(index) ? null : new Date(c.getLong(index));
	}

	public static ImmutableDate loadImmutableDate(Cursor c, int index) {
		return c.isNull(index) ? null : new ImmutableDate(c.getLong(index));
	}

	public static float[] loadfloatArray(Cursor c, int index) {
		if (!c.isNull(index)) {
			byte[] bytes = c.getBlob(index);

			// Four bytes per float; trailing bytes past a multiple of 4 are ignored, e.g. a
			// 10-byte blob gives 2 floats.
			int n = bytes.length / 4;

			float[] floats = new float[n];

			for (int i = 0; i < n; ++i) {
				// Each byte is sign-extended when shifted, so the mask keeps only its 8 bits, e.g.
				// byte 0x80 shifted by 16 is 0xFF800000, masked to 0x00800000. The bytes are
				// big-endian: 1.0f arrives as 3F 80 00 00.
				int bits0 = bytes[i * 4 + 0] << 24 & 0xff000000;
				int bits1 = bytes[i * 4 + 1] << 16 & (0x00ff0000);
				int bits2 = bytes[i * 4 + 2] << 8 & (0x0000ff00);
				int bits3 = bytes[i * 4 + 3] & 0x000000ff;

				int bits = bits0 | bits1 | bits2 | bits3;

				floats[i] = Float.intBitsToFloat(bits);
			}

			return floats;
		}
		return null;
	}

	public static long[] loadlongArray(Cursor c, int index) {
		if (!c.isNull(index)) {
			byte[] bytes = c.getBlob(index);

			// ByteBuffer.wrap reads big-endian by default, matching save(long[]); trailing bytes
			// past a multiple of 8 are ignored.
			int n = bytes.length / 8;

			long[] values = new long[n];

			ByteBuffer buf = ByteBuffer.wrap(bytes);

			for (int i = 0; i < n; ++i) {
				values[i] = buf.getLong();
			}

			return values;
		}
		return null;
	}

	public static Long[] loadLongArray(Cursor c, int index) {
		if (!c.isNull(index)) {
			byte[] bytes = c.getBlob(index);

			int n = bytes.length / 8;

			Long[] values = new Long[n];

			ByteBuffer buf = ByteBuffer.wrap(bytes);

			for (int i = 0; i < n; ++i) {
				values[i] = buf.getLong();
			}

			return values;
		}
		return null;
	}

	public static List<Long> loadLongList(Cursor c, int index) {
		Long[] v = loadLongArray(c, index);
		if (v != null) {
			List<Long> values = new ArrayList<Long>();
			for (Long l : v) {
				values.add(l);
			}
			return values;
		}
		return null;
	}

	public static Class<?> loadClass(Cursor c, int index) {
		Class<?> cl = null;
		if (!c.isNull(index)) {
			String clName = c.getString(index);
			try {
				// An unknown name gives null, the same as a NULL column.
				cl = Class.forName(clName);
			} catch (ClassNotFoundException e) {
			}
		}

		return cl;
	}

	public static void save(ContentValues values, String key, Long value) {
		if (value != null) {
			values.put(key, value);
		} else {
			values.putNull(key);
		}
	}

	public static void save(ContentValues values, String key, Integer value) {
		if (value != null) {
			values.put(key, value);
		} else {
			values.putNull(key);
		}
	}

	public static void save(ContentValues values, String key, Short value) {
		if (value != null) {
			values.put(key, value);
		} else {
			values.putNull(key);
		}
	}

	public static void save(ContentValues values, String key, Boolean value) {
		if (value != null) {
			values.put(key, value);
		} else {
			values.putNull(key);
		}
	}

	public static void save(ContentValues values, String key, Float value) {
		if (value != null) {
			values.put(key, value);
		} else {
			values.putNull(key);
		}
	}

	public static void save(ContentValues values, String key, Double value) {
		if (value != null) {
			values.put(key, value);
		} else {
			values.putNull(key);
		}
	}

	public static void save(ContentValues values, String key, byte[] value) {
		if (value != null) {
			values.put(key, value);
		} else {
			values.putNull(key);
		}
	}

	public static void save(ContentValues values, String key, String value) {
		if (value != null) {
			values.put(key, value);
		} else {
			values.putNull(key);
		}
	}

	public static void save(ContentValues values, String key, Date value) {
		if (value != null) {
			values.put(key, value.getTime());
		} else {
			values.putNull(key);
		}
	}

	public static void save(ContentValues values, String key, ImmutableDate value) {
		if (value != null) {
			values.put(key, value.getTime());
		} else {
			values.putNull(key);
		}
	}

	public static void save(ContentValues values, String key, Class<?> value) {
		if (value != null) {
			// The binary name, which loadClass's Class.forName reads back (nested classes too).
			values.put(key, value.getName());
		} else {
			values.putNull(key);
		}
	}

	public static void save(ContentValues values, String key, float[] value) {
		if (value != null) {
			int n = value.length;

			byte[] bytes = new byte[n * 4];

			for (int i = 0; i < n; ++i) {
				int bits = Float.floatToIntBits(value[i]);
				// Big-endian, the layout loadfloatArray expects.
				bytes[i * 4 + 0] = (byte) (bits >> 24);
				bytes[i * 4 + 1] = (byte) (bits >> 16);
				bytes[i * 4 + 2] = (byte) (bits >> 8);
				bytes[i * 4 + 3] = (byte) (bits);
			}

			values.put(key, bytes);
		} else {
			values.putNull(key);
		}
	}

	public static void save(ContentValues values, String key, long[] value) {
		if (value != null) {
			int n = value.length;

			ByteBuffer buf = ByteBuffer.allocate(n * 8);

			for (long l : value) {
				buf.putLong(l);
			}

			byte[] bytes = buf.array();
			values.put(key, bytes);

		} else {
			values.putNull(key);
		}
	}

	public static void save(ContentValues values, String key, Long[] value) {
		if (value != null) {
			int n = value.length;

			ByteBuffer buf = ByteBuffer.allocate(n * 8);

			// Unboxing throws NullPointerException for a null element.
			for (long l : value) {
				buf.putLong(l);
			}

			byte[] bytes = buf.array();
			values.put(key, bytes);

		} else {
			values.putNull(key);
		}
	}

	public static void save(ContentValues values, String key, List<Long> value) {
		if (value != null) {
			Long[] ar = null;
			// An empty list leaves ar null, so it is stored as NULL and loadLongList returns null
			// rather than an empty list.
			if (value.size() > 0) {
				ar = new Long[value.size()];
			}

			for (int i = 0; i < value.size(); ++i) {
				ar[i] = value.get(i);
			}
			save(values, key, ar);
		} else {
			values.putNull(key);
		}
	}

}
