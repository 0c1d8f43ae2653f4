/*
 * Keeps, per object class, the keys still waiting to be fetched and a key to resume the list from.
 * Both are stored in a private SharedPreferences file named after the class. The constructor loads
 * them, and adding or removing keys changes only memory until saveFetchList writes them back.
 */
package jp.co.belvedex.remote;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;
import java.util.SortedSet;
import java.util.concurrent.ConcurrentSkipListSet;

public class PersistedFetchList<T extends PersistedRemoteObject<T>> {
	private static final boolean ENABLE_LOG = false;
	private static final boolean LOG = false;

	private static final String	PREF_STRINGLIST_KEY_FETCHKEYLIST	= "FetchKeyList";
	private static final String	PREF_STRING_KEY_RESUMEKEY			= "ResumeFetchListFrom";

	private String									mResumeFetchListFrom	= null;
	private SortedSet<String>						mFetchKeyList			= null;

	private final Class<T> mClazz;

	public PersistedFetchList(Context context, Class<T> clazz) {
		{
			SharedPreferences prefs	= context.getSharedPreferences(clazz.getName(), Context.MODE_PRIVATE);
			mResumeFetchListFrom	= prefs.getString(PREF_STRING_KEY_RESUMEKEY, null);

			Set<String> keys = prefs.getStringSet(PREF_STRINGLIST_KEY_FETCHKEYLIST, null);
			// Copying into a concurrent sorted set keeps edits off the set SharedPreferences
			// returned. It also lets threads add and remove keys while others iterate in sorted
			// order.
			mFetchKeyList			= (keys != null)
										? new ConcurrentSkipListSet<String>(keys)
										: new ConcurrentSkipListSet<String>();
		}

		mClazz = clazz;
	}
	/**
	 * Returns true only when the key was not already pending; null is ignored.
	 */
	public boolean addFetchKey(String key) {
		boolean r = false;

		if (key != null) {
			r = mFetchKeyList.add(key);
		}
		return r;
	}

	/**
	 * Removes a fetched key; returns true only if it was pending.
	 */
	public boolean fetchedObjectForKey(String key) {
		boolean r = false;

		if (key != null) {
			r = mFetchKeyList.remove(key);
		}
		return r;
	}

	public String[] copyFetchKeyList() {
		return mFetchKeyList.toArray(new String[0]);
	}
	public void setResumeKey(String resumeKey) {
		mResumeFetchListFrom = resumeKey;
	}
	public String getResumeKey() {
		return mResumeFetchListFrom;
	}

	public boolean saveFetchList(Context context) {
		SharedPreferences prefs	= context.getSharedPreferences(mClazz.getName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor e	= prefs.edit();
		e.putString(		PREF_STRING_KEY_RESUMEKEY,					mResumeFetchListFrom);
		e.putStringSet(PREF_STRINGLIST_KEY_FETCHKEYLIST,	mFetchKeyList);
		e.apply();
		// Returns whether the synchronous commit succeeded.
		return e.commit();
	}

	/**
	 * Clears every entry in the class's file; existing instances keep their lists in memory.
	 */
	static <T extends PersistedRemoteObject<T>> void deleteFetchList(final Context context, final Class<T> clazz) {
		SharedPreferences prefs = context.getSharedPreferences(clazz.getName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor e = prefs.edit();
		e.clear();
		e.apply();
	}
}
