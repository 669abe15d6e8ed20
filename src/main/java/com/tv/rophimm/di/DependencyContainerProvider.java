/*
 * Hands out a container typed as Object, so callers must cast it before use.
 */
package com.tv.rophimm.di;

public interface DependencyContainerProvider {
    public Object getContainer();
}
