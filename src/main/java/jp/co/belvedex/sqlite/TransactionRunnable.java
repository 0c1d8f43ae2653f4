/*
 * Work run inside a weak transaction; returning false rolls it back.
 */
package jp.co.belvedex.sqlite;

public interface TransactionRunnable {
    public boolean tryTransaction() throws InterruptedException;
}
