package com.belnotor.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UrlPolicyTest {
    @Test
    public void updatesMustBeHttpsApksOnTheAllowedHostUnderThePrefix() {
        UpdateUrlPolicy policy = UpdateUrlPolicy.INSTANCE;
        String origin = "https://updates.example.com";
        assertTrue(policy.accepts("https://UPDATES.example.com/android/app-1.2.APK", origin, "/android/"));
        String[] refused = {
            "https://user@updates.example.com/android/app.apk",
            "https://updates.example.com:8443/android/app.apk",
            "https://other.example.com/android/app.apk",
            "http://updates.example.com/android/app.apk",
            "https://updates.example.com/android/%2e%2e/app.apk",
            "https://updates.example.com/android/..\\app.apk",
            "https://updates.example.com/android/./app.apk",
            "https://updates.example.com/android/../app.apk",
            "updates.example.com/android/app.apk",
        };
        for (String url : refused) assertFalse(url, policy.accepts(url, origin, "/android/"));
        assertFalse(policy.accepts("https://updates.example.com/android/app.apk", origin, "android/"));
        assertFalse(policy.accepts("https://updates.example.com/android/app.apk", origin, "/android"));
    }

    @Test
    public void importsNeedAListedSchemeAndAShortPlainBody() {
        ClientImportUrlPolicy policy = ClientImportUrlPolicy.INSTANCE;
        for (String scheme : new String[] {"incy", "HAPP", "v2rayNG", "hiddify", "streisand", "sub"}) {
            assertTrue(scheme, policy.isAllowed(scheme + "://import/abc"));
        }
        String longest = "sub://" + "a".repeat(4090);
        assertTrue(policy.isAllowed(longest));
        assertFalse(policy.isAllowed(longest + "a"));
        assertFalse(policy.isAllowed("https://example.com/import"));
        assertFalse(policy.isAllowed("happ:"));
        assertFalse(policy.isAllowed("happ://import/\u0007"));
    }
}
