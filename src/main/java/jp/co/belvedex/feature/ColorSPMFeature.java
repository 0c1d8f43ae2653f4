/*
 * Turns an encoded image into a fixed-length float feature vector and scores a pair of such
 * vectors, both through native methods. Byte input is decoded to a colour Mat and handed to the
 * native generator with a fresh 1344-element result array, and each temporary Mat is released
 * afterwards.
 */
package jp.co.belvedex.feature;

import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.highgui.Highgui;

/**
 * 特徴ベクトル計算を行うクラスです。計算本体はnative側にあります。
 *
 */
public abstract class ColorSPMFeature {
	private ColorSPMFeature(){};
	
	private static final int FEATURE_DIMENSION = 1344;
	
	public static final float[] generateFeatureVector(final byte[] bytes) {
		if (bytes == null || bytes.length == 0) {
			// Null or empty input is rejected before any decoding or native call.
			throw new IllegalArgumentException();
		}
		final MatOfByte buf = new MatOfByte(bytes);
		final Mat mat = Highgui.imdecode(buf, Highgui.CV_LOAD_IMAGE_COLOR);
		buf.release();
		final float[] feature = generateFeatureVector(mat);
		mat.release();
		return feature;
	}

	public static float[] generateFeatureVector(final Mat mat) {
		return generateFeature(mat.nativeObj, new float[FEATURE_DIMENSION]);
	}
	
	public static float compareFeaturePair(final float[] u, final float[] v) {
		return compareFeature(u, v);
	}

	private static native float[] generateFeature(long matptr, float[] result);
	private static native float compareFeature(float[] u, float[] v);
}
