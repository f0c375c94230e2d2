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
import org.zenrodex.cexl.desc.Dependencies;
import org.zenrodex.cexl.example.Example;

class DependencyResolverTest {

    public static class Core implements ExtensionDefinition {
        public String getName() {
            return "Core";
        }
    }

    public static class Other implements ExtensionDefinition {
        public String getName() {
            return "Other";
        }
    }

    @Dependencies({Core.class, Other.class})
    public static class Addon implements ExtensionDefinition {
        public String getName() {
            return "Addon";
        }
    }

    public static class Indirect extends Core {}

    public static class Plain {}

    @TempDir
    Path dir;

    private DependencyResolver<ExtensionDefinition> resolverOver(Class<?>... classes) throws IOException {
        final File jar = Files.createTempFile(dir, "extensions", ".jar").toFile();
        return DependencyResolver.getInstance(new ExtensionLoader<>(Example.writeJar(jar, classes)), 1);
    }

    @Test
    void listsOnlyTheDirectImplementersInTheJars() throws Exception {
        final DependencyResolver<ExtensionDefinition> resolver =
                resolverOver(Core.class, Addon.class, Indirect.class, Plain.class);
        assertEquals(Set.of(Core.class, Addon.class),
                Set.of(resolver.getModDeclarations(resolver.getLoader().getLoadTargets())));
        final DependencyResolver<ExtensionDefinition> none = resolverOver(Plain.class);
        final UnixOperatingSystemMXBean system = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        final long openFiles = system.getOpenFileDescriptorCount();
        assertEquals(0, none.getModDeclarations(none.getLoader().getLoadTargets()).length);
        assertEquals(openFiles, system.getOpenFileDescriptorCount(), "the scanned jar is left open");
    }

    @Test
    void verifiesTheDeclaredDependencies() throws Exception {
        final Addon addon = new Addon();
        final DependencyResolver<ExtensionDefinition> withoutOther = resolverOver(Core.class, Addon.class);
        withoutOther.verifyDependenciesOf(new Core());
        assertEquals("Missing dependencies for extension " + addon + ":\nOther\n", assertThrows(
                DependencyNotFulfilledException.class, () -> withoutOther.verifyDependenciesOf(addon)).getMessage());
        resolverOver(Core.class, Addon.class, Other.class).verifyDependenciesOf(addon);
        assertThrows(DependencyNotFulfilledException.class,
                () -> DependencyResolver.getInstance(new ExtensionLoader<>(), 1).verifyDependenciesOf(addon));
    }
}
