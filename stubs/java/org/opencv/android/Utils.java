// Stand-in for OpenCV for Android's org.opencv.android.Utils: ARGB_8888 Bitmap <-> CV_8UC4 RGBA Mat.
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Utils {
	public static void bitmapToMat(Bitmap bmp, Mat mat) {
		int w = bmp.getWidth(), h = bmp.getHeight();
		int[] px = new int[w * h];
		byte[] b = new byte[w * h * 4];
		bmp.getPixels(px, 0, w, 0, 0, w, h);
		for (int i = 0; i < px.length; i++) {
			b[i * 4] = (byte) (px[i] >> 16);
			b[i * 4 + 1] = (byte) (px[i] >> 8);
			b[i * 4 + 2] = (byte) px[i];
			b[i * 4 + 3] = (byte) (px[i] >> 24);
		}
		mat.create(h, w, CvType.CV_8UC4);
		mat.put(0, 0, b);
	}

	/** mat must be CV_8UC4 (RGBA) and of the bitmap's size. */
	public static void matToBitmap(Mat mat, Bitmap bmp) {
		int w = bmp.getWidth(), h = bmp.getHeight();
		int[] px = new int[w * h];
		byte[] b = new byte[w * h * 4];
		mat.get(0, 0, b);
		for (int i = 0; i < px.length; i++) {
			px[i] = (b[i * 4 + 3] & 0xFF) << 24 | (b[i * 4] & 0xFF) << 16 | (b[i * 4 + 1] & 0xFF) << 8 | (b[i * 4 + 2] & 0xFF);
		}
		bmp.setPixels(px, 0, w, 0, 0, w, h);
	}
}
