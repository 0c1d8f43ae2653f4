// Colour spatial-pyramid histogram for jp.co.belvedex.feature.ColorSPMFeature.
#include <jni.h>
#include <opencv2/core/mat.hpp>

// 64 bins (4 levels of B, G, R) in 21 cells: level 0 (1), level 1 (2x2), level 2 (4x4).
static const int BINS = 64, CELLS = 21, DIM = BINS * CELLS;
static const int FIRST[3] = {0, 1, 5};
static const float WEIGHT[3] = {0.25f, 0.25f, 0.5f};

extern "C" JNIEXPORT jfloatArray JNICALL
Java_jp_co_belvedex_feature_ColorSPMFeature_generateFeature(JNIEnv *env, jclass, jlong matPtr, jfloatArray result)
{
	const cv::Mat &m = *(const cv::Mat *) matPtr;
	// An undecodable image gives no vector (callers store null).
	if (m.data == NULL || m.rows <= 0 || m.cols <= 0 || m.depth() != CV_8U || m.channels() < 3 || env->GetArrayLength(result) != DIM)
		return NULL;
	const int cn = m.channels();
	float h[DIM] = {0};
	// Count into the 4x4 cells, then sum them up into the coarser levels.
	for (int y = 0; y < m.rows; y++) {
		const uchar *p = m.ptr<uchar>(y);
		float *row = h + (FIRST[2] + y * 4 / m.rows * 4) * BINS;
		for (int x = 0; x < m.cols; x++, p += cn)
			row[x * 4 / m.cols * BINS + (p[0] >> 6) * 16 + (p[1] >> 6) * 4 + (p[2] >> 6)]++;
	}
	for (int c = 0; c < 16; c++)
		for (int b = 0; b < BINS; b++) {
			float v = h[(FIRST[2] + c) * BINS + b];
			h[(FIRST[1] + c / 8 * 2 + c % 4 / 2) * BINS + b] += v;
			h[b] += v;
		}
	for (int c = 0; c < CELLS; c++) {
		float *cell = h + c * BINS, sum = 0;
		for (int b = 0; b < BINS; b++)
			sum += cell[b];
		if (sum > 0)
			for (int b = 0; b < BINS; b++)
				cell[b] /= sum;
	}
	env->SetFloatArrayRegion(result, 0, DIM, h);
	return result;
}

// Pyramid-weighted histogram intersection: 1 for equal vectors, 0 for disjoint colours.
extern "C" JNIEXPORT jfloat JNICALL
Java_jp_co_belvedex_feature_ColorSPMFeature_compareFeature(JNIEnv *env, jclass, jfloatArray u, jfloatArray v)
{
	if (u == NULL || v == NULL || env->GetArrayLength(u) != DIM || env->GetArrayLength(v) != DIM)
		return 0.0f / 0.0f;
	float a[DIM], b[DIM], s = 0;
	env->GetFloatArrayRegion(u, 0, DIM, a);
	env->GetFloatArrayRegion(v, 0, DIM, b);
	for (int c = 0; c < CELLS; c++) {
		int l = c < FIRST[1] ? 0 : c < FIRST[2] ? 1 : 2;
		float w = WEIGHT[l] / (1 << 2 * l);
		for (int i = c * BINS; i < (c + 1) * BINS; i++)
			s += w * (a[i] < b[i] ? a[i] : b[i]);
	}
	return s;
}
