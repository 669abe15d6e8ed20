/*
 * Declares a DiskCache class with no fields, constructors or methods.
 */
package com.tv.rophimm.cache;

public class DiskCache {
}
