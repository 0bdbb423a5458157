/*
 * Declares an empty public class with no fields or methods.
 */
package com.quasanor.net.nativecalls;

public class NativeArrivalS3Navigator {
}
