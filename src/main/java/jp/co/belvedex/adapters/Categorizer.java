/*
 * Groups cursor rows into sections. getSectionSet reads every row into an object with getObject,
 * buckets the objects by the string from getSectionKey, then passes each bucket to createSection.
 * The result is a HashSet, so the order of the sections is not kept.
 */
package jp.co.belvedex.adapters;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class Categorizer<T> {
    public static <T> Set<Section<T>> getSectionSet(Cursor c, Categorizer<T> sc) {
        if ((c == null) || c.isClosed() || (sc == null)) { throw new IllegalArgumentException(); }

        // HashMap accepts a null key, so objects whose key is null still form one bucket of their
        // own.
        final Map<String, ArrayList<T>> listMap = new HashMap<String, ArrayList<T>>();
        // The walk always starts from the first row, whatever the cursor's earlier position. A
        // cursor with no rows yields an empty set.
        for (boolean hasRow = c.moveToFirst(); hasRow; hasRow = c.moveToNext()) {
            final T object = sc.getObject(c);
            final String key = sc.getSectionKey(object);
            ArrayList<T> list = listMap.get(key);
            if (list == null) {
                list = new ArrayList<T>();
                listMap.put(key, list);
            }
            list.add(object);
        }
        final Set<Section<T>> sections = new HashSet<Section<T>>();
        for (List<T> list : listMap.values()) {
            final Section<T> section = sc.createSection(list);
            sections.add(section);
        }
        return sections;
    }

    public abstract T getObject(Cursor c);
    public abstract String getSectionKey(T object);
    public abstract Section<T> createSection(List<T> list);
}
