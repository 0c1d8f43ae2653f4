/*
 * Synchronizes Menu objects with a remote API in two phases. requestsToFetch first pages through
 * the "updated since" listing endpoint, which adds menu codes to a persisted fetch list and stores
 * the last updated_at seen as a resume key; it then builds one GET request per pending code. Each
 * per-menu response is persisted in a weak transaction before its code is marked fetched, and a
 * not-found response deletes the matching local menu. requestsToSend turns locally modified menus
 * into send requests. The fetch list is saved after the listing phase, every
 * REQUESTS_PER_SAVE_LIST progress steps, and when fetching finishes.
 */
package jp.co.belvedex.data.menu;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;

import jp.co.belvedex.api.ApiUtils;
import jp.co.belvedex.api.MenuApiBuilder;
import jp.co.belvedex.api.User;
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

public class MenuSynchronizer extends AbstractSynchronizer<Menu> {
	private final static boolean ENABLE_LOG = false;
	private final static boolean LOG = false;
	/**
	 * Together with MAX_PAGE this caps one listing pass at 100 pages of 1000 entries, so at most
	 * 100,000 codes are listed per sync.
	 */
	private final static int MAX_COUNT_PER_PAGE = 1000;
	private final static int MAX_PAGE = 100;
	/**
	 * Used as a modulus in onFetchProgress: the list is saved after 10, 20, 30… completed
	 * requests.
	 */
	private final static int REQUESTS_PER_SAVE_LIST = 10;

	private final User user;
	/**
	 * Holds the pending menu codes and the resume key. The listing loop, the per-menu callbacks
	 * and the progress hooks all share it.
	 */
	private final PersistedFetchList<Menu> mFetchList;

	public MenuSynchronizer(AbstractDao<Menu> dao, ExecutorService executor, User u) {
		super(dao, executor);
		this.user = u;
		Context context = dao.getHelper().getAppContext();
		mFetchList = new PersistedFetchList<Menu>(context, Menu.class);
	}

	@Override
	protected Menu instanciateObject() {
		return new Menu();
	}

	@Override
	protected List<FetchRequest> requestsToFetch(AbstractDao<Menu> dao) {
		Date updatedAt = lastUpdatedTime();
		// Epoch zero as the since-time asks the server for every menu.
		if (updatedAt == null) updatedAt = new Date(0); // fetch whole list

		// Pages run synchronously on the calling thread, and a short page ends the loop. Example:
		// with 2500 updated menus, pages 0 and 1 return 1000 each and page 2 returns 500, so the
		// loop stops. With exactly 1000 menus, one more request returns an empty page. Null or
		// unparsable data counts as 0 entries and also stops paging.
		for (int i = 0; i < MAX_PAGE; i++) {
			HttpFetchRequest req = createRequestToFetchList(dao, updatedAt, MAX_COUNT_PER_PAGE, i);
			req.run();			
			RawData fetchedData = req.fetchedData();
			int dataCount = retrieveFetchKeysFromData(fetchedData);
			if (dataCount < MAX_COUNT_PER_PAGE) {
				break;
			}
		}

		// then generate HttpFetchRequests for each fetch id not yet downloaded
		List<FetchRequest> list = getAllFetchRequests();
		return list;
	}
	
	/**
	 * Page indexes start at 0, matching the loop counter in requestsToFetch.
	 */
	private HttpFetchRequest createRequestToFetchList(AbstractDao<Menu> dao,
			Date sinceDate, int maxCount, int index) {
		MenuApiBuilder b = new MenuApiBuilder(MenuApiBuilder.API.GET_MENUS_UPDATED_SINCE);
		b.setUser(user).setUpdateTime(sinceDate);
		b.addExtraParams(new BasicNameValuePair("limit", Integer.toString(maxCount)));
		b.addExtraParams(new BasicNameValuePair("page", Integer.toString(index)));
		Location l = new Location(b.createUri());
		HttpFetchRequest req = new HttpFetchRequestImplURLConnection(l, null);
		req.setParams(b.queryParams());			
		return req;
	}
	
	/**
	 * Returns the array length, or 0 when the data is null or is not a JSON array. Empty menu
	 * codes are skipped rather than queued.
	 */
	private int retrieveFetchKeysFromData(RawData fetchedData) {	
		int count = 0;
		try {
			if (fetchedData != null) {
				String str = fetchedData.getStringData();

				JSONArray items = new JSONArray(str);
				count = items.length();

				for (int i = 0; i < count; i++) {
					JSONObject obj = items.getJSONObject(i);
					String menuCode = obj.optString("menu_code");
					String updatedAtString = obj.optString("updated_at");
					
					if (menuCode != null && menuCode.length() > 0) {
						mFetchList.addFetchKey(menuCode);
					}
					if (updatedAtString != null && updatedAtString.length() > 0) {
						// This is overwritten for every entry, so the resume key ends as the
						// updated_at of the last entry in response order.
						mFetchList.setResumeKey(updatedAtString);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return count;
	}

	private List<FetchRequest> getAllFetchRequests() {
		// save after initial metadata fetch is fully finished
		mFetchList.saveFetchList(getDao().getHelper().getAppContext());
		
		List<FetchRequest> list = new ArrayList<FetchRequest>();
		String[] menuCodeArray = mFetchList.copyFetchKeyList();
		if (menuCodeArray != null && menuCodeArray.length > 0) {
			for (String menuCode : menuCodeArray) {
				FetchRequest request = createRequestToFetchMenu(menuCode);
				if (request != null) {
					list.add(request);
				}
			}
		}
		return list;
	}

	/**
	 * A null code yields null, and getAllFetchRequests drops it.
	 */
	private FetchRequest createRequestToFetchMenu(final String menuCode) {
		if (menuCode == null) return null;

		final MenuApiBuilder b = new MenuApiBuilder(MenuApiBuilder.API.GET_MENU);
		b.setUser(user).setUserCode(user).setMenuCode(menuCode);
		final Location l = new Location(b.createUri());

		final AbstractDao<Menu> dao = getDao();
		final HttpFetchRequest req = new HttpFetchRequestImplURLConnection(l, new FetchRequest.Callback() {
			@Override
			public void onFetchFinished(final RawData data) {
				// The response is persisted and applied before the code is marked fetched, all in
				// one weak transaction.
				dao.inWeakTransaction(new TransactionRunnable() {
					@Override
					public boolean tryTransaction() throws InterruptedException {
						RawData persistedData = persistResponse(data);
						updatePersistedObjectWithData(persistedData);
						mFetchList.fetchedObjectForKey(menuCode);
						return true;
					}
				});
			}
			
			@Override
			public void onNotFound() {
				// Maps the request's location to its stored Location so that the local menu for
				// this code can be found and deleted. The code is marked fetched whether or not a
				// local menu existed, so it is not requested again.
				Location location = l.getEquivelantLocationInDao(getDao().getHelper().dao(Location.class));
				final Menu menu = getObjectAtLocation(location);
				if (menu != null) {
					dao.inWeakTransaction(new TransactionRunnable() {
						@Override
						public boolean tryTransaction() throws InterruptedException {
							return menu.delete();
						}
					});
				}
				mFetchList.fetchedObjectForKey(menuCode);
			}
		});
		// Query parameters are set in the pre-execute hook, so they are computed just before the
		// request runs rather than when it is created.
		req.setPreExecute(new Request.RequestCallback() {
			@Override
			public void run(Request r) {
				((HttpFetchRequest)r).setParams(b.queryParams());
			}
		});
		return req;
	}

	@Override
	protected List<SendRequest> requestsToSend(AbstractDao<Menu> dao) {
		QueryBuilder builder = Menu.queryModifiedObject(false, true, true);
		// Every matching row becomes a send request. Its completion callback does nothing, so
		// results are not used here.
		Cursor c = dao.query(builder);

		List<SendRequest> requests = new ArrayList<SendRequest>();
		for (boolean r = c.moveToFirst(); r; r = c.moveToNext()) {
			Menu menu = dao.getObject(c);
			SendRequest request = menu.createSendRequest(user, new SendRequest.Callback(){
				@Override
				public void onSendFinished(boolean succeeded, SendRequest request) {}
			});
			requests.add(request);
		}
		c.close();
		return requests;
	}

	/**
	 * Returns null when no resume key is stored or it is empty, which makes requestsToFetch fall
	 * back to epoch zero.
	 */
	private final Date lastUpdatedTime() {
		Date updatedAt = null;
		String updatedAtString = mFetchList.getResumeKey();
		if (updatedAtString != null && updatedAtString.length() > 0) {
			updatedAt = ApiUtils.updatedAtDate(updatedAtString);
		}

		return updatedAt;
	}
	
	@Override
	protected void onFetchProgress(int complete, int total) {
		// Saves periodically so that progress made during a long per-menu phase is written out
		// before the final save.
		if (complete % REQUESTS_PER_SAVE_LIST == 0) {
			mFetchList.saveFetchList(getDao().getHelper().getAppContext());
		}
	}

	@Override
	protected void onFetchFinish() {
		mFetchList.saveFetchList(getDao().getHelper().getAppContext());
	}
}
