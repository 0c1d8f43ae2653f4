/*
 * Tracks one level of a nested SQLite transaction together with the records touched at that level.
 * onBegin pushes the level onto a deque shared by all levels and opens either the real transaction
 * (empty deque) or a savepoint inside it. onEnd pops the level, releases or rolls back at that
 * level, then updates record caches. A committed child level hands its inserted, modified and
 * deleted sets to its parent, so deletion callbacks wait for the outermost commit. Begins and ends
 * must pair in LIFO order.
 */
package jp.co.belvedex.sqlite;

import android.database.sqlite.SQLiteDatabase;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingDeque;

public class TransactionInfo {
	
	private static final boolean ENABLE_LOG = true;
	private static final boolean LOG = ENABLE_LOG && false;

	private final AbstractOpenHelper mHelper;
	private final SQLiteDatabase mDatabase;
	/**
	 * Shared with every other level; the head is the innermost open level.
	 */
	private final BlockingDeque<TransactionInfo> mStack;
	
	/**
	 * Named after the deque size at begin, e.g. "save_1" for the first nested level; the outermost
	 * level's name is never sent to SQLite.
	 */
	private String mSavepoint = null;
	private boolean mIsSuccessful = false;
	
	/**
	 * Each set is guarded by its own monitor; a committed nested level passes its inserted,
	 * modified and deleted sets upward, but not its connected set.
	 */
	private final Set<AbstractRecord<?>> insertedRecords = new HashSet<AbstractRecord<?>>();
    private final Set<AbstractRecord<?>> modifiedRecords = new HashSet<AbstractRecord<?>>();
    private final Set<AbstractRecord<?>> connectedRecords = new HashSet<AbstractRecord<?>>();
    private final Set<AbstractRecord<?>> deletedRecords = new HashSet<AbstractRecord<?>>();
	
	public TransactionInfo(BlockingDeque<TransactionInfo> stack, SQLiteDatabase db, AbstractOpenHelper helper) {
		if (stack == null || db == null) throw new IllegalArgumentException();
		mStack = stack;
		mDatabase = db;
		mHelper = helper;
	}
	
	public void onBegin() {
		// The size before pushing is the depth: 0 starts the database transaction, while 1 or more
		// opens a SAVEPOINT inside it.
		int stackSize = push();
		mSavepoint = "save_" + stackSize;
		
		if (stackSize > 0 ) {
			String sql = "SAVEPOINT " + mSavepoint;
			mDatabase.execSQL(sql);
		} else {
			mDatabase.beginTransactionNonExclusive();
		}
	}
	
	public void onEnd() {
		boolean commit = isSuccessful();
		
		// Size after popping: 0 means this was the outermost level; otherwise the parent is now at
		// the head, which commit relies on.
		int stackSize = pop();
		if (stackSize > 0) {
			// has some parents.
			
			String sql;
			if (commit) {
				sql = ";RELEASE SAVEPOINT "+mSavepoint;
			} else {
				sql = ";ROLLBACK TO SAVEPOINT " + mSavepoint;
			}
			mDatabase.execSQL(sql);
		} else {
			if(commit) {
				// Without this call, endTransaction rolls the whole transaction back.
				mDatabase.setTransactionSuccessful();
			}
			mDatabase.endTransaction();
		}
		if( commit ) {
			commit(stackSize);
		} else {
			rollback(stackSize);
		}
	}
	
	/**
	 * The outermost commit notifies each deleted record; a nested commit folds its sets into the
	 * parent so they are acted on or undone with it. Connected records are refreshed at every
	 * level.
	 */
	private final void commit( int stackSize ) {
		if( stackSize <= 0 ) {
			// 最外の Tx が成功した場合のみ Cache 更新通知を行う
			synchronized(deletedRecords) {
    			for(AbstractRecord<?> o : deletedRecords) {
    				o.deletionCommited(mHelper);
    			}
    		}
		} else {
			// 自分を子に持つ Tx がある。
			synchronized (mStack) {
				TransactionInfo info = mStack.peekFirst();
				info.mergeDeletedSet(deletedRecords);
				info.mergeInsertedSet(insertedRecords);
				info.mergeModifieddSet(modifiedRecords);
			}
		}
		synchronized(connectedRecords) {
			for( AbstractRecord<?> object : connectedRecords) {
				refreshRecord((AbstractRecord) object.castToConcreteClass());
			}
		}
	}
	
	/**
	 * Inserted rows no longer exist, so those records are dropped from their DAO cache, and at the
	 * outermost level also get the deletion callback; modified records are reread to discard
	 * in-memory changes. Deleted and connected records are left as they are.
	 */
	private final void rollback( int stackSize ) {
		synchronized(insertedRecords) {
			for(AbstractRecord<?> object : insertedRecords) {
				removeFromCache((AbstractRecord) object.castToConcreteClass()); // Insert したので一応抹消する
				if( stackSize == 0 ) {
					object.deletionCommited(mHelper);
				}
			}
		}
		
		synchronized (modifiedRecords) {
			for(AbstractRecord<?> object : modifiedRecords) {
				refreshRecord((AbstractRecord) object.castToConcreteClass()); // キャッシュと DB の不整合を解消
			}
		}
	}
	
	/**
	 * Locks the record, then its DAO, the same order refreshRecord uses.
	 */
	private <T extends AbstractRecord<T>> void removeFromCache(T object) {
		synchronized(object) {
		    AbstractDao<T> dao = object.getDao();
		    synchronized(dao) {
		        dao.removeObjectFromCache(object);
		    }
		}
	}
	
	private <T extends AbstractRecord<T>> void refreshRecord(T object) {
		synchronized(object) {
			AbstractDao<T> dao = object.getDao();
			// A record deleted in this transaction has no DAO and no row left to read back.
			if (dao == null) return;
			synchronized (dao) {
			    dao.refreshObject(object);
			}
		}
	}
	
	
	public <T extends AbstractRecord<T>> void registerInsertedObject(T object) {
		synchronized(insertedRecords) {
    		insertedRecords.add(object);
		}
	}
	
	/**
	 * A record inserted at this level is dropped from cache on rollback, so it is not also
	 * refreshed; insertedRecords is locked before modifiedRecords.
	 */
	public <T extends AbstractRecord<T>> void registerModifiedObject(T object) {
        synchronized(insertedRecords) {
            if( !insertedRecords.contains(object)) {
            	synchronized(modifiedRecords) {
            		modifiedRecords.add(object);
            	}
            }
        }
	}
	
	public <T extends AbstractRecord<T>> void registerRelationallyModifiedObject(T object) {
	    synchronized(connectedRecords) {
	    	connectedRecords.add(object);
	    }
	}
	
	public <T extends AbstractRecord<T>> void registerDeletedObject(T object) {
		synchronized(deletedRecords) {
    		deletedRecords.add(object);
		}
	}
	
	private void mergeDeletedSet(Set<AbstractRecord<?>> deletedObjects) {
		synchronized(deletedRecords) {
			deletedRecords.addAll(deletedObjects);
		}
	}
	
	private void mergeInsertedSet(Set<AbstractRecord<?>> insertedObjects) {
		synchronized (insertedRecords) {
			insertedRecords.addAll(insertedObjects);
		}
	}
	
	private void mergeModifieddSet(Set<AbstractRecord<?>> modifiedObjects) {
		synchronized (modifiedRecords) {
			modifiedRecords.addAll(modifiedObjects);
		}
	}
	
	private int push() {
		synchronized(mStack) {
			int stackSize = mStack.size();
			mStack.push(this);
			return stackSize;
		}
	}
	
	/**
	 * Throws if this level is not the innermost, i.e. ends were not called in reverse order of
	 * begins.
	 */
	private int pop() {
		synchronized(mStack) {
			TransactionInfo info = mStack.pop();
			if( info != this ) throw new RuntimeException();
			int stackSize = mStack.size();
			return stackSize;
		}
	}
	
	public final synchronized boolean isSuccessful() {
		return mIsSuccessful;
	}
	
	public final synchronized void setSuccessful() {
		mIsSuccessful = true;
	}
}
