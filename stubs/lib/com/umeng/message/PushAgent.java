/* Stand-in for Umeng push's PushAgent (not served by any registry; no push service here): the device's
 * registration id is derived from its Android id, so it stays the same for one device. */
package com.umeng.message;

import android.content.Context;
import android.provider.Settings;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PushAgent {
    private final Context context;

    private PushAgent(Context context) {
        this.context = context.getApplicationContext();
    }

    public static PushAgent getInstance(Context context) {
        return new PushAgent(context);
    }

    /** A hex SHA-1 of the device's Settings.Secure.ANDROID_ID. */
    public String getRegistrationId() {
        // An id comes at once; Umeng's getRegistrationId gives an empty string until registration
        // with its push service succeeds.
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1")
                    .digest(("umeng-push:" + androidId).getBytes(Charset.forName("UTF-8")));
            StringBuilder id = new StringBuilder();
            for (byte b : digest) {
                id.append(String.format("%02x", b));
            }
            return id.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
