/*
 * Connects LogImage to the generic DAO: the base class builds records through instanciateObject
 * and learns their type from getObjectClass.
 */
package jp.co.belvedex.data.image;

import jp.co.belvedex.sqlite.AbstractDao;
import jp.co.belvedex.sqlite.AbstractOpenHelper;

/**
 * Log画像(時系列で紐付く画像)のDaoクラス
 */
public class LogImageDao extends AbstractDao<LogImage> {

  public LogImageDao(AbstractOpenHelper h) {
    super(h, 500);
  }

  @Override
  protected LogImage instanciateObject() {
    return new LogImage();
  }

  @Override
  protected Class<LogImage> getObjectClass() {
    return LogImage.class;
  }

}
