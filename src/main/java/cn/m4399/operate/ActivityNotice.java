/*
 * Holds one notice entry, adding the notice-specific fields to what the base class parses.
 */
package cn.m4399.operate;

import org.json.JSONObject;

public class ActivityNotice extends JsonEntity {
    public String id;
    public String title, content;

    /**
     * 是否只允许第一次的用户查看该公告
     */
    public boolean onlyFirst;
    /**
     * 所用的跳转方法
     */
    public String funcName;
    /**
     * 小提示
     */
    public String tips;
    /**
     * 类型
     */
    public int type;
    /**
     * 排序
     */
    public int sort;

    @Override
    void parse(JSONObject json) {
        super.parse(json);
        // Only the integer 1 counts as true; 0, 2 or a missing key give false.
        onlyFirst = json.optInt("only_first", 0) == 1;
        id = json.optString("id");
        content = json.optString("content");
        funcName = json.optString("funcname");
        tips = json.optString("tips");
        title = json.optString("title");
        // A missing sort or type defaults to 0.
        sort = json.optInt("sort", 0);
        type = json.optInt("type", 0);
    }
}
