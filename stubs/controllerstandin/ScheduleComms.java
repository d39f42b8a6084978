// Controller stand-in (stands in for a vCNC and the controllers behind it; not part of the
// driver). This file: the structured ('t') requests that add and remove the parts of a time
// schedule or calendar, class 14 (create: an exception C, a day's period P, a calendar entry D)
// and class 13 (delete), served on a device's modules. A request names the module and the path
// to the parts, as in Z2(C3($="Late",P=2,D1(P1(T=07:00,V=1.00)))) or Z2(C3,W1(P4)); like a write it
// needs the device's PIN in front when the device has one. Reads and writes of the parts are the
// ordinary text comms of TextComms.
package controllerstandin;

import java.util.ArrayList;
import java.util.List;

final class ScheduleComms
{
    static final int DELETE = 13, CREATE = 14;

    private ScheduleComms()
    {
    }

    static boolean isEdit(int cls)
    {
        return cls == DELETE || cls == CREATE;
    }

    /** Serves one create or delete datafield for a device. Call with the model locked. */
    static TextComms.Result serve(Model.Device device, String datafield, int cls)
    {
        String pin = null;
        if (datafield.startsWith("\u001E"))
        {
            int end = datafield.indexOf('\\');
            pin = datafield.substring(1, end < 0 ? Math.min(7, datafield.length()) : end);
            datafield = end < 0 ? datafield.substring(pin.length() + 1) : datafield.substring(end + 1);
        }
        if (device.pin != null && !TextComms.encodePin(device.pin).equals(pin))
            return new TextComms.Result("PIN_REQUIRED", true);
        List<TextComms.Node> request;
        try
        {
            request = TextComms.parse(datafield);
        }
        catch (RuntimeException e)
        {
            return new TextComms.Result("ILLEGAL_REQUEST " + e.getMessage(), true);
        }
        // Check the whole request first, so that a refused one changes nothing.
        for (TextComms.Node want : request)
        {
            List<TextComms.Node> modules = TextComms.select(device.modules, want);
            if (modules.size() != 1 || want.children == null || want.children.isEmpty())
                return new TextComms.Result("NO_SUCH_MODULE " + want.fullName(), true);
            String error = cls == CREATE ? checkCreate(modules.get(0), want.children) : checkDelete(modules.get(0), want.children);
            if (error != null)
                return new TextComms.Result(error, true);
        }
        for (TextComms.Node want : request)
        {
            TextComms.Node module = TextComms.select(device.modules, want).get(0);
            if (cls == CREATE)
                create(module, want.children);
            else
                delete(module, want.children);
        }
        return new TextComms.Result(datafield, false);
    }

    /**
     * A structured part to create must have an index; one that exists already is a path to the
     * parts below it. A plain parameter in a create sets (or adds) that value.
     */
    private static String checkCreate(TextComms.Node parent, List<TextComms.Node> wanted)
    {
        for (TextComms.Node want : wanted)
        {
            TextComms.Node have = find(parent, want);
            if (want.children == null)
            {
                if (have != null && (want.index >= 0 || have.children != null))
                    return "ALREADY_EXISTS " + want.fullName();
                continue;
            }
            if (have == null && want.index < 0)
                return "ILLEGAL_REQUEST no index: " + want.fullName();
            if (have != null && have.children == null)
                return "ALREADY_EXISTS " + want.fullName();
            String error = have == null ? null : checkCreate(have, want.children);
            if (error != null)
                return error;
        }
        return null;
    }

    private static void create(TextComms.Node parent, List<TextComms.Node> wanted)
    {
        for (TextComms.Node want : wanted)
        {
            TextComms.Node have = find(parent, want);
            if (have == null)
                parent.children.add(copy(want));
            else if (want.children == null)
                have.value = want.value;
            else
                create(have, want.children);
        }
    }

    /** The parts to delete (the leaves of the request) and the parts on their paths must exist. */
    private static String checkDelete(TextComms.Node parent, List<TextComms.Node> wanted)
    {
        for (TextComms.Node want : wanted)
        {
            TextComms.Node have = find(parent, want);
            if (have == null || want.index < 0)
                return "NO_SUCH_PARAMETER " + want.fullName();
            if (want.children != null && !want.children.isEmpty())
            {
                if (have.children == null)
                    return "NO_SUCH_PARAMETER " + want.fullName();
                String error = checkDelete(have, want.children);
                if (error != null)
                    return error;
            }
        }
        return null;
    }

    private static void delete(TextComms.Node parent, List<TextComms.Node> wanted)
    {
        for (TextComms.Node want : wanted)
        {
            TextComms.Node have = find(parent, want);
            if (want.children != null && !want.children.isEmpty())
                delete(have, want.children);
            else
                parent.children.remove(have);
        }
    }

    private static TextComms.Node find(TextComms.Node parent, TextComms.Node want)
    {
        if (parent.children == null)
            return null;
        for (TextComms.Node n : parent.children)
        {
            if (n.name.equals(want.name) && n.index == want.index)
                return n;
        }
        return null;
    }

    /** A model part made from a request part: its name, index, value and sub parts. */
    private static TextComms.Node copy(TextComms.Node want)
    {
        TextComms.Node n = new TextComms.Node();
        n.name = want.name;
        n.index = want.index;
        n.value = want.value;
        if (want.children != null)
        {
            n.children = new ArrayList<>();
            for (TextComms.Node c : want.children)
                n.children.add(copy(c));
        }
        return n;
    }
}
