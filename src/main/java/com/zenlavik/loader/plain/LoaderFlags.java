/*
 * Holds one flag, enabled, which starts out false.
 */
package com.zenlavik.loader.plain;

public class LoaderFlags {

    public boolean enabled;

    public LoaderFlags() {
        enabled = false;
    }
}
