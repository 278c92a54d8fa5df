/*
 * Checks the device string from GetDeviceAllInfo: "key:value" pairs, each followed by "&&", in a
 * fixed key order, with several values traced to Build fields and the Android id. Also checks
 * GetDeviceID, which needs an activity and the storage permission, and then keeps one UUID in a
 * file on external storage.
 */
package com.brarotra.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class DeviceUtilsTest {

    @Test
    public void getDeviceAllInfoListsThePairsInOrder() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Fixes the Android id so that uniqueId can be recomputed: the MD5 of the id followed by
        // Build.SERIAL, as 32 lowercase hex digits, with leading zeros kept by %032x.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        String serialMd5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5")
                .digest(("a1b2c3" + Build.SERIAL).getBytes(StandardCharsets.UTF_8))));

        String info = DeviceUtils.GetDeviceAllInfo(context);

        assertTrue(info.endsWith("&&"));
        Map<String, String> pairs = new LinkedHashMap<>();
        for (String pair : info.split("&&")) {
            // Splits each pair at its first colon, so a value that contains colons stays whole.
            pairs.put(pair.substring(0, pair.indexOf(':')), pair.substring(pair.indexOf(':') + 1));
        }
        // The LinkedHashMap keeps the keys in the order the pairs appeared.
        assertEquals(Arrays.asList("brand", "manufacturer", "device", "model", "socName", "name", "cpuName",
                "cpuCores", "cpuMaxFreq", "totalMemory", "OSVersion", "country", "uniqueId"), new ArrayList<>(pairs.keySet()));
        assertEquals(Build.MODEL, pairs.get("model"));
        // No getprop on this machine, so the SoC falls back to cpuinfo and Build.HARDWARE.
        assertEquals("", DeviceUtils.getSocNameByProp());
        assertEquals(DeviceUtils.GetCPU(), pairs.get("socName"));
        assertTrue(pairs.get("cpuName").endsWith("&" + Build.HARDWARE));
        assertEquals("Android " + Build.VERSION.RELEASE, pairs.get("OSVersion"));
        assertEquals(serialMd5, pairs.get("uniqueId"));
    }

    @Test
    public void getDeviceIdNeedsThePermissionAndKeepsItsId() throws Exception {
        UnityPlayer.currentActivity = null;
        // With no current activity the result is null, and with an activity but no
        // WRITE_EXTERNAL_STORAGE it is still null.
        assertNull(DeviceUtils.GetDeviceID());
        Activity activity = Robolectric.setupActivity(Activity.class);
        UnityPlayer.currentActivity = activity;
        assertNull(DeviceUtils.GetDeviceID());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String id = DeviceUtils.GetDeviceID();

        // Round-tripping through UUID.fromString proves the id is a canonical UUID string.
        assertEquals(id, UUID.fromString(id).toString());
        // A second call returns the same id, which is also the exact content of the dvid file
        // under external storage.
        assertEquals(id, DeviceUtils.GetDeviceID());
        File stored = new File(Environment.getExternalStorageDirectory(), ".brarotra/dvid");
        assertEquals(id, new String(Files.readAllBytes(stored.toPath()), StandardCharsets.UTF_8));
    }
}
