/*
 * Defines measurement units for menu amounts: each unit has a numeric code, a UnitType and a
 * string-resource label. On the first call that passes a Context, prepare fills a static reverse
 * code lookup and a code-to-label cache, and these are kept for the life of the process.
 * Formatting uses the type's preset label when the amount matches a preset within 0.002. Otherwise
 * it prints the amount times the type's factor with one decimal. The unit label is then appended.
 */
package jp.co.belvedex.data.menu;

import android.content.Context;
import android.util.SparseArray;

import com.example.remoteobject.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public enum Unit {
	WEIGHT_GRAM			(100, UnitType.GRAM, R.string.unit_weight_gram),			// e.g. 100g, 50g
	VOLUME_MILLILITTER	(200, UnitType.MILLI_LITTER, R.string.unit_volume_milli_litter),// e.g. 200ml, 50ml
	PORTION_SERVING		(300, UnitType.PORTION, R.string.unit_portion_serving),	// e.g. 1/3人前, 1人前, 1.5人前
	PORTION_CUP			(701, UnitType.PORTION, R.string.unit_portion_cup),		// e.g. 1コップ, 1/2杯
	PORTION_CAN			(1100, UnitType.PORTION, R.string.unit_portion_can),		// e.g. 1缶, 1/2缶
	PORTION_PACKET		(1300, UnitType.PORTION, R.string.unit_portion_packet),	// e.g. 1パック, 1/2パック
	PORTION_BUNCH		(1700, UnitType.PORTION, R.string.unit_portion_bunch),	// e.g. 1束, 1/2束
	
	// e.g. 1個, 1本, 2輪, 2玉, 1房
	COUNT_EACH   (400, UnitType.COUNT, R.string.unit_count_each),	// e.g. 1個, 1切
	COUNT_PIECE  (1400, UnitType.COUNT, R.string.unit_count_piece),
	COUNT_CUP  (700, UnitType.COUNT, R.string.unit_count_cup),
	COUNT_STICK  (500, UnitType.COUNT, R.string.unit_count_stick),
	COUNT_CUT  (600, UnitType.COUNT, R.string.unit_count_cut),
	COUNT_SHEET  (800, UnitType.COUNT, R.string.unit_count_sheet), 
	COUNT_LOAF  (900, UnitType.COUNT, R.string.unit_count_loaf),
	COUNT_GO  (1000, UnitType.COUNT, R.string.unit_count_go),
	COUNT_BAG  (1500, UnitType.COUNT, R.string.unit_count_bag),
	COUNT_SHELL  (1600, UnitType.COUNT, R.string.unit_count_shell),
	COUNT_GRAIN (1200, UnitType.COUNT, R.string.unit_count_grain),
	COUNT_SPOONFUL (702, UnitType.COUNT, R.string.unit_count_spoonful);

	/**
	 * Stays null until prepare runs, and its being non-null is the only sign that both maps are
	 * filled.
	 */
	private static SparseArray<Unit> reverseMap;
	/**
	 * Labels are resolved once from the Context given to the first prepare call, because later
	 * calls return early.
	 */
	private final static SparseArray<String> codeLabelMap;
	public final int code;
	public final UnitType type;
	private final int labelID;
	
	static {
		reverseMap = null;
		codeLabelMap = new SparseArray<String>();
	}

	/**
	 * Codes must stay unique: prepare keys both SparseArrays by code, so a repeated code would
	 * replace an earlier unit's entry.
	 */
	private Unit(int c, UnitType t, int id) {
		code = c;
		type = t;
		labelID = id;
	}

	public String getHumanReadableUnit(Context c) {
		prepare(c);
		return codeLabelMap.get(code);
	}

	/**
	 * Example: PORTION_SERVING with 0.5 gives "1/2" plus the label. GRAM with 2.5 gives "250", and
	 * GRAM with 1.2 gives "120.0". The number uses the default locale, so the decimal separator
	 * may be a comma.
	 */
	public String getHumanReadableString(Context c, float amount) {
		String valueString;
		prepare(c);

		LabelValuePair pair = type.exactLabelValuePair(amount);
		if (pair != null) {
			valueString = pair.label;
		} else {
			valueString = String.format(Locale.getDefault(), "%.1f", type.factor * amount);
		}
		return valueString + codeLabelMap.get(code);
	}

	private static synchronized void prepare(Context c) {
		if (reverseMap != null) return;

		reverseMap = new SparseArray<Unit>();
		codeLabelMap.clear();
		for (Unit unit : values()) {
			reverseMap.append(unit.code, unit);
			codeLabelMap.append(unit.code, c.getString(unit.labelID));
		}
	}

	/**
	 * factor scales the stored amount to the displayed number. For GRAM and MILLI_LITTER, an
	 * amount of 1.0 shows as 100.
	 */
	public enum UnitType {
		GRAM 				(1.0f, 100, new float[]{
				0.5f, 1.0f, 1.5f, 2, 2.5f, 3}),
		MILLI_LITTER		(1.0f, 100, new float[]{
				0.5f, 1.0f, 1.8f, 2, 2.5f, 3.34f, 3.5f, 5, 10}),

		PORTION				(1.0f, 1, new LabelValuePair[]{
  				new LabelValuePair(0.25f, "1/4"),
		  		new LabelValuePair(0.334f, "1/3"),
		  		new LabelValuePair(0.5f, "1/2"),
		  		new LabelValuePair(1f, "1"),
		  		new LabelValuePair(1.5f, "1.5"),
		  		new LabelValuePair(2f, "2")
		}),

		COUNT				(1.0f, 1, new LabelValuePair[]{
  				new LabelValuePair(0.125f, "1/8"),
  				new LabelValuePair(0.167f, "1/6"),
  				new LabelValuePair(0.25f, "1/4"),
		  		new LabelValuePair(0.334f, "1/3"),
		  		new LabelValuePair(0.5f, "1/2"),
		  		new LabelValuePair(1f, "1"),
		  		new LabelValuePair(1.5f, "1.5"),
		  		new LabelValuePair(2f, "2"),
		  		new LabelValuePair(3f, "3"),
		  		new LabelValuePair(4f, "4"),
		  		new LabelValuePair(5f, "5"),
		  		new LabelValuePair(6f, "6"),
		  		new LabelValuePair(7f, "7"),
		  		new LabelValuePair(8f, "8"),
		  		new LabelValuePair(9f, "9"),
		  		new LabelValuePair(10f, "10")
		});

		public final List<LabelValuePair> pairs;
		public final float defValue;
		public final int factor;

		UnitType(float def, int f, LabelValuePair[] pairList) {
			defValue = def;
			factor = f;
			List<LabelValuePair> list = new ArrayList<LabelValuePair>();
			for (LabelValuePair pair : pairList) {
				list.add(pair);
			}
			pairs = Collections.unmodifiableList(list);
		}

		/**
		 * Labels are f*x truncated to int, e.g. 2.5 with factor 100 gives "250" and 0.5 gives
		 * "50".
		 */
		UnitType(float def, int f, float[] pairPoints) {
			defValue = def;
			factor = f;
			List<LabelValuePair> list = new ArrayList<LabelValuePair>();
			for (float x : pairPoints) {
				list.add(new LabelValuePair(x, Integer.toString((int) (f * x))));
			}
			pairs = Collections.unmodifiableList(list);
		}

		/**
		 * Picks the pair with the smallest absolute difference, and a tie keeps the earlier pair
		 * because the comparison is strict. Example: for COUNT with 0.3, "1/3" (0.034 away) beats
		 * "1/4" (0.05 away).
		 */
		public LabelValuePair nearestLabelValuePair(float amount) {
			float distance = Float.MAX_VALUE;
			LabelValuePair pair = null;
			int index = 0;
			int n = pairs.size();

			for (int i = 0; i < n; i++) {
				pair = pairs.get(i);
				float d = Math.abs(amount - pair.value);
				if (d < distance) {
					distance = d;
					index = i;
				}
			}
			return pairs.get(index);
		}

		/**
		 * The 0.002 tolerance lets 0.333 match the 0.334 entry labelled "1/3". Returns the first
		 * match in list order, or null if none is close enough.
		 */
		public LabelValuePair exactLabelValuePair(float amount) {
			LabelValuePair pair = null;
			Iterator<LabelValuePair> iterator = pairs.iterator();
			while (iterator.hasNext()) {
				LabelValuePair p = iterator.next();
				if (Math.abs(amount - p.value) < 0.002f) {
					pair = p;
					break;
				}
			}
			return pair;
		}
	}

	public static class LabelValuePair {
		public final String label;
		public final float value;

		public LabelValuePair(float v, String l) {
			value = v;
			label = l;
		}
	}

	public static class Amount {
		public final LabelValuePair mPair;
		public final Unit mUnit;

		public Amount(Unit unit, LabelValuePair pair) {
			mUnit = unit;
			mPair = pair;
		}
	}
	
	/**
	 * Returns null for a code that no unit has.
	 */
	public static synchronized Unit getUnit(Context c, int unitCode) {
		Unit unit = null;
		prepare(c);
		unit = reverseMap.get(unitCode);
		return unit; 
	}
	
	/**
	 * Returns null if either argument is null or the code matches no unit.
	 */
	public static String getHumanReadableAmountString(Context c, Integer unitCode, Float amount) {
		if (unitCode == null || amount == null) return null;
		String amountString = null;
		Unit unit = getUnit(c, unitCode);
		if (unit != null) {
			amountString = unit.getHumanReadableString(c, amount);
		}
		return amountString;
	}
}
