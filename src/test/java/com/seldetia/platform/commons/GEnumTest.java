/*
 * Checks GEnum lookups on two small subclasses: case-insensitive names, ordinals, sizes and value
 * lists, lookups on a class no code has touched yet, rejection of a duplicate name, and Java
 * deserialization handing back the registered instance.
 */
package com.seldetia.platform.commons;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import static org.junit.jupiter.api.Assertions.*;

class GEnumTest {

    public static final class Color extends GEnum {
        public static final Color RED = new Color(1, "Red");
        public static final Color GREEN = new Color(2, "Green");

        private Color(int ordinal, String name) {
            super(ordinal, name, Color.class);
        }
    }

    /** Never touched before the lookups, so they must initialize it themselves. */
    public static final class Shape extends GEnum {
        public static final Shape CIRCLE = new Shape(7, "Circle");

        private Shape(int ordinal, String name) {
            super(ordinal, name, Shape.class);
        }
    }

    @Test
    void findsItemsByNameInAnyCaseAndByOrdinal() {
        // Mixed-case "gREEN" still finds GREEN, while an unknown name gives null rather than an
        // exception.
        assertSame(Color.GREEN, GEnum.valueOf(Color.class, "gREEN"));
        assertSame(Color.RED, GEnum.valueOf(Color.class, 1));
        assertNull(GEnum.valueOf(Color.class, "blue"));
        assertEquals(2, GEnum.enumSize(Color.class));
        assertTrue(GEnum.values(Color.class).containsAll(java.util.List.of(Color.RED, Color.GREEN)));
    }

    @Test
    void lookupOfAnUntouchedClassRegistersItsItems() {
        // The upper-case "CIRCLE" finds the item named "Circle", and ordinal 7 finds the same
        // item.
        assertEquals("Circle", GEnum.getValue(Shape.class, "CIRCLE").name());
        assertEquals(7, GEnum.getValue(Shape.class, 7).ordinal());
    }

    @Test
    void refusesASecondItemWithTheSameName() {
        // Touching RED first makes sure the class and its "Red" item are registered before the
        // clash; "RED" differs from it only in case.
        assertNotNull(Color.RED);
        assertThrows(IllegalArgumentException.class, () -> new Color(3, "RED"));
    }

    @Test
    void deserializedItemIsTheRegisteredOne() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(Color.GREEN);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            // assertSame, not assertEquals: the object read back must be the very same registered
            // item.
            assertSame(Color.GREEN, in.readObject());
        }
    }
}
