package cn.m4399.operate.support.network;

import cn.m4399.operate.Callback;

import java.util.HashMap;
import java.util.Map;

import netcore.BaseRequest;
import netcore.NetworkResponse;
import netcore.RequestError;
import netcore.ResponseWrapper;
import model.Result;
import netutil.ResponseUtils;

/**
 * Delivers the raw HttpResponse with no JSON parsing.
 */
public class RawRequestHelper {
    private static class RawRequest extends BaseRequest<HttpResponse> {
        final HttpRequest requestInfo;
        final Callback<HttpResponse> callback;

        RawRequest(final HttpRequest request, final Callback<HttpResponse> callback) {
            super(request.getMethod(), request.getFullUrl(), new ResponseWrapper.ErrorListener() {
                @Override
                public void onErrorResponse(RequestError error) {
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
        protected ResponseWrapper<HttpResponse> parseNetworkResponse(NetworkResponse response) {
            HttpResponse res = new HttpResponse();
            // Parsed is true only for exactly 200. Any other status code that reaches here,
            // including other 2xx codes, is delivered as FAILURE with the response attached.
            res.setStatusCode(response.statusCode)
                    .setParsed(response.statusCode == 200)
                    .setHeaders(response.headers)
                    .setBody(response.data, response.data.length);
            res.logResponse();

            // Parsing always succeeds; success or failure is decided in deliverResponse from
            // isParsed.
            return ResponseWrapper.success(res, ResponseUtils.parseCacheEntry(response));
        }

        @Override
        protected synchronized void deliverResponse(HttpResponse response) {
            final Result<HttpResponse> result = response.isParsed()
                    ? new Result<>(Result.SUCCESS, response)
                    : new Result<>(Result.FAILURE, response);

            callback.onResult(result);
        }

        @Override
        public Map<String, String> getHeaders() {
            // A fresh copy each call keeps requestInfo's headers unchanged.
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
