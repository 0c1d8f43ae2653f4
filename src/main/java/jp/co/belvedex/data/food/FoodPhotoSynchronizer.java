/*
 * Synchronizes one user's food photos with the server in two phases. requestsToFetch pages through
 * the updated-entry list on the calling thread and records each datetime code as a fetch key, plus
 * an updated_at resume key, in a PersistedFetchList. It then turns every key into a detail
 * request, whose callback saves or deletes the local photo and marks the key done. The list is
 * saved before the requests are returned, every tenth completed fetch, and at the finish, so later
 * passes can resume. requestsToSend builds upload requests for locally modified photos.
 */
package jp.co.belvedex.data.food;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;

import jp.co.belvedex.api.ApiUtils;
import jp.co.belvedex.api.FoodLogApiBuilder;
import jp.co.belvedex.api.User;
import jp.co.belvedex.config.LogConfig;
import jp.co.belvedex.remote.AbstractSynchronizer;
import jp.co.belvedex.remote.Location;
import jp.co.belvedex.remote.PersistedFetchList;
import jp.co.belvedex.remote.RawData;
import jp.co.belvedex.request.FetchRequest;
import jp.co.belvedex.request.HttpFetchRequest;
import jp.co.belvedex.request.HttpFetchRequestImplURLConnection;
import jp.co.belvedex.request.Request;
import jp.co.belvedex.request.SendRequest;
import jp.co.belvedex.sqlite.AbstractDao;
import jp.co.belvedex.sqlite.QueryBuilder;
import jp.co.belvedex.sqlite.TransactionRunnable;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 写真オブジェクトを同期するSynchronizer。指定User分の写真オブジェクトを同期する。<br />
 */
public class FoodPhotoSynchronizer extends AbstractSynchronizer<FoodPhoto> {
	
	/**
	 * Page size asked of the list API; a page shorter than this ends the paging.
	 */
	private static final int MAX_COUNT_PER_PAGE = 1000;
	/**
	 * onFetchProgress saves the fetch list whenever the completed count is a multiple of this
	 * value.
	 */
	private static final int REQUESTS_PER_SAVE_LIST = 10;
	/**
	 * Caps list paging at 100 pages, which is at most 100,000 listed entries per pass.
	 */
	private static final int MAX_PAGE = 100;
	
	private static final boolean ENABLE_LOG = LogConfig.LOG;
	private static final boolean LOG        = (LogConfig.LOG && (ENABLE_LOG));
	
	private final User user;
	
	private final PersistedFetchList<FoodPhoto> mFetchList;
	
	/**
	 * 
	 * @param dao
	 * @param executor
	 * @param user 同期相手のユーザ
	 */
	public FoodPhotoSynchronizer(AbstractDao<FoodPhoto> dao, ExecutorService executor, User user) {
		super(dao, executor);
		this.user = user;
		// The pending keys and resume key are stored through the app context, keyed by the
		// FoodPhoto class.
		this.mFetchList = new PersistedFetchList<FoodPhoto>(dao.getHelper().getAppContext(), FoodPhoto.class);
	}
	
	@Override
	protected List<FetchRequest> requestsToFetch(AbstractDao<FoodPhoto> dao) {
		Date updatedAt = lastUpdatedAt();
		// Without a resume key, epoch 0 asks for every entry.
		if (updatedAt == null) {
			updatedAt = new Date(0);
		}
		// For example, pages of 1000, 1000 and 437 entries stop after page index 2, and keys from
		// all three pages are collected.
		for (int i = 0; i < MAX_PAGE; ++i) {
			// 最後に与えられたカウントが最大数未満になるまでやる
			final HttpFetchRequest req = createRequestToFetchList(dao, updatedAt, MAX_COUNT_PER_PAGE, i);
			
			// This is a blocking network call on the caller's thread.
			req.run(); // 同じスレッド上で実行
			final RawData rawData = req.fetchedData();
			// A null response or unparsable JSON yields 0, which also ends the paging.
			final int total = retrieveFetchKeysFromData(rawData);
			if (total < MAX_COUNT_PER_PAGE) {
				// 終了
				break;
			}
		}
		
		// 取得したdatetimeCodeごとに詳細取得のリクエストを作り、返す
		final List<FetchRequest> list = getAllFetchRequests();
		
		return list;
	}

	/**
	 * 更新済みエントリ一覧を取得するリクエストを生成
	 * @param dao
	 * @param sinceDate この日時以降に更新されたものを取得する
	 * @param maxCount fetchの数の制限
	 * @param page fetchのページ
	 * @return HttpFetchRequest 発行されたFetchリクエスト
	 */
	private
	HttpFetchRequest createRequestToFetchList(final AbstractDao<FoodPhoto> dao, final Date sinceDate, int maxCount, int page) {
		final FoodLogApiBuilder b = new FoodLogApiBuilder(FoodLogApiBuilder.API.GET_UPDATED_ENTRY_LIST);
		// sinceDate is the same for every page; only the page parameter changes.
		b.setUser(user).setUpdateTime(sinceDate);
		b.addExtraParams(new BasicNameValuePair("limit", Integer.toString(maxCount)));
		b.addExtraParams(new BasicNameValuePair("page", Integer.toString(page)));
		
		final Location l = new Location(b.createUri());
		// There is no callback; the list result is read through fetchedData after run returns.
		final HttpFetchRequest req = new HttpFetchRequestImplURLConnection(l, null);
		req.setParams(b.queryParams());
		
		return req;
	}
	
	private int retrieveFetchKeysFromData(final RawData fetchedData) {
		int total = 0;
		try {
			if (fetchedData != null) {
				final String json = fetchedData.getStringData();
		        final JSONArray array = new JSONArray(json);
		        // total counts every array element, including entries without a datetime_code, so
		        // the page-size check uses the raw count.
		        total = array.length();
	            for (int i = 0; i < total; ++i) {
	                final JSONObject obj = array.getJSONObject(i);
	                final String datetimeCode = obj.optString("datetime_code");
	                final String updatedAt = obj.optString("updated_at");
	                if (datetimeCode != null && datetimeCode.length() > 0) {
	                	mFetchList.addFetchKey(datetimeCode);
	                }
	                if (updatedAt != null && updatedAt.length() > 0) {
	                	// Each entry that has updated_at overwrites the resume key, so it ends as
	                	// the last one in response order.
	                	mFetchList.setResumeKey(updatedAt);
	                }
	            }
			}
		} catch (JSONException e) {
			// If the array itself fails to parse, total stays 0. If an element fails, total keeps
			// the array length, and keys added so far remain.
			e.printStackTrace();
		}
		return total;
	}
	
	private
	List<FetchRequest> getAllFetchRequests() {
		final List<FetchRequest> list = new ArrayList<FetchRequest>();
		
		// Saving first keeps the collected keys even if the detail fetches never run.
		mFetchList.saveFetchList(getDao().getHelper().getAppContext());
		
		final String[] datetimeCodeArray = mFetchList.copyFetchKeyList();
		if (datetimeCodeArray != null && datetimeCodeArray.length > 0) {
			for (final String datetimeCode : datetimeCodeArray) {
				// One detail request per key. Keys leave the list only in the callbacks below.
				final FetchRequest request = createRequestToFetchEntryAt(datetimeCode);
				if (request != null) {
					list.add(request);
				}
			}
		}
		
		return list;
	}
	
	/**
	 * datetimeCodeからRequestを作る(with callback)
	 * 
	 * @param datetimeCode
	 * @return Uriに充填されたFetchRequest。詳細取得のリクエスト
	 */
	private
	FetchRequest createRequestToFetchEntryAt(final String datetimeCode) {
		FetchRequest request = null;
		if (datetimeCode != null) {
			final FoodLogApiBuilder b = new FoodLogApiBuilder(FoodLogApiBuilder.API.GET_ENTRY);
			b.setUser(user)
			 .setUserCode(user)
			 .setDatetimeCode(datetimeCode);
			
			final Location l = new Location(b.createUri());
			final AbstractDao<FoodPhoto> dao = getDao();

			final HttpFetchRequest req;
			// On data, persisting the response, updating the photo, downloading a missing
			// full-size image and saving all happen in one weak transaction. The key is then
			// marked fetched whatever the transaction returned.
			req = new HttpFetchRequestImplURLConnection(l, new FetchRequest.Callback(){
				@Override
				public void onFetchFinished(final RawData data) {
					if (data != null) {
						dao.inWeakTransaction(new TransactionRunnable(){
							@Override
							public boolean tryTransaction() throws InterruptedException {
								final RawData persistedData = persistResponse(data);
								final FoodPhoto photo = updatePersistedObjectWithData(persistedData);
								if (!photo.hasPhotoData()) {
									photo.fetchAndSetFullSizeImage(user);
								}
								final boolean r = photo.update();
								return r;
							}

						});

						mFetchList.fetchedObjectForKey(datetimeCode);
					}
				}

				@Override
				public void onNotFound() {
					final Location location;
					// A Location that is not yet inserted is resolved to its stored equivalent, so
					// the existing local photo can be found.
					if (l.isInserted()) {
						location = l;
					} else {
						location = l.getEquivelantLocationInDao(getDao().getHelper().dao(Location.class));
					}

					// The server no longer has this entry, so the local copy is deleted if one
					// exists. The key is marked done either way.
					final FoodPhoto photo = getObjectAtLocation(location);
					if (photo != null) {
						dao.inWeakTransaction(new TransactionRunnable(){

							@Override
							public boolean tryTransaction() throws InterruptedException {
								return photo.delete();
							}

						});
					}

					mFetchList.fetchedObjectForKey(datetimeCode);
				}
			});
			// Query parameters are attached just before execution through the pre-execute hook,
			// instead of at creation as the list request does.
			req.setPreExecute(new Request.RequestCallback(){
				@Override
				public void run(Request r) {
					((HttpFetchRequest)r).setParams(b.queryParams());
				}
			});
			request = req;
		}
		return request;
	}

	@Override
	protected List<SendRequest> requestsToSend(AbstractDao<FoodPhoto> dao) {
		final QueryBuilder builder = FoodPhoto.queryModifiedObject(false, true, true);
		final Cursor c = dao.query(builder);
		final List<SendRequest> requests = new ArrayList<SendRequest>();
		for (boolean r = c.moveToFirst(); r; r = c.moveToNext()) {
			final FoodPhoto photo = dao.getObject(c);
			final SendRequest request;
			// One send request per modified photo; the callback ignores the result.
			request = photo.createSendRequest(user, new SendRequest.Callback(){

				@Override
				public void onSendFinished(boolean succeeded, SendRequest request) {
					// 成功失敗は無視
				}
				
			});
			requests.add(request);
		}
		c.close();
		return requests;
	}


	@Override
	protected void onFetchProgress(int complete, int total) {
		// For example, completion counts of 10 and 20 save the list, but 15 does not.
		if (complete % REQUESTS_PER_SAVE_LIST == 0) {
			mFetchList.saveFetchList(getDao().getHelper().getAppContext());
		}
	}

	@Override
	protected void onFetchFinish() {
		mFetchList.saveFetchList(getDao().getHelper().getAppContext());
	}

	@Override
	protected FoodPhoto instanciateObject() {
		return new FoodPhoto();
	}
	
	/**
	 * Returns null when no resume key is stored; otherwise the key is parsed by
	 * ApiUtils.updatedAtDate.
	 */
	private final Date lastUpdatedAt() {
		final String resumeAfterString = mFetchList.getResumeKey();
		Date afterDate = null;
		if (resumeAfterString != null && resumeAfterString.length() > 0) {
			afterDate = ApiUtils.updatedAtDate(resumeAfterString);
		}
		return afterDate;
	}
	

}
