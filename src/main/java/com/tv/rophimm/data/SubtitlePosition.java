/*
 * Five vertical subtitle placements, declared from lowest to highest.
 */
package com.tv.rophimm.data;

public enum SubtitlePosition {
    VERY_LOW,
    LOW,
    NORMAL,
    HIGH,
    VERY_HIGH
}
