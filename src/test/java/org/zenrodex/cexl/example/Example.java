/*
 * Packs chosen nested extension classes into a jar, points a loader at it, then, for each
 * extension class the resolver finds there, creates an instance, prints its JSON and reports
 * whether its declared dependencies are present. The try-with-resources in writeJar finishes and
 * closes the jar before main hands it to the loader. Extra is left out of the jar, so Plugin's
 * check fails while Core has nothing to check.
 */
package org.zenrodex.cexl.example;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.zenrodex.cexl.DependencyNotFulfilledException;
import org.zenrodex.cexl.ExtensionDefinition;
import org.zenrodex.cexl.ExtensionLoader;
import org.zenrodex.cexl.desc.Dependencies;
import org.zenrodex.cexl.util.DependencyResolver;
import org.zenrodex.cexl.util.ExtensionUtils;
import org.jetbrains.annotations.NotNull;

/**
 * A caller's part: ships Core and Plugin, but not Extra, in a jar, then lists the jar's extensions
 * and describes and verifies each. Run it with "mvn -q test-compile exec:exec".
 */
public class Example {

    public static class Core implements ExtensionDefinition {
        public String getName() {
            return "Core";
        }
    }

    public static class Extra implements ExtensionDefinition {
        public String getName() {
            return "Extra";
        }
    }

    /**
     * Needs Extra, which main never writes, so its verification fails naming Extra.
     */
    @Dependencies({Core.class, Extra.class})
    public static class Plugin implements ExtensionDefinition {
        public String getName() {
            return "Plugin";
        }
    }

    public static void main(String[] args) throws Exception {
        final ExtensionLoader<ExtensionDefinition> loader =
                new ExtensionLoader<>(writeJar(new File("target/extensions.jar"), Core.class, Plugin.class));
        final DependencyResolver<ExtensionDefinition> resolver = DependencyResolver.getInstance(loader, 1);
        for (Class<? extends ExtensionDefinition> type : resolver.getModDeclarations(loader.getLoadTargets())) {
            // Each nested class is static with an implicit no-argument constructor, so reflection
            // builds it without an enclosing instance.
            final ExtensionDefinition extension = type.getDeclaredConstructor().newInstance();
            System.out.println(ExtensionUtils.asJSON(extension));
            try {
                resolver.verifyDependenciesOf(extension);
                System.out.println(extension.getName() + ": all dependencies present");
            } catch (DependencyNotFulfilledException exception) {
                // The message already ends with a newline, so print keeps the output
                // single-spaced.
                System.out.print(exception.getMessage());
            }
        }
    }

    /**
     * Writes the classes' own class files into the jar.
     */
    public static @NotNull File writeJar(@NotNull File jar, Class<?> @NotNull ... classes) throws IOException {
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            for (Class<?> type : classes) {
                // Binary names keep the $ of nested classes, so Core becomes
                // org/zenrodex/cexl/example/Example$Core.class, the path its class file is served
                // under.
                final String entry = type.getName().replace('.', '/') + ".class";
                out.putNextEntry(new JarEntry(entry));
                try (InputStream in = type.getResourceAsStream("/" + entry)) {
                    in.transferTo(out);
                }
            }
        }
        return jar;
    }
}
