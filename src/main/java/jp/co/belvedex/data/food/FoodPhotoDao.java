/*
 * Data access for FoodPhoto rows. It creates FoodPhoto instances for the base DAO and adds an
 * isDeleted = 0 condition to the queries it builds, so deleted photos are filtered out.
 */
package jp.co.belvedex.data.food;

import jp.co.belvedex.sqlite.AbstractDao;
import jp.co.belvedex.sqlite.AbstractOpenHelper;
import jp.co.belvedex.sqlite.QueryBuilder;

/**
 * 食事写真オブジェクトを扱うDao。削除済みのものを除くselectionが掛かっている
 */
public class FoodPhotoDao extends AbstractDao<FoodPhoto> {

	public FoodPhotoDao(AbstractOpenHelper h) {
		super(h, 500);
	}

	@Override
	protected FoodPhoto instanciateObject() {
		return new FoodPhoto();
	}

	@Override
	protected void willExecuteQuery(QueryBuilder builder) {
		// 削除済みではないということ
		builder.addWhere("FoodPhoto.isDeleted = 0");
	}

	@Override
	protected Class<FoodPhoto> getObjectClass() {
		return FoodPhoto.class;
	}
}
