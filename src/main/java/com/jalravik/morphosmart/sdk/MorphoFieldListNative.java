/*
 * Declares native methods from the same shared library, loaded at class initialisation; all but
 * the no-argument getCPPInstance take a long first argument, with no Java logic around the calls.
 */
package com.jalravik.morphosmart.sdk;

class MorphoFieldListNative {
    //Morpho CPPLib - content list global init method.
    public native long getCPPInstance();
    public native long getCPPInstance(long obj);
    public native long deleteInstance(long obj);
    public native int PutField(long obj, int index, int filesize, String data);
    public native int GetField(long obj, int index, int maxFilesize, String data);
    static {
        System.loadLibrary("NativeMorphoSmartSDK_6.6.6.0-3.1");
    }

    public MorphoFieldListNative() {
    }
}
