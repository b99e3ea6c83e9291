/*
 * Sends an HttpRequest through the shared Volley queue and hands back the raw status, headers and
 * body as an HttpResponse instead of parsed JSON. parseNetworkResponse fills the HttpResponse and
 * marks it parsed only for status 200. deliverResponse turns that flag into a success or failure
 * Result for the callback. Errors go through NetworkHelper.toErrorResponse, and the answered
 * status is recorded in RequestHelper's cache, as in the JSON variant.
 */
package cn.m4399.operate.support.network;

import cn.m4399.operate.Callback;

import java.util.HashMap;
import java.util.Map;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import model.Result;

public class RawRequestHelper {
    private static class RawRequest extends Request<HttpResponse> {
        final HttpRequest requestInfo;
        final Callback<HttpResponse> callback;

        RawRequest(final HttpRequest request, final Callback<HttpResponse> callback) {
            super(request.getMethod(), request.getFullUrl(), new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    callback.onResult(new Result<HttpResponse>(NetworkHelper.toErrorResponse(error)));

                    // Record the status code when a response arrived.
                    if (error.networkResponse != null) {
                        RequestHelper.getCache().record(request.url, error.networkResponse.statusCode);
                    }
                }
            });
            this.requestInfo = request;
            this.callback = callback;

            setRetryPolicy(RequestHelper.retryPolicy);
        }

        @Override
        protected Response<HttpResponse> parseNetworkResponse(NetworkResponse response) {
            HttpResponse res = new HttpResponse();
            // Only an exact 200 counts as parsed. A 204 reply, for example, still reaches delivery
            // but yields Result.FAILURE.
            res.setStatusCode(response.statusCode)
                    .setParsed(response.statusCode == 200)
                    .setHeaders(response.headers)
                    .setBody(response.data, response.data.length);
            res.logResponse();

            return Response.success(res, HttpHeaderParser.parseCacheHeaders(response));
        }

        @Override
        protected synchronized void deliverResponse(HttpResponse response) {
            // The failure Result still carries the full response, so callers can inspect the
            // status, headers and body of non-200 replies.
            final Result<HttpResponse> result = response.isParsed()
                    ? new Result<>(Result.SUCCESS, response)
                    : new Result<>(Result.FAILURE, response);

            callback.onResult(result);
        }

        @Override
        public Map<String, String> getHeaders() {
            // A copy is returned, so changes to it leave the HttpRequest's header map unchanged.
            return new HashMap<>(requestInfo.getHeaders());
        }

        @Override
        protected Map<String, String> getParams() {
            return requestInfo.getBody();
        }
    }

    public void enqueue(HttpRequest request, Callback<HttpResponse> callback) {
        request.printLog();

        RequestHelper.queue.add(new RawRequest(request, callback));
    }

}
