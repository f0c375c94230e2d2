/*
 * Contract for an extension: each implementation supplies its own name.
 */
package org.zenrodex.cexl;

public interface ExtensionDefinition {

    String getName();
}
