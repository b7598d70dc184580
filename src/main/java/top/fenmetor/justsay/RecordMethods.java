package top.fenmetor.justsay;

import java.util.Arrays;

/** The hash and text forms of a record's components. */
public final class RecordMethods {
    /**
     * Combines the array hash and the class hash as hash(values) * 31 + hash(class), so equal
     * values in different classes hash differently.
     */
    public static int hashCode(Class type, Object[] values) {
        return (Arrays.hashCode(values) * 31) + type.hashCode();
    }

    /**
     * Builds "Name[a=1, b=2]" from semicolon-separated names. An empty name string yields
     * "Name[]". values needs at least one entry per name.
     */
    public static String toString(Object[] values, Class type, String fieldNames) {
        String[] names = fieldNames.length() == 0 ? new String[0] : fieldNames.split(";");
        StringBuilder sb = new StringBuilder();
        sb.append(type.getSimpleName()).append("[");
        for (int i = 0; i < names.length; i++) {
            sb.append(names[i]).append("=").append(values[i]);
            if (i != names.length - 1) {
                sb.append(", ");
            }
        }
        sb.append("]");
        return sb.toString();
    }
}
