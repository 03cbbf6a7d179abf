/*
 * Declares native methods backed by a shared library that is loaded when the class initialises;
 * every method except the no-argument getCPPInstance takes a long as its first argument, and no
 * Java logic runs around the calls.
 */
package com.jalravik.morphosmart.sdk;

class MorphoFieldDescriptorNative {
    //Morpho CPPLib - field descriptor global init method.
    public native long getCPPInstance();
    public native long getCPPInstance(long obj);
    public native long deleteInstance(long obj);
    public native int getNBField(long obj);
    public native int getField(long obj, int index, T_MORPHO_FIELD_ATTRIBUTE att, int maxFilesize, String data);
    public native int putField(long obj, Object objM, int fieldId, String fileName);
    static {
        System.loadLibrary("NativeMorphoSmartSDK_6.6.6.0-3.1");
    }

    public MorphoFieldDescriptorNative() {
    }
}
