/*
 * Six subtitle kinds named by short codes, with NONE declared first.
 */
package com.tv.rophimm.common;

public enum SubtitleType {
    NONE,
    PD,
    LT,
    TM,
    TMB,
    TMN
}
