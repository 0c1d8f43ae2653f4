/*
 * Holds one account's credentials and profile, plus a JSON object of free-form settings, and
 * converts it to and from JSON. createUserFromJson reads the stored fields into the full
 * constructor, which also parses the day start time, and toJsonString writes them back. merge
 * folds another user's settings into this one. A volatile flag records whether the account has
 * been checked.
 */
package jp.co.belvedex.api;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class User {
	
	public static final String PROPERTY_WEIGHT = "weight";
	
	public static final String PROPERTY_DAILY_TARGET = "daily_calorie_target";
	
	public static final String PROPERTY_MONTH_DIFF_TARGET = "monthly_weight_diff_target";
	
	public static final String PROPERTY_SHOW_CALENDAR_PHOTOS = "show_photos_in_calendar_summary";
	
	public static final boolean PROPERTY_SHOW_CALENDAR_PHOTOS_DEF = false;
	
	public static final String PROPERTY_CALENDAR_SORT_ASC = "calendar_sort_ascending";
	
	public static final boolean PROPERTY_CALENDAR_SORT_ASC_DEF = false;
	
	public static final String PROPERTY_DISABLE_MENU_EDIT = "disable_menu_edit";
	
	public static final String PROPERTY_SYNC_WHEN_MOBILE = "sync_when_mobile_connection";
	
	public static final boolean PROPERTY_SYNC_WHEN_MOBILE_DEF = true;
	
	public static final String PROPERTY_ANALYSIS_ON_POST = "run_image_analysis_at_post";
	
	public static final String PROPERTY_BIRTH_DATE = "date_of_birth";
	
	public static final String PROPERTY_ACTIVITY_LEVEL = "activity_level";
	
	public static final String PROPERTY_HEIGHT = "height";
	
	public static final String PROPERTY_SHOW_DEV_MENU = "show_dev_menu";
	
	public static final String PROPERTY_SHOW_SET_SEARCH = "show_menu_set_search";
	
	public static final String PROPERTY_SHOW_WEIGHT_MENU = "show_weight_menu";
	
	public static final String PROPERTY_SHOW_SYNC_STATUS = "show_sync_progress";
	
	public final static int MALE = 1;
	
	public final static int FEMALE = 2;
	
	public final static int UNDEFINED = -1;
	
	// variables
	
	private final DateFormat f = new SimpleDateFormat("HH:mm", Locale.getDefault());
	
	/**
	 * Hour at which a day begins, 3 by default; setDayStartTime keeps it within 0 to 6.
	 */
	private int dayStartTime = 3;
	
	/**
	 * Taken at construction, used to parse the day start time, and returned by getUserTimezone.
	 */
	private TimeZone timeZone = TimeZone.getDefault();
	
	private volatile boolean checkedStatus = false;
	
	private final String userCode;
	
	private final String passCode;
	
	private final String nickName;
	
	private final String email;
	
	private final String birthDay;
	
	private final int sex;
	
	private final String accountCode;
	
	/**
	 * Settings store; the full constructor keeps the caller's JSONObject itself, so later changes
	 * made through either reference are shared.
	 */
	private final JSONObject properties;
	
	public final TimeZone getUserTimezone() {
		return timeZone;
	}
	
	public final String getID() {
		return userCode;
	}
	
	public final String getPasscode() {
		return passCode;
	}

	public final String getAccountCode() {
		return accountCode;
	}
	
	public final String getEmail() {
		return email;
	}
	
	public final int getDayStartTime() {
		return dayStartTime;
	}
	
	public final Object getProperty(String key) {
		return properties.opt(key);
	}
	
	public final boolean getPropertyAsBoolean(String key, boolean defValue) {
		// A missing key or a non-Boolean value, such as the string "true", both give defValue.
		Object val = properties.opt(key);
		return val instanceof Boolean ? ((Boolean)val).booleanValue() : defValue;
	}
	
	public final void setDayStartTime(int hour) {
		// Hours below 0 or above 6 throw, so 7 is rejected while 6 is kept.
		if (hour < 0 || hour > 6) {
			throw new RuntimeException();
		}
		dayStartTime = hour;
	}
	
	public final void setProperty(String key, Object value) {
		try {
			properties.put(key, value);
		} catch(JSONException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Copies u's settings into this one. Without overwrite, only keys already present are
	 * replaced: own {a:1} with u {a:2,b:3} becomes {a:2}, while with overwrite it becomes
	 * {a:2,b:3}. The day start hour is taken only when overwriting, and identity fields and the
	 * time zone are never touched.
	 */
	public final void merge(User u, boolean overwrite) {

		JSONObject newProperties = u.properties;
		try {
			Iterator<?> i = newProperties.keys();
			for (String key; i.hasNext(); ) {
				key = (String)i.next();
				if (overwrite || properties.has(key)) {
					properties.put(key, newProperties.get(key));
				}
			}
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		if (overwrite) {
			this.dayStartTime = u.dayStartTime;
		}
	}
	
	/**
	 * <p>ログインvsログアウトのチェック
	 */
	public final boolean getUserChecked(){
		return checkedStatus;
	}
	
	/**
	 * <p>ログインしたことを設定
	 */
	public final void setUserChecked(){
		checkedStatus = true;
	}

	/**
	 * Credentials-only user: the profile fields are null, sex is 0, settings start empty and the
	 * day start stays at 3.
	 */
	public User(String usercode, String passcode) {
		userCode = usercode;
		passCode = passcode;
		nickName = null;
		email = null;
		birthDay = null;
		sex = 0;
		accountCode = null;
		properties = new JSONObject();
	}
	
	/**
	 * <p>簡易チェック<br>
	 * user_codeとpasscodeのいずれかがnullか長さ0の文字列であればfalseを返す 
	 * @return user_codeとpasscodeのいずれかが空ならfalse
	 */
	public final boolean seemsToBeValid() {
		return userCode != null && userCode.length() > 0 && passCode != null && passCode.length() > 0;
	}

	public User(String usercode, String passcode, String nickname, String mail, String birthday, int sex, String accountcode, String dayStartTime, JSONObject data) {
		userCode = usercode;
		passCode = passcode;
		nickName = nickname;
		email = mail;
		birthDay = birthday;
		this.sex = sex;
		accountCode = accountcode;
		properties = data == null ? new JSONObject() : data;
		// Parses "HH:mm" in the default time zone and keeps only the hour, so "04:30" gives 4.
		// Unlike setDayStartTime, no 0 to 6 check applies here, and text that does not parse
		// throws RuntimeException. Null or empty text keeps the default of 3.
		if (dayStartTime != null && dayStartTime.length() > 0) {
			try {
				Calendar c = Calendar.getInstance(timeZone);
				f.setTimeZone(timeZone);
				c.setTime(f.parse(dayStartTime));
				this.dayStartTime = c.get(Calendar.HOUR_OF_DAY);
			} catch (ParseException e) {
				throw new RuntimeException(e);
			}
		}
		
	}
	
	public final String toJsonString() {
		JSONObject obj = new JSONObject();
		String str = null;
		
		try {
			// putOpt skips null values, so fields left null by the short constructor are omitted.
			obj.putOpt("user_code", userCode);
			obj.putOpt("passcode", passCode);
			obj.putOpt("nickname", nickName);
			obj.putOpt("email", email);
			obj.putOpt("birth_day", birthDay);
			obj.putOpt("account_code", accountCode);
			// Sex is written only when above UNDEFINED, so a sex that was missing and read back as
			// -1 stays absent.
			if (sex > UNDEFINED) {
				obj.putOpt("sex", sex);	
			}
			obj.putOpt("data", properties);
			// The hour is space-padded to two places, so 3 becomes " 3:00".
			obj.putOpt("day_start_time", String.format(Locale.US, "%2d:00", dayStartTime));
			str = obj.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Null if building the JSON threw.
		return str;
	}
	
	public final static User createUserFromJson(String jsonString) {
		User user = null;
		
		// Malformed text is logged and yields null instead of throwing.
		try {
			JSONObject obj = new JSONObject(jsonString);
			user = createUserFromJson(obj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return user;
	}
	
	public final static User createUserFromJson(JSONObject obj) {
		String userCode, passCode, nickName, email, birthDay, accountCode, dayStartTime;
		JSONObject data;
		int sex;
		
		// optString turns missing keys into empty strings rather than null, so such fields end up
		// empty, and an absent day_start_time leaves the hour at 3.
		userCode = obj.optString("user_code");
		passCode = obj.optString("passcode");
		nickName = obj.optString("nickname");
		email = obj.optString("email");
		birthDay = obj.optString("birth_day");
		// A missing sex becomes UNDEFINED rather than 0.
		sex = obj.optInt("sex", UNDEFINED);
		accountCode = obj.optString("account_code");
		dayStartTime = obj.optString("day_start_time");
		data = obj.optJSONObject("data");
		
		return new User(userCode, passCode, nickName, email, birthDay, sex, accountCode, dayStartTime, data);
	}
}
