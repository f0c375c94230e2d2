/*
 * Checks that the utility reads the Dependencies annotation and renders an extension as JSON,
 * using nested classes whose names come from getSimpleName.
 */
package org.zenrodex.cexl.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import org.zenrodex.cexl.ExtensionDefinition;
import org.zenrodex.cexl.desc.Dependencies;

class ExtensionUtilsTest {

    public static class Core implements ExtensionDefinition {
        public String getName() {
            return getClass().getSimpleName();
        }
    }

    public static class Other extends Core {}

    /**
     * Addon inherits getName from Core yet reports Addon, because getSimpleName reads the runtime
     * class.
     */
    @Dependencies({Core.class, Other.class})
    public static class Addon extends Core {}

    @Test
    void getDependenciesReadsTheAnnotationInOrder() {
        assertArrayEquals(new Class<?>[] {Core.class, Other.class}, ExtensionUtils.getDependencies(new Addon()));
        // An unannotated class yields null, not an empty array.
        assertNull(ExtensionUtils.getDependencies(new Core()));
    }

    @Test
    void asJSONWritesTheNameAndTheDependencyNames() {
        // Comparing parsed trees ignores whitespace and key order, while the dependency array must
        // match in order; entries are binary names such as ...ExtensionUtilsTest$Core.
        assertEquals(JsonParser.parseString("{\"name\": \"Addon\", \"dependencies\": [\""
                + Core.class.getName() + "\", \"" + Other.class.getName() + "\"]}"),
                JsonParser.parseString(ExtensionUtils.asJSON(new Addon())));
        assertEquals(JsonParser.parseString("{\"name\": \"Core\", \"dependencies\": null}"),
                JsonParser.parseString(ExtensionUtils.asJSON(new Core())));
    }
}
