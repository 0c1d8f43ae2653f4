/*
 * Automates state handling for an activity through annotations on subclass fields, checking each
 * class between the runtime class and this one. onCreate first copies intent extras into
 * @RestoreField fields, then collects RestorableField entries through addRestorableFields, and on
 * re-creation writes each saved value back before onFieldsRestored runs. onSaveInstanceState walks
 * the same list to write values out. setContentView fills @LoadView fields with views once a
 * layout is set.
 */
package jp.co.belvedex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.belvedex.annotation.AutoLoad;
import jp.co.belvedex.annotation.AutoRestore;
import jp.co.belvedex.annotation.LoadView;
import jp.co.belvedex.annotation.RestoreField;

public class RestorableActivity extends FragmentActivity {
	/**
	 * Sentinel that must head the field list; both loops skip it by identity, so its class and
	 * name are never looked up reflectively.
	 */
	private static final RestorableField origin = new RestorableField(RestorableActivity.class, "origin");
	/**
	 * Set only by the base onFieldsRestored; onCreate checks it afterwards to prove an override
	 * chained to super.
	 */
	private boolean mRestored = false;
	/**
	 * Built once in onCreate and read by onSaveInstanceState, so both walk the entries in the same
	 * order.
	 */
	private List<RestorableField> restorableFields;

	/**
	 * Overrides must call super before adding their own entries, because onCreate throws unless
	 * element 0 is origin.
	 */
	protected void addRestorableFields(List<RestorableField> fields) {
		fields.add(origin);
		registerAnnotatedFields(fields);
	}

	protected void onFieldsRestored() {
		mRestored = true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Extras are applied before saved state, so on re-creation a field present in both ends up
		// with the saved value.
		Intent intent = getIntent();
		if (intent != null) {
			Bundle extra = intent.getExtras();
			if (extra != null) {
				loadAnnotatedExtras(extra);
			}
		}

		List<RestorableField> fields = new ArrayList<RestorableField>();
		addRestorableFields(fields);

		if (fields.size() == 0 || fields.get(0) != origin) {
			throw new RuntimeException();
		}

		restorableFields = Collections.unmodifiableList(fields);

		// Restoring and the onFieldsRestored callback happen only on re-creation, not on first
		// launch.
		if (savedInstanceState != null) {
			try {
				for (RestorableField field : restorableFields) {
					if (field == origin) {
						continue;
					} else {
						// Looked up on the recorded declaring class rather than getClass(), so
						// private fields of superclasses are found.
						Field f = field.clazz.getDeclaredField(field.name);
						f.setAccessible(true);
						field.restore(this, f, savedInstanceState);
					}
				}
			}
			catch (Exception e) {
				throw new RuntimeException(e);
			}

			onFieldsRestored();
			if (!mRestored) {
				throw new RuntimeException("super.onFieldsRestored() was not called in " + getClass().toString());
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		try {
			for (RestorableField field : restorableFields) {
				if (field == origin) {
					continue;
				} else {
					Field f = field.clazz.getDeclaredField(field.name);
					f.setAccessible(true);
					field.save(this, f, outState);
				}
			}
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);

		// Runs after inflation so findViewById can see the new layout; each further setContentView
		// rebinds the fields.
		loadAnnotatedFields();
	}

	protected final void log(String s) {
	}

	protected final boolean autoLoad(Class<?> cl) {
		AutoLoad a = cl.getAnnotation(AutoLoad.class);
		// A class without the annotation counts as false.
		return a != null ? a.value() : false;
	}

	protected final boolean autoRestore(Class<?> cl) {
		AutoRestore a = cl.getAnnotation(AutoRestore.class);
		return a != null ? a.value() : false;
	}

	protected final void loadAnnotatedExtras(Bundle extra) {
		Class<?> cl = getClass();
		// Each class up to but excluding RestorableActivity is checked on its own; the loop never
		// runs when the runtime class is RestorableActivity itself.
		while (cl != RestorableActivity.class) {
			if (autoRestore(cl)) {
				loadAnnotatedExtras(extra, cl);
			}
			cl = cl.getSuperclass();
		}
	}

	private final void loadAnnotatedExtras(Bundle extra, Class<?> cl) {
		Field[] decFields = cl.getDeclaredFields();
		try {
			for (Field f : decFields) {
				RestoreField a = f.getAnnotation(RestoreField.class);
				if (a != null) {
					// Extras use the annotation's extraKey, while saved-state keys come from the
					// field name.
					String key = a.extraKey();
					// A missing key yields null: an object field is set to null, a primitive one
					// keeps its value.
					Object value = extra.get(key);
					if (value == null && f.getType().isPrimitive()) continue;
					f.setAccessible(true);
					f.set(this, value);
				}
			}
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	protected final void registerAnnotatedFields(List<RestorableField> fields) {
		Class<?> cl = getClass();
		while (cl != RestorableActivity.class) {
			if (autoRestore(cl)) {
				registerAnnotatedFields(fields, cl);
			}
			cl = cl.getSuperclass();
		}
	}

	private final void registerAnnotatedFields(List<RestorableField> fields, Class<?> cl) {
		Field[] decFields = cl.getDeclaredFields();
		try {
			for (Field f : decFields) {
				RestoreField a = f.getAnnotation(RestoreField.class);
				if (a != null) {
					String key = f.getName();
					fields.add(RestorableField.createField(cl, key, a.value()));
				}
			}
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	protected final void loadAnnotatedFields() {
		Class<?> cl = getClass();
		while (cl != RestorableActivity.class) {
			if (autoLoad(cl)) {
				loadAnnotatedFields(cl);
			}
			cl = cl.getSuperclass();
		}
	}

	private final void loadAnnotatedFields(Class<?> cl) {
		Field[] fields = cl.getDeclaredFields();
		for (Field f : fields) {
			try {
				LoadView a = f.getAnnotation(LoadView.class);
				// Final fields are skipped; an id not in the layout gives null from findViewById.
				boolean isFinal = (f.getModifiers() & Modifier.FINAL) != 0;
				if (!isFinal && a != null) {
					View v = findViewById(a.value());
					try {
						f.setAccessible(true);
						f.set(this, v);
					}
					catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
			}
			catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}
}
