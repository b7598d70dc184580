package top.fenmetor.justsay;

import java.util.Arrays;

// Desugaring runtime support helpers.
public final /* synthetic */ class RecordMethods {
    /**
     * Combines the array hash and the class hash as hash(values) * 31 + hash(class), so equal
     * values in different classes hash differently.
     */
    public static /* synthetic */ int m(Class cls, Object[] objArr) {
        return (Arrays.hashCode(objArr) * 31) + cls.hashCode();
    }

    /**
     * Builds "Name[a=1, b=2]" from semicolon-separated names. An empty name string yields
     * "Name[]". objArr needs at least one entry per name.
     */
    public static /* synthetic */ String m(Object[] objArr, Class cls, String fieldNames) {
        String[] subArgs = fieldNames.length() == 0 ? new String[0] : fieldNames.split(";");
        StringBuilder sb = new StringBuilder();
        sb.append(cls.getSimpleName()).append("[");
        for (int i = 0; i < subArgs.length; i++) {
            sb.append(subArgs[i]).append("=").append(objArr[i]);
            if (i != subArgs.length - 1) {
                sb.append(", ");
            }
        }
        sb.append("]");
        return sb.toString();
    }
}
