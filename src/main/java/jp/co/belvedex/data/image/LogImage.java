/*
 * Database record for an image row whose bytes live in a file, with the table storing the file
 * path and EXIF orientation. setData holds new bytes in memory. values(), which builds the column
 * values, first saves them under cal_data/<table name>/ and drops the in-memory copy. After that,
 * getData and readDataAtOnce read from the file, and deletionCommited removes the file together
 * with the row.
 */
package jp.co.belvedex.data.image;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.ExifInterface;

import jp.co.belvedex.sqlite.AbstractDao;
import jp.co.belvedex.sqlite.AbstractOpenHelper;
import jp.co.belvedex.sqlite.AbstractRecord;
import jp.co.belvedex.sqlite.MyContentValues;

/**
 * Log画像(時系列で紐付く画像)Modelクラス
 *
 */
public class LogImage extends AbstractRecord<LogImage> {

  private static final boolean ENABLE_LOG = true;
  private static final boolean LOG = false && ENABLE_LOG;

  /**
   * Column order must match the index constants and refresh, which reads _id at 0, dataFilePath at
   * 1 and orientation at 2.
   */
  static final public String SCHEMA = "( "
          + "_id INTEGER PRIMARY KEY AUTOINCREMENT, " + "dataFilePath TEXT, "
          + "orientation INTEGER " + ")";

  private static final int COLUMN_INDEX_DATA = 1;

  private static final int COLUMN_INDEX_ORIENTATION = 2;

  private byte[] data = null;

  private String dataFilePath = null;

  private Integer orientation = null;

  public String getFilePath() {
    return dataFilePath;
  }

  public Integer getOrientation() {
    return orientation;
  }

  /**
   * Compares by reference, so passing the same array again does nothing. New bytes clear the path
   * so that the next values() writes a new file. Orientation is taken from the bytes only when a
   * DAO is attached; otherwise saveData reads it from the file if it is still unset.
   */
  final public void setData(byte[] aData) {
    if (aData != data) {
      data = aData;
      dataFilePath = null;
      AbstractDao<LogImage> dao = getDao();
      if (dao != null) {
        orientation = ByteArrayUtils.getExifOrientationFromByteData(dao.getHelper().getAppContext(), aData);
      }
    }
  }

  final public byte[] getData() {
    byte[] imageData;
    if (data == null && dataFilePath != null) {
      // read from the file without keeping it in memory
      imageData = ByteArrayUtils.getByteData(dataFilePath);
    } else {
      imageData = data;
    }
    return imageData;
  }

  /**
   * True when nothing is on disk or the bytes are also in memory. False only when reading would
   * have to hit the file.
   */
  final public boolean dataAlreadyLoaded() {
    return dataFilePath == null
      || (dataFilePath != null && data != null);
  }

  /**
   * Returns 0 when no file path is set, even if bytes are in memory. With bytes in memory it
   * copies as many as fit but returns the full length: 10 bytes into a 4-byte buffer copies 4 and
   * returns 10.
   */
  final public int readDataAtOnce(byte[] byteData) {
    int length = 0;
    if (dataFilePath != null) {
      if (data == null) {
        length = ByteArrayUtils.getByteDataAtOnce(dataFilePath, byteData);
      } else {
        for (int i=0;i<data.length;i++) {
          if (i < byteData.length) {
            byteData[i] = data[i];
          } else {
            break;
          }
        }
        length = data.length;
      }
    }
    return length;
  }

  /**
   * Needs an attached DAO. If the write fails, the bytes stay in memory and dataFilePath keeps its
   * value, so the data is not lost.
   */
  synchronized private void saveData() {
    if (data != null) {
      Context context = getDao().getHelper().getAppContext();
      String path = ByteArrayUtils.saveByteData(context, data, tableName(), ".dat");
      if (path != null && path.length() > 0) {
        dataFilePath = path;
        data = null;

        if (orientation == null) {
          orientation = BitmapUtils.getImageOrientation(dataFilePath, ExifInterface.ORIENTATION_NORMAL);
        }
      }
    }
  }

  public static void deleteAllDataFiles(Context context) {
    ByteArrayUtils.deleteImageDir(context);
  }

  @Override
  protected void deletionCommited(AbstractOpenHelper helper) {
    if (dataFilePath != null) {
      ByteArrayUtils.deleteImageFile(helper.getAppContext(), dataFilePath);
    }
  }

  @Override
  public void refresh(Cursor c) {
    // Rejects a cursor positioned on another row. In-memory bytes are dropped only when the stored
    // path is set and differs from the current one.
    if (!getRowID().equals(c.getLong(0))) {
      throw new RuntimeException();
    }
    String aDataFilePath = c.getString(COLUMN_INDEX_DATA);
    if (aDataFilePath != null && !aDataFilePath.equals(dataFilePath)) {
      data = null;
    }
    dataFilePath = aDataFilePath;
    orientation = getInteger(c, COLUMN_INDEX_ORIENTATION);
  }

  @Override
  public void refreshRelations(Cursor c) {
  }

  @Override
  public ContentValues values() {
    // Saving first makes the stored path point at the bytes just written.
    saveData();

    MyContentValues values = new MyContentValues();
    values.put("dataFilePath", dataFilePath);
    values.put("orientation", orientation);
    return values.getValues();
  }

}
