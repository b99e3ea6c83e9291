package gameserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in endpoints for the coupon popups, the VIP notice, the review prompt, the pay config, the
 * screen-capture tips and a billing stand-in. Each answers for the "state" (login) or game its
 * request names and refuses a request without one. Coupons and notices carry the ids the request
 * gives; the VIP notice answers "not VIP" until POST /stub/coupons sets vip_notice=1, and VIP
 * coupons are offered until it sets vip_coupons=0; the platform notice (label sdk_activity_notice) is
 * there only after it sets notice=1, shown once a user (only_first). A state counts as reviewed only after POST
 * /stub/comment with state and done=1; the prompt's delay is "cycle" (seconds, default 2).
 * Billing is not rebuilt: every order is unpaid unless a test's own call to POST /stub/pay-paid
 * names it.
 */
public class CouponEndpoints implements GameServer.Endpoints {
    private final Set<String> reviewed = ConcurrentHashMap.newKeySet();
    private final Set<String> paidOrders = ConcurrentHashMap.newKeySet();
    private final Map<String, Integer> switches = new ConcurrentHashMap<>();

    @Override
    public void register(GameServer.Routes routes) {
        routes.on("m.vendor-api.example", "/openapiv2/gbcoupon-getNew.html", this::newCoupon);
        routes.on("api.example", "/openapiv2/gbcoupon-vipNew.html", this::vipCoupons);
        routes.on("api.example", "/openapiv2/boxVip-notice.html", this::vipNotice);
        routes.on("api.example", "/openapiv2/conf.html", this::payConf);
        routes.on("api.example", "/openapiv2/label-index.html", this::labels);
        routes.on("m.api.example", "/openapiv2/comment-check.html", this::commentCheck);
        routes.on("m.api.example", "/openapiv2/comment.html", this::comment);
        routes.on("pay.vendor.example", "/sdk_pay_notify.php", this::pay);
        routes.on("/stub/coupons", request -> {
            for (String name : new String[]{"vip_notice", "vip_coupons", "cycle", "notice"}) {
                if (request.param(name) != null) {
                    switches.put(name, Integer.parseInt(request.param(name)));
                }
            }
            return ok(new JSONObject(switches));
        });
        routes.on("/stub/comment", request -> {
            String state = request.param("state");
            if ("1".equals(request.param("done"))) {
                reviewed.add(state);
            } else {
                reviewed.remove(state);
            }
            return ok(new JSONObject().put("reviewed", reviewed.contains(state)));
        });
        routes.on("/stub/pay-paid", request -> {
            paidOrders.add(String.valueOf(request.param("order_id")));
            return ok(new JSONObject());
        });
    }

    private static boolean empty(String value) {
        return value == null || value.isEmpty();
    }

    private static GameServer.Reply ok(Object result) throws Exception {
        return GameServer.Reply.json(new JSONObject().put("code", 200).put("message", "ok").put("result", result));
    }

    private static GameServer.Reply refuse(int code, String message) throws Exception {
        return GameServer.Reply.json(new JSONObject().put("code", code).put("message", message));
    }

    private static JSONObject button(String name, String func) throws Exception {
        return new JSONObject().put("name", name).put("func", func).put("url", "");
    }

    /**
     * The coupon of the request's game key and state; its "connects" carries the request's last
     * time and expires an hour later.
     */
    GameServer.Reply newCoupon(GameServer.Request request) throws Exception {
        String state = request.param("state"), key = request.param("game_key");
        if (empty(state) || empty(key)) {
            return refuse(400, "缺少 state 或 game_key");
        }
        JSONObject coupon = new JSONObject()
                .put("id", Math.abs((key + state).hashCode() % 100000))
                .put("quota", 5).put("type", Integer.parseInt(String.valueOf(request.param("type"))))
                .put("name", "<b>" + key + "</b> 优惠券").put("desc", key + " 专用")
                .put("icon_type", 1).put("icon_title", "新")
                .put("config", new JSONObject().put("title", "新优惠券")
                        .put("btn_ok", button("领取", "close_get")).put("btn_x", new JSONObject()));
        long expire = System.currentTimeMillis() / 1000 + 3600;
        return GameServer.Reply.json(new JSONObject().put("code", 200).put("result", coupon)
                .put("connects", new JSONObject().put("last", String.valueOf(request.param("last_time")))
                        .put("cmd", new JSONObject().put("expire", String.valueOf(expire)))));
    }

    GameServer.Reply vipCoupons(GameServer.Request request) throws Exception {
        String state = request.param("state"), key = request.param("game_key");
        if (empty(state) || empty(key)) {
            return refuse(400, "缺少 state 或 game_key");
        }
        if (switches.getOrDefault("vip_coupons", 1) == 0) {
            return refuse(404, "暂无会员优惠券");
        }
        JSONArray coupons = new JSONArray();
        for (int i = 1; i <= 2; i++) {
            coupons.put(new JSONObject().put("id", String.valueOf(i)).put("name", key + " 会员券 " + i)
                    .put("quota", 10 * i).put("desc", "会员专享券 " + i).put("icon_type", 2).put("icon_title", "VIP"));
        }
        return GameServer.Reply.json(new JSONObject().put("code", 200)
                .put("connects", new JSONObject().put("state", state))
                .put("result", new JSONObject().put("coupons", coupons)
                        .put("config", new JSONObject().put("title", "会员优惠券")
                                .put("btn_ok", button("领取", "close_get")).put("btn_x", new JSONObject()))));
    }

    GameServer.Reply vipNotice(GameServer.Request request) throws Exception {
        if (empty(request.param("state"))) {
            return refuse(400, "缺少 state");
        }
        if (switches.getOrDefault("vip_notice", 0) == 0) {
            return refuse(404, "非会员");
        }
        return ok(new JSONObject().put("title", "会员通知").put("tips", "会员提示：" + request.param("state"))
                .put("content", new JSONArray().put("第一行").put("第二行"))
                .put("button", new JSONObject().put("name", "查看").put("url", "https://game.example/vip.html")));
    }

    /**
     * func=pay: the pay config of the game the device param names.
     */
    GameServer.Reply payConf(GameServer.Request request) throws Exception {
        String device = request.param("device");
        String key = empty(device) ? "" : new JSONObject(device).optString("GAME_KEY");
        if (!"pay".equals(request.param("func")) || key.isEmpty()) {
            return refuse(400, "缺少 func=pay 或游戏 key");
        }
        return ok(new JSONObject().put("pay", new JSONObject().put("pay_order_lifetime", 24)
                .put("game_union", "union-" + key).put("currency_name", "金币").put("currency_rate", 10)));
    }

    GameServer.Reply labels(GameServer.Request request) throws Exception {
        if ("sdk_activity_notice".equals(request.param("key"))) {
            if (empty(request.param("state")) || switches.getOrDefault("notice", 0) == 0) {
                return refuse(404, "暂无公告");
            }
            return ok(new JSONObject().put("id", "n1").put("title", "平台公告").put("only_first", 1)
                    .put("content", "你好，" + request.param("state") + "\r\n<a href=\"copy:GIFT\">领取礼包</a>"));
        }
        if (!"sdk_msg_screencap".equals(request.param("key"))) {
            return refuse(404, "没有该标签");
        }
        return ok(new JSONObject().put("video_edit_tips", "剪辑你的精彩片段").put("video_share_tips", "分享给好友")
                .put("video_share_time", 15));
    }

    GameServer.Reply commentCheck(GameServer.Request request) throws Exception {
        String state = request.param("state");
        if (empty(state)) {
            return refuse(400, "缺少 state");
        }
        return GameServer.Reply.json(new JSONObject().put("code", 200).put("result", reviewed.contains(state)));
    }

    GameServer.Reply comment(GameServer.Request request) throws Exception {
        if (empty(request.param("state"))) {
            return refuse(400, "缺少 state");
        }
        JSONArray buttons = new JSONArray().put(button("去游戏盒评价", "game_box"))
                .put(button("不再提醒", "not_prompt")).put(button("稍后再说", "later"));
        return ok(new JSONObject()
                .put("auto", new JSONObject().put("times", 3).put("total_times", 3)
                        .put("cycle", switches.getOrDefault("cycle", 2)).put("content", "觉得游戏好玩吗？")
                        .put("btn_x", new JSONObject()).put("buttons", buttons))
                .put("comment", new JSONObject().put("not_comment", "还没有评价哦")
                        .put("comment_success", "感谢你的评价")));
    }

    /**
     * ac=payconfig: the channels of the union; ac=query: an order's state, unpaid unless a test
     * marked it paid.
     */
    GameServer.Reply pay(GameServer.Request request) throws Exception {
        String ac = String.valueOf(request.param("ac"));
        if ("payconfig".equals(ac)) {
            String union = request.param("game_union");
            if (empty(union)) {
                return refuse(400, "缺少 game_union");
            }
            return ok(new JSONObject().put("perm_num", 1).put("channels",
                    new JSONArray().put(new JSONObject().put("id", union + "-wallet").put("name", "钱包"))));
        }
        if ("query".equals(ac)) {
            String order = request.param("order_id");
            if (empty(order)) {
                return refuse(400, "缺少 order_id");
            }
            return ok(new JSONObject().put("status", paidOrders.contains(order) ? "paid" : "unpaid"));
        }
        return refuse(404, "未知的 ac");
    }
}
