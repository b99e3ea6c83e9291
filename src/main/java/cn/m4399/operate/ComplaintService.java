package cn.m4399.operate;

import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.support.network.HttpRequest;

import java.util.Map;

/**
 * The user's complaint and feedback messages. The user center asks for the latest one on its
 * first full load and shows the message red dot while that one is unread.
 */
public class ComplaintService {

    /**
     * Posts the device params and the user's state; the callback gets the reply, whose "result"
     * carries the latest message ({@code id}, ...).
     */
    public void fetchComplaintInfo(Callback<ApiResponse> callback) {
        Map<String, String> params = DeviceManager.getInstance().getParamsMap();
        params.put("state", DeviceManager.getInstance().getUser().state);
        HttpRequest.post()
                .url("https://api.example/openapiv2/complaint-latest.html")
                .addBodyParams(params)
                .sendAs(ApiResponse.class, callback);
    }
}
