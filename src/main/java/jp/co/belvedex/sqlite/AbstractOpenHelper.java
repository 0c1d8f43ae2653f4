/*
 * Extends SQLiteOpenHelper to create every table from the record classes listed by getClasses,
 * hand out one memoized DAO per record class, and guard database access with one shared reentrant
 * lock. The lock has a weak mode. weakLock records its holder thread and hold depth; lock() called
 * from another thread interrupts that holder; unlock clears the record when the outermost weak
 * scope is left. A single TransactionManager, created with this helper, is shared by every DAO it
 * returns.
 */
package jp.co.belvedex.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public abstract class AbstractOpenHelper extends SQLiteOpenHelper {

	// 弱ロック: 保持スレッドと、獲得時のロック保持数を記録する
	private final ReentrantLock mLock = new ReentrantLock(false);
	/**
	 * Hold count at the moment the weak holder first acquired; zero means no weak holder is
	 * recorded.
	 */
	private volatile int mWeakLockedCount = 0;
	private volatile Thread mWeakLockThread = null;
	
	private final TransactionManager transactionStack;
	private final WeakReference<Context> appContext;
	private Map<Class<?>, AbstractDao<?>> daoMap = new HashMap<Class<?>, AbstractDao<?>>();
	
	private static final boolean LOG = false;
	private static final boolean ENABLE_LOG = true;
	
	
	// ----------------------------------------------
	//  Initialize
	
	public AbstractOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
		// Only the application context is kept, and only weakly; getAppContext returns null once
		// it has been collected.
		appContext = new WeakReference<Context>(context.getApplicationContext());
		transactionStack = new TransactionManager(this);
	}

	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// create all tables
		List<String> schemas = getSchemas();
		
		for (String schema : schemas) {
			// Each schema is "Table (columns)" from AbstractDao.getSchema, giving e.g. "CREATE
			// TABLE Note (_id INTEGER PRIMARY KEY, title TEXT);".
			String sql = "CREATE TABLE " + schema + ";";
			db.execSQL(sql);
		}
	}
	
	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		// Write-ahead logging is switched on at every open, which lets reads run alongside a
		// writer.
		db.enableWriteAheadLogging();
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	@Override
	public SQLiteDatabase getWritableDatabase() {
		return super.getWritableDatabase();
	}
	
	/** Applicationオブジェクトへの参照を返します。 */
	public Context getAppContext() {
		return appContext.get();
	}
	
	
	// ----------------------------------------------
	//  Factory
	
	/**
	 * 指定クラスのDAOオブジェクトを返します。
	 * @param cl レコードクラス
	 * @return クラスオブジェクトのDAOを返します
	 */
	public final <T extends AbstractRecord<T>> AbstractDao<T> dao(Class<T> cl) {
		synchronized (daoMap) {
			@SuppressWarnings("unchecked")
			AbstractDao<T> dao = (AbstractDao<T>) daoMap.get(cl);
			// A null from getDao is stored but reads back as null, so getDao is asked again on the
			// next call.
			if (dao == null) {
				dao = getDao(cl);
				daoMap.put(cl, dao);
			}
			
			return dao;
		}
	}
	
	/**
	 * 指定のレコードクラスオブジェクトを担当するDAOクラスオブジェクトを返します。
	 * @param classObject レコードクラス
	 * @return 担当するDAO
	 */
	protected abstract <T extends AbstractRecord<T>> AbstractDao<T> getDao(Class<T> classObject);
	
	/**
	 * 担当するモデルクラスをを返します。
	 * ここに必ず描写しなければごく一部の機能（スキーマを取得しデータベースをを構築する）が動作しません。
	 * @return このデータベースヘルパーが担当するクラス群
	 */
	protected abstract List<Class<? extends AbstractRecord<?>>> getClasses();
	
	/**
	 * 全テーブルのデータを削除します。
	 */
	public final void truncateAllTables() throws InterruptedException {
		// Tables are cleared one class at a time in getClasses order, each under its own lock
		// acquisition rather than one transaction. An interruption stops the loop and skips
		// didTruncateAllTables.
		for (Class<? extends AbstractRecord<?>> clazz : getClasses()) {
			AbstractDao<?> dao = dao(castClass(clazz));
			if (dao != null) {
				dao.truncateTable();
			}
		}
		
		didTruncateAllTables();
	}
	
	/** コンテクストの全テーブルデータが消去されたあとに呼び出されます。 */
	protected void didTruncateAllTables() {
	}
	
	
	
	// ----------------------------------------------
	//  Transaction & Lock
	
	/**
	 * データベースアクセスのロックを獲得します。
	 * 他のスレッドが弱ロックを保持している場合はそのスレッドに割り込みます。
	 */
	final void lock() {
		Thread currentThread  = Thread.currentThread();
		// A weak holder on another thread is interrupted so that its interruptible waits can give
		// up. This thread then waits on the lock without being interruptible.
		// The field is read once, as the holder may clear it at any moment.
		Thread weakLockThread = mWeakLockThread;
		if (weakLockThread != null && weakLockThread != currentThread) {
			// interruptible
			weakLockThread.interrupt();
		}
		mLock.lock();
	}
	
	
	// 割り込み可能にロックを獲得し、最初の獲得であれば弱ロックの保持スレッドとして記録する
	final void weakLock() throws InterruptedException {
		Thread currentThread  = Thread.currentThread();
		
		mLock.lockInterruptibly();
		
		if (mWeakLockedCount == 0) {
			mWeakLockThread = currentThread;
			// Example: thread A calls weakLock holding nothing, so the hold count becomes 1 and is
			// recorded. A nested lockThreadSelectively reenters through weakLock at count 2
			// without changing the record. The unlock at count 2 keeps the record; the unlock at
			// count 1 clears it.
			mWeakLockedCount = mLock.getHoldCount();
		}
	}
	
	// 弱ロックするスレッドのを判断してwaekLockとlockを使い分ける
	final void lockThreadSelectively() throws InterruptedException {
		// Only the recorded weak holder takes the interruptible path; every other thread goes
		// through lock().
		if (Thread.currentThread() == mWeakLockThread) {
			weakLock();
		} else {
			lock();
		}
	}
	
	/**
	 * ロックを解放します。
	 * 弱ロックの最も外側のスコープを抜ける場合は弱ロックの記録を消去します。
	 */
	final void unlock() {
		
		Thread currentThread  = Thread.currentThread();
		
		// Compared before releasing, because after mLock.unlock the hold count has already
		// dropped.
		if (mWeakLockThread == currentThread && mWeakLockedCount == mLock.getHoldCount()) {
			mWeakLockThread = null;
			mWeakLockedCount = 0;
		}
		
		mLock.unlock();
	}
	
	
	// ----------------------------------------------
	//  abstract
	protected <T extends AbstractRecord> Class<T> castClass(Class<?> clazz) {
		@SuppressWarnings("unchecked")
		Class<T> c = (Class<T>) clazz;
		
		return c;
	}
	


	/** トランザクションが開始済みかどうかを返します。*/
	public final boolean isInTransaction() {
		return transactionStack.isInTransaction();
	}
	
	
	// ----------------------------------------------
	//  Upgrade & Version
	
	protected List<String> getSchemas() {
		List<String> schemas = new ArrayList<String>();
		List<Class<? extends AbstractRecord<?>>> classes = getClasses();
		
		for (Class<? extends AbstractRecord<?>> clazz : classes) {
			AbstractDao<?> dao = dao(castClass(clazz));
			String schema = dao.getSchema();
			schemas.add(schema);
		}
		
		return schemas;
	}
	
	// ----------------------------------------------
	//  Transaction
	
	protected final TransactionManager getTransactionManager() {
		return transactionStack;
	}
	
	
}
