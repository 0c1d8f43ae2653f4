/*
 * Stores only row ids and a title for each section and fetches each record from the DAO when it is
 * asked for. loadSections runs one query and reads the title column of each row. It starts a new
 * section whenever that value differs from the previous row's, so equal titles share a section
 * only if the query returns them next to each other.
 */
package jp.co.belvedex.adapters;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import jp.co.belvedex.sqlite.AbstractDao;
import jp.co.belvedex.sqlite.AbstractRecord;
import jp.co.belvedex.sqlite.QueryBuilder;

public class LazyLoadSection<T extends AbstractRecord<T>> implements Section<T> {
    private static final boolean LOG = false; 
    private static final boolean ENABLE_LOG = false;
    
	private final AbstractDao<T> mDao;
	private final ArrayList<Long> mIds;
	private final String mTitle;
	
	public LazyLoadSection(AbstractDao<T> dao, List<Long> ids, String title) {
		mDao = dao;
		// The ids are copied because loadSections clears and reuses its buffer after each section
		// is built.
		mIds = new ArrayList<Long>(ids);
		mTitle = title;
	}

	public int getCount() {
		return mIds.size();
	}

	public T getObjectAt(int index) {
		// Every call asks the DAO again; no record is cached here.
		return mDao.getObjectWithRowID(mIds.get(index));
	}

	public String getTitle() {
		return mTitle;
	}
	
	public static <T extends AbstractRecord<T>> List<LazyLoadSection<T>> loadSections(
			AbstractDao<T> dao, QueryBuilder query, int rowIdIdx,
			int sectionTitleColumnIdx) {
		List<LazyLoadSection<T>> sections = new ArrayList<LazyLoadSection<T>>();
		List<Long> currentSection = new ArrayList<Long>();
		String currentKey = null;
		boolean firstKey = true;
		final Cursor c = dao.query(query);
		try {
			for (boolean hasRow = c.moveToFirst(); hasRow; hasRow = c.moveToNext()) {
				final String key = c.getString(sectionTitleColumnIdx);
				// The first row only sets the key. Later rows close the open section when the key
				// changes, with null counted on either side: "a" then null, or null then "a", both
				// start a new section, while null then null does not.
				if(firstKey) {
					currentKey = key;
					firstKey = false;
				} else if ((currentKey != null) && (!currentKey.equals(key))
						|| (currentKey == null) && (key != null)) {
					LazyLoadSection<T> section = new LazyLoadSection<T>(dao,
							currentSection, currentKey);
					sections.add(section);
					currentSection.clear();
					currentKey = key;
				}
				currentSection.add(c.getLong(rowIdIdx));
			}
		} finally {
			// The cursor is closed even if reading a row throws.
			c.close();
		}
		// The last open section is added here. A query with no rows leaves the buffer empty and
		// returns an empty list.
		if (currentSection.size() > 0) {
			LazyLoadSection<T> section = new LazyLoadSection<T>(dao,
					currentSection, currentKey);
			sections.add(section);
		}
		return sections;
	}
}
