/*
 * Exercises the resolver against real jars written by Example.writeJar into a JUnit temporary
 * directory. One test checks which classes are reported as extension declarations and that a scan
 * leaves the process's open file descriptor count unchanged. The other checks that verification
 * passes when every class named in Dependencies is in the scanned jars, and otherwise fails naming
 * the missing class.
 */
package org.zenrodex.cexl.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import com.sun.management.UnixOperatingSystemMXBean;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import org.zenrodex.cexl.DependencyNotFulfilledException;
import org.zenrodex.cexl.ExtensionDefinition;
import org.zenrodex.cexl.ExtensionLoader;
import org.zenrodex.cexl.example.Example;
import org.zenrodex.cexl.example.Example.Core;
import org.zenrodex.cexl.example.Example.Extra;
import org.zenrodex.cexl.example.Example.Plugin;

class DependencyResolverTest {

    /**
     * Implements the interface only through its superclass, and the first test expects it left
     * out.
     */
    public static class Indirect extends Core {}

    /**
     * Not an extension, so a jar holding only Plain yields an empty result.
     */
    public static class Plain {}

    @TempDir
    Path dir;

    private DependencyResolver<ExtensionDefinition> resolverOver(Class<?>... classes) throws IOException {
        // A fresh temp file per call lets one test build several resolvers over different jar
        // contents.
        final File jar = Files.createTempFile(dir, "extensions", ".jar").toFile();
        return DependencyResolver.getInstance(new ExtensionLoader<>(Example.writeJar(jar, classes)), 1);
    }

    @Test
    void listsOnlyTheDirectImplementersInTheJars() throws Exception {
        final DependencyResolver<ExtensionDefinition> resolver =
                resolverOver(Core.class, Plugin.class, Indirect.class, Plain.class);
        assertEquals(Set.of(Core.class, Plugin.class),
                Set.of(resolver.getModDeclarations(resolver.getLoader().getLoadTargets())));
        final DependencyResolver<ExtensionDefinition> none = resolverOver(Plain.class);
        // The cast succeeds only where the platform bean is the Unix variant, so this test needs
        // such a system.
        final UnixOperatingSystemMXBean system = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        // Taken after the jar is written and the resolver built, so only the scan is measured.
        final long openFiles = system.getOpenFileDescriptorCount();
        assertEquals(0, none.getModDeclarations(none.getLoader().getLoadTargets()).length);
        assertEquals(openFiles, system.getOpenFileDescriptorCount(), "the scanned jar is left open");
    }

    @Test
    void verifiesTheDeclaredDependencies() throws Exception {
        final Plugin plugin = new Plugin();
        final DependencyResolver<ExtensionDefinition> withoutExtra = resolverOver(Core.class, Plugin.class);
        withoutExtra.verifyDependenciesOf(new Core());
        // Expected text is the plugin's default toString, then Extra on its own newline-terminated
        // line.
        assertEquals("Missing dependencies for extension " + plugin + ":\nExtra\n", assertThrows(
                DependencyNotFulfilledException.class, () -> withoutExtra.verifyDependenciesOf(plugin)).getMessage());
        resolverOver(Core.class, Plugin.class, Extra.class).verifyDependenciesOf(plugin);
        // A loader with no load targets finds nothing, so Plugin's dependencies cannot be met.
        assertThrows(DependencyNotFulfilledException.class,
                () -> DependencyResolver.getInstance(new ExtensionLoader<>(), 1).verifyDependenciesOf(plugin));
    }
}
