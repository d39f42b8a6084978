// Controller stand-in (stands in for a vCNC and the controllers behind it; not part of the
// driver). This file: the clock write to a device's time module T, in text comms:
// T(H=hour,N=minute,D=day,M=month,Y=year[,C=second][,W=day of week][,U=UTC offset in minutes]),
// with the PIN in front. The device keeps the time it is given in its T module; a clock parameter
// its model line lacks (C, W, U) is added by the first write that the PIN lets through. A value out
// of its range is refused.
package controllerstandin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class TimeComms
{
    private TimeComms() { }

    /** The clock parameters and their ranges. */
    private static final Map<String, int[]> RANGES = Map.of("H", new int[] { 0, 23 }, "N", new int[] { 0, 59 },
        "D", new int[] { 1, 31 }, "M", new int[] { 1, 12 }, "Y", new int[] { 0, 99 }, "C", new int[] { 0, 59 },
        "W", new int[] { 1, 7 }, "U", new int[] { -840, 840 });

    /** The T element of a datafield (after its PIN) that writes the clock, or null for any other request. */
    private static TextComms.Node clockWrite(String datafield)
    {
        String body = datafield.startsWith("\u001E") ? datafield.substring(datafield.indexOf('\\') + 1) : datafield;
        if (!body.startsWith("T("))
            return null;
        List<TextComms.Node> request = TextComms.parse(body);
        TextComms.Node t = request.get(0);
        boolean write = request.size() == 1 && t.index < 0 && !t.children.isEmpty()
            && t.children.stream().allMatch(p -> p.value != null && RANGES.containsKey(p.name) && p.index < 0);
        return write ? t : null;
    }

    static boolean isClockWrite(String datafield)
    {
        try
        {
            return clockWrite(datafield) != null;
        }
        catch (RuntimeException e)
        {
            return false;
        }
    }

    /** Serves a clock write (see isClockWrite) for the device. Call with the model locked. */
    static TextComms.Result serve(Model.Device device, String datafield)
    {
        TextComms.Node write = clockWrite(datafield);
        List<TextComms.Node> modules = TextComms.select(device.modules, write);
        if (modules.isEmpty())
            return new TextComms.Result("NO_SUCH_MODULE T", true);
        List<TextComms.Node> clock = modules.get(0).children;
        List<TextComms.Node> added = new ArrayList<>();
        for (TextComms.Node p : write.children)
        {
            int[] range = RANGES.get(p.name);
            int v;
            try
            {
                v = Integer.parseInt(p.value);
            }
            catch (NumberFormatException e)
            {
                v = range[1] + 1;
            }
            if (v < range[0] || v > range[1])
                return new TextComms.Result("ILLEGAL_VALUE T/" + p.name + "=" + p.value, true);
            if (TextComms.select(clock, p).isEmpty())
            {
                TextComms.Node n = new TextComms.Node();
                n.name = p.name;
                added.add(n);
            }
        }
        clock.addAll(added);
        TextComms.Result result = TextComms.serve(device, datafield, false);
        if (result.nak)
            clock.removeAll(added);
        return result;
    }
}
