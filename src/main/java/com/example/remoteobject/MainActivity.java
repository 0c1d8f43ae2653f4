/*
 * Opens a local database on creation, then, once the OpenCV library finishes loading
 * asynchronously, reads every FoodPhoto record and shows the last one's thumbnail as a
 * black-and-white image. onCreate sets up helper and dao, and onResume requests the OpenCV load.
 * The loader callback runs the query only on success, because binarize and the native library need
 * OpenCV. onDestroy closes the helper opened in onCreate.
 */
package com.example.remoteobject;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.widget.ImageView;

import jp.co.belvedex.api.User;
import jp.co.belvedex.data.food.FoodPhoto;
import jp.co.belvedex.data.food.FoodTag;
import jp.co.belvedex.sqlite.AbstractDao;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class MainActivity extends Activity {

	private final static String TAG = "MainActivity";

	DefaultHelper helper;
	AbstractDao<FoodPhoto> dao;
	User user;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		helper = new DefaultHelper(this, "remoteobj.db", null, 1);
		// The DAO is typed to FoodPhoto, so doQueryTest gets FoodPhoto objects straight from
		// cursor rows.
		dao =  helper.dao(FoodPhoto.class);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}
	
	@Override
    protected void onResume() {
        super.onResume();
        // The load is requested on every resume. The work happens later in onManagerConnected, not
        // here.
        OpenCVLoader.initAsync(OpenCVLoader.OPENCV_VERSION_2_4_3, this, mLoaderCallback);
    }

    @Override
    protected void onDestroy() {
    	helper.close();
    	helper = null;
        super.onDestroy();
    }
    
    private BaseLoaderCallback mLoaderCallback = new BaseLoaderCallback(this) {
        @Override
        public void onManagerConnected(int status) {
            switch (status) {
                case LoaderCallbackInterface.SUCCESS:
                {
                    Log.i(TAG, "OpenCV loaded successfully");
    				// The native library is loaded only after OpenCV reports success. Any other
    				// status goes to the base callback's default handling.
    				System.loadLibrary("color_spm_feature");
	                
	                doQueryTest();
	                doFetchTest();

                } 
                break;
                default:
                {
                    super.onManagerConnected(status);
                }
                break;
            }
        }
    };
    
    private void doFetchTest(){
    }

	/**
	 * Walks the whole cursor but keeps only the last row, since fp and lastMsg are overwritten on
	 * each step. With three rows, count ends at 3, and the image comes from the third row.
	 */
	private void doQueryTest() {
		Log.d("", "querying...");
		Cursor cursor = dao.queryAllObjects();
		Log.d("", "query finished.");
		StringBuilder msg = new StringBuilder();
		String lastMsg = null;
		int count = 0;
		
		FoodPhoto fp = null;
		
		for( boolean result = cursor.moveToFirst(); result ; result = cursor.moveToNext() ){
			fp = dao.getObject(cursor);
			lastMsg = (fp.getDatetimeCode() + " : " + fp.getTitle());
			count++;
		}
		cursor.close();
		
		msg.append(lastMsg);
		// With no rows, count is 0 and lastMsg is null, so msg reads "0", a newline, then "null".
		msg.insert(0, count + "\n");
		
		Log.d("", "all items retrieved.");
		// fp is null only when the cursor had no rows, and then nothing is drawn.
		if( fp != null ){
			Log.d("", "loading data...");
			byte[] data = fp.getThumbnailData();
			Log.d("", "finished loading image data, now decoding...");
			if( data != null ){
				Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
				Log.d("", "finished decoding image data, now converting the image to a binary image.");
				
		    	Mat src = new Mat();
		    	Utils.bitmapToMat(bmp, src);
		    	// A threshold of 0 selects the Otsu branch in binarize.
		    	Mat bined = binarize(src, 0);
		    	// binarize returns one channel. Converting it to four-channel RGBA lets
		    	// matToBitmap fill an ARGB_8888 bitmap of the same width and height.
		    	Imgproc.cvtColor(bined, bined, Imgproc.COLOR_GRAY2RGBA, 4);
		    	
		    	Bitmap tmp = Bitmap.createBitmap(bined.width(), bined.height(), Bitmap.Config.ARGB_8888);
		    	Utils.matToBitmap(bined, tmp);
		    	
		    	ImageView iv = (ImageView) findViewById(R.id.last_photo);
		    	iv.setImageBitmap(tmp);
		    	Log.d("", "finished setting the image.");
		    	
		    	float[] feature = fp.getImageFeature();
		    	Log.d("", "calculated FoodPhoto feature : size("+ feature.length+") : ");
		    	
		    	for( FoodTag entry : fp.getCalorieEntries() ){
		    		float[] entryFeature = entry.getImageFeature();
		    		Log.d( "", "calculated FoodTag feature : size(" + entryFeature.length + ") : ");
		    	}
			}
		}
	}

	/**
	 * Converts to grayscale, then thresholds so that pixels above the cut become 250 and all
	 * others become 0. With threshold 128, for example, a gray value of 200 becomes 250 and 90
	 * becomes 0. With 0, Otsu's method computes the cut from the image histogram and ignores the
	 * value passed in.
	 */
	private final static Mat binarize(Mat src, double threshold) {
		Mat gray = new Mat(src.size(), CvType.CV_8UC1);
		Mat tmp = new Mat(src.size(), CvType.CV_8UC1);
		Imgproc.cvtColor(src, gray, Imgproc.COLOR_BGR2GRAY);

		// a threshold of 0 lets Otsu's method pick the threshold
		if (threshold != 0) {
			Imgproc.threshold(gray, tmp, threshold, 250, Imgproc.THRESH_BINARY);
		} else {
			Imgproc.threshold(gray, tmp, threshold, 250, Imgproc.THRESH_OTSU);
		}

		return tmp;
	}
}
