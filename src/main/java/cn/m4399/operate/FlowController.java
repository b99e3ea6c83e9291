package cn.m4399.operate;

import androidx.annotation.Nullable;

/**
 * A step's outcome: a code and an optional text.
 */
public interface FlowController {
    void onResult(int code, @Nullable String extra);
}
