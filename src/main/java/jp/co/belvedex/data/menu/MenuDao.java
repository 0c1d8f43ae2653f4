/*
 * Supplies the Menu DAO: loaded rows fill new Menu objects, and queries passed to willExecuteQuery
 * get an isDeleted = 0 condition that leaves out deleted menus.
 */
package jp.co.belvedex.data.menu;

import jp.co.belvedex.sqlite.AbstractDao;
import jp.co.belvedex.sqlite.AbstractOpenHelper;
import jp.co.belvedex.sqlite.QueryBuilder;

public class MenuDao extends AbstractDao<Menu> {

	public MenuDao(AbstractOpenHelper openHelper) {
		
		super(openHelper);
	}

	@Override
	protected Menu instanciateObject() {
		return new Menu();
	}

	@Override
	protected void willExecuteQuery(QueryBuilder builder) {
		
		builder.addWhere("Menu.isDeleted = 0");
	}
	
	@Override
	protected Class<Menu> getObjectClass() {
		
		return Menu.class;
	}
}
