/*
 * Static helpers: map builds an insertion-ordered map from alternating keys and values; valueOf
 * returns the first row with the given custom_property_id and throws when no row has it; number
 * and column parse values as doubles through their string form.
 */
package support;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** Building argument maps and reading the rows that the stores return. */
public final class Rows {

    private Rows() {
    }

    public static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            // An odd argument count throws ArrayIndexOutOfBoundsException at i + 1.
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** The first row of the property. */
    public static Map<String, Object> valueOf(List<Map<String, Object>> rows, String property) {
        return rows.stream().filter(r -> property.equals(r.get("custom_property_id"))).findFirst().orElseThrow();
    }

    public static double number(Object value) {
        return Double.parseDouble(String.valueOf(value));
    }

    /** One column of the rows as numbers (null stays null). */
    public static List<Double> column(List<Map<String, Object>> rows, String name) {
        // The null check comes first because number(null) would try to parse "null" and throw.
        return rows.stream().map(r -> r.get(name) == null ? null : number(r.get(name))).collect(Collectors.toList());
    }
}
