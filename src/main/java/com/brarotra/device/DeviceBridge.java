/*
 * Reports to the Unity side whether the device looks like an emulator, returning 1 or 0. The CPU
 * check matches lowercased /proc/cpuinfo text against "intel" or "amd" and Build.MODEL against
 * emulator markers. The sensor check only runs if that finds nothing and counts a missing light
 * sensor as an emulator sign.
 */
package com.brarotra.device;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;

public class DeviceBridge {

    public static int IsEmulator() {
        Log.w("is emulator", "is emulator begin");
        boolean isEmulator = IsEmulator_CPU() || IsEmulator_NoSensor();
        Log.w("is emulator", "is emulator : " + isEmulator);
        return isEmulator ? 1 : 0;
    }

    //检测CPU型号
    private static boolean IsEmulator_CPU() {
        String info = readCpuInfo();
        // readCpuInfo joins lines without separators and lowercases them, so matches are
        // substrings anywhere, even across line boundaries; an empty result leaves only the model
        // checks.
        if (info.contains("intel") || info.contains("amd")) {
            return true;
        }

        if (Build.MODEL.contains("x86"))//检查设备型号
            return true;
        else if (Build.MODEL.contains("Emulator"))
            return true;
        else if (Build.MODEL.contains("Android SDK built for x86"))
            return true;

        return false;
    }

    //检测是否包含光线传感器
    private static boolean IsEmulator_NoSensor() {
        // Needs UnityPlayer.currentActivity to be set, since the sensor service comes from it.
        SensorManager sManager = (SensorManager) UnityPlayer.currentActivity.getSystemService(Context.SENSOR_SERVICE);
        Sensor lsensor = sManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        if (lsensor == null)//检查传感器
            return true;
        return false;
    }

    /**
     * Runs cat on /proc/cpuinfo as a child process and returns its whole output lowercased, or an
     * empty string on an I/O error.
     */
    private static String readCpuInfo() {
        String[] command = {"/system/bin/cat", "/proc/cpuinfo"};
        ProcessBuilder builder = new ProcessBuilder(command);

        String result = "";
        try {
            Process process = builder.start();
            StringBuffer output = new StringBuffer();

            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "utf-8"));

            String line = "";
            while ((line = reader.readLine()) != null) {
                output.append(line);
            }
            reader.close();

            result = output.toString().toLowerCase(Locale.ENGLISH);
        } catch (IOException ex) {
        }
        return result;
    }


}
