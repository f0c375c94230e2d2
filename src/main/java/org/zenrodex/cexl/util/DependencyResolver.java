/*
 * Checks that the dependencies an extension declares are among the extension classes found in the
 * loader's jar files. verifyDependenciesOf gets the declared dependencies from ExtensionUtils and
 * the found classes from getModDeclarations. getModDeclarations reads each jar's bytecode without
 * loading it, then loads only the matching classes through a class loader made for that jar. Each
 * dependency not found is named by calling getName on a fresh instance of it, and all missing
 * names are reported together in one exception.
 */
package org.zenrodex.cexl.util;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import net.bytebuddy.dynamic.ClassFileLocator;
import net.bytebuddy.jar.asm.ClassReader;
import net.bytebuddy.utility.OpenedClassReader;

import org.zenrodex.cexl.DependencyNotFulfilledException;
import org.zenrodex.cexl.ExtensionDefinition;
import org.zenrodex.cexl.ExtensionLoader;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

public class DependencyResolver<M extends ExtensionDefinition> {

    private final ExtensionLoader<M> loader;

    private DependencyResolver(ExtensionLoader<M> loader) {
        this.loader = loader;
    }

    @Contract(value = "_, _ -> new", pure = true)
    public static @NotNull <T extends ExtensionDefinition> DependencyResolver<T> getInstance(@NotNull ExtensionLoader<T> loader, int version) {
        return new DependencyResolver<>(loader);
    }

    public void verifyDependenciesOf(@NotNull M extension) throws DependencyNotFulfilledException, IOException, ClassNotFoundException {
        final StringBuilder missingDependencies = new StringBuilder(
                "Missing dependencies for extension " + extension + ":\n"
        );
        // The declaration scan is redone on each call; nothing is cached between verifications.
        final Class<? extends M>[] declarations = getModDeclarations(loader.getLoadTargets());
        final Class<? extends M>[] dependencies = ExtensionUtils.getDependencies(extension);
        boolean missing = false;
        // A null array means the extension has no Dependencies annotation, so it passes with no
        // check.
        if (dependencies != null) {
            for (Class<? extends M> dependency : dependencies) {
                if (!Arrays.stream(declarations).toList().contains(dependency)) {
                    // The flag only decides whether to throw; the message keeps collecting every
                    // missing name, one per line.
                    if (!missing) missing = true;
                    missingDependencies.append(
                            getModNameReflectively(
                                    dependency
                            )
                    ).append('\n');
                }
            }
        }
        // Thrown once after the whole list is checked, so the message names all missing
        // dependencies, not only the first.
        if (missing) throw new DependencyNotFulfilledException(missingDependencies.toString());
    }

    private String getModNameReflectively(@NotNull Class<? extends M> m) {
        //Looks up the declared 'getName' method and invokes it on an instance of m made with its
        //no-arg constructor; any failure is rethrown unchanged.
        try {
            return (String) m.getDeclaredMethod("getName").invoke(m.getDeclaredConstructor().newInstance());
        } catch (Throwable e) {
            // sneakyThrow lets checked reflection exceptions, such as NoSuchMethodException, leave
            // a method that declares none.
            throw sneakyThrow(e);
        }
    }

    /**
     * Only classes that directly implement ExtensionDefinition are picked up; ones that get it
     * through a superclass or superinterface are not.
     */
    @Contract(pure = true)
    public Class<? extends M>[] getModDeclarations(File @NotNull ... files) throws IOException, ClassNotFoundException {
        final ArrayList<Class<? extends M>> list = new ArrayList<>();

        for (File file : files) {
            JarFile jar = new JarFile(file);
            // Both sets are per jar: the URL set holds at most this jar's URL, and it stays empty
            // when no class matches.
            HashSet<URL> urlsToLoad = new HashSet<>();
            HashSet<String> classesToLoad = new HashSet<>();

            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                JarEntry jarEntry = entries.nextElement();
                if (!jarEntry.isDirectory() && jarEntry.getName().endsWith(".class")) {
                    // Strips the six-character ".class" suffix and turns path separators into
                    // dots, so "org/a/B.class" becomes "org.a.B".
                    String className = jarEntry.getName().substring(0, jarEntry.getName().length() - 6);
                    String binaryName = className.replace('/', '.');

                    final ClassFileLocator classFileLocator = new ClassFileLocator.ForJarFile(jar);
                    final ClassFileLocator.Resolution resolution = classFileLocator.locate(binaryName);
                    final byte[] bytecode = resolution.resolve();

                    ClassReader classReader = OpenedClassReader.of(bytecode);
                    //The string passed in is obtained from the implemented interface's corresponding ConstantPool entry.
                    if (Arrays.stream(classReader.getInterfaces()).toList().contains("org/zenrodex/cexl/ExtensionDefinition")) {
                        urlsToLoad.add(file.toURI().toURL());
                        classesToLoad.add(binaryName);
                    }
                }
            }
            jar.close();

            // Loading waits until the scan is done, so only matching classes are loaded, all
            // through one loader for this jar.
            URLClassLoader classLoader = URLClassLoader.newInstance(urlsToLoad.toArray(URL[]::new));

            for (String className : classesToLoad) {
                list.add((Class<? extends M>) classLoader.loadClass(className));
            }
            // The loader is closed per jar once its matches are loaded; the Class objects already
            // added to the list are kept.
            classLoader.close();
        }

        return list.toArray(Class[]::new);
    }

    protected ExtensionLoader<M> getLoader() {
        return loader;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
