/*
 * Empty class; instances carry no state and expose no methods.
 */
package com.tv.rophimm.usecase;

public class AppUseCase {
}
