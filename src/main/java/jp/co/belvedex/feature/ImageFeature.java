/*
 * Stores one image feature vector as a row of a two-column SQLite table and ranks stored vectors
 * against a query vector. values() packs the float array into a BLOB and refresh() unpacks it,
 * using either a big-endian bit layout or Java object serialization as chosen by
 * USE_BIT_CONVERSION. getFeatureRanks loads each requested row through the DAO, scores it with the
 * native comparison in ColorSPMFeature and sorts the results by descending score.
 */
package jp.co.belvedex.feature;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Pair;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import jp.co.belvedex.sqlite.AbstractDao;
import jp.co.belvedex.sqlite.AbstractRecord;
import jp.co.belvedex.sqlite.MyContentValues;

public class ImageFeature extends AbstractRecord<ImageFeature> {
	private static final boolean LOG = false;
	private static final boolean ENABLE_LOG = false;
	
	public static final int CURRENT_FEATURE_VERSION = 1;
	
	public static final String SCHEMA = "( _id INTEGER PRIMARY KEY AUTOINCREMENT, data BLOB )";
	/**
	 * Column 1 of the schema is data; column 0 is _id, which refresh checks against the row ID.
	 */
	private static final int COLUMN_INDEX_DATA = 1;
	
	private static final boolean USE_BIT_CONVERSION = true;

	private float[] data;
	
	public float[] getData() {
		return data;
	}
	
	public void setData(float[] data) {
		 this.data = data;
	}
	
	@Override
	public ContentValues values() {
		MyContentValues vals = new MyContentValues();
		byte[] bytes = null;
		if(data != null) {
			if(USE_BIT_CONVERSION) {
				bytes = convertDataToByteArrayViaBits();
			} else {
				bytes = convertDataToByteArray();
			}
		}
		// A null array stores a null BLOB, and refresh then leaves data as it is.
		vals.put("data", bytes);
		return vals.getValues();
	}

	private byte[] convertDataToByteArrayViaBits() {
		int L = data.length;
		// Each float takes four bytes, most significant first; for example 1.0f, whose bits are
		// 0x3F800000, is written as 3F 80 00 00.
		byte[] bytes = new byte[L * 4];
		
		for(int i = 0 ; i < L ; i++) {
			int bits = Float.floatToIntBits(data[i]);
			bytes[i * 4] = (byte) (bits >> 24);
			bytes[i * 4 + 1] = (byte) (bits >> 16);
			bytes[i * 4 + 2] = (byte) (bits >> 8);
			bytes[i * 4 + 3] = (byte) (bits);
		}
		
		return bytes;
	}

	private void loadByteDataViaBits(byte[] bytes) {
		// Integer division drops any trailing bytes when the BLOB length is not a multiple of
		// four.
		int L = bytes.length / 4;
		float[] data = new float[L];
		
		// 4bytes ずつ読み込んでビット操作したうえで変換
		for(int i = 0; i < L ; i++) {
			// Each mask removes the sign extension of Java's signed bytes; for example byte 0x80
			// widens to 0xFFFFFF80, and masking with 0xFF keeps only 0x80.
			int bit_0_7 = (bytes[i * 4] << 24) & 0xFF000000;
			int bit_8_15 = (bytes[i * 4 + 1] << 16) & 0x00FF0000;
			int bit_16_23 = (bytes[i * 4 + 2] << 8) & 0x0000FF00;
			int bit_24_31 = (bytes[i * 4 + 3]) & 0x000000FF;
			
			int bits = bit_0_7 | bit_8_15 | bit_16_23 | bit_24_31;
			data[i] = Float.intBitsToFloat(bits);
		}
		
		this.data = data;
	}

	private byte[] convertDataToByteArray() {
		byte[] result = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ObjectOutputStream oos = null;
		try {
			oos = new ObjectOutputStream(baos);
			oos.writeObject(data);
			// If writing fails, result stays null and the row stores a null BLOB.
			result = baos.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if(oos != null) {
				try {
					oos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			try {
				baos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	private void loadByteData(byte[] bytes) {
		ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
		ObjectInputStream ois = null;
		try {
			ois = new ObjectInputStream(bais);
			// An IOException only prints a stack trace and leaves data unchanged, while a
			// ClassNotFoundException is rethrown unchecked.
			data = (float[]) ois.readObject();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		} finally {
			if(ois != null) {
				try {
					ois.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			try {
				bais.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static float[] calculateFeatureVector(byte[] imageData) {
		return ColorSPMFeature.generateFeatureVector(imageData);
	}
	
	public static final float calculateFeatureScore(float[] u, float[] v) {
		return ColorSPMFeature.compareFeaturePair(u, v);
	}
	
	/**
	 * IDs whose row is missing or holds no data are skipped, so the list can be shorter than
	 * inputFeatureIDs.
	 */
	public static List<Pair<Long, Float>> getFeatureRanks(float[] inputFeature, Set<Long> inputFeatureIDs, AbstractDao<ImageFeature> dao) {
		List<Pair<Long, Float>> scores = new ArrayList<Pair<Long,Float>>();
		for (Long featureID : inputFeatureIDs) {
			ImageFeature f = dao.getObjectWithRowID(featureID);
			if (f != null && f.getData() != null) {
				float[] feature = f.getData();
				float score = calculateFeatureScore(inputFeature, feature);
				// Float.compareTo orders NaN above every number, so without this substitution a
				// NaN score would sort to the top.
				if (Float.isNaN(score)) {
					// NaNは最低スコアとして扱う
					score = -Float.MAX_VALUE;
				}
				scores.add(new Pair<Long, Float>(featureID, score));
			}
		}
		Collections.sort(scores, new Comparator<Pair<Long, Float>>() {
			@Override public int compare(Pair<Long, Float> lhs, Pair<Long, Float> rhs) {
				Float m = lhs.second;
				Float n = rhs.second;
				// Negating compareTo sorts the highest score first; for example scores 0.2 and 0.9
				// come out as 0.9, 0.2. Null scores go last, and because m == n compares
				// references, equal values reach compareTo, which returns 0.
				return m == n ? 0 : m == null ? 1 : n == null ? -1 : m.compareTo(n) * -1;
			}
		});
		return scores;
	}

	@Override
	public void refresh(Cursor c) {
		// The cursor's first column must equal this record's row ID; a mismatch throws instead of
		// loading another row's data.
		if(!getRowID().equals(c.getLong(0))) throw new RuntimeException();
		byte[] bytes = c.getBlob(COLUMN_INDEX_DATA);
		if(bytes != null) {
			if(USE_BIT_CONVERSION) {
				loadByteDataViaBits(bytes);
			} else {
				loadByteData(bytes);
			}
		}
	}
	
	@Override
	public void refreshRelations(Cursor c) {
		// なし
	}
}
