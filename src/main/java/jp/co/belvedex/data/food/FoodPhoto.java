/*
 * Keeps one food log entry as a local SQLite row in step with a remote API: refresh and values
 * move fields between the row and the object, createFetchRequest and createSendRequest build HTTP
 * requests, and updateWithData applies a JSON response from the server. Sync state lives in three
 * fields: a non-null modifiedAt marks unsent local edits, a null updatedAt on an inserted row
 * marks an entry the server has never acknowledged, and isDeleted marks a pending remote delete.
 * createSendRequest picks the API call from these states, and queryModifiedObject selects rows in
 * the same states. Image bytes, the thumbnail and a feature vector are separate LogImage and
 * ImageFeature rows referenced by id, and tags are FoodTag rows loaded lazily into a cached set.
 * setFullSizeImageData and generateThumbnailIfNotExist insert image rows but only record their ids
 * on this object, so the photo row itself is saved by a later update.
 */
package jp.co.belvedex.data.food;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import jp.co.belvedex.api.ApiUtils;
import jp.co.belvedex.api.FoodLogApiBuilder;
import jp.co.belvedex.api.FoodLogApiBuilder.API;
import jp.co.belvedex.api.User;
import jp.co.belvedex.app.SyncAppBase;
import jp.co.belvedex.data.image.BitmapUtils;
import jp.co.belvedex.data.image.ByteArrayUtils;
import jp.co.belvedex.data.image.LogImage;
import jp.co.belvedex.feature.ImageFeature;
import jp.co.belvedex.remote.Location;
import jp.co.belvedex.remote.PersistedRemoteObject;
import jp.co.belvedex.remote.RawData;
import jp.co.belvedex.request.FetchRequest;
import jp.co.belvedex.request.HttpFetchRequest;
import jp.co.belvedex.request.HttpFetchRequestImplURLConnection;
import jp.co.belvedex.request.HttpSendRequestImplURLConnection;
import jp.co.belvedex.request.Request;
import jp.co.belvedex.request.RequestBody;
import jp.co.belvedex.request.SendRequest;
import jp.co.belvedex.sqlite.AbstractDao;
import jp.co.belvedex.sqlite.MyContentValues;
import jp.co.belvedex.sqlite.QueryBuilder;
import jp.co.belvedex.sqlite.TransactionRunnable;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.FileEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FoodPhoto extends PersistedRemoteObject<FoodPhoto> {
	/**
	 * Zero-based cursor positions that follow the column order of SCHEMA, with position 0 being
	 * _id; refresh reads with these, so adding or reordering a column in SCHEMA means renumbering
	 * here.
	 */
	public static final int 
	COLUMN_INDEX_LOCATION_ID = 1,
	COLUMN_INDEX_DATETIMECODE = 2,
	COLUMN_INDEX_TITLE = 3,
	COLUMN_INDEX_COMMENT = 4,
	COLUMN_INDEX_PERMISSION = 5,
	COLUMN_INDEX_DIARYDATE = 6,
	COLUMN_INDEX_TAKENAT = 7,
	COLUMN_INDEX_UPDATEDAT = 8,
	COLUMN_INDEX_HASPHOTO = 9,
	COLUMN_INDEX_FULLSIZEIMAGE_ID = 10,
	COLUMN_INDEX_THUMBNAIL_ID = 11,
	COLUMN_INDEX_FEATURE_ID = 12,
	COLUMN_INDEX_MODIFIEDAT = 13,
	COLUMN_INDEX_ISDELETED = 14
	;

	/**
	 * 写真の一辺の最大サイズの定数 
	 */
	public static final int IMAGE_MAX_SIZE = 1280;
	
	/**
	 * Bounding box in pixels, used for both width and height, when scaling full-size data into a
	 * stored thumbnail.
	 */
	public static final int THUMBNAIL_SIZE = 160;
	
	
	/**
	 * Smallest accepted length in pixels for the shorter image side; setFullSizeImageData clears
	 * hasPhoto below it.
	 */
	public static final int IMAGE_MIN_SIZE = 10;
	
	
	/**
	 * Month and day pattern with Japanese suffixes, used only to build DIARY_DATE_FMT.
	 */
	private static final String DEFAULT_DIARY_FORMAT = "M月d日";

	/**
	 * Dates are stored as INTEGER values produced by getTime and read back with getDate; booleans
	 * are stored as INTEGER and decoded by getBoolean.
	 */
	public static final String SCHEMA = 
			"( _id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "location_id INTEGER, "
			+ "datetimeCode TEXT, "
			+ "title TEXT, "
			+ "comment TEXT, "
			+ "permission INTEGER, "
			+ "diaryDate INTEGER, "
			+ "takenAt INTEGER, "
			+ "updatedAt INTEGER, "
			+ "hasPhoto INTEGER, "
			+ "fullSizeImage_id INTEGER, "
			+ "thumbnail_id INTEGER, "
			+ "feature_id INTEGER, "
			+ "modifiedAt INTEGER, "
			+ "isDeleted INTEGER "
			+ ")";

	public static final Locale DEFAULT_PHOTO_DATETIME_LOCALE = Locale.getDefault();
	/**
	 * Time zones are taken from ApiUtils, so parsing and formatting of server timestamps use the
	 * same zones as the date handling in this class.
	 */
	public static final TimeZone TIMEZONE_TAKEN_AT = ApiUtils.TIMEZONE_TAKEN_AT;
	public static final TimeZone TIMEZONE_DIARY_DATE = ApiUtils.TIMEZONE_DIARY_DATE;
	public static final TimeZone TIMEZONE_UPDATED_AT = ApiUtils.TIMEZONE_UPDATED_AT;

	/**
	 * SimpleDateFormat keeps internal state, so this shared instance needs external locking if it
	 * is used from several threads.
	 */
	private static final SimpleDateFormat DIARY_DATE_FMT;
	static {
		// このSimpleDateFormatは、UTC表現のdateしか受け取らないようにする。
		DIARY_DATE_FMT = new SimpleDateFormat(DEFAULT_DIARY_FORMAT, Locale.JAPAN);
		DIARY_DATE_FMT.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	/**
	 * Server-side key of the entry; setWhereToFindEquivalentObjectInDao matches rows by it and
	 * every API request carries it.
	 */
	private String datetimeCode = null;
	private String title = null;
	private String comment = null;
	private int permission = 0;

	// diaryDateは、時刻を無視した日付を用いる。その日の0:0:0.0として扱う。
	private Date 
	diaryDate = null, 
	takenAt = null, 
	updatedAt = null,
	modifiedAt = null;
	
	/**
	 * hasPhoto is true only when stored image data passed the IMAGE_MIN_SIZE check; isDeleted
	 * marks a local delete that is still to be sent to the server.
	 */
	private boolean hasPhoto = false;
	private boolean isDeleted = false;
	
	/**
	 * Row ids of the full-size and thumbnail LogImage rows and of the ImageFeature row; null means
	 * that row has not been created.
	 */
	private Long 
	fullSizeImage_id = null, 
	thumbnail_id = null,
	feature_id = null;
	
	/**
	 * FoodTagのrowIDのSet
	 */
	private Set<Long> entryIDs = null;
	/**
	 * Cached FoodTag objects resolved from entryIDs; refreshEntries resets it to null and the next
	 * getCalorieEntries call rebuilds it.
	 */
	private Set<FoodTag> entries = null;
	/**
	 * Lazy sum of tag calories; it is volatile because clearCalorieCache writes it without taking
	 * the instance lock.
	 */
	private volatile Integer totalCalorie = null;
	
	public final synchronized String getDatetimeCode() { return datetimeCode; }	
	public final synchronized String getTitle() { return title; }
	public final synchronized String getComment() { return comment; }
	public final synchronized int getPermission() { return permission; }
	public final synchronized Date getDiaryDate() { return diaryDate; }
	public final synchronized Date getTakenAt() { return takenAt; }
	public final synchronized Date getUpdatedAt() { return updatedAt; }
	public final synchronized Date getModifiedAt() { return modifiedAt; }
	
	
	private final synchronized void setDatetimeCode(final String code) { datetimeCode = code; }
	public final synchronized void setTitle(final String title) { this.title = title; }
	public final synchronized void setComment(final String comment) { this.comment = comment; }
	public final synchronized void setPermission(final int permission) { this.permission = permission; }
	public final synchronized void setTakenAt(final Date time) { this.takenAt = time; }
	private final synchronized void setUpdatedAt(final Date time) { this.updatedAt = time; }
	/**
	 * modifiedLocally and queryModifiedObject treat a non-null modifiedAt as an unsent local edit;
	 * markAsSynchronized clears it.
	 */
	public final synchronized void markAsModified() { this.modifiedAt = new Date(); }
	public final synchronized void markAsSynchronized() { this.modifiedAt = null; }

	/**
	 * Truncates to midnight in TIMEZONE_DIARY_DATE, so 18:45:10.250 on a given day is stored as
	 * 00:00:00.000 of that same day in that zone; null is stored unchanged.
	 */
	private final synchronized void setDiaryDate(Date date) {
		if (date != null) {
			// 時刻を0に合わせておく。
			Calendar calendar = Calendar.getInstance(TIMEZONE_DIARY_DATE);
			calendar.setTime(date);
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE,0);
			calendar.set(Calendar.SECOND,0);
			calendar.set(Calendar.MILLISECOND,0);
			date = calendar.getTime();
		}
		
		this.diaryDate = date;
	}
	
	/**
	 * Matches the local row that has the same datetimeCode. Embedded double quotes are doubled so
	 * the value stays inside the quoted SQL literal, and a fixed literal is used when the code is
	 * null so the clause is still well formed.
	 */
	@Override protected void setWhereToFindEquivalentObjectInDao(QueryBuilder builder) {
		builder.addWhere(String.format("datetimeCode = \"%s\"", 
				(datetimeCode != null) ? datetimeCode.replace("\"", "\"\"") : "XXXXXXXXXXXXXXXX"));
	}
	
	
	/**
	 * Builds a GET_ENTRY request for this entry; the query parameters are attached in the
	 * pre-execute hook, so they are set just before the request runs rather than at construction.
	 */
	@Override public FetchRequest createFetchRequest(User u, FetchRequest.Callback callback){
		final FoodLogApiBuilder b = new FoodLogApiBuilder(API.GET_ENTRY);
		b.setDatetimeCode(getDatetimeCode());
		b.setUser(u);
		b.setUserCode(u);
		
		Location l = new Location(b.createUri());
		final HttpFetchRequest req = new HttpFetchRequestImplURLConnection(l, callback);
		req.setPreExecute(new Request.RequestCallback(){
			@Override public void run(final Request r) {
				req.setParams(b.queryParams());
			}
		});
		
		return req;
	}
	
	
	// 送信成功時にローカルのデータを同期済みにするcallbackで包む
	private SendRequest.Callback overrideCallback(API apiKind, SendRequest.Callback callback){
		// Returns a wrapper only for REGIST_ENTRY and UPDATE_ENTRY; for DELETE_ENTRY the given
		// callback is returned unchanged. Each wrapper does the local save first and then always
		// forwards the result, success or not, to the original callback when there is one.
		final SendRequest.Callback originalCallback = callback;
		
		if (apiKind == API.REGIST_ENTRY){
			callback = new SendRequest.Callback(){
				@Override public void onSendFinished(boolean succeeded, SendRequest request) {
					if (succeeded){
						final RawData response = request.getResponse();
						AbstractDao<FoodPhoto> dao = FoodPhoto.this.getDao();
						
						if (dao != null){
							// Read before the transaction because updateWithData needs the user's
							// time zone to parse taken_at.
							final User u = ((SyncAppBase)dao.getHelper().getAppContext()).getCurrentUser();
							dao.inWeakTransaction(new TransactionRunnable(){
								@Override public boolean tryTransaction() throws InterruptedException {
									// Must come before updateWithData, which returns false without
									// saving while modifiedAt is set; the server response is
									// applied here without replacing tags.
									FoodPhoto.this.markAsSynchronized();
									return FoodPhoto.this.updateWithData(u, response, false);
								}
							});
						}
					}
					
					if (originalCallback != null){
						originalCallback.onSendFinished(succeeded, request);
					}
				}
			};
		}
		else if (apiKind == API.UPDATE_ENTRY){
			callback = new SendRequest.Callback(){
				@Override public void onSendFinished(boolean succeeded, SendRequest request) {
					if (succeeded){
						AbstractDao<FoodPhoto> dao = FoodPhoto.this.getDao();
						
						if (dao != null){
							dao.inWeakTransaction(new TransactionRunnable(){
								@Override public boolean tryTransaction() throws InterruptedException {
									// Only the sync flag changes, so the current fields are saved
									// as they are.
									FoodPhoto.this.markAsSynchronized();
									return FoodPhoto.this.update();
								}
							});
						}
					}
					
					if (originalCallback != null){
						originalCallback.onSendFinished(succeeded, request);
					}
				}
			};
		}
		
		return callback;
	}
	
	
	@Override public SendRequest createSendRequest(User u, final SendRequest.Callback callback){
		API apiKind;
		
		// Deletion takes precedence over the other two states. An inserted row without updatedAt
		// has never reached the server and is registered, and every other row is sent as an
		// update.
		if (deletedLocally()){
			apiKind = API.DELETE_ENTRY;
		}
		else if (insertedLocally()){
			apiKind = API.REGIST_ENTRY;// new entry
		}		
		else {
			apiKind = API.UPDATE_ENTRY;
		}

		final FoodLogApiBuilder b = new FoodLogApiBuilder(apiKind);

		b.setUser(u).setUserCode(u.getID()).setDatetimeCode(getDatetimeCode());
		
		Location l = new Location(b.createUri());
		final HttpSendRequestImplURLConnection req = new HttpSendRequestImplURLConnection(
				l,overrideCallback(apiKind,callback));

		// The HTTP method comes from the chosen API kind.
		req.setMethodName(apiKind.method.name);
		req.setPreExecute(new Request.RequestCallback(){
			@Override public void run(final Request r) {
				req.setParams(b.queryParams());
			}
		});
		
		// DELETE_ENTRY sends no body.
		if (apiKind != API.DELETE_ENTRY){
			RequestBody reqBody = new RequestBody();
			
			if (apiKind == API.REGIST_ENTRY){
				
				// Registration adds datetime_code, derived from takenAt, and user_code to the
				// common fields; putOpt drops keys whose value is null.
				JSONObject obj = toJsonObject(u);
				try {
					obj.putOpt("datetime_code", ApiUtils.datetimeCode(takenAt, ApiUtils.TIMEZONE_DATETIME_CODE));
					obj.putOpt("user_code", u.getID());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				ApiUtils.addFormParamsToBody(reqBody,
						ApiUtils.jsonToNameValuePairs(obj, ApiUtils.getStackPathConverter(true)), true);
				
				// Sent as an extra multipart field next to the form fields.
				ApiUtils.addMultipartFormParamToBody(reqBody, 
						new BasicNameValuePair("skip_analyze", "1"));
				
				// Without a stored image file, a generated 5x5 JPEG from createTempImageEntity is
				// uploaded, so a registration always carries an image part.
				String imgPath = getImageFilePath();
				HttpEntity entity = 
						(imgPath != null) ?
								new FileEntity(new File(imgPath),"image/jpeg") :
							createTempImageEntity();
			
				reqBody.addEntity(entity, "form-data; name=\"image\"; filename=\"image\"");
			}
			else {
				// Updates send the same fields as form parameters, but with the converter flag and
				// the final argument set to false, unlike registration.
				ApiUtils.addFormParamsToBody(reqBody,
						ApiUtils.jsonToNameValuePairs(
								toJsonObject(u), 
								ApiUtils.getStackPathConverter(false)), false);
			}
				
			req.setRequestBody(reqBody);
		}// if (apiKind != API.DELETE_ENTRY)
		
		return req;
	}
	


	
	@Override synchronized public void refresh(Cursor cursor) {
		// The cursor must point at this object's own row, with _id in position 0; any other row
		// raises a RuntimeException before a field changes.
		if (!getRowID().equals(cursor.getLong(0))) throw new RuntimeException();
		
		datetimeCode = getString(cursor,COLUMN_INDEX_DATETIMECODE);
		title = getString(cursor,COLUMN_INDEX_TITLE);
		comment = getString(cursor,COLUMN_INDEX_COMMENT);
		permission = getInteger(cursor,COLUMN_INDEX_PERMISSION);
		diaryDate = getDate(cursor,COLUMN_INDEX_DIARYDATE);
		takenAt = getDate(cursor,COLUMN_INDEX_TAKENAT);
		updatedAt = getDate(cursor,COLUMN_INDEX_UPDATEDAT);
		modifiedAt = getDate(cursor,COLUMN_INDEX_MODIFIEDAT);
		// Stored as INTEGER and turned back into booleans.
		hasPhoto = getBoolean(getInteger(cursor,COLUMN_INDEX_HASPHOTO));
		fullSizeImage_id = getLong(cursor, COLUMN_INDEX_FULLSIZEIMAGE_ID);
		thumbnail_id = getLong(cursor, COLUMN_INDEX_THUMBNAIL_ID);
		feature_id = getLong(cursor, COLUMN_INDEX_FEATURE_ID);
		isDeleted = getBoolean(getInteger(cursor,COLUMN_INDEX_ISDELETED));
	}
	
	/**
	 * Loads tag ids on first use, then resolves each id to a FoodTag through the DAO and skips ids
	 * whose row no longer exists. The resulting set is cached until refreshEntries clears it, so
	 * later calls return the same set object.
	 */
	public final synchronized Set<FoodTag> getCalorieEntries(){
		if (entries == null){
			AbstractDao<FoodTag> dao = getDao().getHelper().dao(FoodTag.class);
			
			Set<FoodTag> objects = new HashSet<FoodTag>();
			
			if (entryIDs == null){
				refreshEntries();
			}
			
			for (Long rowID : entryIDs){
				FoodTag e = dao.getObjectWithRowID(rowID);
				if (e != null) objects.add(e);
			}
			
			entries = objects;
			return entries;
		}
		
		return entries;
	}
	
	@Override synchronized public void refreshRelations(Cursor cursor) {
		// The location id is held by the base class; tag ids are reloaded, which also drops the
		// cached tag set and the calorie total.
		setLocationID(getLong(cursor,COLUMN_INDEX_LOCATION_ID));
		refreshEntries();
	}
	
	
	/**
	 * Reads the row ids of the FoodTag rows linked to this photo from the first cursor column and
	 * closes the cursor after the loop. It replaces entryIDs and invalidates both the tag set and
	 * the calorie cache, so the next getter calls reload from the database.
	 */
	private void refreshEntries(){
		entries = null;// clear;
		Set<Long> ids = new HashSet<Long>();
		
		AbstractDao<FoodTag> dao = getDao().getHelper().dao(FoodTag.class);
		Cursor c = FoodTag.queryTagsWithPhotoInDao(dao, this);
		
		boolean r = c.moveToFirst();
		while (r){
			ids.add(c.getLong(0));
			r = c.moveToNext();
		}
		c.close();
		
		entryIDs = ids;
		clearCalorieCache();
	}
	
	
	/**
	 * Column names must match SCHEMA; location_id comes from the base class rather than from a
	 * field here.
	 */
	@Override public ContentValues values(){
		MyContentValues vals = new MyContentValues();
		vals.put("datetimeCode", datetimeCode);
		vals.put("title", title);
		vals.put("comment", comment);
		vals.put("permission", permission);
		vals.put("diaryDate", getTime(diaryDate));
		vals.put("takenAt", getTime(takenAt));
		vals.put("updatedAt", getTime(updatedAt));
		vals.put("modifiedAt", getTime(modifiedAt));
		vals.put("hasPhoto", hasPhoto);
		vals.put("fullSizeImage_id", fullSizeImage_id);
		vals.put("thumbnail_id", thumbnail_id);
		vals.put("feature_id", feature_id);
		vals.put("location_id", getLocationID());
		vals.put("isDeleted", isDeleted);
	
		return vals.getValues();
	}
	
	/**
	 * Deletes each tag from getCalorieEntries that still has a row.
	 */
	@Override protected void didDelete() throws InterruptedException{
		Set<FoodTag> entries = getCalorieEntries();
		
		if (entries == null) return;
		
		for (FoodTag entry : entries){
			if (entry.isInserted()){
				entry.delete();
			}
		}
	}

	/**
	 * Saves the photo, then saves each tag only if that succeeded. r is overwritten for each tag,
	 * so when tags exist the result is the last tag's update in set iteration order.
	 */
	public boolean updateAllTags() throws InterruptedException{
		boolean r = update();//FoodPhotoのupdate
	
		if (r){
			Set<FoodTag> entries = getCalorieEntries();
			if (entries == null) return r;
			for (FoodTag entry : entries){
				r = entry.update();//FoodTagのupdate
			}					
		}
		
		return r;
	}
	
	@Override synchronized public boolean updateWithData(RawData data) throws InterruptedException{
		User u = null;
		AbstractDao<FoodPhoto> dao = getDao();
		if (dao != null){
			// The current user supplies the time zone for taken_at; without a DAO, u stays null
			// and updateWithData falls back to the device default zone.
			u = ((SyncAppBase)dao.getHelper().getAppContext()).getCurrentUser();
		}
		
		return updateWithData(u, data, true);
	}
	
	synchronized public boolean updateWithData(User u, RawData data, boolean receiveTagTransaction) throws InterruptedException{
		// Unsent local edits win: while modifiedAt is set, server data is ignored and nothing is
		// written.
		if (modifiedLocally()) return false;
		boolean r = false;
		
		String json = data.getStringData();

		JSONObject root;
		try {
			// When the text is not a valid JSON object, the constructor's JSONException is caught
			// before any field changes and false is returned.
			root = new JSONObject(json);
			
			setDatetimeCode(optString(root, "datetime_code"));
			setTitle(optString(root, "title"));
			setComment(optString(root, "comment"));
			setPermission(root.optInt("permission"));
			setDiaryDate(ApiUtils.diaryDate(optString(root, "diary_date")));
			setUpdatedAt(ApiUtils.updatedAtDate(optString(root, "updated_at")));
			
			// taken_atをupdate
			TimeZone tz = (u != null) ? u.getUserTimezone() : TimeZone.getDefault();
			setTakenAt(ApiUtils.takenAtDate(optString(root, "taken_at"), tz));

			
			// Cleared before saving so the stored row is marked as in step with the server.
			markAsSynchronized();
			
			// Saved before the tags: deleting the old tags reloads this photo from the database.
			r = update();
			
			// entryを保存
			if (receiveTagTransaction){
				final JSONArray tags = root.optJSONArray("tags");
				
				// Tags are replaced only for a row that exists locally, because each new FoodTag
				// is linked to this photo.
				if (tags != null && isInserted()){
					updateTags(tags);
				}
			}
		}catch (JSONException e) { e.printStackTrace(); }

		return r;
	}

	
	
	/**
	 * u must not be null, since its time zone formats taken_at. Both food_flag_revised fields are
	 * always 1, and tags holds one object per cached tag, or is empty when there are none.
	 */
	public JSONObject toJsonObject(final User u){
		
		JSONObject obj = new JSONObject();
		try {
			obj.putOpt("title", title);
			obj.putOpt("comment", comment);
			obj.putOpt("taken_at", ApiUtils.takenAtStr(takenAt, u.getUserTimezone()));
			
			obj.putOpt("food_flag_revised", 1);
			obj.putOpt("food_flag_revised_flag", 1);
			
			
			JSONArray tags = new JSONArray();
			
			Set<FoodTag> entries = getCalorieEntries();
			if (entries != null){
				for (FoodTag tag : entries){
					tags.put(tag.toJsonObject());
				}
			}
			
			obj.put("tags", tags);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	
		return obj;
	}

	
	/**
	 * @param tags 新しく入れ替わる要素
	 * @return
	 * @throws InterruptedException 
	 */
	private boolean updateTags(final JSONArray tags) throws InterruptedException{
		// Inserts one new FoodTag per JSON element, fills it with setProperties and saves it, then
		// deletes the tags that were cached before the loop. A non-object element, or a failed
		// insert or update on the previous element, throws a RuntimeException at the start of the
		// next element; the result is false if any insert, update or delete failed.
		boolean r = true;
		
		AbstractDao<FoodTag> dao = getDao().getHelper().dao(FoodTag.class);
		
		// Captured before inserting, so the set holds only the old tags and the new rows are not
		// deleted.
		Set<FoodTag> entries = getCalorieEntries();
		
		// 新しい方をinsert
		int count = tags.length();
		for (int i = 0; i < count; i++){
			
			JSONObject obj = tags.optJSONObject(i);
			
			if (!r || obj == null) {
				throw new RuntimeException();
			}
			
			FoodTag t = new FoodTag();
			t.setPhoto(this);
			
			r &= t.insert(dao);
			
			if (r) {
				t.setProperties(obj);
				r = t.update();
			}
		}
			
		// 古い方をdelete;
		if (entries != null){
			for (FoodTag e : entries){
				r &= e.delete();
			}			
		}
		return r;
	}

	
	synchronized public String getImageFilePath(){
		String r = null;
		// Only for a valid photo: stored data that failed the size check yields null, as does a
		// missing LogImage row.
		if (hasPhoto()){
			AbstractDao<LogImage> dao = getDao().getHelper().dao(LogImage.class);
			LogImage data = dao.getObjectWithRowID(fullSizeImage_id);
			
			if (data != null){
				r = data.getFilePath();
			}
		}
		
		return r;
	}
	
	
	synchronized private LogImage getFullsizeLogImage(){
		LogImage data = null;
		if (hasPhoto()){
			AbstractDao<LogImage> dao = getDao().getHelper().dao(LogImage.class);
			 data= dao.getObjectWithRowID(fullSizeImage_id);
			
		}
		
		return data;
	}
	
	synchronized public byte[] getFullSizeImageData(){
		LogImage data = getFullsizeLogImage();
		return (data != null) ? data.getData() : null;		
	}
	
	synchronized public int getFullSizeImageOrientation(){
		LogImage data = getFullsizeLogImage();
		// Falls back to ORIENTATION_NORMAL when there is no valid photo or no LogImage row.
		return (data != null) ? data.getOrientation().intValue() : ExifInterface.ORIENTATION_NORMAL;
	}
	
	
	synchronized public byte[] getThumbnailData(){
		byte[] r = null;
		if (thumbnail_id != null){
			AbstractDao<LogImage> dao = getDao().getHelper().dao(LogImage.class);
			
			LogImage data = dao.getObjectWithRowID(thumbnail_id);
			
			if (data != null){
				r = data.getData();
			}
		}
		
		return r;
	}
	
	
	synchronized public int readThumbnailData(byte[] buf){
		// Returns -1, the end-of-stream value, when there is no thumbnail id or row; otherwise it
		// returns whatever readDataAtOnce reports for buf.
		int r = -1;//EOF = -1
		if (thumbnail_id != null){
			AbstractDao<LogImage> dao = getDao().getHelper().dao(LogImage.class);
			
			LogImage data = dao.getObjectWithRowID(thumbnail_id);
			
			if (data != null){
				r = data.readDataAtOnce(buf);
			}
		}
		
		return r;		
	}

	/**
	 * Always normal; every thumbnail built in this class is scaled with the full-size image's
	 * orientation passed to the scaler.
	 */
	public int getThumbnailOrientation(){
		return ExifInterface.ORIENTATION_NORMAL;
	}
	
	
	/**
	 * PhotoFullsizeDataがDaoに存在し、写真として有効な場合、trueを返す
	 */
	public final synchronized boolean hasPhoto() { return hasPhotoData() && hasPhoto; }
	/**
	 * hasPhotoData only checks that a full-size row id is set; hasPhoto also needs the
	 * IMAGE_MIN_SIZE check to have passed.
	 */
	public final synchronized boolean hasPhotoData() { return fullSizeImage_id != null; }
	public final synchronized boolean hasThumbnail() { return thumbnail_id != null; }
	
	public final synchronized boolean hasImageFeature(){
		return feature_id != null;
	}
	
	/**
	 * Returns null when no feature id is set, when the row is missing, or when the stored vector
	 * is null.
	 */
	public final synchronized float[] getImageFeature(){
		float[] feature = null;

		if (hasImageFeature()){
			AbstractDao<ImageFeature> imgFeatureDao = getDao().getHelper().dao(ImageFeature.class);
			
			ImageFeature f = imgFeatureDao.getObjectWithRowID(feature_id);
			
			if (f != null){
				feature = f.getData();
			}
		}
		
		return feature;
	}

	/**
	 * @param u 写真を取得するユーザ
	 * @return 写真の取得が成功した場合true, それ以外の場合false。
	 * @throws InterruptedException 
	 * 
	 */
	public final boolean fetchAndSetFullSizeImage(User u) throws InterruptedException{
		// Requires a user and no existing image data; otherwise it throws before any request is
		// made.
		if (u == null) {
			throw new IllegalArgumentException();
		}
		
		if (hasPhotoData()) {
			throw new IllegalStateException("this instane of FoodPhoto has already image data in db.");
		}
		
		// GET
		FoodLogApiBuilder b = new FoodLogApiBuilder(API.GET_ENTRY_ORIGINAL_IMAGE);
		b.setUser(u).setDatetimeCode(datetimeCode).setUserCode(u);
		
		Location l = new Location(b.createUri());
		// The callback is empty because the request is run synchronously below and its result is
		// read with fetchedData.
		HttpFetchRequest req = new HttpFetchRequestImplURLConnection(l, new FetchRequest.Callback() {
			@Override
			public void onFetchFinished(RawData data) {
			}
		});
		
		// Parameters are set directly here, since run is called at once rather than through a
		// pre-execute hook.
		req.setParams(b.queryParams());
		req.run();
		
		Context c = getDao().getHelper().getAppContext();
		RawData data = req.fetchedData();
		
		// Only a binary response is treated as image bytes; any other result leaves the entry
		// without image data.
		if ((data != null) && (data.getType() == RawData.Type.BINARY_DATA)){
			byte[] imageData = data.getBinaryData();
			
			if (imageData != null){
				// preprocess (SCALING + ORIENTATING)
				String path = BitmapUtils.createTempPath(c);
				
				if (ByteArrayUtils.saveByteDataToPath(c, imageData, path)){
					// Writes a scaled copy bounded by IMAGE_MAX_SIZE to another temporary file;
					// null means that step failed.
					String scaledPath = BitmapUtils.saveScaledExifImageToTempDir(c, path, FoodPhoto.IMAGE_MAX_SIZE);
					
					
					if (scaledPath != null){
						byte[] scaledImageData = BitmapUtils.getRawImageData(scaledPath);
						
						if (scaledImageData != null){
							// setFullSizeImageData
							//	-> updateImageFeatureUsingThumbnail
							//	-> refreshEntries + tag.update()
							boolean r = setFullSizeImageData(scaledImageData);
							
							if (r){
								r &= updateImageFeatureUsingThumbnail();
								
								if (r){
									// Tag ids are reloaded so each tag can refresh its image from
									// the new data; only tags whose updateImage reports a change
									// are saved.
									refreshEntries();
									
									boolean imageUpdated;
									for (FoodTag tag : getCalorieEntries()) {
										imageUpdated = tag.updateImage();
										
										if (imageUpdated) tag.update();
									}
								}
								
							}
							
							// Both temporary files are deleted whether or not storing succeeded,
							// and the downloaded file is removed even when scaling failed.
							ByteArrayUtils.deleteImageFile(c, scaledPath);
						}

					}// if (scaledPath != null)

				}
				
				ByteArrayUtils.deleteImageFile(c, path);
			}// if (imageData != null) -> preprocess (SCALING + ORIENTATING)
		}
		
		// Success means that a full-size row id is now set; the feature and tag steps do not
		// affect the result.
		return hasPhotoData();
	}
	
	
	/**
	 * fullSizeImageDataを保存し、有効な写真ならthumbnailも生成する。
	 * @param data
	 * @return 画像の設定に成功した場合はtrue、そうでない場合はfalse
	 * @throws InterruptedException 
	 */
	private boolean setFullSizeImageData(byte[] data) throws InterruptedException{
		// Inserts the bytes as a new LogImage row and records its id; the photo row itself is not
		// saved here. A null array, or image data that is already set, is rejected with an
		// exception.
		if (data == null) {
			throw new IllegalArgumentException();
		}
		
		if (hasPhotoData()) {
			throw new IllegalStateException("this instance of FoodPhoto has already image data in db.");
		}

		boolean r = false;
	
		LogImage dt = new LogImage();
		dt.setData(data);
		
		AbstractDao<LogImage> dao = getDao().getHelper().dao(LogImage.class);
		
		r = dt.insert(dao);
		
		if (r){
			fullSizeImage_id = dt.getRowID();
			
			// 画像の短い一辺で判定する。
			BitmapFactory.Options op = BitmapUtils.getImageProperties(data);
					
			// Judged by the shorter side: 1280x720 keeps hasPhoto true, while 1280x8 (8 <
			// IMAGE_MIN_SIZE) sets it false and no thumbnail is made.
			hasPhoto = (Math.min(op.outWidth, op.outHeight) >= IMAGE_MIN_SIZE);
			
			if (hasPhoto) {
				Integer orientation = dt.getOrientation();

				byte[] thumbnailData = BitmapUtils.getScaledBitmapBytes(data, THUMBNAIL_SIZE, THUMBNAIL_SIZE, false, true, 
						(orientation != null) ? orientation.intValue() : ExifInterface.ORIENTATION_NORMAL);

				LogImage tmbData = new LogImage();
				tmbData.setData(thumbnailData);
				// A failed thumbnail insert leaves thumbnail_id null but does not fail the call,
				// since the result only checks the full-size id.
				if (tmbData.insert(dao)){
					thumbnail_id = tmbData.getRowID();
				}
			}
		}
		
		return hasPhotoData();
	}
	
	
	
	
	private boolean updateImageFeatureUsingThumbnail() throws InterruptedException{
		boolean r = false;
		ImageFeature f;
		
		AbstractDao<ImageFeature> imgFeatureDao = getDao().getHelper().dao(ImageFeature.class);
		
		// Reuses the existing ImageFeature row when feature_id is set; otherwise it inserts a new
		// row and records its id, returning false before any computation if that insert fails.
		if (hasImageFeature()){
			f = imgFeatureDao.getObjectWithRowID(feature_id);
		}
		else{
			f = new ImageFeature();
			
			r = f.insert(imgFeatureDao);
			
			if (r) feature_id = f.getRowID();
			else return false;
		}
		
		float[] vector = null;
		
		// The vector is computed from the thumbnail, not from the full-size data, so an entry
		// without a thumbnail gets a null vector.
		if (hasThumbnail()) {
			byte[] thumbData = getThumbnailData();
			vector = ImageFeature.calculateFeatureVector(thumbData);
		}
		
		// feature_vectorの計算に失敗しても（vector==null)続ける。
		f.setData(vector); 
		
		r = f.update();
		
		return r;
	}
	
	
	/**
	 * 写真がDB内にある場合はそこからbitmapをreturnする。なかったら、nullを返す。
	 * @param maxSize 片面の最大サイズ
	 * @return maxSizeと同サイズか、それ以下のbitmap。
	 */
	public final Bitmap createThumbnail(int maxSize) {
		// Decodes a fresh bitmap bounded by maxSize on each side, passing the stored orientation
		// to the scaler; nothing is cached or written. Returns null for an entry without a valid
		// photo or data.
		Bitmap r = null;
		
		if (hasPhoto()){
			LogImage dt = getFullsizeLogImage();
			
			if (dt != null){
				Integer orientation = dt.getOrientation();
				int o = (orientation != null) ?orientation : ExifInterface.ORIENTATION_NORMAL;
				byte[] data = dt.getData();
				
				if (data != null){
					r = BitmapUtils.getScaledBitmap(data, maxSize, maxSize, false, true, o);
				}
			}
		}
		return r;
	}

	public final synchronized boolean generateThumbnailIfNotExist() throws InterruptedException {
		boolean r = false;// not generate

		// Checks hasPhotoData rather than hasPhoto, so data below IMAGE_MIN_SIZE also gets a
		// thumbnail here. Returns true only when a new thumbnail row was inserted, and the new id
		// is set in memory only.
		if ((!hasThumbnail()) && (hasPhotoData())) {
			LogImage dt = getFullsizeLogImage();
			
			if (dt != null){
				Integer orientation = dt.getOrientation();
				int o = (orientation != null) ? orientation : ExifInterface.ORIENTATION_NORMAL;
				byte[] data = dt.getData();
				
				if (data != null) {
					byte[] thumbnailData = BitmapUtils.getScaledBitmapBytes(data, THUMBNAIL_SIZE, THUMBNAIL_SIZE, false, true, o);
					
					LogImage tmbData = new LogImage();
					tmbData.setData(thumbnailData);
					
					AbstractDao<LogImage> dao = getDao().getHelper().dao(LogImage.class);
					
					r = tmbData.insert(dao);
					
					if (r){
						this.thumbnail_id = tmbData.getRowID();
					}
				}
			}
		}

		return r;
	}
	
	public boolean deleteLocally() throws InterruptedException{
		boolean r = true;
		
		// An entry the server has never seen is removed outright. Otherwise its tags are deleted
		// and the row is kept with isDeleted set, so the next send becomes DELETE_ENTRY.
		if (insertedLocally()){
			r = delete();
		}
		else {
			Set<FoodTag> t = getCalorieEntries();
			
			if (t != null){
				for (FoodTag tag : t){
					r &= tag.delete();
				}	
			}
			
			refreshEntries();
		
			// If any tag delete failed, the flag is not set and false is returned.
			if (r){
				isDeleted = true;
				
				r &= update();
			}
		}
		
		return r;
	}
	
	
	@Override public boolean modifiedLocally(){
		return modifiedAt != null;
	}
	@Override public boolean deletedLocally(){
		return isDeleted;
	}
	
	
	@Override public boolean insertedLocally(){
		// Within this class updatedAt is set only from server data, so an inserted row without it
		// has not been registered remotely.
		return isInserted() && (updatedAt == null);
	}
	
	public final synchronized int getTotalCalorie(){
		// Read once: clearCalorieCache may reset the field at any time.
		Integer total = totalCalorie;
		if (total == null){
			
			int cal = 0;
			
			for (FoodTag t : getCalorieEntries()){
				cal += t.getCalorie();
			}
			
			// Stores the sum for later calls; an empty tag set caches 0.
			totalCalorie = total = cal;
		}
		
		return total;
	}
	
	public final void clearCalorieCache(){
		totalCalorie = null;
	}
	
	
	public static QueryBuilder queryModifiedObject(
			boolean retrievesRowIdOnly,  
			boolean includesInsertions,
			boolean includesDeletions){
		QueryBuilder builder = new QueryBuilder();
		
		if (retrievesRowIdOnly){
			String[] t = {"_id"};
			builder.setColumns(t);
		}
		
		StringBuilder strBldr = new StringBuilder();
		
		// Example: with both flags set the clause is modifiedAt IS NOT NULL OR updatedAt IS NULL
		// OR isDeleted = 1; with neither flag it selects only rows that have unsent edits.
		strBldr.append("modifiedAt IS NOT NULL");
		
		if (includesInsertions){
			strBldr.append(" OR updatedAt IS NULL");
		}
		
		if (includesDeletions){
			// Automatic query updating is switched off only when deleted rows are included.
			builder.setEnableAutoQueryUpdate(false);
			strBldr.append(" OR isDeleted = 1");
		}
		
		builder.setWhere(strBldr.toString());
		return builder;
	}

	public static FoodPhoto createEmptyPhoto(AbstractDao<FoodPhoto> dao) throws InterruptedException {
		FoodPhoto p = new FoodPhoto();

		// The current time serves as takenAt, as the diary date (truncated to midnight) and as the
		// source of the datetime code; the photo is returned whether or not the insert succeeded.
		Date takenAt = new Date();
		
		p.setTakenAt(takenAt);
		p.setDiaryDate(takenAt);
		p.setDatetimeCode(ApiUtils.datetimeCode(takenAt));
		
		p.insert(dao);
		
		return p;
	}
	
	
	public static FoodPhoto createFoodPhotoFromUri(AbstractDao<FoodPhoto> dao, String path) throws InterruptedException {
		Context c = dao.getHelper().getAppContext();

		// The shooting date comes from the file's metadata, or the current time when none is
		// found.
		Date d = BitmapUtils.getDateOfPhotoAt(path, Locale.getDefault());

		if (d == null) {
			d = new Date();
		}
		
		// A photo with exactly the same takenAt, to the millisecond, is treated as the same
		// picture and returned instead of a new entry.
		FoodPhoto p = photoTakenAt(dao,d);
		
		// Null is returned when no match exists and scaling, reading or inserting fails.
		if (p == null){
			String temp = BitmapUtils.saveScaledExifImageToTempDir(c, path,IMAGE_MAX_SIZE);
			
			if (temp != null){
				byte[] raw = BitmapUtils.getRawImageData(temp);
				
				if (raw != null){
					FoodPhoto p2 = new FoodPhoto();
					
					// The row is inserted before the image is attached, and all fields are then
					// written with a single update.
					if (p2.insert(dao)){
						p2.setFullSizeImageData(raw);
						p2.updateImageFeatureUsingThumbnail();
						p2.setTakenAt(d);
						p2.setDiaryDate(d);
						p2.setDatetimeCode(ApiUtils.datetimeCode(d));
						p2.update();
						p = p2;
					}
				}
				
				ByteArrayUtils.deleteImageFile(c, temp);
			}
		}
		
		return p;
	}
	
	
	public static FoodPhoto photoTakenAt(AbstractDao<FoodPhoto> dao, Date date){
		QueryBuilder b = new QueryBuilder();
		b.setLimitCount(1);
		
		// Exact equality on stored milliseconds with a limit of one row, so the first match wins
		// when several rows share the time.
		String takenAtStr = String.format("takenAt = %d", getTime(date));

		b.setWhere(takenAtStr);
		Cursor c = dao.query(b);
		FoodPhoto p = null;
		if (c.moveToFirst()){
			p = dao.getObject(c);
		}
		c.close();
		
		return p;
	}

	public static long getDiaryDateBoundaryCorrectionInMilliSeconds(User u){
		// Treats the user's day start as hours: a value of 4 gives 4 * 3600 = 14,400 s, returned
		// as 14,400,000 ms.
		long sec = u.getDayStartTime() * 3600;
		return sec * 1000;
	}
	
	public static ByteArrayEntity createTempImageEntity() {
		// Compressing a 5x5 bitmap at JPEG quality 1 gives a very small valid image for requests
		// that must carry an image part.
		Bitmap b = Bitmap.createBitmap(5,5,Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.JPEG, 1, bos);
		
		ByteArrayEntity entity = new ByteArrayEntity(bos.toByteArray());
		entity.setContentType("image/jpeg");
		
		try {
			bos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	
		return entity;
	}
	
	/**
	 * datetimeCode列からsqliteのstrftime式を組み立てる。
	 * 
	 * @param dateFormat sqliteのstrftime形式
	 * @param timeDiffInMilli 加算する時差（ミリ秒）
	 * @return
	 */
	public static String createDatetimeStringColumn(String dateFormat, long timeDiffInMilli) {
		// Integer division drops sub-second parts, so 1,500 ms becomes 1 second. The first 14
		// characters of datetimeCode are read as year, month, day, hour, minute and second and
		// rebuilt as YYYY-MM-DD HH:MM:SS for strftime. The modifiers then add the offset and
		// subtract 9 hours; for example, 3,600,000 ms yields '+3600 seconds' and '-9 hours'.
		long timeDiffInSec = timeDiffInMilli / 1000;
		
		StringBuilder b = new StringBuilder();
		b.append("strftime('").append(dateFormat).append("', ");
		b.append("substr(datetimeCode, 1, 4) || '-' || substr(datetimeCode, 5, 2) || '-' || ");
		b.append("substr(datetimeCode, 7, 2) || ' ' || ");
		b.append("substr(datetimeCode, 9, 2) || ':' || ");
		b.append("substr(datetimeCode, 11, 2) || ':' || ");
		b.append("substr(datetimeCode, 13, 2)");
		b.append(", '").append('+').append(timeDiffInSec).append(" seconds', '-9 hours')");
		
		return b.toString();
	}

	/**
	 * Converts takenAt milliseconds to Unix seconds, subtracts the offset and formats the result
	 * in SQLite's local time. With 14,400,000 ms (4 hours), a photo taken at 03:00 local time is
	 * formatted as the previous day, matching a day that starts at 04:00.
	 */
	public static String createDateStringColumn(String dateFormat, long timeDiffInMilli) {
		long timeDiffInSec = timeDiffInMilli / 1000;

		StringBuilder b = new StringBuilder();
		b.append("strftime('").append(dateFormat).append("', ");
		b.append("takenAt/1000 - ").append(timeDiffInSec).append(", 'unixepoch', 'localtime')");
		
		return b.toString();
	}
	
	 /**
	 * <ul>
		 * <li>%d day of month: 00
		 * <li>%H hour: 00-23
		 * <li>%j day of year: 001-366
		 * <li>%m month: 01-12
		 * <li>%M minute: 00-59
		 * <li>%S seconds: 00-59
		 * <li>%w day of week 0-6 with Sunday==0
		 * <li>%W week of year: 00-53
		 * <li>%Y year: 0000-9999
	 * </ul>
	 * @param smallestCalendarUnit
	 * @return
	 */
	public static String createSqliteDateFormat(int smallestCalendarUnit) {
		// YEAR gives %Y and MONTH gives %Y%m; DAY_OF_MONTH and any other unit fall back to %Y%m%d,
		// so a format is always returned.
		String dateFormat;
		
		switch(smallestCalendarUnit){
		case Calendar.YEAR:
			dateFormat = "%Y";
			break;
		case Calendar.MONTH:
			dateFormat = "%Y%m";
			break;
		case Calendar.DAY_OF_MONTH:
		default:
			dateFormat = "%Y%m%d";
		}
		
		return dateFormat;
	}
}
