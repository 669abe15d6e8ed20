/*
 * Static factory that returns a new stateless instance on each create call.
 */
package com.tv.rophimm.usecase;

public class CaUseCase {
    public static CaUseCase create() {
        return new CaUseCase();
    }
}
