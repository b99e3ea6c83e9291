/*
 * Stand-in for the SDK's native library (libm4399OperateSDKNative.so). The SDK only loads it at
 * init (SdkInitFlow.loadNativeLibrary) and calls nothing in it, so this library exports one
 * plain symbol. The build compiles it with gcc for the machine it runs on, into a shared object
 * that the JVM's System.loadLibrary finds through -Djava.library.path.
 */
int m4399_operate_sdk_native_loaded(void)
{
    return 1;
}
