/*
 * Turns a map entry whose key is a DumpKey into one dump line: two spaces, the name, " = ", then
 * the value. Byte array values are listed element by element. Other values go through
 * String.valueOf, so a null value prints as null.
 */
package debug.dump;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import java.util.Map;

public final class MapEntryFormatter extends Lambda<Object> implements Function1<Object, Object> {
    public static final MapEntryFormatter INSTANCE = new MapEntryFormatter(1);

    public MapEntryFormatter(int arity) {
        super(arity);
    }

    @Override
    public final Object invoke(Object obj) {
        Map.Entry entry = (Map.Entry) obj;
        Intrinsics.checkNotNullParameter(entry, "entry");
        Object value = entry.getValue();
        String valueText;
        if (value instanceof byte[]) {
            // byte arrays are shown as "[b1, b2, ...]"
            StringBuilder builder = new StringBuilder();
            builder.append("[");
            int count = 0;
            for (byte b : (byte[]) value) {
                // count marks the first element so separators go only between elements. For
                // example, bytes 1 and -2 give [1, -2], and an empty array gives [].
                if (++count > 1) {
                    builder.append(", ");
                }
                builder.append(String.valueOf(b));
            }
            builder.append("]");
            valueText = builder.toString();
        } else {
            valueText = String.valueOf(entry.getValue());
        }
        return "  " + ((DumpKey) entry.getKey()).name + " = " + valueText;
    }
}
