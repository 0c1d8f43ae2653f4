/*
 * Static helpers shared by the API layer: date formatting and parsing in fixed patterns and zones,
 * auth expiry and hash values, request-body encoding of name/value pairs, and flattening of JSON
 * into bracketed form keys. Formatters, the calendar and the digest are shared static objects, so
 * each use locks on that object while it sets a zone or computes a value. setParamSetterCallback
 * ties an ApiBuilder to a request so its query pairs are computed only when the request runs.
 */
package jp.co.belvedex.api;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import jp.co.belvedex.request.HttpFetchRequest;
import jp.co.belvedex.request.HttpSendRequest;
import jp.co.belvedex.request.Request;
import jp.co.belvedex.request.RequestBody;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public final class ApiUtils
{
	/**
	 * When true, each path built by the JSON converter is written to the debug log.
	 */
	private static boolean LOG = false;
	
	private ApiUtils() {}

	
	////////////////////////////////////////////////////////////////////////////////////////////////
	
	
	/**
	 * リクエスト実行前に ApiBuilder のクエリパラメータをセットするコールバックを登録する。
	 * 
	 * @param req
	 * @param b
	 */
	public static void setParamSetterCallback(HttpFetchRequest req, final ApiBuilder b)
	{
		// Query pairs are computed in the pre-execute hook, not now, so the expiry is fresh and
		// setter calls made after registration still count.
		req.setPreExecute(new Request.RequestCallback() {
			@Override public void run(Request r) {
				((HttpFetchRequest)r).setParams(b.queryParams());
			}
		});
	}
	
	
	/**
	 * リクエスト実行前に ApiBuilder のクエリパラメータをセットするコールバックを登録する。
	 * 
	 * @param req
	 * @param b
	 */
	public static void setParamSetterCallback(HttpSendRequest req, final ApiBuilder b)
	{
		req.setPreExecute(new Request.RequestCallback() {
			@Override public void run(Request r) {
				((HttpSendRequest)r).setParams(b.queryParams());
			}
		});
	}

	

	////////////////////////////////////////////////////////////////////////////////////////////////

	
	private static final DateFormat datetimeFormatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
	/**
	 * Date-only pattern for diary dates, always read and written in UTC.
	 */
	private static final DateFormat diaryDateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

	/**
	 * The Z pattern letter writes a numeric offset such as +0000, while the quoted 'Z' below is a
	 * literal letter and so needs the UTC zone to be correct.
	 */
	private static final DateFormat takenAtFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
	private static final DateFormat updatedAtFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);

	private static final TimeZone TIMEZONE_UTC = TimeZone.getTimeZone("UTC");
	private static final TimeZone TIMEZONE_JST = TimeZone.getTimeZone("JST");
	
	/**
	 * One calendar shared by every expiry call, which is why expiry locks on it.
	 */
	private static final Calendar defaultCalendar = Calendar.getInstance();
	private static final MessageDigestAdapter md5 = MessageDigestAdapter.MD5();

	
	/**
	 * Zones the fixed-format helpers use: datetime codes in the JST zone, the other formats in
	 * UTC.
	 */
	public static final TimeZone TIMEZONE_DATETIME_CODE = TIMEZONE_JST;
	public static final TimeZone TIMEZONE_DIARY_DATE = TIMEZONE_UTC;
	public static final TimeZone TIMEZONE_UPDATED_AT = TIMEZONE_UTC;
	public static final TimeZone TIMEZONE_TAKEN_AT = TIMEZONE_UTC;

	
	////////////////////////////////////////////////////////////////////////////////////////////////

	
	private static String datetimeString(DateFormat fmt, Date date, TimeZone timezone)
	{
		// All three arguments are required; a null one throws IllegalArgumentException.
		if (fmt == null || date == null || timezone == null)
			throw new IllegalArgumentException();

		// The zone is set on a shared formatter, so setting it and formatting must happen under
		// one lock or another thread could swap the zone in between.
		synchronized (fmt)
		{
			fmt.setTimeZone(timezone);
			return fmt.format(date);
		}
	}

	private static Date datetime(DateFormat fmt, String datetimeString, TimeZone timezone)
	{
		if (fmt == null || datetimeString == null || timezone == null)
			throw new IllegalArgumentException();

		Date date = null;
		synchronized (fmt)
		{
			fmt.setTimeZone(timezone);
			try {
				// A string that does not fit the pattern is not thrown; the method returns null
				// after printing the trace.
				date = fmt.parse(datetimeString);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			return date;
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////

	public static String datetimeCode(Date date)
	{
		// Example: 12:30:00 in the JST zone formats as a code ending in 123000 under the
		// yyyyMMddHHmmss pattern.
		return datetimeCode(date, TIMEZONE_DATETIME_CODE);
	}

	public static String datetimeCode(Date date, TimeZone timezone)
	{
		return datetimeString(datetimeFormatter, date, timezone);
	}

	
	public static Date datetime(String datetimeCode)
	{
		return datetime(datetimeCode, TIMEZONE_DATETIME_CODE);
	}

	public static Date datetime(String datetimeCode, TimeZone timezone)
	{
		return datetime(datetimeFormatter, datetimeCode, timezone);
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////

	
	public static String systemDatetimeCode(Date date)
	{
		// Uses the device's default zone, so the same Date can give a different code on another
		// device.
		return datetimeCode(date, TimeZone.getDefault());
	}

	public static Date systemDatetime(String datetimeCode)
	{
		return datetime(datetimeCode, TimeZone.getDefault());
	}
	
	
	////////////////////////////////////////////////////////////////////////////////////////////////

	public static String UTCDatetimeCode(Date date)
	{
		return datetimeCode(date, TIMEZONE_UTC);
	}

	public static Date UTCDatetime(String datetimeCode)
	{
		return datetime(datetimeCode, TIMEZONE_UTC);
	}
	

	////////////////////////////////////////////////////////////////////////////////////////////////

	
	public static String JSTDatetimeCode(Date date)
	{
		return datetimeCode(date, TIMEZONE_JST);
	}

	public static Date JSTDatetime(String datetimeCode)
	{
		return datetime(datetimeCode, TIMEZONE_JST);
	}
	

	////////////////////////////////////////////////////////////////////////////////////////////////

	public static Date diaryDate(String diaryDateStr)
	{
		// Parses yyyy-MM-dd as midnight UTC of that day; a bad string gives null.
		return datetime(diaryDateFormatter, diaryDateStr, TIMEZONE_DIARY_DATE);
	}

	public static String diaryDateStr(Date date)
	{
		return datetimeString(diaryDateFormatter, date, TIMEZONE_DIARY_DATE);
	}
	

	////////////////////////////////////////////////////////////////////////////////////////////////

	public static Date takenAtDate(String takenAtStr, TimeZone timezone)
	{
		return datetime(takenAtFormatter, takenAtStr, TIMEZONE_TAKEN_AT);
	}

	public static String takenAtStr(Date time, TimeZone timezone)
	{
		// The given zone sets both the time fields and the written offset.
		return datetimeString(takenAtFormatter, time, timezone);
	}
	

	////////////////////////////////////////////////////////////////////////////////////////////////
	
	public static Date updatedAtDate(String updatedAtStr)
	{
		return datetime(updatedAtFormatter, updatedAtStr, TIMEZONE_UPDATED_AT);
	}
	
	public static String updatedAtStr(Date time)
	{
		// Always UTC, matching the literal Z the pattern writes at the end.
		return datetimeString(updatedAtFormatter, time, TIMEZONE_UPDATED_AT);
	}


	////////////////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * [ アクセス権限トークンの有効期限 ]
	 * 
	 * 現在時刻から指定秒数後の時刻を UTC の datetime code 形式で返す。<br/>
	 * API コール時のパラメータ expiry に使う。<br/>
	 * 
	 * @param seconds 有効期間 (秒)
	 * @return             expiry (UTC の datetime code) as string
	 */
	public static String expiry(int seconds)
	{
		// Example: with seconds = 1800 and now 12:00:00 UTC, the code ends in 123000.
		Date time = new Date();
		Date expiryTime;
		
		synchronized(defaultCalendar)
		{
			defaultCalendar.setTime(time);
			// A negative count moves the expiry into the past; a zero count gives the current
			// time.
			defaultCalendar.add(Calendar.SECOND, seconds);
			expiryTime = defaultCalendar.getTime();
		}

		return UTCDatetimeCode(expiryTime);
	}
	
	
	/**
	 * id + expiry + passcode を連結した文字列を MD5ハッシュ化する。
	 * @return
	 */
	public static String authHash(String id, String expiry, String passCode)
	{
		// Any null part throws IllegalArgumentException, so a missing credential fails here.
		if (id == null || expiry == null || passCode == null)
			throw new IllegalArgumentException();
		// Plain concatenation with no separator: id "u1", expiry "X" and passcode "p" hash the
		// string "u1Xp".
		String catString = new StringBuilder(id).append(expiry).append(passCode).toString();
		// The digest object is shared, so its use is serialized.
		synchronized (md5) {
			return md5.digest(catString);
		}
	}




	////////////////////////////////////////////////////////////////////////////////////////////////
	
	
	/**
	 * リクエストボディに "form-data" フォーマットで文字列エンコードしてエントリを追加する。
	 * @param body
	 * @param pair
	 */
	public static void addMultipartFormParamToBody(RequestBody body, NameValuePair pair)
	{
		try
		{
			// The value is sent as UTF-8 text; a failed encoding is only printed and the pair is
			// skipped.
			StringEntity entity = new StringEntity(pair.getValue(), "utf-8");
			// Clearing the content type leaves the part with only its form-data disposition.
			entity.setContentType((Header)null);
			body.addEntity(entity, "form-data; name=\"" + pair.getName() + "\"");
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
	}


	
	
    public static void addFormParamsToBody(RequestBody body, List<NameValuePair> pairs, boolean multipart)
    {
    	// Keys and values are both URL-encoded in this form.
    	addFormParamsToBody(body, pairs, multipart, true, true);
    }

	
	
	
	/**
	 * リクエストボディに form フォーマットで文字列エンコードしてエントリを追加する。
	 * @param body
	 * @param pairs
	 */
    public static void addFormParamsToBody(RequestBody body, List<NameValuePair> pairs, boolean multipart, boolean encodeKey, boolean encodeValue)
    {
		try
		{
			if (multipart)
			{
				// In multipart form each pair becomes its own part named by the pair's name.
				for (NameValuePair pair : pairs)
				{
				    StringEntity entity = new StringEntity(pair.getValue(), "utf-8");
				    entity.setContentType((Header)null);
					body.addEntity(entity, "form-data; name=\"" + pair.getName() + "\"");
				}
				
			}
			else
			{
				// Example: pairs (a, 1) and (b, x y) give "a=1&b=x+y&", with a trailing '&' kept;
				// an empty list gives an empty body.
				StringBuilder b = new StringBuilder();
				for (NameValuePair pair : pairs)
				{
					b.append(encodeKey ? URLEncoder.encode(pair.getName(), "utf-8") : pair.getName());
					b.append('=');
					// URLEncoder encodes a space as '+', as form encoding expects.
					b.append(encodeValue ? URLEncoder.encode(pair.getValue(), "utf-8") : pair.getValue());
					b.append('&');
				}
				String str = b.toString();
			    StringEntity e = new StringEntity(str, "utf-8");
			    e.setContentType("application/x-www-form-urlencoded; charset=utf-8");
				body.setEntity(e);
			}
		}
		catch (UnsupportedEncodingException e)
		{
			// The encoding name is fixed, so this path turns the checked exception into an
			// unchecked one.
			throw new RuntimeException();
		}    	
    }
    
    
    
    /**
     * Walks the JSON depth first and gives one pair per leaf, named by the converter from the path
     * of keys and indexes.
     */
    public static List<NameValuePair> jsonToNameValuePairs(JSONArray root, StackPathConverter converter)
    {
    	Deque<StackPathConverter.Element> stack = new ArrayDeque<StackPathConverter.Element>();
    	List<NameValuePair> pairs = new ArrayList<NameValuePair>();
    	
    	// The stack holds the path from the root to the current node; each visit pushes one
    	// element and pops it on return.
    	visitLeafNode(stack, pairs, root, converter);
    	return pairs;
    }

    
    public static List<NameValuePair> jsonToNameValuePairs(JSONObject root, StackPathConverter converter)
    {
    	Deque<StackPathConverter.Element> stack = new ArrayDeque<StackPathConverter.Element>();
    	List<NameValuePair> pairs = new ArrayList<NameValuePair>();
    	
    	visitLeafNode(stack, pairs, root, converter);
    	return pairs;
    }
    
    
    
    
    private static void visitLeafNode(Deque<StackPathConverter.Element> stack, List<NameValuePair> pairs, JSONObject obj, StackPathConverter converter)
    {
    	for (Iterator<?> i = obj.keys(); i.hasNext();)
    	{
    		String key = (String)i.next();
    		Object v = obj.opt(key);

    		// The key is pushed before the leaf test, so the converter sees the full path
    		// including this key.
    		stack.push(new StackPathConverter.ObjectElement(key));
    		
    		// Checked before the type test, so a key the converter claims is emitted whole, even
    		// an object or array, in its JSON text.
    		if (converter.treatAsLeafNode(stack, key))
    		{
    			pairs.add(foundLeafNode(stack, v, converter));
    		}
    		else if (v instanceof JSONObject)
    		{
    			visitLeafNode(stack, pairs, (JSONObject)v, converter);
    		}
    		else if (v instanceof JSONArray)
    		{
    			visitLeafNode(stack, pairs, (JSONArray)v, converter);
    		}
    		else
    		{
    			pairs.add(foundLeafNode(stack, v, converter));
    		}
    		// Popping keeps the stack equal to the parent's path for the next key.
    		stack.pop();
    	}
    }



    private static void visitLeafNode(Deque<StackPathConverter.Element> stack, List<NameValuePair> pairs, JSONArray obj, StackPathConverter converter)
    {
    	int n = obj.length();
		for (int i = 0; i < n; i++)
    	{
    		// Array elements get no leaf-node check; a nested object or array is always walked
    		// further.
    		Object v = obj.opt(i);
    		stack.push(new StackPathConverter.ArrayElement(i));
    		
    		if (v instanceof JSONObject)
    		{
    			visitLeafNode(stack, pairs, (JSONObject)v, converter);
    		}
    		else if (v instanceof JSONArray)
    		{
    			visitLeafNode(stack, pairs, (JSONArray)v, converter);
    		}
    		else
    		{
    			pairs.add(foundLeafNode(stack, v, converter));
    		}
    		stack.pop();
    	}
    }

	
    
    private static NameValuePair foundLeafNode(Deque<StackPathConverter.Element> stack, Object value, StackPathConverter converter)
    {
    	String val;
    	// Doubles use a fixed US pattern so the decimal mark is always '.' and at least one
    	// decimal shows: 2.0 gives "2.0", 3.14159265 gives "3.141593".
    	if (value instanceof Double)
    	{
    		NumberFormat fmt = new DecimalFormat("0.0#####", DecimalFormatSymbols.getInstance(Locale.US));
    		val = fmt.format((Double)value);
    	}
    	else
    	{
    		// Other values use their own text form, so a JSON null becomes "null".
    		val = value.toString();
    	}
    	
    	return new BasicNameValuePair(converter.convert(stack),val);
    }

    public static final StackPathConverter getStackPathConverter(boolean exceptTags)
    {
    	// A converter of its own for each caller, as it keeps the flag and a buffer.
    	FoodLogAPIConverter converter = new FoodLogAPIConverter();
    	converter.exceptTags = exceptTags;
    	return converter;
    }
    
    /**
     * Names each leaf "record" followed by one bracket per path step, e.g. {"a":{"b":[1,2]}} gives
     * record[a][b][0]=1 and record[a][b][1]=2.
     */
    private static class FoodLogAPIConverter implements StackPathConverter
    {
    	private final StringBuilder b = new StringBuilder();
    	
    	private boolean exceptTags = false;
    	
    	public boolean treatAsLeafNode(Deque<StackPathConverter.Element> stack, String name)
    	{
    		// With exceptTags set, any key named tags is kept whole rather than split, e.g.
    		// record[tags]=["x","y"].
    		return exceptTags && name.equals("tags");
    	}
    	
    	public String convert(Deque<StackPathConverter.Element> stack)
    	{
    		// The shared buffer is cleared first so each call builds a fresh path.
    		b.setLength(0);
    		b.append("record");
    		// push adds at the head, so the descending iterator runs from the root key to the
    		// leaf.
    		for (Iterator<StackPathConverter.Element> i = stack.descendingIterator(); i.hasNext();)
    		{
    			b.append('[');
    			StackPathConverter.Element e = i.next();
    			if (e instanceof StackPathConverter.ArrayElement)
    			{
    				b.append(((StackPathConverter.ArrayElement)e).index);
    			}
    			else
    			{
    				b.append(((StackPathConverter.ObjectElement)e).name);
    			}
    			b.append(']');
    		}

    		String path = b.toString();
    		if (LOG) Log.d(getClass().getSimpleName(), path);
    		return path;
    	}
    }

}
