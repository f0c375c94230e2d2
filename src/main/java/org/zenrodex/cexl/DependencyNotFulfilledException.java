/*
 * Checked exception that carries only a message about unmet dependencies.
 */
package org.zenrodex.cexl;

public class DependencyNotFulfilledException extends Exception {

    public DependencyNotFulfilledException(String message) {
        super(message);
    }
}
