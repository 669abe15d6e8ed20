/*
 * Four sort choices: none, latest, hot and top view.
 */
package com.tv.rophimm.common;

public enum OrderType {
    NONE,
    LATEST,
    HOT,
    TOP_VIEW
}
