package com.quasanor.models;

/**
 * has no fields or methods; QuasaNorPlace accepts it but reads nothing from it
 */
public class FaceBookPlace {


}
