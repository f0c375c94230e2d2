/*
 * Lists the extension classes a type needs; runtime retention lets reflection read it, and
 * subclasses do not inherit it.
 */
package org.zenrodex.cexl.desc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.zenrodex.cexl.ExtensionDefinition;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Dependencies {

    Class<? extends ExtensionDefinition>[] value();
}
