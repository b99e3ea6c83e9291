/*
 * Sends one fire-and-forget statistics GET per call, tagging the given mark with time, SDK
 * version, project, game key, device id and platform; the response is not read.
 */
package cn.m4399.operate;

import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.support.network.HttpRequest;

public class StatisticsReporter {
    public static void report(String mark) {
        // The timestamp is taken at call time, so two reports of the same mark still differ, and a
        // failed request is not reported back to the caller.
        HttpRequest.get()
                .url("https://sdk-tj.img.example/c.jpg")
                .addParam(
                        "time",
                        String.valueOf(System.currentTimeMillis()))
                .addParam(
                        "sdk_version",
                        DeviceManager.getSdkVersion())
                .addParam(
                        "project",
                        "dujia")
                .addParam(
                        "game_key",
                        OperateCore.getInstance().getConfig().getGameKey())
                .addParam(
                        "mark",
                        mark)
                .addParam(
                        "udid",
                        DeviceManager.getInstance().getUdid())
                .addParam("platform", "android")
                .sendIgnoreResult();
    }
}
