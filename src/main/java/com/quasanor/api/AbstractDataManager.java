package com.quasanor.api;

/**
 * Use this abstract data manager to read in a guide - regardless of what
 * format the data is in.
 */
public abstract class AbstractDataManager implements DataManager {

}
