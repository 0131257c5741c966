/*
 * Accepts a URL only if it is at most 4096 characters, contains no ISO control characters, parses
 * as a URI, uses one of six listed schemes in any letter case, and has a non-blank scheme-specific
 * part. Any exception while parsing yields false.
 */
package com.belnotor.android;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.net.URI;
import java.util.Locale;
import java.util.Set;

public final class ClientImportUrlPolicy {
    public static final ClientImportUrlPolicy INSTANCE = new ClientImportUrlPolicy();

    private ClientImportUrlPolicy() {
    }

    public boolean isAllowed(String url) {
        Intrinsics.checkNotNullParameter(url, "url");
        if (url.length() > 4096) return false;
        for (int index = 0; index < url.length(); index++) {
            if (Character.isISOControl(url.charAt(index))) return false;
        }
        Object result;
        try {
            URI uri = new URI(url);
            Set<String> allowedSchemes = SetsKt.setOf(
                    "incy", "happ", "v2rayng", "hiddify", "streisand", "sub");
            String scheme = uri.getScheme();
            // The scheme is lower-cased with Locale.ROOT, so "SUB:abc" passes; a URI with no
            // scheme gives null, which matches nothing.
            result = CollectionsKt.contains(allowedSchemes, scheme == null ? null : scheme.toLowerCase(Locale.ROOT))
                    && uri.getRawSchemeSpecificPart() != null
                    && !StringsKt.isBlank(uri.getRawSchemeSpecificPart());
        } catch (Throwable e) {
            result = ResultKt.createFailure(e);
        }
        // A captured exception maps to false, and so does any non-true result.
        return Boolean.TRUE.equals(result instanceof Result.Failure ? Boolean.FALSE : result);
    }
}
