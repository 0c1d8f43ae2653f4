/*
 * Tests ColorSPMFeature's vector and its comparison. feature() builds a two-colour image with
 * OpenCV, encodes it as PNG bytes and turns it into a vector that compareFeaturePair scores.
 * Identical images score 1, and the same layout at another size gives the same 1344-float vector.
 * Empty or undecodable input yields null or NaN, and zero bytes throw.
 */
package jp.co.belvedex.feature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ColorSPMFeatureTest {

	/**
	 * Scalars are in OpenCV's BGR order, so RED has its highest value last.
	 */
	private static final Scalar RED = new Scalar(30, 30, 210), GREEN = new Scalar(60, 170, 60), WHITE = new Scalar(255, 255, 255);

	/** The vector of a w x h thumbnail (PNG bytes), left half one BGR colour and right half another. */
	private static float[] feature(int w, int h, Scalar left, Scalar right) {
		Mat m = new Mat(h, w, CvType.CV_8UC3, left);
		// The right half starts at column w / 2 with width w - w / 2, so odd widths are covered;
		// for w = 41 it starts at 20 with width 21.
		m.submat(new Rect(w / 2, 0, w - w / 2, h)).setTo(right);
		MatOfByte png = new MatOfByte();
		Imgcodecs.imencode(".png", m, png);
		return ColorSPMFeature.generateFeatureVector(png.toArray());
	}

	@Test
	public void sameImageScoresHighest() {
		float[] dish = feature(40, 40, RED, WHITE);
		float same = ColorSPMFeature.compareFeaturePair(dish, feature(40, 40, RED, WHITE));
		assertEquals(1f, same, 1e-5f);
		// Swapping the halves scores lower than identical, so where a colour sits counts, not only
		// how much of it there is.
		assertTrue(same > ColorSPMFeature.compareFeaturePair(dish, feature(40, 40, WHITE, RED)));
		assertTrue(same > ColorSPMFeature.compareFeaturePair(dish, feature(40, 40, GREEN, WHITE)));
	}

	@Test
	public void sizeDoesNotChangeTheVector() {
		float[] small = feature(40, 40, RED, GREEN);
		assertEquals(1344, small.length);
		// A 40x40 and a 120x80 image with the same layout give equal vectors within 1e-6.
		assertArrayEquals(small, feature(120, 80, RED, GREEN), 1e-6f);
	}

	@Test
	public void emptyImageGivesNoVector() {
		// An empty Mat and three bytes that do not decode both give null, comparing with null
		// gives NaN, and zero bytes throw IllegalArgumentException.
		assertNull(ColorSPMFeature.generateFeatureVector(new Mat()));
		assertNull(ColorSPMFeature.generateFeatureVector(new byte[] {1, 2, 3}));
		assertTrue(Float.isNaN(ColorSPMFeature.compareFeaturePair(feature(40, 40, RED, RED), null)));
		try {
			ColorSPMFeature.generateFeatureVector(new byte[0]);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}
}
