/*
 * Gathers hardware, locale and identity details for the caller, mostly as strings.
 * GetDeviceAllInfo combines Build fields with the SoC name, core count, highest core frequency,
 * total memory, country and a hashed id into one "key:value&&" string. The SoC name comes from
 * system properties through execCommand, falling back to the /proc/cpuinfo Hardware line.
 * GetDeviceID keeps a random UUID in a file under external storage so the same id returns on later
 * calls.
 */
package com.brarotra.device;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceUtils {
    private static final String DeviceIdFileName = "dvid";

    /**
     * Returns "<Hardware line value>&<Build.HARDWARE>", e.g. "Hardware\t: Qualcomm X" gives
     * "Qualcomm X&qcom" when Build.HARDWARE is "qcom". With no Hardware line the first part is
     * empty, as in "&qcom"; if the file cannot be read the result is "".
     */
    public static String GetCPU() {
        String result = "";
        try {
            String[] cpuInfo = {"", ""};//0-cpu型号  //1-硬件名称
            FileReader fr = new FileReader("/proc/cpuinfo");
            BufferedReader reader = new BufferedReader(fr, 8192);
            String line = reader.readLine();
            while (line != null) {
                if (line.toLowerCase().indexOf("hardware") != -1) {
                    // With no colon, indexOf returns -1, so substring(0) keeps the whole line.
                    String name = line.substring(line.indexOf(":") + 1);
                    int index = -1;
                    // Finds the first non-whitespace character; if there is none, index stays -1
                    // and the raw text is used.
                    for (int i = 0; i < name.length(); ++i) {
                        if (Character.isWhitespace(name.charAt(i))) {
                            continue;
                        }
                        index = i;
                        break;
                    }
                    if (index != -1) {
                        cpuInfo[0] = name.substring(index);
                    } else {
                        cpuInfo[0] = name;
                    }
                    break;
                }

                line = reader.readLine();
            }
            cpuInfo[1] = Build.HARDWARE;
            reader.close();
            result = cpuInfo[0] + "&" + cpuInfo[1];
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static String GetCountry() {
        Locale locale = Locale.getDefault();
        return locale.getCountry();
    }

    /**
     * Each pair ends in "&&", including the last. The SoC name appears twice, once under socName
     * and once under cpuName.
     */
    public static String GetDeviceAllInfo(Context context) {
        StringBuilder rets = new StringBuilder();
        rets.append(String.format("brand:%s&&", Build.BRAND));
        rets.append(String.format("manufacturer:%s&&", Build.MANUFACTURER));
        rets.append(String.format("device:%s&&", Build.DEVICE));
        rets.append(String.format("model:%s&&", Build.MODEL));
        String socName = getSocNameByProp();
        // The cpuinfo fallback runs only when both SoC properties are empty or the property read
        // failed.
        if ("".equals(socName)) {
            socName = GetCPU();
        }
        rets.append(String.format("socName:%s&&", socName));
        rets.append(String.format("name:%s&&", Build.PRODUCT));
        rets.append(String.format("cpuName:%s&&", socName));
        rets.append(String.format("cpuCores:%s&&", Runtime.getRuntime().availableProcessors()));
        rets.append(String.format("cpuMaxFreq:%s&&", GetMaxCpuFreq()));
        rets.append(String.format("totalMemory:%s&&", GetMemoryTotal()));
        rets.append(String.format("OSVersion:%s&&", "Android " + Build.VERSION.RELEASE));
        rets.append(String.format("country:%s&&", GetCountry()));
        rets.append(String.format("uniqueId:%s&&", GetUniqueId(context)));
        return rets.toString();
    }

    /**
     * Returns null when there is no current activity, when write-storage permission is not
     * granted, or when the id file cannot be written.
     */
    public static String GetDeviceID() {
        final Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            return null;
        }

        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
            return null;
        }

        String deviceID;
        // GetFolder ends in "/", so the file name appends directly.
        String deviceIDFile = GetFolder() + DeviceIdFileName;
        File file = new File(deviceIDFile);
        if (!file.exists()) {
            deviceID = null;
            File dir = new File(GetFolder());
            if (!dir.exists()) {
                dir.mkdirs();
            }
        } else {
            try {
                InputStreamReader isr = new InputStreamReader(new FileInputStream(file));
                BufferedReader br = new BufferedReader(isr);
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                // Lines are concatenated, so an empty file yields "" rather than null and is kept
                // as the id.
                deviceID = sb.toString();
                br.close();
                isr.close();
            } catch (Exception e) {
                deviceID = null;
                e.printStackTrace();
            }
        }

        // A new UUID is made only when there is no file or it could not be read, and it overwrites
        // the file's contents.
        if (deviceID == null) {
            deviceID = UUID.randomUUID().toString();
            try {
                if (!file.exists()) {
                    file.createNewFile();
                }
                BufferedWriter bw = new BufferedWriter(new FileWriter(file));
                bw.write(deviceID);
                bw.close();
            } catch (Exception e) {
                deviceID = null;
                e.printStackTrace();
            }
        }
        return deviceID;
    }

    private static String GetFolder() {
        return Environment.getExternalStorageDirectory().getPath() + "/.brarotra/";
    }

    /**
     * Returns the largest value read from each core's cpuinfo_max_freq file; a core whose file is
     * missing or gives an I/O error counts as 1600000.
     */
    public static int GetMaxCpuFreq() {
        int maxFrequency = 0;
        int coreCount = Runtime.getRuntime().availableProcessors();
        for (int i = 0; i < coreCount; ++i) {
            int freq = 1600000;
            String filename = "/sys/devices/system/cpu/cpu" + i + "/cpufreq/cpuinfo_max_freq";
            FileReader fr = null;
            BufferedReader br = null;
            try {
                fr = new FileReader(filename);
                br = new BufferedReader(fr);
                String text = br.readLine();
                freq = Integer.parseInt(text.trim());
            } catch (FileNotFoundException ignored) {
            } catch (IOException ignored) {
            } finally {
                if (fr != null) {
                    try {
                        fr.close();
                    } catch (IOException ignored) {
                    }
                }
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException ignored) {
                    }
                }
            }
            if (freq > maxFrequency) {
                maxFrequency = freq;
            }
        }
        return maxFrequency;
    }

    /**
     * Returns the first run of digits on the first line containing "memtotal", e.g. "MemTotal:
     * 3809256 kB" gives "3809256", or "" if there is no such line or the read fails.
     */
    private static String GetMemoryTotal() {
        String result = "";
        String line;
        try {
            FileReader fr = new FileReader("/proc/meminfo");
            BufferedReader reader = new BufferedReader(fr, 8192);
            line = reader.readLine();
            while (line != null) {
                if (line.toLowerCase().indexOf("memtotal") != -1)
                    break;
                line = reader.readLine();
            }
            if (line == null) {
                line = "";
            }
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
            line = "";
        }
        Pattern p = Pattern.compile("\\d+");
        Matcher m = p.matcher(line);
        if (m.find()) {
            result = m.group();
        }
        return result;
    }

    /**
     * Joins ANDROID_ID and Build.SERIAL and returns their MD5 as 32 lowercase hex digits; a null
     * ANDROID_ID becomes the text "null" in the join. Without MD5 the raw joined string is
     * returned.
     */
    public static String GetUniqueId(Context context) {
        final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        final String serial = Build.SERIAL;

        String uniqueId = androidId + serial;
        try {
            return toMD5(uniqueId);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return uniqueId;
        }
    }

    /**
     * 使用MD5算法对传入的key进行加密并返回。
     */
    private static String toMD5(String key) throws NoSuchAlgorithmException {
        MessageDigest messageDigest = MessageDigest.getInstance("MD5");
        byte[] bytes = messageDigest.digest(key.getBytes());
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            // The mask undoes sign extension, e.g. byte -1 becomes 255 and prints as "ff"; values
            // under 16 get a leading "0", so 0x0a prints as "0a".
            int val = bytes[i] & 0xFF;//将其中的每个字节转成16进制
            if (val < 16) {
                sb.append(0);
            }
            sb.append(Integer.toHexString(val));
        }
        return sb.toString();
    }

    /**
     * Each output line gets a trailing "\n". Only standard output is read. Once it ends, the reader
     * is closed and the process destroyed, without waiting on it.
     */
    public static String execCommand(String command) throws IOException {
        // Runtime.exec(String) splits the command on whitespace and runs it with no shell, so
        // pipes and quoting are not interpreted.
        Runtime runtime = Runtime.getRuntime();
        // 启动另一个进程来执行命令  
        Process process = runtime.exec(command);
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        StringBuilder commandResult = new StringBuilder();
        String line = null;
        while ((line = bufferedReader.readLine()) != null) {
            commandResult.append(line).append("\n");
        }
        bufferedReader.close();
        process.destroy();
        // return result 
        return commandResult.toString();
    }

    /**
     * Returns "manufacturer&model" from the ro.soc properties, e.g. "&SM8350" when only the model
     * is set; "" when both are empty or the command fails. trim removes the "\n" that execCommand
     * appends.
     */
    static public String getSocNameByProp() {
        try {
            String socManufacturer = execCommand("getprop ro.soc.manufacturer").trim();
            String socModel = execCommand("getprop ro.soc.model").trim();
            if (socManufacturer.isEmpty() && socModel.isEmpty()) return "";
            return socManufacturer + "&" + socModel;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }
}
