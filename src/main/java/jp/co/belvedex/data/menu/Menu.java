/*
 * Holds one menu's nutrition base values, stores them as a SQLite row, and keeps them in step with
 * a server. Local sync state lives in three fields: a non-null modifiedAt means an edit is
 * pending, a null updatedAt on an inserted row means the server has never registered the menu, and
 * isDeleted means a delete is pending. createSendRequest picks the delete, register or edit call
 * from that state. overrideCallback then wraps the caller's callback so a successful reply clears
 * the pending state and writes back inside a weak DAO transaction. Calorie entries are the FoodTag
 * rows that point at this menu; their IDs are cached on relation refresh and the tags are loaded
 * lazily. Static helpers rank menus by how similar their tags' image features are to a given
 * feature.
 */
package jp.co.belvedex.data.menu;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import jp.co.belvedex.api.ApiUtils;
import jp.co.belvedex.api.MenuApiBuilder;
import jp.co.belvedex.api.User;
import jp.co.belvedex.data.food.FoodPhoto;
import jp.co.belvedex.data.food.FoodTag;
import jp.co.belvedex.feature.ImageFeature;
import jp.co.belvedex.remote.Location;
import jp.co.belvedex.remote.PersistedRemoteObject;
import jp.co.belvedex.remote.RawData;
import jp.co.belvedex.request.FetchRequest;
import jp.co.belvedex.request.HttpSendRequestImplURLConnection;
import jp.co.belvedex.request.Request;
import jp.co.belvedex.request.RequestBody;
import jp.co.belvedex.request.SendRequest;
import jp.co.belvedex.sqlite.AbstractDao;
import jp.co.belvedex.sqlite.MyContentValues;
import jp.co.belvedex.sqlite.QueryBuilder;
import jp.co.belvedex.sqlite.TransactionRunnable;

import org.json.JSONException;
import org.json.JSONObject;

public class Menu extends PersistedRemoteObject<Menu> {

	private static final boolean LOG = false;


	// DB schemes
	public static final String SCHEMA =
		"( _id INTEGER PRIMARY KEY AUTOINCREMENT, location_id TEXT, menuCode TEXT, title TEXT, note TEXT, " +
		"unitCode INTEGER, sharedFlag INTEGER, baseAmount REAL, baseCalorie INTEGER, baseMenuCode TEXT, " +
		"updatedAt INTEGER, modifiedAt INTEGER, isDeleted INTEGER )";

	/**
	 * Cursor positions read by refresh; they follow the column order in SCHEMA, where index 0 is
	 * the _id that refresh compares with this object's row ID.
	 */
	private static final int COLUMN_INDEX_LOCATION_ID = 1;
	private static final int COLUMN_INDEX_MENUCODE = 2;
	private static final int COLUMN_INDEX_TITLE = 3;
	private static final int COLUMN_INDEX_NOTE = 4;
	private static final int COLUMN_INDEX_UNITCODE = 5;
	private static final int COLUMN_INDEX_SHAREDFLAG = 6;
	private static final int COLUMN_INDEX_BASEAMOUNT = 7;
	private static final int COLUMN_INDEX_BASECALORIE = 8;
	private static final int COLUMN_INDEX_BASEMENUCODE = 9;
	private static final int COLUMN_INDEX_UPDATEDAT = 10;
	private static final int COLUMN_INDEX_MODIFIEDAT = 11;
	private static final int COLUMN_INDEX_ISDELETED = 12;

	private String menuCode = null;
	private String title = null;
	private String note = null;
	private Integer unitCode = null;
	private Integer sharedFlag = null;
	private Float baseAmount = null;
	private Integer baseCalorie = null;
	private String baseMenuCode = null;

	/**
	 * updatedAt is the server's timestamp and stays null until server data is applied, which
	 * insertedLocally relies on; modifiedAt is the time of the first unsent local change.
	 */
	private Date updatedAt = null;
	private Date modifiedAt = null;
	private boolean isDeleted = false;

	/**
	 * entryIDs holds the row IDs of FoodTag rows referring to this menu and stays null until
	 * refreshCalorieEntries runs; entries caches the loaded tags and is emptied whenever entryIDs
	 * is rebuilt.
	 */
	private Set<Long> entryIDs = null;
	private final Set<FoodTag> entries = new HashSet<FoodTag>();


	/*=======================
	  Basic getters/setters 
	  =======================*/
	public final synchronized String getMenuCode() {
		return this.menuCode;
	}
	public final synchronized String getTitle() {
		return this.title;
	}
	public final synchronized String getNote() {
		return this.note;
	}
	public final synchronized Integer getUnitCode() {
		return this.unitCode;
	}
	public final synchronized Float getBaseAmount() {
		return this.baseAmount;
	}
	public final synchronized Integer getBaseCalorie() {
		return this.baseCalorie;
	}
	public final synchronized String getBaseMenuCode() {
		return this.baseMenuCode;
	}
	public final synchronized Date getUpdatedAt() {
		return this.updatedAt;
	}
	public final synchronized Date getModifiedAt() {
		return this.modifiedAt;
	}
	public final synchronized void setTitle(String t) {
		this.title = t;
	}
	public final synchronized void setNote(String n) {
		this.note = n;
	}
	public final synchronized void setUnitCode(Integer code) {
		this.unitCode = code;
	}
	public final synchronized void setBaseAmount(Float amount) {
		this.baseAmount = amount;
	}
	public final synchronized void setBaseCalorie(Integer calorie) {
		this.baseCalorie = calorie;
	}
	/**
	 * Clearing the cache makes every attached tag drop calorie values computed from the old base
	 * calorie.
	 */
	public final synchronized void setBaseCalorieAndClearCache(Integer calorie) {
		this.baseCalorie = calorie;
		clearCalorieCache();
	}
	private final synchronized void setMenuCode(String code) {
		this.menuCode = code;
	}
	private final synchronized void setBaseMenuCode(String code) {
		this.baseMenuCode = code;
	}
	private final synchronized void setUpdatedAt(Date datetime) {
		this.updatedAt = datetime;
	}
	/**
	 * Only the first change sets the time, so later edits keep the earliest pending time until
	 * markAsSynchronized clears it.
	 */
	public final synchronized void markAsModified() {
		if (this.modifiedAt == null) {
			this.modifiedAt = new Date();
		}
	}
	public final synchronized void markAsSynchronized() {
		this.modifiedAt = null;
	}
	/*=======================
	  === END getter/setter 
	  =======================*/

	@Override
	protected void setWhereToFindEquivalentObjectInDao(QueryBuilder q) {
		// Finds the stored equivalent by menuCode, doubling any embedded double quote so the code
		// stays inside one quoted literal; a null code matches against a fixed literal instead.
		q.addWhere(String.format("menuCode = \"%s\"", this.menuCode != null ? this.menuCode.replace("\"", "\"\"") : "XXXXXXXXXXXXXXXX"));
	}

	/*=====================================
	  API related class method overrides 
	  =====================================*/
	@Override
	public FetchRequest createFetchRequest(User user,
			FetchRequest.Callback callback) {

		return null;
	}

	
	/**
	 * Returns a wrapper only for register, edit and delete, and hands back the original callback
	 * for any other API; every wrapper calls the original callback last, with the same arguments.
	 */
	private SendRequest.Callback overrideCallback(final MenuApiBuilder.API api, final SendRequest.Callback originalCallback)
	{
		final AbstractDao<Menu> dao = getDao();
		
		SendRequest.Callback scb = originalCallback;
		
		if (api == MenuApiBuilder.API.REGIST_MENU) {
			
			scb = new SendRequest.Callback() {
				
				@Override
				public void onSendFinished(boolean succeeded, SendRequest sr) {

					if (succeeded) {
						
						final RawData response = sr.getResponse();
						dao.inWeakTransaction(new TransactionRunnable() {
							
							@Override
							public boolean tryTransaction() throws InterruptedException {
								
								// This must run before updateWithData, because updateWithData
								// ignores server data while modifiedAt is set.
								markAsSynchronized();
								return updateWithData(response);
							}
						});
					}
					
					if (originalCallback != null) {
						originalCallback.onSendFinished(succeeded, sr);
					}
				}
			};
		}
		else if (api == MenuApiBuilder.API.EDIT_MENU) {
			
			scb = new SendRequest.Callback() {
				
				@Override
				public void onSendFinished(boolean succeeded, SendRequest sr) {

					if (succeeded) {
						
						dao.inWeakTransaction(new TransactionRunnable() {
							
							@Override
							public boolean tryTransaction() throws InterruptedException {

								markAsSynchronized();
								// The edit reply is not parsed; only the cleared modifiedAt and
								// the current values are written back.
								return update();
							}
						});
					}
					
					if (originalCallback != null) {
						originalCallback.onSendFinished(succeeded, sr);
					}
				}
			};
		}
		else if (api == MenuApiBuilder.API.DELETE_MENU) {

			// If server returns a response that means menu doesn't exist in the server, we should delete it locally;
			scb = new SendRequest.Callback() {
				
				@Override
				public void onSendFinished(boolean succeeded, SendRequest sr) {

					final RawData data = sr.getResponse();
					// The row is also removed when the server reports the menu as unknown, so a
					// menu already gone there is not sent for deletion again.
					if (succeeded || Menu.isMenuNotFound(data)) {
						
						dao.inWeakTransaction(new TransactionRunnable() {
							
							@Override
							public boolean tryTransaction() throws InterruptedException {
								return delete();
							}
						});
					}
					
					if (originalCallback != null) {
						originalCallback.onSendFinished(succeeded, sr);
					}
				}
			};
		}
		
		return scb;
	}
	
	/**
	 * True only when the body parses as JSON whose "errors" string equals "UNKNOWN"; null data, a
	 * null body, non-JSON text or a missing key (org.json getString throws, caught below) give
	 * false.
	 */
	private static boolean isMenuNotFound(RawData data) {
		
		String response = data != null ? data.getStringData() : null;
		if (response != null) {
			
			try {
				JSONObject json = new JSONObject(response);
				String errors = json.getString("errors");
				if (errors != null) {
					return errors.equals("UNKNOWN");
				}
			} catch (JSONException e) {

			}
		}
		return false;
	}

	@Override
	public SendRequest createSendRequest(User user,
			SendRequest.Callback callback) {

		// Pending deletion wins over registration, and registration wins over edit; registration
		// applies to an inserted row that has no server updatedAt.
		MenuApiBuilder.API api;
		if (this.deletedLocally()) {
			api = MenuApiBuilder.API.DELETE_MENU;
		}
		else if (this.insertedLocally()) {
			api = MenuApiBuilder.API.REGIST_MENU;
		}
		else {
			api = MenuApiBuilder.API.EDIT_MENU;
		}
		
		final MenuApiBuilder builder = new MenuApiBuilder(api);
		builder.setMenuCode(this.menuCode);
		builder.setUser(user).setUserCode(user);
		
		Location l = new Location(builder.createUri());
		HttpSendRequestImplURLConnection req =
				new HttpSendRequestImplURLConnection
				(l, overrideCallback(api, callback));

		req.setMethodName(api.method.name);
		// Query parameters are set in the pre-execute hook, so the builder's parameters are read
		// only when the request is about to run.
		req.setPreExecute(new Request.RequestCallback() {
			
			@Override
			public void run(Request request) {
				
				((HttpSendRequestImplURLConnection)request).setParams(builder.queryParams());
			}
		});

		// Delete sends no body, while register and edit send the toJsonObject fields as form
		// parameters.
		if (api != MenuApiBuilder.API.DELETE_MENU) {

			RequestBody body = new RequestBody();
			ApiUtils.addFormParamsToBody(body, ApiUtils.jsonToNameValuePairs(this.toJsonObject(), ApiUtils.getStackPathConverter(false)), false);
			req.setRequestBody(body);
		}

		return req;
	}

	@Override
	public synchronized boolean updateWithData(RawData data)
			throws InterruptedException {

		// Returning false leaves the row untouched so pending local edits are not overwritten; the
		// register path clears modifiedAt beforehand so its reply is applied.
		if (modifiedLocally()) {
			/*
			 * Server data is ignored while local changes are pending.
			 */
			return false;
		}
		
		String jsonStr = data.getStringData();
		boolean res = false;
		// Unparseable text is printed and yields false before any field changes.
		try {
			JSONObject jMenu = new JSONObject(jsonStr);

			setValuesUsingJsonObject(jMenu);
			res = update();

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return res;
	}

	public synchronized void setValuesUsingJsonObject(JSONObject jMenu)
	{
		// JSON keys differ from column names (source_menu_code fills baseMenuCode); optInt gives 0
		// for a missing key, so an absent unit_code becomes 0 rather than null.
		setMenuCode(optString(jMenu, "menu_code"));
		setTitle(optString(jMenu, "title"));
		setNote(optString(jMenu, "note"));
		setUnitCode(jMenu.optInt("unit_code"));
		setBaseAmount(getFloat(jMenu.optDouble("base_amount")));
		setBaseCalorie(jMenu.optInt("base_calorie"));
		setBaseMenuCode(optString(jMenu, "source_menu_code"));
		setUpdatedAt(ApiUtils.updatedAtDate(jMenu.optString("updated_at")));
	}
	
	public JSONObject toJsonObject()
	{
		JSONObject obj = new JSONObject();
		try {
			// putOpt skips null values, so an unset title, note or code is left out of the request
			// body.
			obj.putOpt("menu_code", menuCode);
			obj.putOpt("title", title);
			obj.putOpt("note", note);
			obj.put("unit_code", unitCode);
			obj.put("base_amount", baseAmount);
			obj.put("base_calorie", baseCalorie);
			obj.putOpt("source_menu_code", baseMenuCode);
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
		return obj;
	}
	/*===========================================
	  === END API related class method override 
	  ===========================================*/

	/*============================================
	  Methods to support SQLite data conversion.
	  ============================================*/
	@Override
	public synchronized void refresh(Cursor cur) {
		
		// The cursor must sit on this object's own row; a different _id throws instead of loading
		// another menu's values.
		if (!getRowID().equals(cur.getLong(0))) {
			throw new RuntimeException();
		}

		this.menuCode = cur.getString(COLUMN_INDEX_MENUCODE);
		this.title = cur.getString(COLUMN_INDEX_TITLE);
		this.note = cur.getString(COLUMN_INDEX_NOTE);
		this.unitCode = getInteger(cur, COLUMN_INDEX_UNITCODE);
		this.sharedFlag = getInteger(cur, COLUMN_INDEX_SHAREDFLAG);
		this.baseAmount = getFloat(cur, COLUMN_INDEX_BASEAMOUNT);
		this.baseCalorie = getInteger(cur, COLUMN_INDEX_BASECALORIE);
		this.baseMenuCode = cur.getString(COLUMN_INDEX_BASEMENUCODE);
		this.updatedAt = getDate(cur, COLUMN_INDEX_UPDATEDAT);
		this.modifiedAt = getDate(cur, COLUMN_INDEX_MODIFIEDAT);
		this.isDeleted = getBoolean(getInteger(cur, COLUMN_INDEX_ISDELETED));

	}
	
	@Override
	public synchronized void refreshRelations(Cursor cur) {
		
		// Relations are loaded apart from the plain columns because the calorie entries need a
		// query on the FoodTag DAO.
		setLocationID(getLong(cur, COLUMN_INDEX_LOCATION_ID));
		refreshCalorieEntries();
	}
	
	@Override
	public synchronized ContentValues values() {
		
		MyContentValues vals = new MyContentValues();
		vals.put("menuCode", this.menuCode);
		vals.put("title", this.title);
		vals.put("note", this.note);
		vals.put("unitCode", this.unitCode);
		vals.put("sharedFlag", this.sharedFlag);
		vals.put("baseAmount", this.baseAmount);
		vals.put("baseCalorie", this.baseCalorie);
		vals.put("baseMenuCode", this.baseMenuCode);
		vals.put("updatedAt", getTime(this.updatedAt));
		vals.put("modifiedAt", getTime(this.modifiedAt));
		vals.put("location_id", getLocationID());
		vals.put("isDeleted", this.isDeleted);
		
		return vals.getValues();
	}
	/*=========================================================
	  === END Methods to support SQLite data conversion. 
	  =========================================================*/

	/*===========================================
	  Methods for localized data management 
	  ===========================================*/
	private void refreshCalorieEntries() {

		// The tag IDs are read from column 0, and the cursor is closed before taking the lock that
		// swaps in the new ID set.
		Set<Long> tagIDs = new HashSet<Long>();
		AbstractDao<FoodTag> tagDao = getDao().<FoodTag>getHelper().dao(FoodTag.class);
		Cursor c = FoodTag.queryTagsWithMenuInDao(tagDao, Menu.this);

		for (boolean r = c.moveToFirst(); r; r = c.moveToNext()) {
			Long tagID = c.getLong(0);
			tagIDs.add(tagID);
		}
		c.close();

		synchronized (Menu.this) {

			this.entryIDs = tagIDs;

			// reset FoodTag cache;
			if (this.entries != null) {
				// Emptying the cache makes the next getCalorieEntries call load tags for the new
				// IDs.
				this.entries.clear();
			}
		}

	}

	/**
	 * Counts IDs rather than loaded tags, and gives 0 before the first relation refresh.
	 */
	public final synchronized int getCalorieEntryCount() {
		return this.entryIDs != null ? this.entryIDs.size() : 0;
	}

	/**
	 * Returns the first non-empty thumbnail found while walking the tag IDs in hash-set order;
	 * gives null when the menu is not inserted, has no entries, or no entry has thumbnail data.
	 */
	public final synchronized byte[] getThumbnailData() {

		if (this.isInserted()) {
			AbstractDao<FoodTag> tagDao = getDao().<FoodTag>getHelper().dao(FoodTag.class);

			if (this.entryIDs != null) {

				for (long entryID : this.entryIDs) {

					FoodTag entry = tagDao.getObjectWithRowID(entryID);
					// As in getCalorieEntries, an ID whose tag a sync has just deleted is skipped.
					if (entry != null && entry.hasThumbnailProperties()) {

						byte[] thumbData = entry.getThumbnailData();
						if (thumbData != null && thumbData.length > 0) {
							return thumbData;
						}
					}
				}
			}
		}

		return null;
	}

	public final synchronized Set<FoodTag> getCalorieEntries() {

		// Reloads only when the cache size differs from the ID count; for example, 3 IDs with 2
		// cached tags walks all 3 IDs again, and an ID whose tag fails to load keeps the sizes
		// unequal, so the loop repeats on later calls.
		if (this.entryIDs != null && this.entries.size() != this.entryIDs.size()) {

			AbstractDao<FoodTag> tagDao = getDao().<FoodTag>getHelper().dao(FoodTag.class);
			for (Long entryID : this.entryIDs) {

				FoodTag tag = tagDao.getObjectWithRowID(entryID);
				if (tag != null) {
					this.entries.add(tag);
				}
			}
		}

		return this.entries;
	}
	/*=========================================
	  === END Methods for localized data management 
	  =========================================*/

	public boolean deleteLocally(Menu menuToMergeEntries)
			throws InterruptedException {
		
		// Moves every calorie entry to menuToMergeEntries and then marks this menu deleted; a null
		// target is allowed only when there are no entries, and any failed update keeps the menu
		// from being marked deleted.
		boolean b = true;
		
		Set<FoodTag> tags = this.getCalorieEntries();
		if (tags != null && tags.size() > 0) {
			
			if (menuToMergeEntries == null)
				throw new IllegalArgumentException("Null argument not allowed when this menu object has food tags.");

			for (FoodTag tag : tags) {
				
				tag.setMenu(menuToMergeEntries);
				b &= tag.update();
				
				if (b) {
					// mark the photo of the food tag as modified;
					FoodPhoto p = tag.getPhoto();
					// After its tag moves, the photo is flagged as having a pending local change.
					p.markAsModified();
					
					b &= p.update();
				}
			}
			
			// Both menus rebuild their ID sets, since tags left one and joined the other.
			refreshCalorieEntries();
			menuToMergeEntries.refreshCalorieEntries();
		}
		
		if (b) {
			
			this.isDeleted = true;
			// A menu the server never registered is removed outright; otherwise the flagged row is
			// kept so the delete can be sent.
			if (insertedLocally()) {
				b &= delete();
			}
			else {
				b &= update();
			}
		}
		
		return b;
	}

	/*===============================================
	  Methods to access local states of this object
	  ===============================================*/
	@Override
	public boolean modifiedLocally() {

		return this.modifiedAt != null;
	}

	@Override
	public boolean deletedLocally() {

		return this.isDeleted;
	}

	@Override
	public boolean insertedLocally() {

		// A row stored locally but never given a server updatedAt.
		return this.isInserted() && this.updatedAt == null;
	}
	/*==============================================
	  === END Methods to access local states of this object 
	  ==============================================*/

	public final boolean isComplete() {

		// Complete means a non-empty title and a positive unit code, base amount and base calorie.
		boolean b = true;

		b &= this.title != null && this.title.length() > 0;
		b &= this.unitCode != null && this.unitCode > 0;
		b &= this.baseAmount != null && this.baseAmount > 0;
		b &= this.baseCalorie != null && this.baseCalorie > 0;

		return b;
	}

	public final synchronized void clearCalorieCache() {

		
		// Reset cached calorie values for calorie entries;
		Set<FoodTag> tags = this.getCalorieEntries();
		for (FoodTag tag : tags) {
			tag.clearCalorieCache();
		}
	}

	/*=====================
	  Unit and calorie API 
	  =====================*/
	public final Integer calorieForAmount(Float amount) {

		// Scales the base calorie linearly and truncates toward zero: with 200 kcal per 150 and an
		// amount of 100, 200 * 100 / 150 = 133.3 gives 133; a null input or a base amount at or
		// below 0 gives null.
		Integer calorie = null;

		Float baseAmount = this.getBaseAmount();
		if (amount != null && baseAmount != null && this.baseCalorie != null) {

			float baseAmountValue = baseAmount;
			if (baseAmountValue > 0) {
				calorie = (int)(this.baseCalorie * amount / baseAmountValue);
			}
		}

		return calorie;
	}

	public final Float amountForCalorie(Integer calorie) {

		Integer baseCalorie = this.getBaseCalorie();
		Float baseAmount = this.getBaseAmount();

		// A null calorie counts as 0, and a calorie at or below 0 gives null; with 200 kcal per
		// 150, 100 kcal gives 100 * 150 / 200 = 75.0.
		int kcal = calorie != null ? calorie : 0;

		Float amount = null;
		if (baseCalorie != null && baseAmount != null) {

			int baseCalorieValue = baseCalorie;
			float baseAmountValue = baseAmount;

			if (kcal > 0) {
				amount = kcal * baseAmountValue / baseCalorieValue;
			}
		}

		return amount;
	}
	
	/**
	 * Multiplies by the factor of the unit Unit.getUnit returns for unitCode; with a factor of 2,
	 * an amount of 3 becomes 6, and an unknown code or a null input gives null.
	 */
	public final Float scaledAmountValueForAmount(Context context, Float amount) {
		
		Integer code = this.getUnitCode();
		Float scaledAmount = null;
		
		if (code != null && amount != null) {
			
			Unit u = Unit.getUnit(context, code);
			if (u != null) {
				scaledAmount = amount * u.type.factor;
			}
		}
		return scaledAmount;
	}
	
	public final Float amountForScaledAmountValue(Context context, Float scaledAmount) {
		
		Integer code = this.getUnitCode();
		Float amount = null;
		
		if (code != null && scaledAmount != null) {
			
			Unit u = Unit.getUnit(context, code);
			float scaledValue = scaledAmount;
			
			// This inverts scaledAmountValueForAmount (6 with factor 2 gives 3); a scaled value at
			// or below 0 gives null.
			if (u != null && scaledValue > 0) {
				amount = scaledValue / u.type.factor;
			}
		}
		return amount;
	}
	
	public Menu createUserMenu(AbstractDao<Menu> dao, boolean doInsert)
			throws InterruptedException {
		
		// The copy has no menuCode or updatedAt and records this menu's code as its base, so once
		// inserted it counts as insertedLocally and is sent as a registration.
		Menu menu = new Menu();
		
		menu.setTitle(getTitle());
		menu.setNote(getNote());
		menu.setBaseAmount(getBaseAmount());
		menu.setBaseCalorie(getBaseCalorie());
		menu.setUnitCode(getUnitCode());
		menu.setBaseMenuCode(getMenuCode());
		
		if (doInsert) {
			menu.insert(dao);
		}
		
		return menu;
	}

	/*==============================
	* Helpers 
	===============================*/
	public static Menu menuWithMenuCode(String menuCode, AbstractDao<Menu> dao) {

		// A null DAO or a null or empty code throws; single quotes are doubled, and the first
		// matching row or null is returned.
		if (dao == null || menuCode == null || menuCode.length() == 0) {
			throw new IllegalArgumentException();
		}

		Menu m = null;
		Cursor c = dao.query(String.format(Locale.US,
				"menuCode = '%s'", menuCode.replace("'", "''")));
		if (c.moveToFirst()) {
			m = dao.getObject(c);
		}
		c.close();

		return m;
	}

	public static List<Long> menuCandidateForTag(FoodTag tag, Map<Long, Long> menuTagMap, boolean queryOnMainThread) {

		List<Long> list = null;

		// Only a tag with an image feature can be ranked; otherwise the result is null.
		if (tag != null && tag.hasImageFeature()) {
			AbstractDao<Menu> menuDao = tag.getDao().<Menu>getHelper().dao(Menu.class);
			list = menuRanksToInputFeature(tag.getImageFeatureID(), menuDao, menuTagMap, queryOnMainThread);
		}

		return list;
	}

	public static List<Long> menuRanksToInputFeature(
			final Long targetFeatureID,
			AbstractDao<Menu> dao,
			Map<Long, Long> menuTagMap,
			boolean queryOnMainThread) {

		// Result order: menus whose photographed tag features rank by similarity to the target,
		// each listed once at its best-ranked feature, then menus seen with a row lacking a
		// feature or photo, in title order; menuTagMap is cleared and then maps each ranked menu
		// to the tag whose feature placed it.
		final Map<Long, Long> featureMenuMap = new HashMap<Long, Long>();
		Map<Long, Long> featureTagMap = menuTagMap != null ? new HashMap<Long, Long>() : null;
		
		final AbstractDao<ImageFeature> featureDao = dao.<ImageFeature>getHelper().dao(ImageFeature.class);
		final float[] feature = featureDao.getObjectWithRowID(targetFeatureID).getData();

		if (menuTagMap != null) {
			menuTagMap.clear();
		}
		
		QueryBuilder b = new QueryBuilder();
		// LEFT joins keep menus with no tags or photos, whose rows carry a null feature_id.
		b.addJoin("FoodTag", QueryBuilder.JoinType.LEFT, "Menu._id = FoodTag.menu_id");
		b.addJoin("FoodPhoto", QueryBuilder.JoinType.LEFT, "FoodTag.photo_id = FoodPhoto._id");

		String[] columns = {"FoodTag.feature_id", "Menu._id", "FoodPhoto.hasPhoto", "FoodTag._id"};
		b.setColumns(columns);
		b.setSortKey("Menu.title ASC");

		final List<Long> noTagMenuIDs = new ArrayList<Long>();
		final Map<Long, Long> tagMap = featureTagMap;

		AbstractDao.OnQuery onQuery =
				new AbstractDao.OnQuery() {

			@Override
			public void run(Cursor c) {

				if (c == null)
					return;

				for (boolean r = c.moveToFirst(); r; r = c.moveToNext()) {

					Long menuID = c.getLong(1);

					// A row is a candidate only with a non-null feature and a non-zero hasPhoto;
					// the target's own feature is skipped so a tag cannot match itself, and that
					// row does not count as untagged.
					if (!c.isNull(0) && !c.isNull(2) && c.getInt(2) != 0) {
						Long featureID = c.getLong(0);
						if (!featureID.equals(targetFeatureID)) {

							featureMenuMap.put(featureID, menuID);

							if (tagMap != null) {
								Long tagID = c.getLong(3);
								tagMap.put(featureID, tagID);
							}
						}
					}
					else {
						noTagMenuIDs.add(menuID);
					}
				}
			}
		};

		if (queryOnMainThread) {
			dao.<Menu>queryOnMainThread(b, onQuery);
		}
		else {
			Cursor c = dao.query(b);
			onQuery.run(c);
			c.close();
		}

		List<Pair<Long, Float>> scores = ImageFeature.getFeatureRanks(feature, featureMenuMap.keySet(), featureDao);

		List<Long> menuIDs = new ArrayList<Long>();
		for (Pair<Long, Float> score : scores) {

			Long featureID = score.first;
			Long menuID = featureMenuMap.get(featureID);

			// Keeps each menu at its first position: if features f3, f2, f1 rank in that order and
			// f3 and f1 belong to menu A while f2 belongs to B, the result is A then B, and A maps
			// to f3's tag.
			if(!menuIDs.contains(menuID)) {

				menuIDs.add(menuID);

				if (menuTagMap != null) {

					Long tagID = featureTagMap.get(featureID);
					menuTagMap.put(menuID, tagID);
				}
			}
		}

		// Untagged menus come after the ranked ones, skipping any already placed.
		for (Long noTagMenuId : noTagMenuIDs) {
			if (!menuIDs.contains(noTagMenuId)) {
				menuIDs.add(noTagMenuId);
			}
		}

		return menuIDs;
	}

	/**
	 * Builds the query for rows needing sync: rows with a pending edit, plus rows never sent
	 * (updatedAt NULL) and deleted rows when those flags are set; retrieveRowIdOnly limits the
	 * columns to _id.
	 */
	public static QueryBuilder queryModifiedObject(boolean retrieveRowIdOnly, boolean includeInsertion, boolean includeDeletion)
	{
		QueryBuilder builder = new QueryBuilder();
		if (retrieveRowIdOnly) {
			String[] columns = "_id".split(",");
			builder.setColumns(columns);
		}

		StringBuilder where = new StringBuilder("modifiedAt IS NOT NULL");
		if (includeInsertion) {
			where.append(" OR updatedAt IS NULL");
		}
		if (includeDeletion) {
			builder.setEnableAutoQueryUpdate(false);
			where.append(" OR isDeleted = 1");
		}
		builder.setWhere(where.toString());

		return builder;
	}
}
