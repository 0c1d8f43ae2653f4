/*
 * Binds the generic DAO to RawData, creating empty instances through the package-private
 * constructor for loading rows.
 */
package jp.co.belvedex.remote;

import jp.co.belvedex.sqlite.AbstractDao;
import jp.co.belvedex.sqlite.AbstractOpenHelper;

public class RawDataDao extends AbstractDao<RawData> {
    public RawDataDao(AbstractOpenHelper h) {
            super(h);
    }

    @Override
    public RawData instanciateObject() {
            return new RawData();
    }

    @Override
    protected Class<RawData> getObjectClass() {
            return RawData.class;
    }
}
