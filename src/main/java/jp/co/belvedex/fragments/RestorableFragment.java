/*
 * Saves and restores fields by reflection. A subclass lists fields in addRestorableFields, calling
 * super first so that the shared origin marker stays at the head of the list. Classes marked
 * AutoRestore also get their RestoreField fields added automatically, and in onCreate those fields
 * are filled from the fragment arguments. onCreate then restores every listed field from saved
 * state and requires the onFieldsRestored super chain to have run, and onSaveInstanceState writes
 * the same list back out. In AutoLoad classes, fields marked LoadView are set to views found by id
 * in onViewCreated.
 */
package jp.co.belvedex.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.belvedex.activity.RestorableField;
import jp.co.belvedex.annotation.AutoLoad;
import jp.co.belvedex.annotation.AutoRestore;
import jp.co.belvedex.annotation.LoadView;
import jp.co.belvedex.annotation.RestoreField;

public class RestorableFragment extends Fragment {
	/**
	 * Marker entry. onCreate throws unless it is first in the list, so overrides must call super
	 * before adding their own fields. It is skipped when saving and restoring.
	 */
	private static final RestorableField origin = new RestorableField(RestorableFragment.class, "origin");
	private List<RestorableField> restorableFields;

    /**
     * Set only by the base onFieldsRestored; onCreate throws if it is still false after the call.
     */
    private boolean mRestored = false;
    
	protected void addRestorableFields(List<RestorableField> fields) { 
		fields.add(origin);
		registerAnnotatedFields(fields);
	}

	protected void onFieldsRestored() {
	    // check if super.onFieldsRestored() was called.
	    mRestored = true;
	}
	
	public RestorableFragment() { }
	
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		if (args != null) {
		    // Arguments are loaded first; field restoration runs afterwards and can overwrite
		    // these values on recreation.
		    loadAnnotatedArgs(args);
		}

	    List<RestorableField> fields = new ArrayList<RestorableField>();
	    addRestorableFields(fields);
	    // An empty list, or one not headed by origin, means super.addRestorableFields was skipped
	    // or called too late.
	    if (fields.size() == 0 || fields.get(0) != origin)
	        throw new RuntimeException();
	    
		// Kept unmodifiable; onSaveInstanceState iterates this same list, so saving depends on
		// onCreate having run.
		this.restorableFields = Collections.unmodifiableList(fields);
		
		if (savedInstanceState != null) {
			try {
				for(RestorableField field : restorableFields) {
					if (field != origin) {
						// The field is resolved on its declaring class, so private fields of
						// superclasses are found. Any reflection failure is rethrown unchecked.
						Field f = field.clazz.getDeclaredField(field.name);
						f.setAccessible(true);

						field.restore(this, f, savedInstanceState);
					}
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			
            // Runs only when there was saved state.
            onFieldsRestored();

            if (!mRestored)
                throw new RuntimeException("super.onFieldsRestored() was not called in " + getClass().toString());
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
        try {
            for(RestorableField field : restorableFields) {
                if (field != origin) {
                    Field f = field.clazz.getDeclaredField(field.name);
                    f.setAccessible(true);
                    field.save(this, f, outState);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// View fields are filled each time a view is created.
		loadAnnotatedFields(view);
	}

    /**
     * A class with no AutoRestore annotation counts as false.
     */
    protected final boolean autoRestore(Class<?> cl) {
        AutoRestore a = cl.getAnnotation(AutoRestore.class);

        return a != null ? a.value() : false;
    }
    
    protected final void registerAnnotatedFields(List<RestorableField> fields) {
        // Walks from the runtime class up to, but not including, RestorableFragment. Example: for
        // B extends A extends RestorableFragment, B is visited, then A.
        for(Class<?> cl = this.getClass(); cl != RestorableFragment.class; cl=cl.getSuperclass()) {
            if (autoRestore(cl))
                registerAnnotatedFields(fields, cl);
        }
    }

    private final void registerAnnotatedFields(List<RestorableField> fields, Class<?> cl) {
        Field[] decFields = cl.getDeclaredFields();
        
        try {
            for(Field f : decFields) {
                RestoreField a = f.getAnnotation(RestoreField.class);
                if (a != null) {
                    String key = f.getName();
                    
                    // The field's own name is the key, and the annotation's value is passed
                    // through to createField.
                    fields.add(RestorableField.createField(cl, key, a.value()));
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    protected final void loadAnnotatedFields(View root) {
        for(Class<?> cl = this.getClass(); cl != RestorableFragment.class; cl=cl.getSuperclass()) {
            if (autoLoad(cl))
                loadAnnotatedFields(root, cl);
        }
    }

    protected final boolean autoLoad(Class<?> cl) {
        AutoLoad a = cl.getAnnotation(AutoLoad.class);

        return a != null ? a.value() : false;
    }
    
    private final void loadAnnotatedFields(View root, Class<?> cl) {
        Field[] fields = cl.getDeclaredFields();
        
        try {
            for(Field f : fields) {
                LoadView a = f.getAnnotation(LoadView.class);
                // Final fields are skipped. If no view has the id, the field is set to null.
                if (!Modifier.isFinal(f.getModifiers()) && a != null) {
                    View v = root.findViewById(a.value());
                    f.setAccessible(true);
                    f.set(this, v);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Argument loading is gated by AutoRestore, not AutoLoad.
     */
    protected final void loadAnnotatedArgs(Bundle extra) {
        for(Class<?> cl = this.getClass(); cl != RestorableFragment.class; cl=cl.getSuperclass()) {
            if (autoRestore(cl))
                loadAnnotatedArgs(extra, cl);
        }
    }

    private final void loadAnnotatedArgs(Bundle extra, Class<?> cl) {
        Field[] decFields = cl.getDeclaredFields();
        
        try {
            for(Field f : decFields) {
                RestoreField a = f.getAnnotation(RestoreField.class);
                if (a != null) {
                    // Arguments are matched by extraKey. An absent key yields null: an object
                    // field is set to null, a primitive one keeps its value.
                    String key = a.extraKey();
                    Object value = extra.get(key);
                    if (value == null && f.getType().isPrimitive()) continue;
                    
                    f.setAccessible(true);
                    f.set(this, value);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    protected final void log(String s) {
    }
}
