/*
 * Performs one form-encoded POST to an account endpoint and returns the reply as JSON after
 * decrypting it. post can first replace the process-wide default TLS socket factory. It then opens
 * the connection, writes the parameters as a URL-encoded body and requires HTTP 200. Finally it
 * reads the whole body as text and decrypts it with DataCiphered.decode, using the caller's apiKey
 * and timestamp. Every failure, whether I/O, a non-200 status, a failed decrypt or bad JSON, is
 * reported as EACContext.EACException.
 */
package com.norvevia.android.web.eac;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

class HttpRequest {

    private static final String TAG = HttpRequest.class.getSimpleName();

    /**
     * Null key and trust managers make the context fall back to the platform defaults. The factory
     * is set globally on HttpsURLConnection, so it affects every HTTPS connection opened
     * afterwards in the process, not only this one.
     */
    private static void initSslConnection() throws EACContext.EACException {
        try {
            // TLS context backed by the platform's default trust managers
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, null, new SecureRandom());

            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        } catch (NoSuchAlgorithmException e) {
            throw new EACContext.EACException("initial SSL connection error (no such algorithm)");
        } catch (KeyManagementException e) {
            throw new EACContext.EACException("initial SSL connection error (key management fail)");
        }
    }

    public static JSONObject post(String apiKey, URL api, boolean isHttps, Map<String, String> params, String timestamp) throws EACContext.EACException {
        if (isHttps) {
            initSslConnection();
        }

        HttpURLConnection conn = null;
        try {
            // The connection type follows the URL's scheme. An https URL gives an
            // HttpsURLConnection that picks up the default factory set above.
            conn = (HttpURLConnection) api.openConnection();
            conn.setUseCaches(false);
            conn.setDoOutput(true);
        } catch (IOException e) {
            throw new EACContext.EACException("open connection error");
        }

        OutputStream out = null;
        try {
            String charSet = "UTF-8";
            Set<String> keys = params.keySet();
            String data = "";
            // Puts & only between entries, so {code=a b, time=5} becomes code=a+b&time=5 or
            // time=5&code=a+b, depending on HashMap order. An empty map sends an empty body.
            for (Iterator<String> it = keys.iterator(); it.hasNext(); ) {
                String key = it.next();
                String value = params.get(key);
                if (it.hasNext()) {
                    data += key + "=" + URLEncoder.encode(value, charSet) + "&";
                } else {
                    data += key + "=" + URLEncoder.encode(value, charSet);
                }
            }
            out = conn.getOutputStream();
            out.write(data.getBytes(charSet));
        } catch (IOException e) {
            throw new EACContext.EACException("connection stream error");
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                throw new EACContext.EACException("close connection error");
            }
        }

        try {
            final int rspCode = conn.getResponseCode();
            // Any status other than 200 is an error, even if the body holds a JSON state. Only 200
            // replies reach the decrypt step.
            if (HttpURLConnection.HTTP_OK != rspCode) {
                Log.e(TAG, "query fail, response code = " + rspCode);
                throw new EACContext.EACException("response stream fail, code = " + rspCode);
            }
            InputStream is = conn.getInputStream();
            StringWriter writer = new StringWriter();
            IOUtils.copy(is, writer);
            is.close();
            Log.e("Alex","decode c text = " +writer.toString());
            // The reply must be encrypted with the same timestamp the request used, which is why
            // post takes it as a parameter. decode returns null rather than throwing, so null is
            // checked next.
            final String text = DataCiphered.decode(writer.toString(), apiKey, timestamp);
            if (text == null) {
                Log.e(TAG, "decode fail, timestamp = " + timestamp);
                throw new EACContext.EACException("data decode error");
            }
            return new JSONObject(text);
        } catch (IOException e) {
            throw new EACContext.EACException("response stream error");
        } catch (JSONException e) {
            throw new EACContext.EACException("response data to parse JSON error");
        } finally {
            conn.disconnect();
        }
    }
}
