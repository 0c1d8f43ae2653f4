/*
 * Coordinates nested transactions on one helper's writable database. beginTransaction takes the
 * helper lock and pushes a TransactionInfo onto a deque shared with every level; endTransaction
 * ends the head level and releases one lock hold. Record changes are reported to the innermost
 * open level. inWeakTransaction runs a TransactionRunnable inside a transaction under the helper's
 * weak lock, retrying after a pause when the lock or the runnable is interrupted, and tracks which
 * thread owns the outermost weak call so that nested calls are told apart.
 */
package jp.co.belvedex.sqlite;

import android.database.sqlite.SQLiteDatabase;

import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

public class TransactionManager {
    
    private final AbstractOpenHelper mHelper;
    /**
     * The head is the innermost open level; shared with each TransactionInfo created here.
     */
    private final BlockingDeque<TransactionInfo> mStack
    = new LinkedBlockingDeque<TransactionInfo>();

    
    private static final boolean ENABLE_LOG = false;
    private static final boolean LOG = ENABLE_LOG && false;
    
    public TransactionManager(AbstractOpenHelper helper) {
        mHelper = helper;
    }
    
    final TransactionInfo getCurrentTransaction() {
        // Throws NoSuchElementException when no transaction is open.
        return mStack.getFirst();
    }
    
    /**
     * Defaults: up to 100 tries 300 ms apart, about 30 s of waiting at most.
     */
    private static final long DEFAULT_TRY_INTERVAL = 300;
    private static final int DEFAULT_TRY_LIMIT = 100;
    
    /**
     * Set by beginTransaction(true) and cleared by any endTransaction or failed begin; while set,
     * every begin throws.
     */
    private volatile boolean            mThrowOnNewTransaction      = false;
    /**
     * Thread running the outermost inWeakTransaction call, or null.
     */
    private volatile Thread        mCurrentWeakTransactionThread   = null;

    
    private void setThrowOnBeginNewTransaction(boolean throwException) {
        mThrowOnNewTransaction = throwException;
    }
    
    private void throwIfEnabled() {
        if (mThrowOnNewTransaction) {
            throw new IllegalStateException("beginning new transaction is forbidden in current context.");
        }
    }
    
    final TransactionInfo beginTransaction() {
    	return beginTransaction(false);
    }
    
    final TransactionInfo beginTransaction(boolean throwOnNest) {
        throwIfEnabled();
        
        // Reaching here means the flag was false, so it now takes the caller's choice for levels
        // opened inside this one.
        setThrowOnBeginNewTransaction(throwOnNest);
        mHelper.lock();
        synchronized(mStack) {
            TransactionInfo info = null;
            try {
                SQLiteDatabase db = mHelper.getWritableDatabase();
                
                info = new TransactionInfo(mStack, db, mHelper);
                info.onBegin();
                return info;
            } catch (RuntimeException e) {
                // A failed begin leaves no level, lock or nesting ban behind.
                if( info != null ) mStack.remove(info);
                mHelper.unlock();
                setThrowOnBeginNewTransaction(false);
                throw e;
            }
        }
    }
    
    final TransactionInfo endTransaction() {
        synchronized(mStack) {
            TransactionInfo info = mStack.getFirst();
            info.onEnd();
            // Releases the hold taken by the matching beginTransaction.
            mHelper.unlock();

            setThrowOnBeginNewTransaction(false);
            
            return info;
        }
    }
    
    final <T extends AbstractRecord<T>> void registerModifiedObject(T object) {
        synchronized(mStack) {
            // Outside a transaction the change is not recorded anywhere.
            if( !mStack.isEmpty() )
                mStack.peekFirst().registerModifiedObject(object);
        }
    }
    
    final <T extends AbstractRecord<T>> void registerRelationallyModifiedObject(T object) {
        synchronized(mStack) {
            if( !mStack.isEmpty() )
                mStack.peekFirst().registerRelationallyModifiedObject(object);
        }
    }
    
    final <T extends AbstractRecord<T>> void registerInsertedObject(T object) {
        synchronized(mStack) {
            if( !mStack.isEmpty() )
                mStack.peekFirst().registerInsertedObject(object);
        }
    }
    
    final <T extends AbstractRecord<T>> void registerDeletedobject(T object) {
        synchronized(mStack) {
            if( !mStack.isEmpty() )
                mStack.peekFirst().registerDeletedObject(object);
        }
    }
    
    final boolean isInTransaction() {
        return !mStack.isEmpty();
    }
    
    private static class InterruptedInNestedWeakTransactionException extends RuntimeException {
        private static final long serialVersionUID = 1L;
    }

    public final boolean inWeakTransaction(TransactionRunnable transaction) {
        return inWeakTransaction(DEFAULT_TRY_LIMIT, DEFAULT_TRY_INTERVAL, transaction);
    }
    
    /**
     * Returns true only if the runnable returned true and its transaction committed; false if it
     * returned false (rolled back, no retry) or every try was used up, including when tryLimit is
     * 0.
     */
    public final boolean inWeakTransaction(int tryLimit, long intervalMilliSec, TransactionRunnable transaction) {
        boolean r = false;
        Thread currentThread = Thread.currentThread();
        
        for (int i=0;i<tryLimit;++i) {
            boolean isNested = false;
            try {
                // The same thread re-entering counts as nested. Read before locking, since only
                // this thread sets or clears its own ownership.
                isNested = mCurrentWeakTransactionThread == currentThread;
                mHelper.weakLock();
                if( !isNested )mCurrentWeakTransactionThread = currentThread;
                r = tryExecute(transaction, true);
                break; // ロックに成功し、中断にも遭遇しなければ必ずここに到達する。
            } catch (InterruptedException e) {
                // A nested call cannot retry alone while the outer transaction is open; this
                // exception unwinds to the outermost call, which retries the whole unit.
                if( isNested ) {
                    throw new InterruptedInNestedWeakTransactionException(); // Retry しない
                }
                trySleep(intervalMilliSec);
            } catch (InterruptedInNestedWeakTransactionException e) {
                if( isNested ) {
                    throw new RuntimeException("Logic error.");
                }
                trySleep(intervalMilliSec);
            } finally {
                // The outermost call releases its ownership after each try, so the next try or
                // call claims it again; another thread's ownership is left alone.
                if( !isNested && mCurrentWeakTransactionThread == currentThread ) mCurrentWeakTransactionThread = null;
            }
        }
    
        return r;
    }
    
    /**
     * Always ends a begun transaction, rolling back unless the runnable returned true. With
     * unlockOnExit, the extra unlock matches the weakLock taken by the caller, also when the
     * runnable throws.
     */
    private boolean tryExecute(TransactionRunnable transaction, boolean unlockOnExit) throws InterruptedException {
        TransactionInfo info = null;
        try {
            info = beginTransaction();
            if( !transaction.tryTransaction() ) return false;
            info.setSuccessful();
        } finally {
            if( info != null ) endTransaction();
            if( unlockOnExit ) mHelper.unlock();
        }
        return true;
    }
    
    /**
     * An interrupt during the pause only cuts it short; the retry loop goes on.
     */
    private void trySleep(long milliSec) {
        try {
            Thread.sleep(milliSec);
        } catch (InterruptedException e) {
        }
    }
    
}
