package cn.m4399.operate;

/**
 * What init loads once the agreement step is over. Nothing is loaded at this point yet.
 */
class InitLoader {

    void load() {
        Logger.debugLong("init loader: nothing to load");
    }
}
