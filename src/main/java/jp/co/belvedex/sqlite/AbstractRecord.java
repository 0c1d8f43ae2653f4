/*
 * Base for one row of a table. It holds the row ID and owning DAO, reads columns through the
 * subclass refresh methods, and writes itself through insert, update and delete. Each write takes
 * the helper's lock through its DAO around the SQL statement, then reports to the DAO, which keeps
 * its identity map and the transaction manager in step. A null row ID means the record is not in
 * the table: insert sets it, and a successful delete clears it along with the DAO. The
 * synchronized methods share the record's monitor with the DAO's synchronized blocks on it, while
 * lockSelf uses a separate lock.
 */
package jp.co.belvedex.sqlite;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;

import java.util.Date;
import java.util.Locale;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

public abstract class AbstractRecord<T extends AbstractRecord<T>> {

	public  static final String COLUMN_NAME_ID = "_id";
	/**
	 * Column 0 must hold _id in any cursor given to setDao or AbstractDao.getObject.
	 */
	public  static final int COLUMN_INDEX_ID = 0;

	/** DBカラムのID */
	private volatile Long _id = null;
	private volatile AbstractDao<T> _dao = null;
	/**
	 * Set by turnIntoFault; the DAO reloads the record and clears the flag the next time it
	 * returns this object from its map.
	 */
	private volatile boolean _isFault = false;
	
	/**
	 * Separate from the object monitor used by the synchronized methods, so holding one does not
	 * block the other.
	 */
	private final Lock mLock = new ReentrantLock(false);
	
	/** このレコード専用のロックを獲得します。 */
	public final void lockSelf() {
		mLock.lock();
	}
	
	public final void unlockSelf() {
		mLock.unlock();
	}
	
	
	private static final boolean LOG = false;
	private static final boolean ENABLE_LOG = true;
	
	
	protected AbstractRecord() {
	}
	
	// ----------------------------------------------
	//  Accessor
	
	/** ロウIDを返します。 */
	public final Long getRowID() {
		return _id;
	}
	
	/** このレコードクラスが担当するDAOのオブジェクトを返します。 */
	public final AbstractDao<T> getDao() {
		return _dao;
	}
	
	/** データベースに実在する、もしくは最後に実在した.*/
	public final boolean isInserted() {
		return (_id != null);
	}
	
	/** レコードがフォルトの場合に、データベースから情報を再取得しなければ利用できません。 */
	public final boolean isFault() {
		return _isFault;
	}
	
	/** レコードクラスをフォルトにします。*/
	public final synchronized void turnIntoFault() {
		_isFault = true;
	}
	
	final synchronized void clearFault() {
		_isFault = false;
	}
	
	
	// ----------------------------------------------
	//  Initialize
	
	/**
	 * <p>DAOからだけ呼び出されます。
	 * DAOを設定し、カーソルの先頭カラムからロウIDを設定します。</p>
	 * @param dao このレコードを担当するDAO
	 * @param cursor レコードを指すカーソル
	 */
	final synchronized void setDao(AbstractDao<T> dao, Cursor cursor) {

		if (dao == null || cursor == null || cursor.isClosed()) {
			throw new IllegalArgumentException();
		}
				
		_dao = dao;
		_id = cursor.getLong(COLUMN_INDEX_ID);
	}
	
	
	// ----------------------------------------------
	//  Database CRUD
	
	public boolean insert(AbstractDao<T> dao) throws InterruptedException {
		return insert_(dao);
	}
	
	private final synchronized boolean insert_(AbstractDao<T> dao) throws InterruptedException {
		boolean r = false;
		
		// A record can be inserted only once; calling insert while a row ID is set throws
		// IllegalStateException.
		if (isInserted()) {
			throw new IllegalStateException();
		}
		
		_dao = dao;
		_dao.lockInterruptibly();
		
		try {
			willInsert(_dao);
				
			// insertOrThrow throws SQLException on a failed insert; the finally block still
			// releases the lock.
			long id = dao.getWritableDB().insertOrThrow(
					tableName(),
					null,
					values());
			
			if (id != -1) {
				_id = id;
				// Registering as just inserted puts the record in the DAO's maps and hands it to
				// the transaction manager. It throws if another live object already holds this row
				// ID.
				getDao().insertObjectToCache((T)this, true);
				r = true;
				// Runs while the database lock is still held, so work done here is inside the same
				// locked section.
				didInsert();
			} else {
				_dao = null;
			}
			
		} finally {
			_dao.unlock();
		}
		
		return r;
	}
	
	/** モデルクラスレコードのインサート処理が始まりそうです。 */
	protected void willInsert(AbstractDao<T> saveDao) throws InterruptedException {
	}
	
	/** モデルクラスレコードがインサートされました。ロウIDが設定済みです。 */
	protected void didInsert() throws InterruptedException {
	}
	
	public boolean update() throws InterruptedException {
		return update_();
	}
	
	private final synchronized boolean update_() throws InterruptedException {
		boolean r = false;
		
		// A record never inserted, or already deleted, makes update return false without touching
		// the database.
		if (isInserted()) {
			int num;
			_dao.lockInterruptibly();

			try {
				final String table = tableName();
				final String where = whereClause();
				final ContentValues vals = values();
				
				// whereClause limits the UPDATE to this row, e.g. "_id = 42"; num is the count of
				// rows changed.
				num = getDao().getWritableDB().update(table, vals, where, null);
			} finally {
				_dao.unlock();
			}
			
			// Zero rows changed, as when the row is gone, skips registration and didUpdate and
			// returns false.
			if (num > 0) {
				getDao().registerObjectAsModified(castToConcreteClass());
				didUpdate(_dao.isInTransaction());
				r = true;
				
			}
		}
		
		return r;
	}

	protected void didUpdate(boolean inTransaction) {
	}
	
	public final void registerAsRelationallyModified() {
		AbstractDao<T> dao = getDao();
		if (dao != null) {
			dao.registerObjectAsRelationallyModified(castToConcreteClass());
		}
	}
	
	public boolean delete() throws InterruptedException {
		return delete_();
	}
	
	
	private final synchronized boolean delete_() throws InterruptedException {
		boolean r = false;
		
		// Unlike update, deleting a record without a row ID throws rather than returning false.
		if (isInserted() == false) {
			throw new IllegalArgumentException();
		}
		
		final AbstractDao<T> dao = getDao();
		_dao.lockInterruptibly();
		int num;
		
		try {
			
			num = dao.getWritableDB().delete(tableName(), whereClause(), null);
			
		} finally {
			_dao.unlock();
		}
		
		if (num > 0) {
			r = true;
			didDelete();
			// deletionCommited fires only outside a transaction; inside one, only didDelete runs
			// here.
			if ( ! _dao.isInTransaction()) { deletionCommited(_dao.getHelper()); }
			// Removal must come before _id is cleared, because removeObjectFromCache looks the
			// record up by its row ID.
			dao.removeObjectFromCache((T)this);
			_id = null;
			_dao = null;

		}
		
		return r;
	}
	
	/**
	 * トランザクション外で削除された場合、削除後に呼び出されます。
	 * @param helper このレコードのデータベースヘルパー
	 */
	protected void deletionCommited(AbstractOpenHelper helper) {
		
	}
	
	
	
	protected void didDelete() throws InterruptedException {
	}

	
	// ----------------------------------------------
	//  Method
	
	public abstract void refresh(Cursor cursor);
	
	/**
	 * このレコードの関係（Relations）情報をカーソルから再取得し、情報を最新化してください。
	 * @param cursor
	 */
	public abstract void refreshRelations(Cursor cursor);
	
	public abstract ContentValues values();
	
	protected static String optString(JSONObject o, String key) {
		// Both a missing key and an explicit JSON null give null instead of a string.
		return (o.isNull(key) ? null: o.optString(key));
	}
	
	@SuppressLint("DefaultLocale")
	private final synchronized String whereClause() {
		// Locale.US keeps the number in ASCII digits whatever the default locale is.
		return (_id != null ? String.format(Locale.US, "_id = %d", _id) : null);
	}
    
    
	// ----------------------------------------------
	//  Cast
	
	/** このレコードオブジェクトを要求型クラスへキャストして返します。 */
	public T castToConcreteClass() {
		return (T) this;
	}
	
	/** このテーブルのテーブル名を返します。INSERT, DELETE, UPDATE の対象となります  */
	public String tableName() {
		return getClass().getSimpleName();
	}

	
	// ----------------------------------------------
	//  log
	
	protected final void log(String text) {
	}
	
	
	protected static String getString(Cursor c, int columnIndex) {
		return c.isNull(columnIndex) ? null : c.getString(columnIndex);
	}
	
	protected static Date getDate(Long v) {
		return (v != null ? new Date(v) : null);
	}
	
	protected static Date getDate(Cursor c, int columnIndex) {
		return (c.isNull(columnIndex) == false ? new Date(c.getLong(columnIndex)) : null);
	}
	
	protected static Integer getInteger(Cursor c, int columnIndex) {
		return (c.isNull(columnIndex) == false ? c.getInt(columnIndex) : null);
	}

	protected static Long getLong(Cursor c, int columnIndex) {
		return (c.isNull(columnIndex) == false ? c.getLong(columnIndex) : null);
	}
	
	protected static Float getFloat(Cursor c, int columnIndex) {
		return (c.isNull(columnIndex) == false ? c.getFloat(columnIndex) : null);
	}
	
	protected static Double getDouble(Cursor c, int columnIndex) {
		return (c.isNull(columnIndex) == false ? c.getDouble(columnIndex) : null);
	}
	
	protected static boolean getBoolean(Integer v) {
		// null and 0 read as false; any other value reads as true.
		return (v != null && v != 0);
	}
	
	protected static Long getTime(Date v) {
		return (v != null ? v.getTime() : null);
	}
	
	protected static Float getFloat(Double v) {
		return (v != null ? v.floatValue() : null);
	}
}
