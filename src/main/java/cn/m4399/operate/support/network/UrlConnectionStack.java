/*
 * Runs an HttpRequest synchronously on the calling thread over HttpURLConnection and reports the
 * outcome in an HttpResponse. execute opens the connection and records the HTTP status in
 * RequestHelper's cache. It maps error statuses and I/O failures to the same 181–188 codes used
 * for Volley errors. Otherwise it copies the headers and reads the whole body into memory. A
 * usable reply is marked parsed, and the real HTTP status is kept apart as the result code.
 */
package cn.m4399.operate.support.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Executes an {@link HttpRequest} synchronously over HttpURLConnection.
 */
class UrlConnectionStack {

    /**
     * Error statuses are normally filtered out before this, but getInputStream can still throw.
     * The error stream returned then may be null, which execute reports as 183.
     */
    private InputStream getResponseStream(HttpURLConnection conn) {
        InputStream streamOfNormal;

        try {
            streamOfNormal = conn.getInputStream();
        } catch (IOException e) {
            e.printStackTrace();
            // Fall back to the error stream when the input stream is unavailable.
            streamOfNormal = conn.getErrorStream();
        }
        return streamOfNormal;
    }

    /**
     * * Status Code  | Meaning
     * * 181 | AUTH_FAILURE
     * * 182 | SERVER_ERROR/CLIENT_ERROR
     * * 183 | CONNECTION_ERROR
     * * 184 | NO_CONNECTION
     * * 185 | PARSE_ERROR
     * * 186 | SERVER_ERROR
     * * 187 | TIMEOUT
     * * 188 | NORMAL_ERROR
     *
     * @param response the response status code.
     * @return 181/182/183, 0 if no error.
     */
    private static int toErrorCode(int response) {
        // HttpURLConnection gives -1 when the reply is not valid HTTP, and that is reported as a
        // connection error.
        if (response == -1) {
            return 183;
        }

        // Checked before the 4xx range, so 401 and 403 give 181 rather than 182. For example, 404
        // gives 182, 503 gives 182 and 302 gives 0, so non-error codes go on to header and body
        // reading.
        if (response == HttpURLConnection.HTTP_UNAUTHORIZED ||
                response == HttpURLConnection.HTTP_FORBIDDEN) {
            return 181;
        }

        if (response >= 400 && response <= 499) {
            return 182;
        }

        if (response >= 500 && response <= 599) {
            return 182;
        }

        return 0;
    }

    /**
     * Checks if a response message contains a body.
     */
    private static boolean hasBody(int methodValue, int responseCode) {
        // HEAD requests never yield a body regardless of the response headers.
        if (methodValue == HttpMethod.HEAD.getValue()) {
            return false;
        }

        // Replies that are 1xx, 204 or 304 carry no body under HTTP rules. A 204, for example,
        // returns false, and execute finishes without opening a stream.
        return !((100 <= responseCode && responseCode < HttpURLConnection.HTTP_OK)
                || responseCode == HttpURLConnection.HTTP_NO_CONTENT
                || responseCode == HttpURLConnection.HTTP_NOT_MODIFIED);
    }

    public HttpResponse execute(HttpRequest request) {
        request.printLog();

        int errorCode;

        HttpURLConnection conn = null;
        try {
            // Create HttpURLConnection.
            conn = request.method.openConnection(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (conn == null) {
            // No connection could be opened.
            return new HttpResponse().setStatusCode(184);
        }

        HttpResponse response = new HttpResponse();

        InputStream streamOfNormal = null;
        ByteArrayOutputStream bodyContent = null;
        try {
            int resultCode = conn.getResponseCode();
            // Update Cache info.
            errorCode = toErrorCode(resultCode);
            // The status is recorded before the error check, so failed replies are cached too.
            RequestHelper.getCache().record(request.url, resultCode);
            // Http error code.
            if (errorCode != 0) {
                // Returns inside the try still run the finally block, so the connection is
                // disconnected, but they skip the closing logResponse.
                return response.setStatusCode(errorCode).setResultCode(resultCode);
            }

            // Get response headers.
            Map<String, String> headers = new HashMap<>();
            for (Map.Entry<String, List<String>> entry : conn.getHeaderFields().entrySet()) {
                // HttpURLConnection lists the status line under a null key, which is skipped. For
                // a repeated header, only its first value is kept.
                if (null != entry.getKey()) {
                    headers.put(entry.getKey(), entry.getValue().get(0));
                }
            }
            response.setHeaders(headers).setResultCode(resultCode);

            // Start get body.
            if (!hasBody(request.method.getValue(), resultCode)) {
                // A reply with no body counts as success, with status 0.
                response.setStatusCode(0).setParsed(true);
                response.logResponse();
                return response;
            }

            streamOfNormal = getResponseStream(conn);
            if (streamOfNormal == null) {
                return response.setStatusCode(183);
            }

            bodyContent = new ByteArrayOutputStream();
            int len;
            // Reads in 16 KB chunks until the end of the stream, so the whole body is held in
            // memory whatever its size.
            byte[] buffer = new byte[16384];
            while ((len = streamOfNormal.read(buffer)) != -1) {
                bodyContent.write(buffer, 0, len);
            }

            // getContentLength is the declared length, or -1 when the server sends none, while the
            // array holds the bytes actually read.
            response.setBody(bodyContent.toByteArray(), conn.getContentLength()).setParsed(true);
        } catch (UnknownHostException host) {
            host.printStackTrace();
            // Host could not be resolved.
            response.setStatusCode(184);
        } catch (SocketTimeoutException timeout) {
            // TIMEOUT.
            timeout.printStackTrace();
            response.setStatusCode(187);
        } catch (IOException x) {
            // UnknownHostException and SocketTimeoutException are IOExceptions, so they are caught
            // above before this general case, which maps any other I/O failure to 185.
            x.printStackTrace();
            response.setStatusCode(185);
        } finally {
            try {
                if (streamOfNormal != null) {
                    streamOfNormal.close();
                }
                // conn cannot be null here, because a failed open returned before the try.
                conn.disconnect();
                if (bodyContent != null) {
                    bodyContent.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        response.logResponse();
        return response;
    }

}
