package com.belnotor.android;

import K2.CollectionUtils;

import U2.Guards;

import b3.Strings;

import J2.Failure;

import P0.Results;

import R0.Sets;

import java.net.URI;
import java.util.Locale;
import java.util.Set;

public final class ClientImportUrlPolicy {
    public static final ClientImportUrlPolicy INSTANCE = new ClientImportUrlPolicy();

    private ClientImportUrlPolicy() {
    }

    /**
     * True only for one of the listed import schemes with a non-blank scheme-specific part.
     * Anything that fails to parse returns false.
     */
    public boolean isAllowed(String url) {
        Guards.checkParameter("url", url);
        // Input over 4096 characters, or with any ISO control character, is rejected before
        // parsing.
        if (url.length() > 4096) return false;
        for (int index = 0; index < url.length(); index++) {
            if (Character.isISOControl(url.charAt(index))) return false;
        }
        Object result;
        try {
            URI uri = new URI(url);
            Set<String> allowedSchemes = Sets.setOf(
                    "incy", "happ", "v2rayng", "hiddify", "streisand", "sub");
            String scheme = uri.getScheme();
            // The scheme is matched lowercased, so "HAPP:x" passes. A URI without a scheme fails.
            result = CollectionUtils.contains(allowedSchemes, scheme == null ? null : scheme.toLowerCase(Locale.ROOT))
                    && uri.getRawSchemeSpecificPart() != null
                    && !Strings.isBlank(uri.getRawSchemeSpecificPart());
        } catch (Throwable e) {
            result = Results.createFailure(e);
        }
        return Boolean.TRUE.equals(result instanceof Failure ? Boolean.FALSE : result);
    }
}
