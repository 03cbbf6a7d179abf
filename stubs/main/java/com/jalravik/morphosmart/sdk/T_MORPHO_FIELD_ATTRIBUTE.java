package com.jalravik.morphosmart.sdk;

/**
 * Stand-in for the Morpho SDK's field attribute type, which only the native declarations of
 * MorphoFieldDescriptorNative name; nothing reachable uses it.
 */
public class T_MORPHO_FIELD_ATTRIBUTE {
}
