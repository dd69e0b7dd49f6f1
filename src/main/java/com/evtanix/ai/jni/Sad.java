/*
 * Declares the native calls that open, reset, feed, close and query numbered resources, all
 * implemented in a loaded native library.
 */
package com.evtanix.ai.jni;

public class Sad {
    public native String ResetResource(int Id,String config);
    public native String DecodeData(int Id,byte[] data,int len,int eos);
    public native int CloseResource(int Id);
    public native String GetLibVersion();
    public native int GetMaxResourceNum();
    public native String OpenResource(String resourcePath,String config);
}
