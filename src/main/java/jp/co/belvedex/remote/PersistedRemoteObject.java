/*
 * Base record for objects fetched from a remote Location. It stores the location's row ID and
 * loads the Location itself on first request. Subclasses decide how a matching stored object is
 * found.
 */
package jp.co.belvedex.remote;

import android.database.Cursor;

import jp.co.belvedex.sqlite.AbstractDao;
import jp.co.belvedex.sqlite.AbstractRecord;
import jp.co.belvedex.sqlite.QueryBuilder;

public abstract class PersistedRemoteObject<T extends AbstractRecord<T>> extends AbstractRecord<T> implements RemoteObject {
	private Location location = null;
	private Long location_id = null;
	/**
	 * A different ID drops the cached Location, so the next getLocation loads the new one.
	 */
	protected final synchronized void setLocationID(Long id) {
		if (location_id != id) {
			location = null;
		}
		location_id = id;
	}
	public final synchronized Location getLocation() {
		if (location_id != null) {	// exists Location
			if (location == null) {
				final AbstractDao<Location> locationDao = getDao().getHelper().dao(Location.class);
				location = locationDao.getObjectWithRowID(location_id);
			}
		}
		return location;
	}
	@Override
	public final synchronized Long getLocationID() {
		return location_id;
	}
	protected abstract void setWhereToFindEquivalentObjectInDao(QueryBuilder q);

	/**
	 * Returns the first row matching the subclass's where clause, or null.
	 */
	public final T getEquivalentObjectInDao(AbstractDao<T> dao) {
		T product = null;

		QueryBuilder builder = new QueryBuilder();
		setWhereToFindEquivalentObjectInDao(builder);

		final Cursor c = dao.query(builder);
		if (c.moveToFirst()) {
			product = dao.getObject(c);
		}
		c.close();

		return product;
	}

	public abstract boolean insertedLocally();
	public abstract boolean modifiedLocally();
	public abstract boolean deletedLocally();
}
