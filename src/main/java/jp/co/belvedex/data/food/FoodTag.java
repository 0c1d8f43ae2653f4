/*
 * Stores one tag on a food photo: a row that links the photo to a menu, holds the amount eaten,
 * and marks a square thumbnail region as fractions of the photo, with the ids of the thumbnail
 * image row and the image-feature row the tag owns. Setting the region through
 * updateThumbnailProperties saves the tag, then crops the full photo into a THUMBNAIL_SIZE square
 * held in a LogImage and recomputes that image's feature vector in an ImageFeature. Server JSON
 * comes in through setProperties and goes out through toJsonObject, and a changed menu code looks
 * the Menu up again. searchMenuCandidateForTag ranks the other tags by feature similarity to
 * suggest menus.
 */
package jp.co.belvedex.data.food;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import jp.co.belvedex.data.image.BitmapUtils;
import jp.co.belvedex.data.image.LogImage;
import jp.co.belvedex.data.menu.Menu;
import jp.co.belvedex.feature.ImageFeature;
import jp.co.belvedex.sqlite.AbstractDao;
import jp.co.belvedex.sqlite.AbstractOpenHelper;
import jp.co.belvedex.sqlite.AbstractRecord;
import jp.co.belvedex.sqlite.MyContentValues;
import jp.co.belvedex.sqlite.QueryBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public class FoodTag extends AbstractRecord<FoodTag> {
	private static final boolean ENABLE_LOG = false;
	private static final boolean LOG = false;

	// カラムの位置
	private static final int COLUMN_INDEX_PHOTO_ID = 1;
	private static final int COLUMN_INDEX_MENU_ID = 2;
	private static final int COLUMN_INDEX_TAGCODE = 3;
	private static final int COLUMN_INDEX_MENUCODE = 4;
	private static final int COLUMN_INDEX_MENUAMOUNT = 5;
	private static final int COLUMN_INDEX_SCALE = 6;
	private static final int COLUMN_INDEX_LOCATION_X = 7;
	private static final int COLUMN_INDEX_LOCATION_Y = 8;
	private static final int COLUMN_INDEX_IMAGE_ID = 9;
	private static final int COLUMN_INDEX_FEATURE_ID = 10;

	// スキーマ
	// サムネイルのオリエンテーションは, FoodPhoto.orientaion を参照する
	public static final String SCHEMA = "( "
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT"
			+ ", photo_id INTEGER"
			+ ", menu_id INTEGER"
			+ ", tagCode TEXT"
			+ ", menuCode TEXT"
			+ ", menuAmount REAL"
			+ ", scale REAL"
			+ ", locationX REAL"
			+ ", locationY REAL"
			+ ", image_id INTEGER"
			+ ", feature_id INTEGER"
			+ " )"
			;

	// サムネイルの一辺のサイズ
	public static final int THUMBNAIL_SIZE = 300;

	private FoodPhoto photo = null;
	private Menu menu = null;
	private String tagCode = null;
	private String menuCode = null;
	// null に意味があるため, float では駄目
	private Float menuAmount = null;
	/**
	 * updateThumbnailProperties sets or clears scale, locationX and locationY together; each is a
	 * fraction from 0 to 1, with the centre measured along each axis and scale measured against
	 * the photo's shorter side.
	 */
	private Float scale = null;
	private Float locationX = null;
	private Float locationY = null;

	// LogImage
	private Long image_id = null;

	// Feature
	private Long feature_id = null;

	public final synchronized FoodPhoto getPhoto() {
		return photo;
	}

	public final synchronized Menu getMenu() {
		return menu;
	}

	public final synchronized String getTagCode() {
		return tagCode;
	}

	public final synchronized Float getMenuAmount() {
		return menuAmount;
	}

	/**
	 * サムネイルのスケール取得
	 * @return 画像の短い方の辺に対するサムネイルの短い方の辺の長さの割合 (0 ～ 1)
	 */
	public final synchronized Float getScale() {
		return scale;
	}

	/**
	 * サムネイルの X 座標を取得
	 * @return 画像の x 軸幅に対する, サムネイル中央の x 軸幅での割合 (0 ～ 1)
	 */
	public final synchronized Float getLocationX() {
		return locationX;
	}

	/**
	 * サムネイルの Y 座標を取得
	 * @return 画像の y 軸幅に対する, サムネイル中央の y 軸幅での割合 (0 ～ 1)
	 */
	public final synchronized Float getLocationY() {
		return locationY;
	}

	public final synchronized boolean hasImageFeature() {
		return feature_id != null;
	}

	public final synchronized Long  getImageFeatureID() {
		return feature_id;
	}

	/**
	 * A new amount changes getCalorie, so the parent photo's cached total is dropped; the amount
	 * itself is not saved until update().
	 */
	public final synchronized void setMenuAmount(Float amount) {
		menuAmount = amount;
		clearCalorieCache();
	}

	final synchronized void setPhoto(FoodPhoto p) {
		this.photo = p;
	}

	public synchronized String getTitle() {
		return (menu != null)? menu.getTitle(): null;
	}

	@Override
	public void refresh(Cursor cursor) {
		// プライマリ ID
		if (!getRowID().equals(cursor.getLong(0)))
			throw new RuntimeException();

		// The indices follow SCHEMA's column order, with column 0 being _id, which was checked
		// above against this record's row id.
		tagCode = cursor.getString(COLUMN_INDEX_TAGCODE);
		menuCode = cursor.getString(COLUMN_INDEX_MENUCODE);

		menuAmount = getFloat(cursor, COLUMN_INDEX_MENUAMOUNT);

		scale = getFloat(cursor, COLUMN_INDEX_SCALE);
		locationX = getFloat(cursor, COLUMN_INDEX_LOCATION_X);
		locationY = getFloat(cursor, COLUMN_INDEX_LOCATION_Y);

		// These stay null when no LogImage or ImageFeature row has been made for this tag.
		image_id = getLong(cursor, COLUMN_INDEX_IMAGE_ID);
		feature_id = getLong(cursor, COLUMN_INDEX_FEATURE_ID);

	}

	@Override
	public void refreshRelations(Cursor cursor) {
		// Turns the stored photo_id and menu_id columns into FoodPhoto and Menu objects through
		// each class's DAO on the same helper.
		AbstractOpenHelper helper = getDao().getHelper();

		photo = helper.dao(FoodPhoto.class).getObjectWithRowID(getLong(cursor, COLUMN_INDEX_PHOTO_ID));
		menu = helper.dao(Menu.class).getObjectWithRowID(getLong(cursor, COLUMN_INDEX_MENU_ID));
	}

	@Override
	public ContentValues values() {
		MyContentValues vals = new MyContentValues();

		vals.put("tagCode", tagCode);
		vals.put("menuCode", menuCode);
		vals.put("menuAmount", menuAmount);
		vals.put("scale", scale);
		vals.put("locationX", locationX);
		vals.put("locationY", locationY);
		vals.put("feature_id", feature_id);
		vals.put("image_id", image_id);

		// photo_id and menu_id are written only for related records that already have a row;
		// otherwise the key is left out of the values.
		if ((photo != null) && photo.isInserted())
			vals.put("photo_id", photo.getRowID());

		if ((menu != null) && menu.isInserted())
			vals.put("menu_id", menu.getRowID());

		return vals.getValues();
	}

	@Override
	protected void didDelete() throws InterruptedException {
		// After this row is gone, the parent photo and menu are read again from the database
		// unless they are absent, not inserted or deleted locally. The thumbnail image and feature
		// rows this tag owned are then deleted.
		FoodPhoto p = getPhoto();
		Menu m = getMenu();
		ImageFeature f = getFeature();
		LogImage i = getImage();

		if ((p != null) && p.isInserted() && !p.deletedLocally())
			p.getDao().refreshObject(p);

		if ((m != null) && m.isInserted() && !m.deletedLocally())
			m.getDao().refreshObject(m);

		if (f != null)
			f.delete();

		if (i != null)
			i.delete();
	}

	// Photo or Menu の参照になっている tag を取得
	public static Cursor queryTagsWithMenuInDao(AbstractDao<FoodTag> dao,
			Menu menu) {
		// The id is formatted with Locale.US, so the digits in the WHERE text are plain ASCII
		// whatever the device locale.
		Cursor cur = dao.query(String.format(Locale.US, "menu_id = %d",
				menu.getRowID()));
		return cur;
	}

	public static Cursor queryTagsWithPhotoInDao(AbstractDao<FoodTag> dao,
			FoodPhoto photo) {
		Cursor cur = dao.query(String.format(Locale.US, "photo_id = %d",
				photo.getRowID()));
		return cur;
	}

	// サーバから FoodTag 情報の JSONObject をもらい，properties を更新
	public synchronized boolean setProperties(JSONObject obj) throws InterruptedException {
		// The JSON is applied only when this tag has no code yet or when the JSON's tag_code
		// equals it; otherwise nothing changes and false is returned. For example, a local tag "A"
		// ignores a payload whose tag_code is "B".
		boolean r = false;

		if (obj != null) {
			if ((tagCode == null) || (tagCode.length() == 0)) {
				r = updatePropertiesWithJSONObject(obj);
			} else {
				String tag = optString(obj, "tag_code");
				if ((tag != null) && tagCode.equals(tag))
					r = updatePropertiesWithJSONObject(obj);
			}
		}

		return r;
	}

	private boolean updatePropertiesWithJSONObject(JSONObject obj) throws InterruptedException {
		if ((tagCode == null) || (tagCode.length() == 0))
			tagCode = optString(obj, "tag_code");

		// The old code is kept so the Menu is looked up again only for a tag that already has a
		// row and whose code really changed; the reference check catches identical strings and the
		// case where both are null.
		String oldMenuCode = menuCode;
		menuCode = optString(obj, "menu_code");
		// optDouble gives NaN for a missing or non-numeric key.
		menuAmount = getFloat(obj.optDouble("menu_amount"));

		if (isInserted() && (oldMenuCode != menuCode)
				&& ((oldMenuCode == null) || (menuCode == null) || !oldMenuCode.equals(menuCode)))
			setMenuWithMenuCode();

		Float locX = getFloat(obj.optDouble("location_x"));
		Float locY = getFloat(obj.optDouble("location_y"));
		Float sc = getFloat(obj.optDouble("scale"));

		// The thumbnail update also saves the tag and rebuilds the image, so its result becomes
		// this method's result.
		boolean r = updateThumbnailProperties(locX, locY, sc);
		return r;
	}

	// JSON 生成
	public JSONObject toJsonObject() {
		JSONObject obj = new JSONObject();
		try {
			obj.putOpt("tag_code", tagCode);

			// Missing region values are sent as 0.0 rather than left out.
			obj.put("location_x", (locationX != null)? (double)locationX: 0.0);
			obj.put("location_y", (locationY != null)? (double)locationY: 0.0);
			obj.put("scale", (scale != null)? (double)scale: 0.0);

			Menu m = getMenu();
			// The code sent comes from the attached Menu, not from the menuCode field, so a tag
			// without a resolved menu sends no menu_code.
			obj.putOpt("menu_code", (m != null)? m.getMenuCode(): null);
			// A Float argument resolves to put(String, Object), so a null amount removes the key
			// instead of writing a null.
			obj.put("menu_amount", menuAmount);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return obj;
	}


	private void setMenuWithMenuCode() {
		// A null code clears the menu; any other code is looked up through the Menu DAO.
		if (menuCode != null) {
			AbstractDao<Menu> menuDao = getDao().getHelper().dao(Menu.class);
			menu = Menu.menuWithMenuCode(menuCode, menuDao);
			if (menu != null) {
				menu.turnIntoFault();
				// Also read again once the transaction commits, as setMenu has it: a screen that
				// reads the menu before then gets the committed tags and clears the fault.
				menu.registerAsRelationallyModified();
			}
		} else {
			menu = null;
		}
	}

	public synchronized void setMenu(Menu m) {
		// Both the old and the new menu are flagged as relationally modified, so each is read
		// again once the transaction commits. menuCode is copied from the new menu so that it
		// stays in step with the menu.
		if (this.menu != m) {
			if (this.menu != null)
				this.menu.registerAsRelationallyModified();

			if (m != null)
				m.registerAsRelationallyModified();

			this.menu = m;
			this.menuCode = (m != null)? m.getMenuCode(): null;
		}
	}

	/**
	 * サムネイル画像の情報を更新する. サムネイルの画サイズやオリエンテーションは, 親の FoodPhoto から決める.
	 * 内部で自動的に FoodTag#update() を呼び出す.
	 *
	 * @param locX x 軸幅での割合 (0 ～ 1)
	 * @param locY y 軸幅での割合 (0 ～ 1)
	 * @param sc 短い方の辺に対する割合 (0 ～ 1)
	 * @throws InterruptedException
	 */
	public synchronized boolean updateThumbnailProperties(Float locX, Float locY, Float sc) throws InterruptedException {
		// The three values must all be given or all be null. A NaN in any of them clears all
		// three, a value outside 0..1 throws, and a partial set such as (0.5, null, null) throws
		// too. The tag is then saved, and only if that succeeds are the thumbnail and feature
		// rebuilt.
		if ((locX != null) && (locY != null) && (sc != null)) {
			if (locX.isNaN() || locY.isNaN() || sc.isNaN()) {
				locationX = null;
				locationY = null;
				scale = null;
			} else {
				float x = locX;
				float y = locY;
				float s = sc;
				if ((x < 0.0f) || (x > 1.0f) ||
						(y < 0.0f) || (y > 1.0f) ||
						(s < 0.0f) || (s > 1.0f))
					throw new IllegalArgumentException();

				locationX = locX;
				locationY = locY;
				scale = sc;
			}
		} else if ((locX != null) || (locY != null) || (sc != null)) {
			throw new IllegalArgumentException();
		} else {
			locationX = null;
			locationY = null;
			scale = null;
		}

		// update() runs before updateImage(), so a new image_id or feature_id assigned there lives
		// only in memory until the tag's next update().
		boolean r = update();

		if (r) {
			r = updateImage();
		}

		return r;
	}


	public final synchronized boolean hasThumbnailProperties() {
		// The bounds here are open, so a stored value of exactly 0 or 1 counts as no region and
		// updateImage makes no crop; for example, (0.5, 0.5, 1.0) is accepted by
		// updateThumbnailProperties but gives false here.
		if (   (locationX != null)
				&& (locationY != null)
				&& (scale != null)
				&&!locationX.isNaN()
				&&!locationY.isNaN()
				&&!scale.isNaN()) {
			float x = locationX;
			float y = locationY;
			float s = scale;
			if ((0 < x) && (x < 1) && (0 < y) && (y < 1)
					&& (0 < s) && (s < 1)) { return true; }
		}
		return false;
	}

	private final synchronized LogImage getImage() {
		// The image row is looked up again on each call and is null when no id is stored or no row
		// has it.
		if (image_id != null) {
			AbstractDao<LogImage> imageDao = getDao().getHelper().dao(LogImage.class);
			return imageDao.getObjectWithRowID(image_id);
		}
		return null;
	}

	/**
	 * @return サムネイル画像のデータ. 画像がなければ null
	 */
	public final synchronized byte[] getThumbnailData() {
		byte[] data = null;
		if (image_id != null) {
			LogImage imageData = getImage();
			if (imageData != null)
				data = imageData.getData();
		}
		return data;
	}

	/**
	 * @return サムネイル画像のオリエンテーション. 画像がなければ 1
	 */
	public final synchronized int getImageOrientation() {
		LogImage image = getImage();
		// Without an image, the Exif value ORIENTATION_NORMAL (1) is returned.
		return (image != null)? image.getOrientation().intValue(): ExifInterface.ORIENTATION_NORMAL;
	}

	/**
	 * @param buf (非 null)
	 * @return 全データを読み込んだ時のサムネイル画像のサイズを返す. 画像がなければ -1
	 * @see LogImage#readDataAtOnce(byte[])
	 */
	public synchronized int readThumbnailData(byte[] buf) {
		// Returns the size that readDataAtOnce reports, or -1 when there is no image id, no row
		// for it, or the tag has no row of its own.
		int size = -1;
		// A tag that a running sync has just deleted (and replaced) has no DAO: it shows no image.
		if (image_id != null && isInserted()) {
			AbstractDao<LogImage> imageDao = getDao().getHelper().dao(LogImage.class);
			LogImage thumbnail = imageDao.getObjectWithRowID(image_id);
			if (thumbnail != null)
				size = thumbnail.readDataAtOnce(buf);
		}
		return size;
	}

	public final synchronized float[] getImageFeature() {
		ImageFeature feature = getFeature();
		return (feature != null)? feature.getData(): null;
	}

	/**
	 * @return 画像と特徴量を更新できれば true
	 * @throws InterruptedException
	 */
	public final synchronized boolean updateImage() throws InterruptedException {
		// A crop is made only when the photo has image data and hasThumbnailProperties holds;
		// otherwise null is stored as the thumbnail, replacing any old one. The feature is
		// recomputed only after the image was saved.
		byte[] thumbnailData = null;
		if ((photo != null) && photo.hasPhoto()) {
			byte[] fullImageData = photo.getFullSizeImageData();
			if ((fullImageData != null) && hasThumbnailProperties()) {
				// サムネイルを生成
				int orientation = photo.getFullSizeImageOrientation();
				thumbnailData = BitmapUtils.croppedSquareRegionData(fullImageData,
						locationX, locationY, scale, THUMBNAIL_SIZE, orientation);
			}
		}

		// 画像の更新
		boolean r = setThumbnailData(thumbnailData);

		// 特徴量の更新
		if (r) r = updateImageFeature();

		return r;
	}

	private ImageFeature getFeature() {
		ImageFeature feature = null;
		// Null when feature_id is unset or no row has that id.
		if (hasImageFeature()) {
			AbstractDao<ImageFeature> featureDao = getDao().getHelper().dao(ImageFeature.class);
			feature = featureDao.getObjectWithRowID(feature_id);
		}
		return feature;
	}

	// 画像に対する特徴量を更新
	private boolean updateImageFeature() throws InterruptedException {
		// A missing feature row is created first and its id kept in feature_id. The vector is then
		// computed from the stored thumbnail, or set to null when there is none, and saved with
		// feature.update().
		AbstractDao<ImageFeature> featureDao = getDao().getHelper().dao(ImageFeature.class);

		ImageFeature feature = getFeature();

		// feature がなければ作る
		if (feature == null) {
			feature = new ImageFeature();
			if (!feature.insert(featureDao))
				return false;

			feature_id = feature.getRowID();
		}

		float[] vector = null;
		byte[] imageData = getThumbnailData();
		if (imageData != null)
			vector = ImageFeature.calculateFeatureVector(imageData);

		feature.setData(vector);

		// 保存
		return feature.update();
	}

	private boolean setThumbnailData(byte[] data) throws InterruptedException {
		// LogImage の更新
		LogImage imageData = (image_id == null)? null: getDao().getHelper().dao(LogImage.class).getObjectWithRowID(image_id);

		boolean r;
		if ((image_id != null) && (imageData != null)) {
			// 既存
			imageData.setData(data);
			r = imageData.update();
		} else {
			// 新規挿入
			LogImage newImageData = new LogImage();
			newImageData.setData(data);

			AbstractDao<LogImage> imageDao = getDao().getHelper().dao(LogImage.class);
			r = newImageData.insert(imageDao);
			if (r) {
				image_id = newImageData.getRowID();
			}
		}
		return r;
	}

	//////////////////////////////////////////////
	// MENU
	//////////////////////////////////////////////
	public int getCalorie() {
		// Scales the menu's base calorie by amount / base and truncates toward zero. For example,
		// base 100, base calorie 250 and amount 150 give (int)(250 × 1.5) = 375. A missing menu,
		// amount or base amount gives 0.
		Menu m = this.getMenu();
		Float amount = this.getMenuAmount();
		int cal = 0;

		if ((m != null) && (amount != null)) {
			Float base = m.getBaseAmount();
			if ((base != null)) {
				cal = (int)(m.getBaseCalorie().intValue() * (amount / base));
			}
		}

		return cal;
	}

	public final synchronized void clearCalorieCache() {
		// Only the photo's cached value is cleared; getCalorie itself stores nothing.
		FoodPhoto photo = getPhoto();
		photo.clearCalorieCache();
	}

	/**
	 * この FoodTag を update し, 成功すれば親の FoodPhoto を変更済みにして update する.
	 *
	 * @return FoodTag と FoodPhoto の両方の更新に成功した時に true
	 * @throws InterruptedException
	 */
	public final boolean markAsModifiedAndUpdate() throws InterruptedException {
		// Returns false when there is no photo; the photo is marked modified and saved only after
		// the tag's own save succeeded.
		boolean r = false;
		FoodPhoto p = getPhoto();
		if (p != null) {
			// tag の更新
			r = update();

			if (r) {
				p.markAsModified();
				r = p.update();
			}
		}

		return r;
	}

	private static Set<Long> queryAllFeatureIDs(AbstractDao<FoodTag> dao) {
		// Reads only the feature_id column of each tag the DAO returns and drops nulls; the set
		// removes duplicates.
		QueryBuilder qb = new QueryBuilder();
		String[] columns = new String[]{"feature_id"};
		qb.setColumns(columns);

		Cursor c = dao.query(qb);

		// リストに変換
		Set<Long> ids = new HashSet<Long>();
		for (boolean r = c.moveToFirst(); r; r = c.moveToNext()) {
			Long l = c.isNull(0)? null: c.getLong(0);
			if (l != null)
				ids.add(l);
		}
		c.close();

		return ids;
	}

	/**
	 * 類似している順に MenuID を調べる.
	 * 既にこのアプリ内で使われている FoodTag についてのまとめ.
	 * 画像特徴量を持っていない FoodTag は無視する.
	 *
	 * @param tag (非 null)
	 * @return (非 null)
	 */
	public static List<Long> searchMenuCandidateForTag(FoodTag tag) {
		// Ranks the other tags' features against this tag's vector, then maps each ranked feature
		// back to its tag's menu_id.
		AbstractDao<FoodTag> dao = tag.getDao();

		// すべての FeatureID
		Set<Long> featureIDs = queryAllFeatureIDs(dao);
		// 自分自身の ID を除去
		featureIDs.remove(tag.feature_id);

		// ランクづけ
		List<Pair<Long, Float>> scores = ImageFeature.getFeatureRanks(tag.getImageFeature(), featureIDs,
				dao.getHelper().dao(ImageFeature.class));

		// rankMap sends each feature id to its rank, and that rank is its slot in menuIDs.
		int n = scores.size();

		//
		// クエリの作成
		//
		Map<Long, Integer> rankMap = new HashMap<Long, Integer>();
		StringBuilder sb = new StringBuilder("feature_id IN(");
		for (int i = 0; i < n; i++) {
			Pair<Long, Float> pair = scores.get(i);
			rankMap.put(pair.first, i);

			if (i != 0)
				sb.append(',');

			sb.append(pair.first);
		}
		sb.append(")");

		// クエリの実行
		QueryBuilder qb = new QueryBuilder();
		String[] columns = new String[]{"feature_id", "menu_id"};
		qb.setColumns(columns);
		qb.setWhere(sb.toString());

		Cursor c = dao.query(qb);

		// 順序
		Long[] menuIDs = new Long[n];

		// 結果の読み込み
		for (boolean r = c.moveToFirst(); r; r = c.moveToNext()) {
			// A tag without a menu leaves its slot null.
			if (!c.isNull(1))
				menuIDs[rankMap.get(c.getLong(0))] = c.getLong(1);
		}

		c.close();

		// リストに変換
		List<Long> menuIDList = new ArrayList<Long>();
		// Walks the slots in rank order and keeps each menu's first, best-ranked appearance. For
		// example, feature 7 → menu 12, feature 3 → menu 12 and feature 9 → no menu give [12, 12,
		// null], which becomes [12].
		for (Long menuID: menuIDs) {
			if ((menuID != null) && !menuIDList.contains(menuID))
				menuIDList.add(menuID);
		}

		return menuIDList;
	}

	/**
	 * 写真に新しい FoodTag を作成し, 矩形が指定されていればサムネイル領域を設定する.
	 */
	public static FoodTag createTag(FoodPhoto photo, RectF rect) throws InterruptedException {
		// A null photo is rejected before any row is made.
		if (photo == null) throw new IllegalArgumentException();

		FoodTag tag = new FoodTag();

		// 挿入
		tag.insert(photo.getDao().getHelper().dao(FoodTag.class));

		// The tag gets its row before the photo is attached, so that row has no photo_id and the
		// DAO filter hides it until the final update() writes photo_id.
		tag.setPhoto(photo);

		if (photo.hasPhoto() && (rect != null)) {
			BitmapFactory.Options op = BitmapUtils.getImageProperties(
					photo.getFullSizeImageData());
			int orientation = photo.getFullSizeImageOrientation();

			// サムネイルの中心の割合
			float x = (rect.left + rect.right) / 2.0f;
			float y = (rect.top + rect.bottom) / 2.0f;

			// サムネイルの短い辺の割合
			float w = Math.abs(rect.right - rect.left);
			float h = Math.abs(rect.bottom - rect.top);

			// rect is in fractions of the displayed photo, so width and height are swapped when
			// the orientation turns the axes. For example, a 4000×3000 image with no swap and rect
			// (0.2, 0.1)–(0.6, 0.5) gives centre (0.4, 0.3), w = h = 0.4, a short side of 3000 and
			// min(1600, 1200) = 1200, so scale is 0.4.
			int imageWidth = BitmapUtils.switchAxis(orientation)? op.outHeight: op.outWidth;
			int imageHeight = BitmapUtils.switchAxis(orientation)? op.outWidth: op.outHeight;
			int imageShortSide = Math.min(imageWidth, imageHeight);
			int rectShortSide = (int)Math.min(imageWidth * w, imageHeight * h);

			float scale = (float)rectShortSide / (float)imageShortSide;

			tag.updateThumbnailProperties(x, y, scale);
		}

		// 挿入したことを反映
		tag.update();

		return tag;
	}

}
