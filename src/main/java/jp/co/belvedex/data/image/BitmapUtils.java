/*
 * Loads images from file paths, content URIs or byte arrays, shrinks them to a target box with the
 * EXIF orientation applied, can centre-crop them, and re-encodes them as JPEG. It also builds
 * camera-capture URIs, adds and removes MediaStore rows, makes temporary copies in the external
 * cache dir, and reads, copies or clears EXIF tags. The public getScaledBitmap overloads wrap
 * their source in a Decoder and pass it to the private getScaledBitmap, which decodes twice and
 * hands the pixels to scaleBitmap. getScaledImageData and saveScaledExifImageToTempDir chain these
 * steps: raw bytes, then scaled JPEG bytes, then a temp file, then copied EXIF tags. The only
 * shared state is two static flags.
 */
package jp.co.belvedex.data.image;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.location.Address;
import android.location.Geocoder;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class BitmapUtils {
	private static boolean ENABLE_LOG = false;
	/**
	 * Gates the debug log of each path made by createTempPath.
	 */
	private static boolean LOG = false;

	/**
	 * Lets one Options object be decoded twice from the same source, first with inJustDecodeBounds
	 * for the size, then with a sample size for the pixels.
	 */
	private interface Decoder {
		Bitmap decode(Options op);
	}	

	/**
	 * Subdirectory of external storage where getEmptyImageUri places camera output files.
	 */
	public static final String IMAGE_DIR = "remote";
	public static final String CACHE_IMAGE_DIR = "remote_cachedir";

	/**
	 * Passes acceptSmallerSize as false, so the result fills the box exactly; crop arrives as the
	 * fill flag.
	 */
	public static Bitmap getScaledBitmap(Context context, int width, int height,
			boolean crop, Uri uri) {
		return getScaledBitmap(context, width, height, false, crop, uri);
	}
	
	public static Bitmap getScaledBitmap(Context context, int width, int height, boolean acceptSmallerSize,
			boolean crop, Uri uri) {
		// The path is null when the URI can't be resolved, and the path overload then returns null
		// without decoding.
		String path = getPathFromUri(context, uri);
		return getScaledBitmap(context, width, height, acceptSmallerSize, crop, path);
	}
	
	/**
	 * Returns the EXIF orientation tag, or defValue when the tag is absent or the file can't be
	 * read, since the IOException is caught here.
	 */
	public static int getImageOrientation(String path, int defValue) {
		int orientation = defValue;
		ExifInterface exif;
		try {
			exif = new ExifInterface(path);
			if (exif != null) {
				orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, orientation);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return orientation;
	}
	
	public static Bitmap getScaledBitmap(Context context, 
			final int width, final int height, final boolean acceptSmallerSize,
			final boolean fill, final String path) {
		Bitmap image = null;
		if (path != null) {
			// BitmapFactory ignores EXIF orientation, so the tag is read here and applied later by
			// scaleBitmap.
			int orientation = getImageOrientation(path, ExifInterface.ORIENTATION_NORMAL);
			
			Decoder dec = new Decoder() {
				@Override
				public Bitmap decode(Options op) {
					return BitmapFactory.decodeFile(path, op);
				}
			};
			image = getScaledBitmap(dec, width, height, acceptSmallerSize, fill, orientation);
		}

		return image;
	}
	
	/**
	 * Byte data has no file to read EXIF from, so the caller must supply the orientation.
	 */
	public static Bitmap getScaledBitmap(final byte[] data,
			final int width, final int height, final boolean acceptSmallerSize,
			final boolean fill, final int orientation) {
		Decoder dec = new Decoder() {
			@Override
			public Bitmap decode(Options op) {
				return BitmapFactory.decodeByteArray(data, 0, data.length, op);
			}
		};
		return getScaledBitmap(dec, width, height, acceptSmallerSize, fill, orientation);
	}
	
	private static Bitmap getScaledBitmap(Decoder decoder,
			final int width, final int height, final boolean acceptSmallerSize, final boolean fill,
			final int orientation) {
		BitmapFactory.Options op = new BitmapFactory.Options();
		op.inJustDecodeBounds = true;
		decoder.decode(op);
		
		// These ratios compare the stored, unrotated size with the box. Example: 4000x3000 into
		// 1000x1000 with fill off gives hscale 4 and vscale 3, so max is 4, inSampleSize is 4, and
		// the decode is 1000x750. With fill on, min is 3, floored to 3.
		double hscale = ((double)op.outWidth / width);
		double vscale = ((double)op.outHeight / height);
		double scale = Math.max(1, fill && !acceptSmallerSize ? Math.min(hscale, vscale) : Math.max(hscale, vscale));
		// Ceil aims the decoded image at or under the target (the decoder may still round it down),
		// floor keeps it at or over so scaleBitmap only shrinks. Example: scale 2.5 gives 3 with
		// acceptSmallerSize, else 2.
		op.inSampleSize = (int)(acceptSmallerSize ? Math.ceil(scale) : Math.floor(scale));
		op.inJustDecodeBounds = false;
		
		// The result is null if the data can't be decoded, and scaleBitmap then throws
		// IllegalArgumentException.
		Bitmap image = decoder.decode(op);

		Bitmap scaledImage;
		if (acceptSmallerSize) {
			// After the second decode, outWidth and outHeight hold the sampled size. The decoder rounds
			// the sample size down to a power of two, so the target is the box, in displayed
			// orientation no larger than the decoded size, which is therefore never enlarged.
			boolean swap = switchAxis(orientation);
			scaledImage = scaleBitmap(image, Math.min(width, swap ? op.outHeight : op.outWidth),
					Math.min(height, swap ? op.outWidth : op.outHeight), orientation, fill);
		}  else {
			// The box is used as given here, so scaleBitmap may enlarge the decoded image to reach
			// it.
			scaledImage = scaleBitmap(image, width, height, orientation, fill);
		}
		
		// Bitmap.createBitmap can return its source when no transform is needed, so the input is
		// recycled only when a new bitmap was made.
		if (scaledImage != image) {
			image.recycle();
		}

		Bitmap croppedImage;
		// Takes the centred width x height window. This relies on scaleBitmap, in cover mode,
		// having made the image at least as large as the box on both axes.
		if (fill) {
			croppedImage = Bitmap
					.createBitmap(scaledImage, (scaledImage.getWidth() - width)/2, (scaledImage.getHeight() - height)/2, width, height);
		
			if (croppedImage != scaledImage) {
				scaledImage.recycle();
			}			
		} else {
			croppedImage = scaledImage;
		}

		return croppedImage;
	}	
	
	/**
	 * Only the three pure rotations map to a nonzero angle; flip, transpose and transverse
	 * orientations give 0.
	 */
	private static int getDegree(int exifOrientation) {
		int degree = 0;
		if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
			degree = 90;
		} else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
			degree = 180;
		} else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
			degree = 270;
		}
		return degree;
	}
	
	/**
	 * isSpecifiedSizeMinimum picks cover mode, where the image reaches the box on both axes, or
	 * fit mode, where it stays inside it. Scale factors are worked out against the displayed size,
	 * after rotation.
	 */
	private static Bitmap scaleBitmap(Bitmap image, int width, int height, int orientation, boolean isSpecifiedSizeMinimum) {
		if (image == null) throw new IllegalArgumentException();
		
		int degree = getDegree(orientation);
		// Only 90 and 270 exchange width and height; 180 keeps the axes.
		boolean isRotated = degree != 0 && degree != 180;
		
		int imageWidth = isRotated ? image.getHeight() : image.getWidth();
		int imageHeight = isRotated ? image.getWidth() : image.getHeight();
		
		float hScale = (float)width/(float)imageWidth;
		float vScale = (float)height/(float)imageHeight;
		boolean fitX = 
				isSpecifiedSizeMinimum ^ (hScale > vScale);
		
		// Example: a displayed size of 2000x1500 into a 1000x1000 box gives hScale 0.5 and vScale
		// 0.667. Fit mode takes 0.5, giving 1000x750; cover mode takes 0.667, giving 1333x1000.
		float scale = isSpecifiedSizeMinimum ? Math.max(hScale, vScale) : Math.min(hScale, vScale);
		
		int scaledWidth = (int)(imageWidth*scale);
		int scaledHeight = (int)(imageHeight*scale);
		int offSet = (fitX ? scaledHeight - height : scaledWidth - width)/2;
		
		Matrix mat = new Matrix();
		// createBitmap fits the output to the transformed bounds, so rotating about the origin
		// needs no separate translation.
		mat.postRotate(degree);
		mat.postScale(scale, scale);
		
		Bitmap result;
		if (fitX) {
			result = Bitmap.createBitmap(image, 0, offSet, 
					image.getWidth(), image.getHeight(), 
					mat, true);	
		} else {
			result = Bitmap.createBitmap(image, offSet, 0, 
					image.getWidth(), image.getHeight(), 
					mat, true);
		}
		return result;
	}


	/**
	 * Encodes at JPEG quality 100. A decode failure surfaces as the uncaught
	 * IllegalArgumentException from scaleBitmap, not as a null return.
	 */
	public static byte[] getScaledBitmapBytes(byte[] originalImage, int width, int height,
			boolean acceptSmallerSize, boolean crop, int orientation) {
		byte[] bytes = null;
		
		try {
			Bitmap img = BitmapUtils.getScaledBitmap(originalImage, width, height, acceptSmallerSize, crop, orientation);
			
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			img.compress(Bitmap.CompressFormat.JPEG, 100, os);
			bytes = os.toByteArray();
			img.recycle();
			
			os.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bytes;
	}
	
	/**
	 * Records the file path in the DATA column and the last path segment as the title. Returns the
	 * new content URI that the resolver's insert gives back.
	 */
	public static Uri insertImageUriToProvider(Context context, Uri uri) {
		ContentValues values = new ContentValues();
		values.put(Images.Media.TITLE, uri.getLastPathSegment());
		values.put(Images.Media.MIME_TYPE, "image/jpeg");
		values.put(Images.Media.DATE_TAKEN, System.currentTimeMillis());
		values.put(Images.Media.DATA, uri.getPath());
		
		Uri returnedUri = context.getContentResolver().insert(Images.Media.EXTERNAL_CONTENT_URI, values);
		return returnedUri;
	}
	
	/**
	 * True only when at least one row was deleted.
	 */
	public static boolean removeImageFromProvider(Context context, Uri uri) {
		return context.getContentResolver().delete(uri, null, null) > 0;
	}
	
	/**
	 * Only a URI is produced; no file is created. With doInsert the MediaStore content URI
	 * replaces the file URI.
	 */
	public static Uri getEmptyImageUri(Context context, boolean doInsert) {
		File outDir = new File(Environment.getExternalStorageDirectory(), IMAGE_DIR);
		if (!outDir.exists()) {
			outDir.mkdir();
		}
		String filename = String.valueOf(System.currentTimeMillis()) + ".jpg";
		File file = new File(outDir, filename);
		Uri uri = Uri.fromFile(file);

		if (doInsert) {
			uri = BitmapUtils.insertImageUriToProvider(context, uri);
		}
		
		return uri;
	}
	
	/**
	 * Used after a capture: a non-empty file at the requested URI keeps that URI, otherwise the
	 * result Intent's data URI is used, otherwise null. File.length is 0 for a missing file, so a
	 * missing capture falls through too.
	 */
	public static Uri getValidUri(Context context, Uri requestUri, Intent data, boolean doInsert) {
		Uri uri = requestUri;
		
		String path = BitmapUtils.getPathFromUri(context, uri);
		File file = new File(path);
		if (file.length() > 0) {
			if (doInsert) {
				BitmapUtils.insertImageUriToProvider(context, uri);
			}
		} else {
			if (data != null && data.getData() != null) {
				uri = data.getData();
			} else {
				uri = null;
			}
		}
		return uri;
	}
	
	/**
	 * File URIs are turned into an absolute path through java.net.URI. Other schemes are queried
	 * for the DATA column. The result is null for a null URI, a null cursor or an empty cursor.
	 */
	public static String getPathFromUri(Context context, Uri uri) {
		if (uri != null) {
		    if (uri.getScheme().equals("file")) {
		    	try {
					File file = new File(new URI(uri.toString()));
					return file.getAbsolutePath();
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}
		    } else {
				Cursor c = context.getContentResolver().query(uri, null, null, null, null);
				if (c != null) {
					if (c.moveToFirst()) {
						int columnIndex = c.getColumnIndex(Images.Media.DATA);
						String value;
						if (columnIndex >= 0) {
							value = c.getString(columnIndex);
						} else {
							// With no DATA column, the content is copied to a temp file, so
							// callers still get a filesystem path.
							value = openStreamAndGetTempFilePath(context, uri);
						}
						c.close();
						return value;
					}
				} else {
					System.out.print(uri.toString());
				}				    	
		    	
		    }

		}
		return null;
	}
	
	/**
	 * Buffers the whole stream in memory, then writes it to a fresh temp path. Returns null if the
	 * stream can't be opened or read, or if the save reports failure.
	 */
	public static String openStreamAndGetTempFilePath(Context context, Uri uri) {
		String tmpPath = null;
		if (uri == null) return tmpPath;
		
		InputStream is = null;
		ByteArrayOutputStream bos = null;
		try {
			is = context.getContentResolver().openInputStream(uri);

			bos = new ByteArrayOutputStream();
			byte buffer[] = new byte[8192];
			int size = is.read(buffer);
			while (size >= 0) {
				bos.write(buffer, 0, size);
				size = is.read(buffer);
			}
			
			byte[] data = bos.toByteArray();

			tmpPath = createTempPath(context);
			
			boolean isSaved = ByteArrayUtils.saveByteDataToPath(context, data, tmpPath);
			if (!isSaved) {
				tmpPath = null;
			}
			
			bos.close();
			is.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (bos != null) bos.close();
				if (is != null) is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return tmpPath;
	}

	/**
	 * Sets each listed tag to an empty string, then writes all changes in one saveAttributes call.
	 * An unreadable file throws IOException to the caller.
	 */
	public static void clearExifInfo(Context context, String path, String[] tags) throws IOException  {
		ExifInterface  exif = new ExifInterface (path);		
		if (exif != null) {
			for (String tag:tags) {
				exif.setAttribute(tag, "");
			}
		} else {
			return;
		}
		exif.saveAttributes();
		return ;
	}
	
	/**
	 * The name comes from the current millisecond, in the app's external cache dir; the file
	 * itself is not created here.
	 */
	public static String createTempPath(Context context) {
		String filename = "tmp_" + System.currentTimeMillis() + ".jpg";
		
		File dstFile = new File(context.getExternalCacheDir(), filename);
		String tmpFilePath = dstFile.getAbsolutePath();
		if (LOG) {Log.d(BitmapUtils.class.getSimpleName(), tmpFilePath);}
		
		return tmpFilePath;
	}
	
	/**
	 * A copy that failed or came out empty yields null, because exceptions are caught and the
	 * length check decides.
	 */
	public static String copyImageToTempDir(Context context, String imagePath) {
		File imageFile = new File(imagePath);

		String tmpFilePath = createTempPath(context);
		File dstFile = new File(tmpFilePath);
			
		try {
			copyFile(imageFile, dstFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (dstFile.length() <= 0) {
			tmpFilePath = null;
		}

		return tmpFilePath;
	}
	
	/**
	 * Copies in 4096-byte chunks until read returns -1.
	 */
	public static void copyFile(File sourceFile, File destFile) throws FileNotFoundException, IOException {
		FileInputStream input = new FileInputStream(sourceFile);
		FileOutputStream output = new FileOutputStream(destFile);
		
		final int DEFAULT_BUFFER_SIZE = 4096;
		byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
		int n;
		while (-1 != (n = input.read(buffer))) {
		    output.write(buffer, 0, n);
		}
		
		input.close();
		output.close();
	}

	/**
	 * Points EXTRA_OUTPUT at a fresh URI; the caller later passes the same URI to getValidUri to
	 * see whether the camera wrote there.
	 */
	public static Intent cameraActionIntent(Context c, boolean doInsert) {
		Intent intent = new Intent();
	    intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
		
		Uri outputUri = getEmptyImageUri(c, doInsert);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
		
		return intent;
	}
	
	/**
	 * True for 90 and 270, where displayed width is stored height.
	 */
	public static boolean switchAxis(int orientation) {
		return orientation == ExifInterface.ORIENTATION_ROTATE_90 || orientation == ExifInterface.ORIENTATION_ROTATE_270;
	}

	/**
	 * Together with flipVertical and switchAxis, this maps a displayed point to stored
	 * coordinates. For ROTATE_90, X becomes 1-X and then the axes swap, so stored x = Y and stored
	 * y = 1-X.
	 */
	public static boolean flipHorizontal(int orientation) {
		return orientation == ExifInterface.ORIENTATION_FLIP_HORIZONTAL
				|| orientation == ExifInterface.ORIENTATION_ROTATE_180
				|| orientation == ExifInterface.ORIENTATION_ROTATE_90;
	}
	
	/**
	 * For ROTATE_270, Y becomes 1-Y and then the axes swap, so stored x = 1-Y and stored y = X.
	 */
	public static boolean flipVertical(int orientation) {
		return orientation == ExifInterface.ORIENTATION_FLIP_VERTICAL
				|| orientation == ExifInterface.ORIENTATION_ROTATE_180
				|| orientation == ExifInterface.ORIENTATION_ROTATE_270;
	}
	
	/**
	 * centerX, centerY and scale are fractions of the displayed image. The square side is scale
	 * times the shorter stored side, and left and top are clamped at 0. Example: 4000x3000 with
	 * centre 0.5,0.5 and scale 0.5 gives size 1500, left 1250 and top 750.
	 */
	public static byte[] croppedSquareRegionData(byte[] imageData, 
			float centerX, float centerY, float scale, 
			int sizeRestriction, int orientation) {
		// scale : 0 ~ 1

		if (imageData == null || centerX < 0 || centerX > 1 || centerY < 0 || centerY > 1 || scale < 0 || scale > 1) {
			throw new IllegalArgumentException();
		}
		
		if (flipHorizontal(orientation)) {
			centerX = 1 - centerX;
		}
		
		if (flipVertical(orientation)) {
			centerY = 1 - centerY;
		}
		
		if (switchAxis(orientation)) {
			float tmp = centerX;
			centerX = centerY;
			centerY = tmp;
		}
		
		byte[] croppedData = null;
		BitmapRegionDecoder decoder = null;
		try {
			decoder = BitmapRegionDecoder.newInstance(imageData, 0, imageData.length, true);

			int w = decoder.getWidth();
			int h = decoder.getHeight();
			
			int size = (int)(Math.min(w, h)*scale);
			int left = Math.max(0, (int)(w*centerX) - size/2);
			int top = Math.max(0, (int)(h*centerY) - size/2);

			Options op = new Options();
			if (sizeRestriction > 0 && size > sizeRestriction) {
				// Example: size 1500 with restriction 500 gives inSampleSize 3; the decoder may
				// use a smaller power of two, so scaleBitmap below brings the result to 500.
				op.inSampleSize = (int)Math.floor((double)size/(double)sizeRestriction);
			}

			Rect rect = new Rect(left, top, left + size, top + size);

			Bitmap croppedImage;
			try {
				croppedImage = decoder.decodeRegion(rect, op);
			} catch (IllegalArgumentException e) {
				throw e;
			}

			// A non-normal orientation also triggers this pass so rotation is applied. With
			// sizeRestriction 0 or less, no pass runs and the output stays in stored orientation.
			if (sizeRestriction > 0 && (size > sizeRestriction || orientation != ExifInterface.ORIENTATION_NORMAL)) {
				int scaleSize = Math.min(size, sizeRestriction);
				Bitmap scaledImage = scaleBitmap(croppedImage, scaleSize, scaleSize, orientation, false);
				if (scaledImage != croppedImage) {
					croppedImage.recycle();
					croppedImage = scaledImage;
				}
			}				

			ByteArrayOutputStream os = new ByteArrayOutputStream();
			boolean r = croppedImage.compress(CompressFormat.JPEG, 100, os);
			if (r) {
				croppedData = os.toByteArray();
			}
			os.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		} finally {
			if (decoder != null) {
				decoder.recycle();
			}
		}			
		
		return croppedData;
	}
	
	/**
	 * Orientation is left out because getScaledImageData already rotates the pixels, so copying
	 * the tag would rotate them a second time in viewers.
	 */
	private static final String[] EXIF_ALL_TAGS_EXCEPT_ORIENTATION = {
		"DateTime",
		"Flash",
		"FocalLength",
		"GPSDateStamp",
		"GPSLatitude",
		"GPSLatitudeRef",
		"GPSLongitude",
		"GPSLongitudeRef",
		"GPSProcessingMethod",
		"GPSTimeStamp",
		"ImageLength",
		"ImageWidth",
		"Make",
		"Model",
		"WhiteBalance",
	};
	
	/**
	 * Fits the image inside a maxSize square without cropping and returns JPEG bytes, or null when
	 * the file can't be read.
	 */
	public static byte[] getScaledImageData(String imagePath, int maxSize, boolean acceptSmallerSize) {
		int orientation = getImageOrientation(imagePath, ExifInterface.ORIENTATION_NORMAL);
		
		byte[] data = getRawImageData(imagePath);
		byte[] scaledData = null;
		if (data != null) {
			scaledData = getScaledBitmapBytes(data, maxSize, maxSize, acceptSmallerSize, false, orientation);
		}
		
		return scaledData;
	}

	/**
	 * Reads the whole file into memory with a 16384-byte buffer. The references are nulled after
	 * closing so the finally block doesn't close them again.
	 */
	public static byte[] getRawImageData(String imagePath) {
		byte[] data = null;
		InputStream input = null;
		ByteArrayOutputStream bos = null;
		try {
			input = new FileInputStream(imagePath);
			
			bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[2<<13];
			int n;
			while (-1 != (n = input.read(buffer))) {
				bos.write(buffer, 0, n);
			}
			data = bos.toByteArray();

			bos.close();
			bos = null;
			
			input.close();
			input = null;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}				
			}
			if (bos != null) {
				try {
					bos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return data;
	}
	
	/**
	 * Decodes bounds only, so the returned Options carries size and type but no pixels are
	 * allocated.
	 */
	public static BitmapFactory.Options getImageProperties(byte[] imageData) {
		BitmapFactory.Options op = new BitmapFactory.Options();
		op.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(imageData, 0, imageData.length, op);
		return op;
	}

	public static DisplayMetrics getMetrics(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics;
	}

	/**
	 * Latitude and longitude both 0 are treated as no location. Returns the locale of the first
	 * geocoder match, or null; the lookup runs synchronously.
	 */
	public static Locale getLocale(Context context, double latitude, double longitude) {
		Locale locale = null;
		if (latitude != 0D|| longitude != 0D) {
			Geocoder geoCoder = new Geocoder(context);
			List<Address> as;
			try {
				as = geoCoder.getFromLocation(latitude, longitude, 1);
				if (as != null && as.size() > 0) {
					Address address = as.get(0);
					locale = address.getLocale();
				}				
			} catch (IOException e) {
				e.printStackTrace();
			}					
		}
		return locale;
	}
	
	/**
	 * EXIF DateTime carries no zone, so it is read in the device's default zone. Returns null when
	 * the tag is missing, unparsable or the file is unreadable.
	 */
	public static Date getDateOfPhotoAt(String path, Locale defaultLocale) {
		String parsePattern = "yyyy:MM:dd HH:mm:ss";
		Date date = null;
		try {
			ExifInterface exif = new ExifInterface(path);
			String s = exif.getAttribute(ExifInterface.TAG_DATETIME);
			if (s != null && s.length() > 0) {
				DateFormat fmt = new SimpleDateFormat(parsePattern, defaultLocale);
				fmt.setTimeZone(TimeZone.getDefault());
				date = fmt.parse(s);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;
	}
	
	/**
	 * Saves after each tag. The result is true once any tag was processed, so it is false for an
	 * empty array or an IOException.
	 */
	public static boolean copyExifAttributes(String sourcePath, String destinationPath, String[] tags) {
		boolean r = false;
		try {
			ExifInterface  srcExif = new ExifInterface (sourcePath);
			ExifInterface  dstExif = new ExifInterface (destinationPath);		
			for (String tag:tags) {
				String s = srcExif.getAttribute(tag);
				if (s != null) {
					dstExif.setAttribute(tag, s);
				}
				dstExif.saveAttributes();
				r = true;
			}		
		} catch (IOException e) {
			e.printStackTrace();
		}
		return r;		
	}
	
	/**
	 * Order matters: the scaled bytes must be saved before EXIF can be copied into that file. On
	 * any failed step the temp file is deleted.
	 */
	public static String saveScaledExifImageToTempDir(Context context, String imagePath, int maxSize) {
		String path = null;
		String tempPath = createTempPath(context);
		if (tempPath != null) {
			byte[] imageData = getScaledImageData(imagePath, maxSize, true);
			if (imageData != null) {
				boolean didSave = ByteArrayUtils.saveByteDataToPath(context, imageData, tempPath);
				if (didSave) {
					boolean didCopy = BitmapUtils.copyExifAttributes(imagePath, tempPath, BitmapUtils.EXIF_ALL_TAGS_EXCEPT_ORIENTATION);
					if (didCopy) {
						path = tempPath;
					}					
				}
			}
		}
		
		// path is either null or the same reference as tempPath, so an identity check is enough to
		// tell success from failure.
		if (path != tempPath) {
			ByteArrayUtils.deleteImageFile(context, tempPath);
		}
		return path;
	}
}
