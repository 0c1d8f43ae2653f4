/*
 * Tracks a vertical drag, then animates a fling that slows uniformly to a stop at a precomputed
 * destination. onTouchEvent takes each touch event and returns the movement since the last one.
 * update is called repeatedly afterwards and returns each animation step. Both share the last
 * position, speed, destination and tick time.
 */
package jp.co.belvedex.picker;

import android.view.MotionEvent;

public class VerticalMotionState {

	private static final float CONST_DECELERATE_Y = 20000.0f;

	private static final long TIME_MOVE_EXPIRE = 80L;

	private float mSpeedY = 0.0f;

	private float mLastY = 0.0f;

	private float mDestY = 0.0f;

	private long mLastT = 0L;

	private long mLastInternalT = 0;

	private volatile boolean mIsTouchMoving = false;

	private long mMoveExpire = TIME_MOVE_EXPIRE;

	private float mMinDeceleration = CONST_DECELERATE_Y;

	public final float onTouchEvent(MotionEvent theEvent) {
		float dy = 0.0f;
		int action = theEvent.getActionMasked();


		dy = theEvent.getY() - mLastY;

		mLastInternalT = System.currentTimeMillis();

		if (action == MotionEvent.ACTION_MOVE) {

			final long dt = theEvent.getEventTime() - mLastT;
			final float sgn_AbsSpeedY = dt > mMoveExpire ? 0.0f : (1000f * dy / dt);

			// The sign-kept square of the speed, scaled down, is averaged with the old value.
			// Example: 10 px in 10 ms is 1000 px/s, giving 250, so from rest the speed becomes
			// 125. A gap over 80 ms counts as zero and halves the speed.
			mSpeedY = ( mSpeedY + Math.abs(sgn_AbsSpeedY) * sgn_AbsSpeedY / 4000f ) / 2f;

			mLastY += dy;
			mLastT += dt;

			mDestY = mLastY;
		}
		else if (action == MotionEvent.ACTION_DOWN) {
			mLastY = theEvent.getY();
			mLastT = theEvent.getEventTime();
			mDestY = mLastY;
			mSpeedY = 0.0f;
			mIsTouchMoving = true;
		}
		else {
			mIsTouchMoving = false;
			mLastY += dy;
			float remainingAmount = getScrollAmount();
			// The target is the distance covered stopping at the minimum deceleration. Speed 2000
			// stops in 0.1 s after 100.
			mDestY = mLastY + remainingAmount;
		}

		if (action == MotionEvent.ACTION_DOWN) dy = 0.0f;

		return dy;
	}

	public final float getSpeedY() {
		return mSpeedY;
	}

	public final float update() {
		final long t = System.currentTimeMillis();
		float dy = 0.0f;

		if (mSpeedY != 0.0f && !mIsTouchMoving) {
			final float dt = (t - mLastInternalT) / 1000f; 

			// 到達時間を計算
			final float remainingD = (mDestY - mLastY);
			// Time to reach the destination if speed falls linearly to zero. It is negative when
			// the speed points away from the destination.
			final float scrollDt = ( 2.0f * remainingD ) / mSpeedY;

			if (scrollDt > 0 && scrollDt > dt) {

				// Uniform acceleration approach
				final float a = - mSpeedY / scrollDt;
				final float dvy = a * dt;


				// Average of the start and end speeds times dt. Example: 100 left at speed 2000
				// gives scrollDt 0.1 s, and a 0.016 s frame moves 29.44 and leaves speed 1680.
				dy = (2.0f * mSpeedY + dvy) * dt / 2f;

				mSpeedY += dvy;
			}
			else {
				dy = remainingD;
				mSpeedY = 0.0f;
			}

			mLastY += dy;
		}

		mLastInternalT = t;

		return dy;
	}

	private final float getScrollDuration() {
		return Math.abs( mSpeedY / mMinDeceleration );
	}

	public final float getScrollAmount() {
		return (mSpeedY * getScrollDuration()) / 2.0f;
	}

	public final float getRemainingScrollAmount() {
		return mDestY - mLastY;
	}

	public final void scrollBy(float amount, float minAbsSpeed) {

		mDestY = mLastY + amount;

		// The current speed is kept only if it already heads toward the target at least as fast as
		// the minimum.
		if (mSpeedY * amount <= 0 || Math.abs(mSpeedY) < minAbsSpeed) {
			mSpeedY = Math.signum(amount) * Math.abs(minAbsSpeed);
		}
	}

	public final boolean isTouchMoving() {
		return mIsTouchMoving;
	}

	public final void stopAnimation() {
		mSpeedY = 0.0f;
		mDestY = mLastY;
	}
}
