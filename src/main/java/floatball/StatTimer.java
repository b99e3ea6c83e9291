package floatball;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import cn.m4399.operate.ViewInflater;

/**
 * The float ball's device checks.
 */
public class StatTimer {

    /**
     * Whether the device has an accelerometer (shake features need one).
     */
    public static boolean hasSensor() {
        SensorManager manager = (SensorManager) ViewInflater.getContext().getSystemService(Context.SENSOR_SERVICE);
        return manager != null && manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null;
    }
}
