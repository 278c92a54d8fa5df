/*
 * Checks that DeviceBridge.IsEmulator returns 1 while the current activity's sensor manager lists
 * no light sensor, and 0 once one is added.
 */
package com.brarotra.device;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class DeviceBridgeTest {

    @Test
    public void isEmulatorWithoutALightSensorOnly() {
        // The check goes through UnityPlayer.currentActivity, so that must be set first;
        // Robolectric's sensor manager starts with no light sensor.
        UnityPlayer.currentActivity = Robolectric.setupActivity(Activity.class);
        assertEquals(1, DeviceBridge.IsEmulator());

        SensorManager sensors = (SensorManager) UnityPlayer.currentActivity.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
        assertEquals(0, DeviceBridge.IsEmulator());
    }
}
