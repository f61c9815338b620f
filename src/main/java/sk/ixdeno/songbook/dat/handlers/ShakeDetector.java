/*
 * Turns accelerometer readings into shake events. Each reading is scaled to g and its length
 * compared with a threshold, and a shake within half a second of the last reported one is dropped,
 * so one shake calls onShake once.
 */
package sk.ixdeno.songbook.dat.handlers;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Listens to the accelerometer and calls the listener when the phone is shaken.
 */
public class ShakeDetector implements SensorEventListener {

    /** A reading over this g-force is a shake. */
    private static final float SHAKE_THRESHOLD_GRAVITY = 2.7F;
    /** Shakes closer together than this, in nanoseconds, count once. */
    private static final long SHAKE_SLOP_TIME_NS = 500000000L;

    public interface OnShakeListener {
        void onShake();
    }

    private final OnShakeListener mListener;
    /**
     * Starts one slop window in the past, so a shake at timestamp 0 already passes: 0 -
     * (-500000000) equals the slop.
     */
    private long mShakeTimestamp = -SHAKE_SLOP_TIME_NS;

    public ShakeDetector(OnShakeListener listener) {
        mListener = listener;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float gX = event.values[0] / SensorManager.GRAVITY_EARTH;
        float gY = event.values[1] / SensorManager.GRAVITY_EARTH;
        float gZ = event.values[2] / SensorManager.GRAVITY_EARTH;

        // Close to 1 when the phone lies still, whichever way it is turned.
        double gForce = Math.sqrt(gX * gX + gY * gY + gZ * gZ);

        // Example: the reading {30, 12, 9} m/s² gives about 3.06, 1.22 and 0.92 g and a length of
        // about 3.42, so it counts once half a second has passed.
        if (gForce > SHAKE_THRESHOLD_GRAVITY && event.timestamp - mShakeTimestamp >= SHAKE_SLOP_TIME_NS) {
            mShakeTimestamp = event.timestamp;
            mListener.onShake();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
