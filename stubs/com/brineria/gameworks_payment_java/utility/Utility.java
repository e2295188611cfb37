// Stand-in for the payment framework: JSON through Gson, and the device checksum the game sends
// with its orders.
package com.brineria.gameworks_payment_java.utility;

import android.app.Activity;
import android.provider.Settings;

import com.google.gson.GsonBuilder;

import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

public class Utility {
    public static String JsonSerialize(Object value, boolean prettyPrint) {
        GsonBuilder builder = new GsonBuilder();
        if (prettyPrint) builder.setPrettyPrinting();
        return builder.create().toJson(value);
    }

    public static String GetFakeDeviceCRC(Activity activity) {
        String androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        CRC32 crc = new CRC32();
        crc.update(String.valueOf(androidId).getBytes(StandardCharsets.UTF_8));
        return Long.toHexString(crc.getValue());
    }
}
