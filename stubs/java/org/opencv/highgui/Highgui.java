// Stand-in for OpenCV 2.4's org.opencv.highgui.Highgui: hands on to OpenCV 4's Imgcodecs.
package org.opencv.highgui;

import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;

public class Highgui {
	public static final int CV_LOAD_IMAGE_COLOR = Imgcodecs.IMREAD_COLOR;

	public static Mat imdecode(Mat buf, int flags) {
		return Imgcodecs.imdecode(buf, flags);
	}
}
