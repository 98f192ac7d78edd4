/*
 * An insertion-ordered map of named values that is serializable, so a set of parameters travels as
 * one object.
 */
package reutil;

import java.io.Serializable;
import java.util.LinkedHashMap;

/** Named values handed between server and client. */
public class PropertyBag implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * LinkedHashMap keeps insertion order, so check reports the first null value in the order the
     * values were put.
     */
    private final LinkedHashMap<String, Object> values = new LinkedHashMap<>();

    public void put(String name, Object value) {
        values.put(name, value);
    }

    public Object get(String name) {
        return values.get(name);
    }

    /**
     * Throws NullPointerException when the name is absent or its value is null, and
     * ClassCastException when the value is not a Number. A Long outside int range is narrowed.
     */
    public int getInt(String name) {
        return ((Number) values.get(name)).intValue();
    }

    public long getLong(String name) {
        return ((Number) values.get(name)).longValue();
    }

    /** Fails when a value put in the bag is missing. */
    public void check() throws AppException {
        // Only names put with a null value count, so a name that was never put is not noticed.
        for (java.util.Map.Entry<String, Object> e : values.entrySet())
            if (e.getValue() == null)
                throw new AppException("Falta el valor de " + e.getKey());
    }
}
