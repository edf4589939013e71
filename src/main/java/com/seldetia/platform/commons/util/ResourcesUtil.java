/*
 * Opens classpath resources through a class loader that ClassLoaderUtils picks for a class, or
 * through a given loader.
 */
package com.seldetia.platform.commons.util;

import java.io.InputStream;

/**
 * Utility methods for resources access.
 * @deprecated
 *
 */
@Deprecated
public class ResourcesUtil {

    public static InputStream getResourceAsStream(String fileref, Class<?> clazz) {
        ClassLoader classLoader = ClassLoaderUtils.getClassLoader(clazz);
        return classLoader.getResourceAsStream(fileref);
    }

    public static InputStream getResourceAsStream(String fileref, ClassLoader clazzLoader) {
        return clazzLoader.getResourceAsStream(fileref);
    }
}
