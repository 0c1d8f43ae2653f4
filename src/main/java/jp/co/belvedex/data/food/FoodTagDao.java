/*
 * Creates FoodTag objects for the generic DAO and adds photo_id IS NOT NULL to each query it runs,
 * so tags without a photo stay out of the results.
 */
package jp.co.belvedex.data.food;

import jp.co.belvedex.sqlite.AbstractDao;
import jp.co.belvedex.sqlite.AbstractOpenHelper;
import jp.co.belvedex.sqlite.QueryBuilder;

public class FoodTagDao extends AbstractDao<FoodTag>{
	public FoodTagDao(AbstractOpenHelper h) {
		super(h);
	}

	@Override
	protected FoodTag instanciateObject()
	{
		return new FoodTag();
	}

	@Override
	protected void willExecuteQuery(QueryBuilder query)
	{
		query.addWhere("FoodTag.photo_id IS NOT NULL");
	}

	@Override
	protected Class<FoodTag> getObjectClass()
	{
		return FoodTag.class;
	}
}
