/*
 * Turns an extension into pretty-printed JSON holding its name and the classes listed in its
 * Dependencies annotation; getDependencies reads that list and is also used by the dependency
 * check.
 */
package org.zenrodex.cexl.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

import org.zenrodex.cexl.ExtensionDefinition;
import org.zenrodex.cexl.desc.Dependencies;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ExtensionUtils {

    /**
     * serializeNulls keeps "dependencies": null in the output for extensions without the
     * annotation. A dependency is written as its class's binary name.
     */
    private static final Gson gson = new GsonBuilder().setPrettyPrinting().serializeNulls()
            .registerTypeAdapter(Class.class, (JsonSerializer<Class<?>>) (type, typeOfSrc, context) ->
                    new JsonPrimitive(type.getName()))
            .create();

    private ExtensionUtils() {}

    @SuppressWarnings("unchecked")
    public static <M extends ExtensionDefinition> @Nullable Class<M> @Nullable[] getDependencies(@NotNull M m) {
        try {
            final Class<? extends ExtensionDefinition> type = m.getClass();
            // getAnnotation returns null when the class lacks the annotation; the next line then
            // throws NullPointerException, which is caught below to give a null result.
            final Dependencies annotation = type.getAnnotation(Dependencies.class);
            return (Class<M>[]) annotation.value();
        } catch (NullPointerException nullPointerException) {
            return null;
        }
    }

    public static <M extends ExtensionDefinition> @NotNull String asJSON(M m) {
        // Passing the wrapper class makes Gson write its two fields, for example {"name": "X",
        // "dependencies": ["org.a.B"]}.
        return gson.toJson(new ModJSONWrapper<>(m, getDependencies(m)), ModJSONWrapper.class);
    }

    private static class ModJSONWrapper<M extends ExtensionDefinition> {

        private final String name;
        private final @Nullable Class<M> @Nullable[] dependencies;

        public ModJSONWrapper(@NotNull M m, @Nullable Class<M> @Nullable[] dependencies) {
            // The name is read once here, when the wrapper is built, so the JSON holds its value
            // at that moment.
            this.name = m.getName();
            this.dependencies = dependencies;
        }

        public String getName() {
            return name;
        }

        public @Nullable Class<M> @Nullable[] getDependencies() {
            return dependencies;
        }
    }
}
