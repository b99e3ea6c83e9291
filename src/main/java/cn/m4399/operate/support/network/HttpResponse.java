/*
 * Holds one HTTP exchange's outcome: status code, result code, headers, body bytes and a parsed
 * flag, set through package-level chained setters. Reading flows from the Content-Type charset
 * through getBodyString to getJson, which yields JSON only after setParsed(true). parseAs decides
 * the Result. An unparsed response whose status code is one of the network error codes returns
 * that code's message. Otherwise the result code and JSON go to parseResult, which builds a
 * ResponseParser reflectively and fills it from the "result" object or from the whole JSON.
 */
package cn.m4399.operate.support.network;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import cn.m4399.operate.ReflectUtils;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.ResponseParser;
import cn.m4399.operate.Logger;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import model.RequestParams;
import model.Result;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpResponse {

    /**
     * Maps the network error codes 181 to 187 to string resource IDs. parseAs uses the keys to
     * spot failed exchanges, and 188 is kept apart for parse errors.
     */
    public static final RequestParams<Integer, Integer> ERROR_MESSAGES = new RequestParams<Integer, Integer>()
            .with(181, ResourceHelper
                    .getResId("m4399_network_error_auth_failure"))
            .with(182, ResourceHelper
                    .getResId("m4399_network_error_client"))
            .with(184, ResourceHelper
                    .getResId("m4399_network_error_no_connection"))
            .with(183, ResourceHelper
                    .getResId("m4399_network_error_network"))
            .with(185, ResourceHelper
                    .getResId("m4399_network_error_parse"))
            .with(186, ResourceHelper
                    .getResId("m4399_network_error_server"))
            .with(187, ResourceHelper
                    .getResId("m4399_network_error_timeout"));

    /**
     * Parse result for it.
     *
     * @param httpCode     HTTP status code from incoming response
     * @param rawData      JSON object from incoming response
     * @param parserClass  Parser of the JSON object
     * @param <T>          Data type
     */
    static <T extends ResponseParser> Result<T> parseResult(int httpCode, JSONObject rawData,
                                                            Class<T> parserClass) {
        // A parser class that can't be instantiated gives null here, which takes the same 188 path
        // as missing JSON.
        T t = ReflectUtils.newInstance(parserClass);

        // No parser or no JSON: report a parse error.
        if (t == null || rawData == null) {
            return new Result<>(
                    188, false, ResourceHelper.getResId("m4399_network_error_parse"));
        }

        // On success the parser reads the "result" object if it exists, else the whole JSON. For
        // example, {"code":0,"result":{...}} with no "message" yields a successful Result with
        // code 0 and message "success".
        if (t.isSuccess(httpCode, rawData)) {
            JSONObject realData = rawData.optJSONObject("result");
            t.parse(realData == null ? rawData : realData);
            String message = rawData.optString("message", "success");
            // optInt gives 0 when "code" is missing.
            return new Result<>(rawData.optInt("code"), true, message, t);
        }

        // The failure message falls back to a localized generic error string when the JSON has no
        // "message".
        String message = rawData.optString("message",
                ResourceHelper.getString(ResourceHelper.getResId("m4399_network_error_normal")));

        // Use status code given by server-side by default; use "parse error" instead when have
        // no status code from rawData.
        int statusCode = rawData.isNull("code") ? 188 : rawData
                .optInt("code");

        // For example, {"code":403,"message":"denied"} yields a failed Result with 403 and
        // "denied"; with no code, or a JSON null code, it yields 188.
        return new Result<>(statusCode, false, message);
    }

    /**
     * Http Status code.
     */
    private int statusCode;

    /**
     * Parsing result code.
     */
    private int resultCode;

    /**
     * Response headers.
     */
    private Map<String, String> headers;

    /**
     * Flags indicate whether the response body had been parsed.
     */
    private boolean parsed = false;

    /**
     * Content length.
     */
    private long contentLength = 0;

    /**
     * Response body.
     */
    private byte[] body = new byte[0];

    /**
     * Looks up the exact key "Content-Type"; null headers or an empty value give "".
     */
    private String getContentType() {
        if (headers != null) {
            String contentType = headers.get("Content-Type");
            if (!TextUtils.isEmpty(contentType)) return contentType;
        }
        return "";
    }

    HttpResponse setBody(byte[] body, long contentLength) {
        this.body = body;
        this.contentLength = contentLength;
        return this;
    }

    String getCharset() {
        final String mime = getContentType();
        String charset = "UTF-8";
        // With no content type at all, the body is decoded as UTF-8.
        if (mime == null || TextUtils.isEmpty(mime)) return charset;
        // Formatted as "...; charset=****"
        String[] contentMeta = mime.split(";", 0);
        // Index 0 is the MIME type, so the scan starts at 1. For "application/json; charset=GBK",
        // the part "charset=GBK" splits into two pieces and "GBK" is returned. "text/html" has no
        // parameters and gives UTF-8.
        for (int i = 1; i < contentMeta.length; i++) {
            String[] pairs = contentMeta[i].trim().split("=", 0);
            if (pairs.length == 2 && pairs[0].equals("charset")) {
                return pairs[1];
            }
        }
        return charset;
    }

    public String getBodyString() {
        try {
            // Returns null for a null body or a charset name the platform doesn't support.
            return body != null ? new String(body, getCharset()) : null;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    public JSONObject getJson() {
        // Returns null when the response isn't flagged as parsed, when the body can't be decoded,
        // or when the text isn't a valid JSON object.
        if (isParsed()) {
            String bodyString = getBodyString();
            try {
                return bodyString != null ? new JSONObject(bodyString) : null;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public void logResponse() {
        // Image responses skip the body text and log only its length next to the declared content
        // length.
        if (getContentType().contains("image")) {
            Logger.debugLongFormatted(
                    "\nResponse: %s, \n\tContent-length: %s(%s) \n\tHeaders:%s",
                    this.statusCode, this.contentLength, body.length, headers);
        } else {
            Logger.debugLongFormatted(
                    "\nResponse: %s, \n\tContent-length: %s(%s) \n\tHeaders:%s \n\tBody: %s",
                    this.statusCode, this.contentLength, body.length, headers, getBodyString());
        }
    }

    HttpResponse setStatusCode(int statusCode) {
        this.statusCode = statusCode;
        return this;
    }

    HttpResponse setHeaders(Map<String, String> headers) {
        this.headers = headers;
        return this;
    }

    HttpResponse setParsed(boolean parsed) {
        this.parsed = parsed;
        return this;
    }

    /**
     * Parse data to result use the given parser.
     *
     * @return The parsed result.
     */
    public <T extends ResponseParser> Result<T> parseAs(Class<T> parser) {
        // A failed exchange keeps its network error code (181-187) and gets that code's message.
        if (!parsed && ERROR_MESSAGES.containsKey(statusCode)) {
            return new Result<>(statusCode, false, ERROR_MESSAGES.get(statusCode));
        }
        // Past the error check, resultCode rather than statusCode goes to the parser. getJson
        // gives null while parsed is false, so parseResult then returns 188.
        return parseResult(resultCode, getJson(), parser);
    }

    HttpResponse setResultCode(int resultCode) {
        this.resultCode = resultCode;
        return this;
    }

    public final byte[] getBody() {
        return body;
    }

    boolean isParsed() {
        return parsed;
    }

    @NonNull
    @Override
    public String toString() {
        // The body is left out, so printing a response never decodes it.
        return "Response{" + "mStatusCode=" + statusCode + ", mHeaders=" + headers
            + ", mContentLength=" + contentLength + '}';
    }
}
