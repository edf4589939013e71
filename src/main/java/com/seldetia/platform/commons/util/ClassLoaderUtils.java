package com.seldetia.platform.commons.util;

/**
 * Class loader helpers.
 */
public class ClassLoaderUtils {
    /**
     * @return the class's loader, or the system class loader where that is null
     */
    public static ClassLoader getClassLoader(Class<?> clazz) {
        // Classes from the bootstrap loader, such as java.lang.String, return null here.
        ClassLoader loader = clazz.getClassLoader();
        return (loader != null) ? loader : ClassLoader.getSystemClassLoader();
    }
}
