package cn.m4399.operate;

import cn.m4399.operate.support.network.HttpRequest;

import model.Result;

import org.json.JSONObject;

/**
 * Asks the pay server ("?ac=query" on the pay API) about each unfinished order of the current
 * user. A paid order leaves the history and finishes the payment in PayStatusManager; an unpaid
 * one stays until the history's lifetime drops it.
 */
class PayHandler {

    void checkOrders() {
        final Orders.OrderHistory history = PayStatusManager.getInstance().getOrderHistory();
        if (history == null) {
            return;
        }
        for (final PendingOrder order : history.pending()) {
            HttpRequest.post().url(PayApi.payNotifyUrl + "?ac=query")
                    .addBodyParam("uid", history.uid)
                    .addBodyParam("order_id", order.orderId)
                    .sendAs(OrderState.class, new Callback<OrderState>() {
                        @Override
                        public void onResult(Result<OrderState> result) {
                            if (result.isSuccess() && result.getData().paid) {
                                history.remove(order);
                                PayStatusManager.getInstance().finishOrder(new PayStatus(PayStatus.SUCCESS));
                            }
                        }
                    });
        }
    }

    /**
     * The pay server's answer about one order: code 200 and result.status "paid" when it is paid.
     */
    public static class OrderState implements ResponseParser {
        boolean paid;

        @Override
        public boolean isSuccess(int code, JSONObject object) {
            return object != null && object.optInt("code") == 200 && object.has("result");
        }

        @Override
        public void parse(JSONObject result) {
            paid = "paid".equals(result.optString("status"));
        }
    }
}
