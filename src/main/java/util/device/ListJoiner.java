/*
 * Inserts generated separators between the elements of a list, with none before the first or after
 * the last element.
 */
package util.device;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;

public abstract class ListJoiner {
    public static final List intersperse(List list, Function1 genSeparator) {
        Intrinsics.checkNotNullParameter(list, "<this>");
        Intrinsics.checkNotNullParameter(genSeparator, "genSeparator");
        // An empty list comes back as the same instance, not a copy.
        if (list.isEmpty()) {
            return list;
        }
        // n items need n-1 separators, so the list gets 2n-1 slots. For a, b, c the result is a,
        // sep(0), b, sep(1), c, where each separator is built from the index of the item before
        // it.
        ArrayList result = new ArrayList((list.size() + list.size()) - 1);
        Iterator it = list.iterator();
        int index = 0;
        while (it.hasNext()) {
            Object item = it.next();
            result.add(item);
            if (index < list.size() - 1) {
                result.add(genSeparator.invoke(Integer.valueOf(index)));
            }
            index++;
        }
        return result;
    }
}
