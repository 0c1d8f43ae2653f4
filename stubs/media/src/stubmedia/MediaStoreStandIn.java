// Stands in for the device's media store (content://media/external/images/media): rows in memory (_data names the file).
package stubmedia;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.Images;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class MediaStoreStandIn extends ContentProvider {

	private static final String[] COLUMNS = { Images.Media._ID, Images.Media.DATA, Images.Media.TITLE, Images.Media.MIME_TYPE, Images.Media.DATE_TAKEN };

	private final Map<Long, ContentValues> rows = new TreeMap<>();
	private long nextId = 1;

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		long id = nextId++;
		ContentValues row = new ContentValues(values);
		row.put(Images.Media._ID, id);
		rows.put(id, row);
		return ContentUris.withAppendedId(Images.Media.EXTERNAL_CONTENT_URI, id);
	}

	/** One row when the Uri names an id, else all rows, newest DATE_TAKEN first when the order says "desc". */
	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String[] columns = projection != null ? projection : COLUMNS;
		List<ContentValues> found = new ArrayList<>();
		// This stub ignores selection and selectionArgs, unlike the real media store, which
		// filters rows by them.
		if (isItem(uri)) {
			ContentValues row = rows.get(ContentUris.parseId(uri));
			if (row != null) found.add(row);
		} else {
			found.addAll(rows.values());
			if (sortOrder != null && sortOrder.toLowerCase().endsWith("desc")) {
				found.sort((a, b) -> Long.compare(dateTaken(b), dateTaken(a)));
			}
		}
		MatrixCursor cursor = new MatrixCursor(columns);
		for (ContentValues row : found) {
			Object[] values = new Object[columns.length];
			for (int i = 0; i < columns.length; i++) values[i] = row.get(columns[i]);
			cursor.addRow(values);
		}
		return cursor;
	}

	@Override
	public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
		return isItem(uri) && rows.remove(ContentUris.parseId(uri)) != null ? 1 : 0;
	}

	/** The row's file (_data), which the system's thumbnail loader decodes. */
	@Override
	public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		ContentValues row = isItem(uri) ? rows.get(ContentUris.parseId(uri)) : null;
		if (row == null) throw new FileNotFoundException(uri.toString());
		// The mode is ignored, so the file always opens read-only here.
		return ParcelFileDescriptor.open(new File(row.getAsString(Images.Media.DATA)), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	/** Nothing in the app updates media rows. */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		// Every Uri gives image/jpeg in this stub, unlike the real provider, which reports each
		// row's own type.
		return "image/jpeg";
	}

	private static boolean isItem(Uri uri) {
		String last = uri.getLastPathSegment();
		return last != null && last.matches("\\d+");
	}

	private static long dateTaken(ContentValues row) {
		Long t = row.getAsLong(Images.Media.DATE_TAKEN);
		return t != null ? t : 0;
	}
}
