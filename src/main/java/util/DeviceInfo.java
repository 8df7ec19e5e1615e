/*
 * Reads the platform's ANDROID_ID and returns its UTF-8 bytes followed by one zero byte.
 */
package util;

import android.content.Context;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;

/**
 * Identity of this device for the decoder's activation: the ANDROID_ID, null-terminated like the
 * other byte strings handed to the native decoder.
 */
public final class DeviceInfo {

    private DeviceInfo() {
    }

    public static byte[] getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // String.valueOf turns a null id into the text null instead of failing.
        byte[] bytes = String.valueOf(id).getBytes(StandardCharsets.UTF_8);
        // The array is one byte longer than the text and Java fills new arrays with zeros, so
        // after the copy the last byte stays 0: a 16-character id gives 17 bytes.
        byte[] terminated = new byte[bytes.length + 1];
        System.arraycopy(bytes, 0, terminated, 0, bytes.length);
        return terminated;
    }
}
