package com.zalviren.p.fkj.stub;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Qiniu's side of an upload: upload tokens in Qiniu's form, their check, the file hash Qiniu
 * answers with, and the multipart form of a one-request upload.
 */
final class Qiniu {
    static final String ACCESS_KEY = "stub-access-key";
    private static final String SECRET_KEY = "stub-secret-key";
    static final String BUCKET = "fkj";
    private static final int BLOCK = 4 * 1024 * 1024;

    private Qiniu() {}

    static String b64(byte[] data) {
        return Base64.getUrlEncoder().encodeToString(data);
    }

    static String unb64(String text) {
        return new String(Base64.getUrlDecoder().decode(text), StandardCharsets.UTF_8);
    }

    /**
     * accessKey:urlsafe_base64(hmac_sha1(secret, encodedPolicy)):encodedPolicy, the policy being
     * {"scope":"bucket:key","deadline":unix seconds}.
     */
    static String token(String key, long deadline) {
        JsonObject policy = new JsonObject();
        policy.addProperty("scope", BUCKET + ":" + key);
        policy.addProperty("deadline", deadline);
        String encoded = b64(policy.toString().getBytes(StandardCharsets.UTF_8));
        return ACCESS_KEY + ":" + sign(encoded) + ":" + encoded;
    }

    private static String sign(String encodedPolicy) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(SECRET_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return b64(mac.doFinal(encodedPolicy.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The key the token allows, or null when the token is malformed, forged or expired.
     */
    static String scopeKey(String token) {
        String[] parts = token == null ? new String[0] : token.split(":");
        if (parts.length != 3 || !ACCESS_KEY.equals(parts[0]) || !sign(parts[2]).equals(parts[1])) {
            return null;
        }
        try {
            // Only scope and deadline are read. Other upload-policy fields that Qiniu applies,
            // such as returnBody, have no effect here, so the answer is always the key and hash.
            JsonObject policy = new JsonParser().parse(unb64(parts[2])).getAsJsonObject();
            String scope = policy.get("scope").getAsString();
            if (policy.get("deadline").getAsLong() < System.currentTimeMillis() / 1000
                    || !scope.startsWith(BUCKET + ":")) {
                return null;
            }
            return scope.substring(BUCKET.length() + 1);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Qiniu's etag: 0x16 + sha1(data) up to one 4 MB block, else 0x96 + sha1(the blocks' sha1s).
     */
    static String etag(byte[] data) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int off = 0; off < data.length || off == 0; off += BLOCK) {
                MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
                sha1.update(data, off, Math.min(BLOCK, data.length - off));
                out.write(sha1.digest());
            }
            byte[] digests = out.toByteArray();
            boolean one = digests.length == 20;
            ByteArrayOutputStream tag = new ByteArrayOutputStream();
            tag.write(one ? 0x16 : 0x96);
            tag.write(one ? digests : MessageDigest.getInstance("SHA-1").digest(digests));
            return b64(tag.toByteArray());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Parts of a multipart/form-data body by field name: text fields as UTF-8 bytes, a file as
     * its bytes.
     */
    static Map<String, byte[]> multipart(String contentType, byte[] body) {
        Map<String, byte[]> parts = new HashMap<>();
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0) {
            return parts;
        }
        byte[] delimiter = ("\r\n--" + contentType.substring(b + 9).replace("\"", "").split(";")[0].trim())
                .getBytes(StandardCharsets.ISO_8859_1);
        // The body starts with the delimiter less its leading CRLF; a CRLF is put in front so
        // every part is found the same way.
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        int start = indexOf(data, delimiter, 0);
        while (start >= 0) {
            int headerStart = start + delimiter.length + 2;
            int next = indexOf(data, delimiter, headerStart);
            int headerEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart);
            if (next < 0 || headerEnd < 0 || headerEnd > next) {
                break;
            }
            String headers = new String(data, headerStart, headerEnd - headerStart, StandardCharsets.UTF_8);
            int n = headers.indexOf("name=\"");
            if (n >= 0) {
                String name = headers.substring(n + 6, headers.indexOf('"', n + 6));
                byte[] value = new byte[next - headerEnd - 4];
                System.arraycopy(data, headerEnd + 4, value, 0, value.length);
                parts.put(name, value);
            }
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
