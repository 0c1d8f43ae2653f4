/*
 * Maps one record class onto one SQLite table and keeps at most one live record object per row ID,
 * so every lookup of a row returns the same instance. Rows come in through getObject and
 * getObjectWithRowID. These check the weak-reference map first; on a miss they build a record by
 * reflection, fill it from the cursor and register it. insertObjectToCache rejects a second live
 * object for the same row ID. Locking and transactions are delegated to the AbstractOpenHelper,
 * whose TransactionManager is handed inserted and modified records. Subclasses supply the record
 * class and may hook queries, truncation and per-version upgrades.
 */
package jp.co.belvedex.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.LruCache;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public abstract class AbstractDao<T extends AbstractRecord<T>> {
	
	private static final int DEFAULT_CACHE_SIZE = 300;
	private final AbstractOpenHelper helper;
	/**
	 * Holds strong references to recently registered records, so up to the given number stay
	 * reachable when the weak map alone would let them be collected. It is null when the DAO is
	 * built with a cache size of zero or less, and every use checks for that.
	 */
	private final LruCache<Long, T> cache;
	
	// ロウIDごとにレコードオブジェクトを弱参照で保持する
	private final Map<Long, WeakReference<T>> objects = new ConcurrentHashMap<Long, WeakReference<T>>();
	
	private static boolean LOG = false;
	private static boolean ENABLE_LOG = false;
	
	public AbstractDao(AbstractOpenHelper openHelper) {
		if (openHelper == null) { throw new IllegalArgumentException(); }
		helper = openHelper;
		cache = new LruCache<Long, T>(DEFAULT_CACHE_SIZE);
	}
	
	public AbstractDao(AbstractOpenHelper openHelper, int cacheSize) {
		if (openHelper == null) { throw new IllegalArgumentException(); }
		helper = openHelper;
		// A size of zero or less turns the LRU off, leaving only the weak-reference map, so
		// records stay registered only as long as callers hold them.
		cache = (cacheSize > 0 ? new LruCache<Long, T>(cacheSize) : null);
	}
	
	
	// ----------------------------------------------
	//  Accessor
	
	/** SQLiteDatabaseオブジェクトを返します。 */
	protected final SQLiteDatabase getDB() {
		// 読み出し・書き込み 可能接続
		
		return helper.getReadableDatabase();
	}
	
	/** 書き込み可能SQLiteDatabaseインスタンスを返します。*/
	protected final SQLiteDatabase getWritableDB() {
		if (LOG) { Log.d("", "getWritableDatabase()"); }
		
		return helper.getWritableDatabase();
	}
	
	/** AbstractOpenHelperを返します。  */
	public final AbstractOpenHelper getHelper() {
		return helper;
	}
	
	/**
	 * データベースアクセスを排他制御します。
	 * 自身のスレッドが弱ロックを保持している場合は弱ロックを獲得します。
	 * @throws InterruptedException
	 */
	public final void lockInterruptibly() throws InterruptedException {
		// Goes through lockThreadSelectively: the thread recorded as weak holder reacquires
		// interruptibly, and any other thread takes the lock through lock().
		helper.lockThreadSelectively();
	}
	
	/*
	 * データベースアクセスを排他制御します。
	 */
	public final void lock() {
		helper.lock();
	}
	
	/**
	 * データベースアクセスをやめます。
	 */
	public final void unlock() {
		helper.unlock();
	}
	
	// ----------------------------------------------
	//  abstract
	
	/**
	 * このDAOが担当するレコードのクラスを返します。
	 * @return 担当するレコードクラスを返します。
	 */
	protected abstract Class<T> getObjectClass();
	
	
	// ----------------------------------------------
	//  Database Schema
	
	/** テーブル名を返します。 */
	public String getTableName() {
		// The table name is the record class's simple name, e.g. a class Note maps to table Note,
		// so renaming the class changes the table it reads.
		return getObjectClass().getSimpleName();
	}
	
	/** スキーマ定義文を返します。 */
	protected String getSchema() {
		Class<T> objectClass = getObjectClass();
		
		try {
			// The record class must declare a static String field named SCHEMA. It is read with a
			// null receiver, so an instance field fails, and any failure is rethrown as a
			// RuntimeException.
			Field field = objectClass.getDeclaredField("SCHEMA");
			field.setAccessible(true);
			String schema = (String) field.get(null);
			String tableName = getTableName();
			
			// The result is the table name followed by the column definition, e.g. "Note (_id
			// INTEGER PRIMARY KEY, title TEXT)", which the open helper prefixes with CREATE TABLE.
			return String.format("%s %s", tableName, schema);
			
		} catch (Exception e) {
			throw new RuntimeException(
					"cannot access to static field \"SCHEMA\" of record object class.",
					e);
		}
	}
	
	// ----------------------------------------------
	//  Instanciate
	
	/**
	 * <p>レコードクラスの新規インスタンスをリフレクションで生成します。</p>
	 * @return レコードクラスの新規インスタンス
	 */
	protected T instanciateObject() {
		
		try {
			Class<T> recordClass = getObjectClass();
			// Requires a no-argument constructor; setAccessible lets it be private. Record classes
			// without one need this method overridden.
			Constructor<T> cons = recordClass.getDeclaredConstructor();
			cons.setAccessible(true);
			
			return cons.newInstance();
			
		} catch (Exception e) {
			// Record class must implement a construnctor that can be instanciated by reflection.
			throw new RuntimeException(
					"cannot access to new RecordObjectClass(). override instanciateObject appropriately.",
					e);
		} 
	}
	
	/** 新規オブジェクトのインスタンス化 / 初期化 */
	private final T instanciateObject(Cursor c) {
		// Held on the objects map so that creation and registration form one step against other
		// threads doing the same lookup.
		synchronized (objects) {
			T object = instanciateObject();
			
			if (object != null) {
				// setDao must come first because it reads the row ID from column 0, and
				// insertObjectToCache keys on that ID.
				object.setDao(this, c);
				object.refresh(c);
				// Registering before refreshRelations means a lookup of this row ID made while
				// relations load finds this object instead of building a second one, which
				// insertObjectToCache would reject with a RuntimeException.
				insertObjectToCache(object, false);
				object.refreshRelations(c);
			}
			
			return object;
		}
	}
	
	// ----------------------------------------------
	//  Cache
	
	/**
	 * レコードオブジェクトをキャッシュへ挿入します。指定があればInsertedObjectとして登録します。
	 * @param object キャッシュへ挿入するオブジェクト
	 * @param objectJustBeenInserted 挿入操作によりキャッシュ挿入される場合、true
	 */
	final void insertObjectToCache(T object, boolean objectJustBeenInserted) {
		Long rowID = null;
		
		synchronized (objects) {
			synchronized (object) {
				// 同じロウIDの生存中オブジェクトがすでにキャッシュにある場合は例外
				rowID = object.getRowID();
				// A map entry whose referent was collected counts as free, so a row can be
				// registered again after its earlier object was garbage collected; the stale entry
				// is simply overwritten.
				if (objects.containsKey(rowID) && objects.get(rowID).get() != null) {
					throw new RuntimeException();
				}
				
				objects.put(rowID, new WeakReference<T>(object));
			}
		}
		
		if (cache != null) {
			synchronized (cache) {
				cache.put(rowID, object);
			}
		}
		
		// Only records created by an insert are handed to the transaction manager; rows loaded
		// from a cursor are not.
		if (objectJustBeenInserted) {
			TransactionManager ts = helper.getTransactionManager();
			ts.registerInsertedObject(object);
		}
	}
	
	final void removeObjectFromCache(T object) {
		Long rowID;
		synchronized (object) {
			// Read under the record's monitor, the same one its synchronized methods use, so the
			// ID matches the record's current state.
			rowID = object.getRowID();
		}
		objects.remove(rowID);
		if (cache != null) {
			synchronized (cache) {
				cache.remove(rowID);
			}
		}
	}
	
	// オブジェクトを変更済みとして登録
	final void registerObjectAsModified(T object) {
		synchronized (object) {
			TransactionManager ts = helper.getTransactionManager();
			ts.registerModifiedObject(object);
		}
	}
	
	final void registerObjectAsRelationallyModified(T object) {
		synchronized (object) {
			TransactionManager ts = helper.getTransactionManager();
			ts.registerRelationallyModifiedObject(object);
		}
	}
	
	
	// ----------------------------------------------
	//  Object
	
	public final T getObject(Cursor c) {
		// The row ID is read from column index 0, so any cursor passed in must have _id as its
		// first column.
		Long rowID = c.getLong(AbstractRecord.COLUMN_INDEX_ID);
		
		// Lookup and creation happen under one lock so two threads reading the same row cannot
		// both instantiate it.
		synchronized (objects) {
			T record = cachedObjectWithRowID(rowID);
			if (record == null) {
				record = instanciateObject(c);
			}
			
			return record;
		}
	}
	
	/**
	 * Returns null for a null ID, an ID never registered, or one whose object has been collected.
	 * A live object marked as fault is reloaded from the database before it is returned.
	 */
	protected T cachedObjectWithRowID(Long rowID) {
		if (rowID == null) { return null; }
		
		T e = null;
		
		synchronized (objects) {
			WeakReference<T> ref = objects.get(rowID);
			if (ref != null) {
				e = ref.get();
			}
			if (e != null) {
				synchronized (e) {
					if (e.isFault()) {
						// フォルトならデータベースから再取得する
						refreshObject(e);
						e.clearFault();
					}
				}
			}
		}
		
		return e;
	}
	
	public final T getObjectWithRowID(Long rowID) {
		T o = null;
		
		if (rowID != null) {
			synchronized (objects) {
				o = cachedObjectWithRowID(rowID);
				if (o == null) {
					String sql = String.format(Locale.US,
							"SELECT * FROM %s WHERE _id = %d;", getTableName(), rowID);
					
					// A miss in memory queries the table directly; if no row has that ID, the
					// method returns null.
					Cursor c = getDB().rawQuery(sql, null);
					
					if(c.moveToFirst()) {
						o = instanciateObject(c);
					}
					c.close();
				}
			}
		}
		
		return o;
	}
	
	
	// ----------------------------------------------
	//  Object Refresh
	
	/** レコードクラスの情報をデータベースから再取得します。 */
	public final void refreshObject(T object) {
		if (LOG) { Log.d(object.getClass().getSimpleName(), "refreshObject()"); }
		
		synchronized (object) {
			// A record without a row ID has nothing to reload, and a row that no longer exists
			// leaves the object unchanged.
			if (object.isInserted()) {
				String where = String.format(Locale.US,
						"SELECT * FROM %s WHERE _id = %d;", getTableName(), object.getRowID());
				Cursor c = getDB().rawQuery(where, null);
				
				if (c.moveToFirst()) {
					object.refresh(c);
					object.refreshRelations(c);
				}
				
				c.close();
			}
		}
	}
	
	public final void refreshObjectWithRowID(Long rowID) {
		synchronized (objects) {
			T e = cachedObjectWithRowID(rowID);
			if (e != null) {
				refreshObject(e);
			}
		}
	}
	
	/** 
	 * rowIDのレコードクラスをフォルトにします。
	 * @param rowID
	 */
	public final void turnIntoFaultObjectWithRowID(Long rowID) {
		synchronized (objects) {
			T e = cachedObjectWithRowID(rowID);
			if (e != null) {
				// The object is only marked; its data is reloaded the next time
				// cachedObjectWithRowID returns it.
				e.turnIntoFault();
			}
		}
	}
	
	// ----------------------------------------------
	//  Table Operation
	
	protected final void truncateTable() throws InterruptedException {
		// The hook runs before the caches are cleared and the rows deleted, so subclasses still
		// see the old objects.
		willTruncateTable();
		
		String truncate = null;
		
		synchronized (objects) {
			truncate = String.format("DELETE FROM %s;", getTableName());
			
			if (cache != null) {
				// Both maps are emptied before the DELETE, so later lookups cannot return objects
				// for the rows being removed.
				cache.evictAll();
			}
			objects.clear();
			
			// The objects monitor is taken before the database lock here. If the lock wait is
			// interrupted, the exception propagates before the try, so unlock is not reached.
			lockInterruptibly();
			try {
				AbstractOpenHelper helper = getHelper();
				SQLiteDatabase db = helper.getWritableDatabase();
				db.execSQL(truncate);	
			} finally {
				unlock();
			}
		}
	}
	
	/** テーブルの全データ削除の直前に呼び出されます。 */
	protected void willTruncateTable() {
	}
	
	
	// ----------------------------------------------
	//  Query
	
	public Cursor queryAllObjects() {
		QueryBuilder builder = new QueryBuilder();
		return query(builder);
	}
	
	public Cursor query(String whereClause) {
		return query(whereClause, false);
	}
	
	public Cursor query(String whereClause, boolean disableAutoQueryUpdate) {
		QueryBuilder builder = new QueryBuilder();
		builder.setWhere(whereClause);
		builder.setEnableAutoQueryUpdate( ! disableAutoQueryUpdate);
		return query(builder);
	}
	
	public Cursor query(QueryBuilder builder) {
		if (builder.getEnableAutoQueryUpdate()) {
			willExecuteQuery(builder);
		}
		
		String sql = builder.createQuerySql(getTableName());
		return getDB().rawQuery(sql, null);
	}
	
	/** メインスレッドでクエリとコールバックを実行し、完了まで待ちます。 */
	public boolean queryOnMainThread(final QueryBuilder builder, final OnQuery callback) {
		// The callable returns true only if both the query and the callback finish. The cursor is
		// closed either way, so the callback must not keep it.
		FutureTask<Boolean> task = new FutureTask<Boolean>(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				Cursor c = null;
				try {
					c = query(builder);
					callback.run(c);
				} finally {
					if (c != null) { c.close(); }
				}
				return true;
			}
		});
		
		// On the main thread the task runs at once; from another thread it is posted to the main
		// looper, and get() blocks the calling thread until it has run.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			task.run();
		} else {
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(task);
		}
		
		// Stays false when the wait is interrupted or when the query or callback threw, which
		// get() reports as ExecutionException.
		Boolean isDone = false;
		try {
			// get() blocks caller thread
			isDone = task.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		
		return isDone;
	}
	
	/** 自動クエリ更新が有効なクエリの実行前に呼び出されます。 */
	protected void willExecuteQuery(QueryBuilder builder) {
	}
	
	public interface OnQuery {
		void run(Cursor c);
	}
	
	
	// ----------------------------------------------
	//  Transaction
	
	/**
	 * トランザクション内で任意の処理を実行します。
	 * @param transaction 実行するトランザクションの処理
	 * @return トランザクションの成否
	 */
	public final boolean inWeakTransaction(TransactionRunnable transaction) {
		TransactionManager ts = helper.getTransactionManager();
		
		return ts.inWeakTransaction(transaction);
	}
	
	/**
	 * トランザクション内で任意の処理を実行します。
	 * @param tryLimit トランザクション実行の最大試行件数
	 * @param intervalMilliSec 試行の間隔（ミリ秒）
	 * @param transaction 実行するトランザクションの処理
	 * @return トランザクションの成否
	 */
	public final boolean inWeakTransaction(int tryLimit, long intervalMilliSec, TransactionRunnable transaction) {
		TransactionManager ts = helper.getTransactionManager();
		
		return ts.inWeakTransaction(tryLimit, intervalMilliSec, transaction);
	}	
	
	
	
	/**
	 * ネスト可能なトランザクションを開始します。
	 * @return トランザクションの開始後はトランザクション情報が返ります。
	 */
	public final TransactionInfo beginTransaction() {
		if (LOG) { Log.d(this.getClass().getSimpleName(),"beginTransaction()"); }
		TransactionManager ts = helper.getTransactionManager();
		return ts.beginTransaction();
	}
	
	/**
	 * トランザクションを終了します。
	 * @return トランザクション終了後のトランザクション情報が返ります。
	 */
	public final TransactionInfo endTransaction() {
		if (LOG) { Log.d(this.getClass().getSimpleName(),"endTransaction()"); }
		TransactionManager ts = helper.getTransactionManager();
		return ts.endTransaction();
	}
	
	/**
	 * 現在のトランザクションを成功済みとして登録します。
	 * @return 成功済みとなったトランザクション情報が返ります。
	 */
	public final TransactionInfo setTransactionSuccessful() {
		TransactionManager ts = helper.getTransactionManager();
		// Marks whatever transaction the manager reports as current; this call does not begin one.
		TransactionInfo info = ts.getCurrentTransaction();
		info.setSuccessful();
		
		return info;
	}
	
	public boolean isInTransaction() {
		return helper.isInTransaction();
	}
	
	// ----------------------------------------------
	//  Upgrade
	
	// oldVersionの次からnewVersionまで1バージョンずつonUpgradeToを呼び出す
	final void onUpgrade(int oldVersion, int newVersion, SQLiteDatabase db) {
		// Steps one version at a time: oldVersion 2 and newVersion 5 call onUpgradeTo with 3, 4
		// and 5 in order. Nothing runs when oldVersion is not below newVersion.
		for (int i = oldVersion; i < newVersion; i++) {
			onUpgradeTo(i + 1, db);
		}
	}
	
	/**
	 * このDAOと対応するレコードクラスの担当するデータベースをアップグレードします。
	 * @param newVersion
	 * @param db
	 */
	protected void onUpgradeTo(int newVersion, SQLiteDatabase db) {
	}

}
