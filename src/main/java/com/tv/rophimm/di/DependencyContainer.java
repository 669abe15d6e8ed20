/*
 * A class with no members, so instances carry no state or behaviour.
 */
package com.tv.rophimm.di;

public class DependencyContainer {
}
