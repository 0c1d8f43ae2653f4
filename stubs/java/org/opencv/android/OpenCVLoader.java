// Stand-in for OpenCV for Android's org.opencv.android.OpenCVLoader: loads the desktop OpenCV instead of the OpenCV Manager.
package org.opencv.android;

import android.content.Context;

public class OpenCVLoader {
	public static final String OPENCV_VERSION_2_4_3 = "2.4.3";

	public static boolean initAsync(String Version, Context AppContext, LoaderCallbackInterface Callback) {
		nu.pattern.OpenCV.loadLocally();
		Callback.onManagerConnected(LoaderCallbackInterface.SUCCESS);
		return true;
	}
}
