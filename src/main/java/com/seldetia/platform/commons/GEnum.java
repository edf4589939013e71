package com.seldetia.platform.commons;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Provides generalised type-safe enums implementation for use in protocol messages.
 */
public abstract class GEnum implements Serializable {

    private static final long serialVersionUID = 4680127606886883846L;
    // map <class_name, <enum_ordinal or lower-cased enum_name, enum_instance>>
    private static final Map<String, Map<Object, ? extends GEnum>> registry = new ConcurrentHashMap<String, Map<Object, ? extends GEnum>>();
    // map <class_name, <enum_instance>
    private static final Map<String, Set<? extends GEnum>> registryValues = new ConcurrentHashMap<String, Set<? extends GEnum>>();
    private static final Object regLock = new Object();

    protected static final Locale LOCALE_ENGLISH = Locale.ENGLISH;

    private final String name;
    private final Integer ordinal;

    /**
     * Construct a new enum for given name
     *
     * @param ordinal   ordinal.
     * @param name      - the name of the enum item.
     * @param enumClass - the class of enum.
     */
    protected GEnum(int ordinal, String name, Class enumClass) {
        // Runs before any field is set, so a non-GEnum class fails before the instance reaches the
        // registry.
        checkClass(enumClass);
        this.name = name;
        this.ordinal = ordinal;
        // Registers this partly built instance; subclass fields assigned after super() are still
        // unset while it is in the registry.
        registerInstance(enumClass);
    }

    /**
     * Get int representation
     *
     * @return int value
     */
    public int ordinal() {
        return ordinal;
    }

    /**
     * Get name
     *
     * @return name
     */
    public String name() {
        return name;
    }


    /**
     * Get string representation
     *
     * @return string value
     */
    @Override
    public String toString() {
        return name;
    }

    /**
     * Check for equality
     *
     * @param obj object to check with
     * @return true true if is equal
     */
    @Override
    public boolean equals(Object obj) {
        // Equality uses class and ordinal only, so two instances with the same ordinal but
        // different names compare equal.
        return this == obj
                || (obj != null && getClass() == obj.getClass() && this.ordinal.intValue() == ((GEnum) obj).ordinal.intValue());
    }

    /**
     * Gets hash code of the instance
     *
     * @return hash code
     */
    @Override
    public int hashCode() {
        // Equal items share class and ordinal, so this hash stays consistent with equals; name is
        // left out because two names may map to one ordinal.
        return getClass().hashCode() + ordinal * 31;
    }

    /**
     * Compares two enum instances
     *
     * @param e1 first enum to compare
     * @param e2 second enum to compare
     * @return compare result
     * @deprecated as equals method provides same functionality
     */
    @Deprecated
    public boolean equals(GEnum e1, GEnum e2) {
        if (e1 == e2) {
            return true;
        }
        if (e1 == null || e2 == null) {
            return false;
        }
        if (e1.getClass() != e2.getClass()) {
            return false;
        }
        return e1.ordinal.intValue() == e2.ordinal.intValue();
    }

    /**
     * Get all values for the enum class
     *
     * @param enumClass instance of enum class
     * @return all values list
     */
    public static Collection values(Class enumClass) {
        checkClass(enumClass);
        Set<? extends GEnum> classRegistry = getEnumValues(enumClass);
        if (classRegistry == null) {
            // Returns an empty immutable list instead of null when the class has no items.
            return Collections.EMPTY_LIST;
        }
        return classRegistry;
    }


    /**
     * Get enum value from a list by int representation
     *
     * @param <E>       class instance
     * @param enumClass instance of enum class
     * @param ordinal   int representation
     * @return first found enum value
     */
    public static <E extends GEnum> E valueOf(Class<E> enumClass, int ordinal) {
        Map<Object, E> classRegistry = (Map<Object, E>) getEnumMap(enumClass);
        if (classRegistry != null) {
            return classRegistry.get(ordinal);
        }
        return null;
    }

    /**
     * Get enum value from a list by string representation.
     *
     * @param <E>       class instance
     * @param enumClass instance of an enum class
     * @param name      string representation of an item
     * @return first found enum value
     */
    public static <E extends GEnum> E valueOf(Class<E> enumClass, String name) {
        Map<Object, E> enumMap = (Map<Object, E>) getEnumMap(enumClass);

        if (enumMap == null) {
            // Unlike getValue(Class, String), which returns null, this overload throws when the
            // class has no registered items.
            throw new IllegalStateException("no enum map for class :" + enumClass);
        }

        // Lookups are case-insensitive because names are stored lower-cased with an English
        // locale; a null name throws NullPointerException.
        return enumMap.get(name.toLowerCase(LOCALE_ENGLISH));
    }

    /**
     * Get all values for the class
     *
     * @param <E>       class instance
     * @param enumClass enum class instance
     * @return return all enum values by the instance of an enum class
     */
    public static <E extends GEnum> Collection<E> valuesBy(Class<E> enumClass) {
        // May return null when no items are registered, unlike values(Class).
        return getEnumValues(enumClass);
    }

    /**
     * Get enum items count
     *
     * @param enumClass instance of an enum
     * @return current enum size
     */
    public static int enumSize(Class enumClass) {
        checkClass(enumClass);
        Set classRegistry = getEnumValues(enumClass);
        if (classRegistry == null) {
            return 0;
        }
        return classRegistry.size();
    }

    /**
     * Get enum value by its int representation
     *
     * @param enumClass instance of enum class
     * @param ordinal   int representattion
     * @return enum value
     */
    public static GEnum getValue(Class enumClass, Integer ordinal) {
        checkClass(enumClass);
        return valueOf(enumClass, ordinal.intValue());
    }

    /**
     * Get enum value by its int representation
     *
     * @param enumClass instance of enum class
     * @param ordinal   int representation
     * @return enum value
     */
    public static GEnum getValue(Class enumClass, int ordinal) {
        checkClass(enumClass);
        return valueOf(enumClass, ordinal);
    }

    /**
     * Get enum value by its string representation
     *
     * @param enumClass instance of enum class
     * @param name      name of the enum item
     * @return enum value
     */
    public static GEnum getValue(Class enumClass, String name) {
        checkClass(enumClass);
        Map<Object, ? extends GEnum> classRegistry = getEnumMap(enumClass);
        if (classRegistry != null) {
            return classRegistry.get(name.toLowerCase(LOCALE_ENGLISH));
        }
        return null;
    }

    /**
     * Get enum value as int
     *
     * @return int value
     */
    public Integer asInteger() {
        return ordinal;
    }

    /**
     * Get map of the enum information
     * @param enumClass items class
     * @param <E> enum type
     * @return map of ordinals and lower-cased names to enum items, or null if none are registered
     */
    protected static <E extends GEnum> Map<Object, E> getEnumMap(Class<E> enumClass) {
        // Double-checked lookup: if nothing is registered yet, reading the class's public static
        // fields forces its initializer to run and register its items, then the map is read again.
        Map<Object, E> enumValues = (Map<Object, E>) registry.get(enumClass.getName());
        if (enumValues == null) {
            synchronized (regLock) {
                enumValues = (Map<Object, E>) registry.get(enumClass.getName());
                if (enumValues == null) {
                    // Still null afterwards when the class declares no public static items;
                    // callers must handle null.
                    touchClass(enumClass);
                    enumValues = (Map<Object, E>) registry.get(enumClass.getName());
                }
            }
        }
        return enumValues;
    }

    /**
     * Get enum items collection
     *
     * @param enumClass enum class instance
     * @param <E>       enum type
     * @return set of enum items, or null if none are registered
     */
    protected static <E extends GEnum> Set<E> getEnumValues(Class<E> enumClass) {
        Set<E> enumValues = (Set<E>) registryValues.get(enumClass.getName());
        if (enumValues == null) {
            synchronized (regLock) {
                enumValues = (Set<E>) registryValues.get(enumClass.getName());
                if (enumValues == null) {
                    touchClass(enumClass);
                    enumValues = (Set<E>) registryValues.get(enumClass.getName());
                }
            }
        }
        return enumValues;
    }

    /**
     * Verify that desired class is instance of a GEnum
     *
     * @param enumClass items class
     */
    private static void checkClass(Class enumClass) {
        if (enumClass == null) {
            throw new NullPointerException("enumClass can't be null");
        }
        if (!GEnum.class.isAssignableFrom(enumClass)) {
            throw new IllegalArgumentException("GEnum subclass expected");
        }
    }

    /**
     * Touch enum class by reading its public static fields, so that its items get registered
     *
     * @param enumClass enum class instance
     * @param <E>       enum type
     */
    private static <E extends GEnum> void touchClass(Class<E> enumClass) {
        try {
            // Only public fields are read, so items held in non-public static fields are not
            // registered by this path.
            Field[] fields = enumClass.getFields();
            if ((fields != null) && (fields.length > 0)) {
                for (int i = 0; i < fields.length; i++) {
                    Field field = fields[i];
                    if (Modifier.isStatic(field.getModifiers())) {
                        // Reading a static field triggers class initialization; the returned value
                        // itself is not needed.
                        field.get(null);
                    }
                }
            }
        } catch (IllegalAccessException e) {
            // DoNothing.
        }
    }

    /**
     * GEnum initialization routine. GEnum register itself in the global registry by its class name.
     */
    private void registerInstance(Class<? extends GEnum> enumClass) {
        String className = enumClass.getName();

        Map classRegistry = registry.get(className); // map <ordinal or name, instance> for concrete enum class
        if (classRegistry == null) {
            // The check-then-put here is not atomic; registration relies on items being created in
            // the enum class static initializer, which the JVM runs once under its class-init
            // lock.
            classRegistry = new ConcurrentHashMap();
            registry.put(className, classRegistry);
        }

        String valueName = name.toLowerCase(LOCALE_ENGLISH);
        // Names are compared lower-cased, so "Foo" and "FOO" in one enum class are rejected as
        // duplicates.
        if (classRegistry.containsKey(valueName)) {
            throw new IllegalArgumentException(enumClass.getSimpleName() +
                    " value name duplication." +
                    " The name \"" + valueName + "\" has been registered already.");
        }

        // Ordinals are not checked for duplicates: a second item with the same ordinal replaces
        // the first in ordinal lookups, while both stay in the values set.
        classRegistry.put(ordinal, this);
        classRegistry.put(valueName, this);

        Set classRegistryVal = registryValues.get(className);
        if (classRegistryVal == null) {
            classRegistryVal = new CopyOnWriteArraySet();
            registryValues.put(className, classRegistryVal);
        }
        classRegistryVal.add(this);
    }

    /**
     * To handle object resolving
     *
     * @return resolved object
     * @throws ObjectStreamException
     */
    protected Object readResolve() throws ObjectStreamException {
        // Maps a deserialized copy back to the registered instance with the same ordinal, so
        // identity comparison keeps working; if none is registered the copy itself is kept.
        GEnum existing = getValue(this.getClass(), ordinal);
        if (existing != null) {
            return existing;
        }
        return this;
    }

}
