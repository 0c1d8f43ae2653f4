/*
 * Immutable millisecond timestamp that compares and orders by value and matches the epoch
 * milliseconds BaseUtils stores. hashCode folds the high and low 32 bits together like
 * Long.hashCode, so equal times hash equally.
 */
package jp.co.belvedex.util;

import java.io.Serializable;

public class ImmutableDate implements Serializable, Cloneable, Comparable<ImmutableDate> {
	private static final long serialVersionUID = -3666072311170369462L;
	private final long unixTime;
	
	public ImmutableDate () {
		unixTime =  System.currentTimeMillis();
	}
	
	public ImmutableDate (long time) {
		unixTime =  time;
	}
	
	public long getTime() {
		return unixTime;
	}
	
	public boolean before(ImmutableDate date) {
		return unixTime < date.unixTime;
	}
	
	public boolean after(ImmutableDate date) {
		return unixTime > date.unixTime;
	}
	
	@Override
	public int hashCode() {
	    return (int)(unixTime ^ (unixTime >>> 32));
	}
	
	@Override
	public boolean equals(Object date) {
		return (date instanceof ImmutableDate) && unixTime == ((ImmutableDate)date).unixTime;
	}

	@Override
	public int compareTo(ImmutableDate another) {
		return unixTime < another.unixTime ? -1 : (unixTime > another.unixTime ? 1 : 0);
	}
	
	@Override
	public Object clone() {
		// Returns a new instance instead of calling super.clone.
		return new ImmutableDate(unixTime);
	}
}
