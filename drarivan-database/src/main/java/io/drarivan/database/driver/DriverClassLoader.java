package io.drarivan.database.driver;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * The class loader holding one set of driver jars open.
 *
 * <p>Classes are looked up in the parent first, so the JDBC API and anything the application bundles
 * are shared with the driver. {@link #close()} releases the jar files; {@link DriverLoader} closes
 * the loader when the jar set is invalidated or the application stops.
 */
final class DriverClassLoader extends URLClassLoader {

    static {
        registerAsParallelCapable();
    }

    /**
     * @param name   a name for diagnostics, such as {@code driver:h2.jar}
     * @param urls   the driver jars
     * @param parent the application's class loader
     */
    DriverClassLoader(String name, URL[] urls, ClassLoader parent) {
        super(name, urls, parent);
    }

    @Override
    public String toString() {
        return getName();
    }
}
