/*
 * Turns a license key, passed in or read from the plugin preference store, into an immutable
 * License by splitting the token, base64url-decoding its second segment and pulling claims out of
 * that text by key. Empty keys, tokens with fewer than two segments and undecodable payloads come
 * back as a License whose error holds the reason and whose exp is -1. The query methods then work
 * out presence, expiry, days left and a dialog status line from exp and the current clock.
 */
package com.alvazo.agent.core;

import com.alvazo.agent.Activator;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A AlvaZo JWT license. The token is a standard three-part JWT; this class
 * reads (but does not verify) the payload so it can display identity and
 * expiry.
 */
public final class License {

    public final String raw;
    public final String subject;
    public final String username;
    public final String email;
    public final String company;
    /** Epoch seconds, or -1 if absent. */
    public final long exp;
    /**
     * Null on a successful parse; otherwise the reason shown by statusLine, with every claim field
     * null.
     */
    public final String error;

    private License(String raw, String subject, String username, String email,
                    String company, long exp, String error) {
        this.raw = raw;
        this.subject = subject;
        this.username = username;
        this.email = email;
        this.company = company;
        this.exp = exp;
        this.error = error;
    }

    public static License current() {
        return parse(Activator.getDefault().getPreferenceStore().getString("licenseKey"));
    }

    public static License parse(String token) {
        String t = token == null ? "" : token.trim();
        if (t.isEmpty()) {
            return new License("", null, null, null, null, -1, "No license key set");
        }
        // Only two segments are needed, so "header.payload" with no signature still parses;
        // parts[1] is always the payload.
        String[] parts = t.split("\\.");
        if (parts.length < 2) {
            return new License(t, null, null, null, null, -1, "Not a JWT (expected header.payload.signature)");
        }
        String payload;
        try {
            payload = new String(Base64.getUrlDecoder().decode(pad(parts[1])), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return new License(t, null, null, null, null, -1, "Payload is not valid base64url");
        }
        String company = Json.extractString(payload, "company_name");
        // The company_name claim wins; company is read only when company_name is missing.
        if (company == null) company = Json.extractString(payload, "company");
        return new License(
                t,
                Json.extractString(payload, "sub"),
                Json.extractString(payload, "username"),
                Json.extractString(payload, "email"),
                company,
                extractLong(payload, "exp"),
                null);
    }

    public boolean isPresent() { return error == null; }
    /**
     * An exp of 0 or below, including the -1 used for an absent claim, counts as no expiry.
     */
    public boolean hasExpiry() { return exp > 0; }

    public boolean isExpired() {
        return hasExpiry() && Instant.now().getEpochSecond() >= exp;
    }

    /** Whole days until expiry (0 if there is no expiry). */
    public long daysLeft() {
        if (!hasExpiry()) return 0;
        // DAYS.between drops partial days, so 36 hours left gives 1 and under 24 hours gives 0.
        return ChronoUnit.DAYS.between(Instant.now(), Instant.ofEpochSecond(exp));
    }

    public String expiryDate() {
        if (!hasExpiry()) return "never";
        return DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
                .withZone(ZoneId.systemDefault()).format(Instant.ofEpochSecond(exp));
    }

    /** One-line human summary for dialogs. */
    public String statusLine() {
        // Errors are checked first because the other branches read exp, which is -1 on failure.
        if (!isPresent()) return error;
        if (isExpired()) return "License EXPIRED on " + expiryDate();
        if (!hasExpiry()) return "License active (no expiry)";
        long d = daysLeft();
        return "License active — " + (d == 0 ? "expires today" : d + " day" + (d == 1 ? "" : "s") + " left");
    }

    private static String pad(String b64) {
        int r = b64.length() % 4;
        // Restores the padding that base64url JWTs leave off: a length of 10 gives r=2, so "==" is
        // added; r=1 adds "===", which the decoder rejects and parse reports as invalid.
        return r == 0 ? b64 : b64 + "====".substring(r);
    }

    private static long extractLong(String json, String key) {
        // Takes the first key followed by an optional minus sign and digits; quoted or fractional
        // values do not match and give -1.
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*(-?\\d+)").matcher(json);
        return m.find() ? Long.parseLong(m.group(1)) : -1;
    }
}
