/*
 * Turns HttpRequest descriptions into Volley requests whose JSON bodies go through
 * HttpResponse.parseResult to a typed Callback, and turns any VolleyError into a failed Result
 * with a code from 181 to 188 and a localized message. enqueue logs the request and adds a
 * TypedJsonRequest to the shared RequestHelper.queue. Volley then calls parseNetworkResponse,
 * which stores the HTTP status in the request, and later deliverResponse, which reads that stored
 * status. On failure, the error listener passes the converted Result to the same callback. When
 * the server did answer, it also records the status code in RequestHelper's cache under the
 * request URL.
 */
package cn.m4399.operate.support.network;

import cn.m4399.operate.Callback;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.ResponseParser;
import cn.m4399.operate.Logger;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.AuthFailureError;
import com.android.volley.ClientError;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import model.Result;

public class NetworkHelper {
    /**
     * Also used by RawRequestHelper. It logs the reply, or only the network time when there is
     * none, then returns the code of the first matching error subclass, with 188 for any other
     * VolleyError. A failure while decoding the body for the log is ignored, so the mapping still
     * runs.
     */
    static Result<?> toErrorResponse(VolleyError error) {
        error.printStackTrace();

        NetworkResponse response = error.networkResponse;
        if (response != null) {
            try {
                // Decodes with the charset named in the Content-Type header, or UTF-8 when the
                // header names none.
                String body = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
                Logger.debugLongFormatted(
                        "\nVolleyError: %s, \n\tContent-length: %s \n\tNetworkTime(ms): %s \n\tHeaders:%s \n\tBody: %s",
                        response.statusCode, body.length(), error.getNetworkTimeMs(),
                        response.headers, body);
            } catch (Exception ignore) {
            }
        } else {
            Logger.debugLongFormatted("VolleyError: NetworkTime %s ms", error.getNetworkTimeMs());
        }

        // Volley error.
        if (error instanceof AuthFailureError) {
            // 181
            return new Result<>(181, false, ResourceHelper.getString("m4399_network_error_auth_failure"));
        }

        // In Volley, ClientError extends ServerError, so this test must come before the
        // ServerError one, or 4xx replies would be reported as 186.
        if (error instanceof ClientError) {
            // 182
            return new Result<>(182, false, ResourceHelper.getString("m4399_network_error_client"));
        }

        // NoConnectionError is a subclass of NetworkError in Volley, so it has to be tested first;
        // swapping the two checks would turn every 184 into 183.
        if (error instanceof NoConnectionError) {
            // 184
            return new Result<>(184, false, ResourceHelper.getString("m4399_network_error_no_connection"));
        }

        if (error instanceof NetworkError) {
            // 183
            return new Result<>(183, false, ResourceHelper.getString("m4399_network_error_network"));
        }

        if (error instanceof ParseError) {
            // 185
            return new Result<>(185, false, ResourceHelper.getString("m4399_network_error_parse"));
        }

        if (error instanceof ServerError) {
            // 186
            return new Result<>(186, false, ResourceHelper.getString("m4399_network_error_server"));
        }

        if (error instanceof TimeoutError) {
            // 187
            return new Result<>(187, false, ResourceHelper.getString("m4399_network_error_timeout"));
        }

        // 188
        return new Result<>(188, false, ResourceHelper.getString("m4399_network_error_normal"));
    }

    /**
     * A Volley request that produces a JSONObject and converts it to the caller's ResponseParser
     * type only at delivery time.
     */
    private static class TypedJsonRequest<T extends ResponseParser> extends Request<JSONObject> {
        final HttpRequest requestInfo;
        final Class<T> responseClass;
        final Callback<T> callback;
        /**
         * Written by parseNetworkResponse and read by deliverResponse. The delivery step receives
         * only the JSONObject, so this field is how the HTTP status passes between the two calls.
         */
        int statusCode;

        TypedJsonRequest(final HttpRequest request, Class<T> responseClass, final Callback<T> callback) {
            super(request.getMethod(), request.getFullUrl(), new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    callback.onResult(new Result<T>(NetworkHelper.toErrorResponse(error)));

                    // Record the status code when a response arrived.
                    if (error.networkResponse != null) {
                        RequestHelper.getCache().record(request.url, error.networkResponse.statusCode);
                    }
                }
            });
            this.requestInfo = request;
            this.responseClass = responseClass;
            this.callback = callback;

            // Every request takes the same RequestHelper retry policy, so timeouts and retry
            // counts are changed there, not per request.
            setRetryPolicy(RequestHelper.retryPolicy);
        }

        @Override
        protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
            // A body that is not a JSON object makes new JSONObject throw. That becomes a
            // ParseError, which Volley hands to the error listener, so the callback receives code
            // 185.
            try {
                // Requests of method 4 are parsed as an empty JSON object.
                String body = requestInfo.getMethod() == 4
                        ? "{}"
                        : new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));

                Logger.debugLongFormatted(
                        "\nResponse: %s, \n\tContent-length: %s \n\tHeaders:%s \n\tBody: %s",
                        response.statusCode, body.length(), response.headers, body);

                statusCode = response.statusCode;

                return Response.success(
                        new JSONObject(body), HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException e) {
                return Response.error(new ParseError(e));
            } catch (JSONException je) {
                return Response.error(new ParseError(je));
            }
        }

        @Override
        protected synchronized void deliverResponse(JSONObject response) {
            if (callback != null) {
                // parseResult gets the status saved during parsing, the JSON object and the target
                // class. Nothing is delivered when the callback is null.
                Result result = HttpResponse.parseResult(statusCode, response, responseClass);
                callback.onResult(result);
            }
        }

        @Override
        public Map<String, String> getHeaders() {
            // A new map is returned, so any change made to it leaves the HttpRequest's own header
            // map untouched.
            return new HashMap<>(requestInfo.getHeaders());
        }

        @Override
        protected Map<String, String> getParams() {
            // Volley's default body encoding turns this map into form parameters for methods that
            // carry a body.
            return requestInfo.getBody();
        }
    }

    /**
     * The callback is reached later, from Volley's delivery, not from inside this call.
     */
    public <T extends ResponseParser> void enqueue(HttpRequest request, Class<T> responseClass, Callback<T> callback) {
        request.printLog();

        RequestHelper.queue.add(new TypedJsonRequest<>(request, responseClass, callback));
    }

}
