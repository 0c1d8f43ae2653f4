/*
 * Binds the generic DAO to Location, giving it the empty instance to fill from rows and the class
 * it handles.
 */
package jp.co.belvedex.remote;

import jp.co.belvedex.sqlite.AbstractDao;
import jp.co.belvedex.sqlite.AbstractOpenHelper;

public class LocationDao extends AbstractDao<Location> {
	public LocationDao(AbstractOpenHelper h) {
		super(h);
	}

	@Override
	public Location instanciateObject() {
		return new Location();
	}
	@Override
	protected Class<Location> getObjectClass() {
		return Location.class;
	}

}
