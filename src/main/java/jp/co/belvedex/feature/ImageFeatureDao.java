/*
 * Binds the generic DAO to ImageFeature by supplying blank instances and the record class, passing
 * 0 with the open helper.
 */
package jp.co.belvedex.feature;

import jp.co.belvedex.sqlite.AbstractDao;
import jp.co.belvedex.sqlite.AbstractOpenHelper;

public class ImageFeatureDao extends AbstractDao<ImageFeature>{

	public ImageFeatureDao(AbstractOpenHelper h) {
		super(h, 0);
	}

	@Override
	protected ImageFeature instanciateObject() {
		return new ImageFeature();
	}

	@Override
	protected Class<ImageFeature> getObjectClass() {
		return ImageFeature.class;
	}
}
