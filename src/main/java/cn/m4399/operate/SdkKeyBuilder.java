package cn.m4399.operate;

/**
 * Builds the trace text the game box receives with an intent: the game's key followed by each
 * appended place the jump comes from, joined by '-'.
 */
public class SdkKeyBuilder {
    private final StringBuilder key = new StringBuilder(OperateCore.getInstance().getConfig().getGameKey());

    public SdkKeyBuilder appendSuffix(String suffix) {
        key.append('-').append(suffix);
        return this;
    }

    public String build() {
        return key.toString();
    }
}
