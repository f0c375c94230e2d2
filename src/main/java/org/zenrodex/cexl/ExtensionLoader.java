/*
 * Holds the jar files or directories to scan, and hands back the very array passed to the
 * constructor, not a copy.
 */
package org.zenrodex.cexl;

import java.io.File;

import org.jetbrains.annotations.NotNull;

public class ExtensionLoader<M extends ExtensionDefinition> {

    private final File[] loadTargets;

    public ExtensionLoader(File @NotNull ... loadTargets) {
        this.loadTargets = loadTargets;
    }

    public File @NotNull [] getLoadTargets() {
        return loadTargets;
    }
}
