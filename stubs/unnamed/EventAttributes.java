// Stand-in for the analytics SDK's event attributes and their validator (the SDK can't be had
// here).
package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

public final class EventAttributes {
    public static final class Validator {
        /** A null or empty key or value is refused. */
        public boolean isInvalid(Object value, String what) {
            return value == null || value.toString().trim().isEmpty();
        }

        public String normalizeKey(String key) {
            return key.trim();
        }
    }

    public final Validator validator = new Validator();
    private final Map<String, Object> values = new LinkedHashMap<>();

    public void put(String key, Object value) {
        values.put(key, value);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
