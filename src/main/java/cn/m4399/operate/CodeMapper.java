/*
 * Translates a result code: 103000 becomes 0, 200020 becomes 80200, 0 becomes failedCode, and any
 * other code passes through unchanged.
 */
package cn.m4399.operate;

class CodeMapper {
    static int mapCode(int code, int failedCode) {
        if (code == 103000) {
            code = 0;
        } else if (code == 200020) {
            code = 80200;
        } else if (code == 0) {
            code = failedCode;
        }

        return code;
    }
}
