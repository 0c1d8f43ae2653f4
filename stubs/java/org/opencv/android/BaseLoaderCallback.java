// Stand-in for OpenCV for Android's org.opencv.android.BaseLoaderCallback.
package org.opencv.android;

import android.content.Context;

public abstract class BaseLoaderCallback implements LoaderCallbackInterface {
	public BaseLoaderCallback(Context AppContext) {
	}

	@Override
	public void onManagerConnected(int status) {
	}
}
