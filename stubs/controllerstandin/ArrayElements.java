// Controller stand-in (stands in for a vCNC and the controllers behind it; not part of the
// driver). This file: elements of array parameters. A model parameter X=[a;b;c] is an array; a
// request for X2 (elements counted from 1) reads its second value, and X2=v writes it.
package controllerstandin;

import java.util.List;

final class ArrayElements
{
    private ArrayElements() { }

    /** The array parameter among have that holds the element a request names, or null. */
    static TextComms.Node holder(List<TextComms.Node> have, TextComms.Node want)
    {
        for (TextComms.Node h : have)
        {
            if (h.name.equals(want.name) && h.index < 0 && h.value != null && h.value.startsWith("[")
                && want.index >= 1 && want.end < 0 && want.index <= values(h.value).length)
                return h;
        }
        return null;
    }

    /** The element's value; with apply, a written value (want's) first replaces it in the array. */
    static String serve(TextComms.Node array, TextComms.Node want, boolean apply)
    {
        String[] values = values(array.value);
        if (want.value != null && apply)
        {
            values[want.index - 1] = want.value;
            array.value = "[" + String.join(";", values) + "]";
        }
        return values[want.index - 1];
    }

    private static String[] values(String array)
    {
        return array.substring(1, array.length() - 1).split(";", -1);
    }
}
