/*
 * An OkHttp interceptor that passes unmarked requests through unchanged and rewrites marked ones.
 * For a marked request it drops the marker header, sets X-MBX-APIKEY, and appends the signature
 * that hmacSha256 computes over the query exactly as it is encoded on the wire.
 */
package torretec.trieu.api;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Signs the requests that BinanceApiService marks with the SIGNED header: adds the API key header
 * and a last query parameter signature, the hex HMAC-SHA256 of the query string, keyed with the
 * secret.
 */
class SigningInterceptor implements Interceptor {
    static final String SIGNED = "X-Signed: true";

    private final String apiKey;
    private final String secret;

    SigningInterceptor(String apiKey, String secret) {
        this.apiKey = apiKey;
        this.secret = secret;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        if (request.header("X-Signed") == null) return chain.proceed(request);
        HttpUrl url = request.url();
        // The signature is appended after signing, so it is never part of the signed text; a
        // request without a query signs the empty string.
        String signature = hmacSha256(url.encodedQuery() == null ? "" : url.encodedQuery(), secret);
        return chain.proceed(request.newBuilder()
                .removeHeader("X-Signed")
                .header("X-MBX-APIKEY", apiKey == null ? "" : apiKey)
                .url(url.newBuilder().addQueryParameter("signature", signature).build())
                .build());
    }

    static String hmacSha256(String message, String secret) throws IOException {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec((secret == null ? "" : secret).getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(message.getBytes(StandardCharsets.UTF_8))) {
                // %02x on a byte gives two lowercase hex digits, negative bytes included, so the
                // 32-byte digest becomes 64 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            // Any failure to sign, including a key the Mac refuses, becomes an IOException, so the
            // call fails through OkHttp's normal failure path.
            throw new IOException("Unable to sign request", e);
        }
    }
}
