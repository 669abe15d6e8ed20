package com.tv.rophimm.di;

/**
 * Marker interface.
 */
public interface MarkerInterface {
}
