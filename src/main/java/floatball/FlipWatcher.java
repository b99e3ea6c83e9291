package floatball;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import cn.m4399.operate.ViewInflater;
import cn.m4399.operate.provider.DeviceManager;

/**
 * The float ball's device checks, and the watch that brings a hidden ball back when the device is
 * turned face down and up again. It runs only between resume() and pause().
 */
public class FlipWatcher implements SensorEventListener {
    /**
     * Set once a flip has brought the ball back in this process; later hides last until the next
     * start.
     */
    private static boolean flipped;
    private SensorManager manager;
    private boolean running;
    private boolean faceDown;

    /**
     * Whether the device has an accelerometer (shake features need one).
     */
    public static boolean hasSensor() {
        SensorManager manager = (SensorManager) ViewInflater.getContext().getSystemService(Context.SENSOR_SERVICE);
        return manager != null && manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null;
    }

    /**
     * Whether a hidden ball can still come back by a flip: the device has the sensor and no flip
     * has brought it back yet in this process.
     */
    static boolean canFlipBack() {
        return !flipped && hasSensor();
    }

    void start(Activity activity) {
        if (activity != null) {
            manager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        }
    }

    void resume() {
        if (running || manager == null || manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null) return;
        running = true;
        faceDown = false;
        manager.registerListener(this, manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_NORMAL);
    }

    void pause() {
        if (running) {
            running = false;
            manager.unregisterListener(this);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float z = event.values[2];
        if (z < -7) {
            faceDown = true;
        } else if (z > 7 && faceDown && canFlipBack()) {
            flipped = true;
            pause();
            DeviceManager.getInstance().getCouponHolder().refresh();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
