/*
 * Decides whether a download URL is an acceptable update package relative to an allowed origin.
 * Both URLs must be https with no user info and no explicit port, and their hosts must match
 * ignoring case. The path must start with a prefix that begins and ends with '/', end in ".apk" in
 * any case, and contain no '%', backslash or "." / ".." segments. A malformed URL makes the
 * constructor throw, which is turned into false.
 */
package com.belnotor.android;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.CharsKt;
import kotlin.text.StringsKt;

import java.net.URL;
import java.util.Locale;

public final class UpdateUrlPolicy {
    public static final UpdateUrlPolicy INSTANCE = new UpdateUrlPolicy();

    private UpdateUrlPolicy() {
    }

    public boolean accepts(String rawUrl, String allowedOriginRaw, String pathPrefix) {
        Intrinsics.checkNotNullParameter(rawUrl, "rawUrl");
        Intrinsics.checkNotNullParameter(allowedOriginRaw, "allowedOriginRaw");
        Intrinsics.checkNotNullParameter(pathPrefix, "pathPrefix");
        Object result;
        try {
            URL allowedOrigin = new URL(allowedOriginRaw);
            URL url = new URL(rawUrl);
            String path = url.getPath();
            boolean accepted = Intrinsics.areEqual(allowedOrigin.getProtocol(), "https")
                    && allowedOrigin.getUserInfo() == null
                    && allowedOrigin.getPort() == -1
                    && Intrinsics.areEqual(url.getProtocol(), "https")
                    && url.getUserInfo() == null
                    && url.getPort() == -1
                    && Intrinsics.areEqual(url.getProtocol(), allowedOrigin.getProtocol())
                    && (url.getHost() == null
                            ? allowedOrigin.getHost() == null
                            : url.getHost().equalsIgnoreCase(allowedOrigin.getHost()))
                    && pathPrefix.length() > 0
                    && CharsKt.equals(pathPrefix.charAt(0), '/', false)
                    && CharsKt.equals(pathPrefix.charAt(StringsKt.getLastIndex(pathPrefix)), '/', false)
                    && path.startsWith(pathPrefix)
                    && path.toLowerCase(Locale.ROOT).endsWith(".apk");
            if (accepted) {
                // Any '%' rejects the path outright, so percent-encoded segments are never
                // accepted, and no backslash may appear either.
                boolean plainPath = path.indexOf('%') < 0 && path.indexOf('\\') < 0;
                if (plainPath) {
                    // The prefix check alone would accept "/releases/../x.apk"; splitting on '/'
                    // exposes the ".." segment. Empty segments from "//" are kept by a limit of 0
                    // and still pass.
                    for (String segment : StringsKt.split(path, new char[]{'/'}, false, 0)) {
                        if (segment.equals(".") || segment.equals("..")) {
                            accepted = false;
                            break;
                        }
                    }
                } else {
                    accepted = false;
                }
            }
            result = accepted;
        } catch (Throwable e) {
            result = ResultKt.createFailure(e);
        }
        // A captured exception counts as rejection.
        return Boolean.TRUE.equals(result instanceof Result.Failure ? Boolean.FALSE : result);
    }
}
