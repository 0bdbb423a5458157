/*
 * Declares an empty class with no fields or methods.
 */
package com.quasanor.api;

public class PartialGuideManager {

}
