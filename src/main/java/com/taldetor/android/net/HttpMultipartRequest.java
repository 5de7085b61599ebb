/*
 * Builds a multipart/form-data POST body by hand over HttpURLConnection and returns the server's
 * reply. Each entry of params becomes one text part, the stream becomes a single file part, and a
 * closing delimiter ends the body. After the body is sent and both streams are closed, the reply
 * is read in full through NetUtils.readAll. It is returned as a parsed JSON array or object when
 * it is one, otherwise as the plain text. The connection is disconnected on every path, including
 * failures.
 */
package com.taldetor.android.net;

import com.taldetor.android.util.NetUtils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Posts form fields and one file as multipart/form-data.
 */
public class HttpMultipartRequest {

    /**
     * CRLF line ends are what the multipart format expects after each part header, after the blank
     * separator line and after each part's content.
     */
    private static final String LINE_END = "\r\n";
    private static final String TWO_HYPHENS = "--";

    public HttpMultipartRequest() {
    }

    /**
     * Sends params as form fields and the stream's content as the file field fileField (file name
     * fileName, type mimeType) to url, then closes the stream. The reply is returned as a
     * JSONArray or JSONObject when it is one, otherwise as the reply text.
     */
    public Object doUpload(InputStream is, String url, Hashtable<String, String> params, String fileField, String fileName, String mimeType) throws IOException {
        // Every part starts with "--" plus this value, and the body ends with "--" plus this value
        // plus "--". The same value goes into the Content-Type header so the server can split the
        // parts.
        String boundary = "*****" + System.currentTimeMillis() + "*****";

        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            // Opening the output stream starts the request, so all the request settings above must
            // come before this line.
            DataOutputStream out = new DataOutputStream(conn.getOutputStream());
            try {
                if (params != null) {
                    for (Map.Entry<String, String> param : params.entrySet()) {
                        out.writeBytes(TWO_HYPHENS + boundary + LINE_END);
                        // Header text is encoded as UTF-8 here because writeBytes keeps only the
                        // low byte of each char, which would garble non-ASCII field names.
                        out.write(("Content-Disposition: form-data; name=\"" + param.getKey() + "\"" + LINE_END).getBytes("UTF-8"));
                        out.writeBytes(LINE_END);
                        out.write(param.getValue().getBytes("UTF-8"));
                        out.writeBytes(LINE_END);
                    }
                }

                out.writeBytes(TWO_HYPHENS + boundary + LINE_END);
                // The file part header carries the field name, the file name and, on the next
                // line, the content type, followed by an empty line before the raw bytes.
                out.write(("Content-Disposition: form-data; name=\"" + fileField + "\"; filename=\"" + fileName + "\"" + LINE_END).getBytes("UTF-8"));
                out.writeBytes("Content-Type: " + mimeType + LINE_END);
                out.writeBytes(LINE_END);

                byte[] buffer = new byte[4096];
                int read;
                // Copies the stream in chunks of up to 4096 bytes until read returns -1. Only the
                // count read each time is written, so a short last chunk adds no leftover bytes.
                while ((read = is.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                out.writeBytes(LINE_END);
                out.writeBytes(TWO_HYPHENS + boundary + TWO_HYPHENS + LINE_END);
                out.flush();
            } finally {
                // Both the connection's output and the caller's input stream are closed here even
                // when writing fails.
                out.close();
                is.close();
            }

            String reply = NetUtils.readAll(conn.getInputStream());
            try {
                // nextValue reads one JSON value from the start of the text. A reply such as "ok"
                // yields a String, not an array or object, so it falls through and the raw text is
                // returned.
                Object value = new JSONTokener(reply).nextValue();
                if (value instanceof JSONArray || value instanceof JSONObject) {
                    return value;
                }
            } catch (JSONException e) {
                // not JSON: the text itself is the reply
            }
            return reply;
        } finally {
            // Runs after the return value has been chosen, and also when an IOException escapes.
            conn.disconnect();
        }
    }
}
