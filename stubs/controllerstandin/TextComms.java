// Controller stand-in (stands in for a vCNC and the controllers behind it; not part of the
// driver). This file: attribute ('v') and structured ('t') text comms served from a device's
// modules. One small parser reads both the model's module lines and the requests:
// Name[Idx[-End]][,Item][/attr][{cond}|{1}|{0}|{+}|{-}][#precision](param,param(sub),...)
// with =value for writes and an encoded PIN (0x1E, 6 hex digits, '\') in front. Replies are
// rendered in the same grammar from the model values; a missing module is Name(?) in structured
// mode and left out in attribute mode, a missing parameter is inv.
package controllerstandin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

final class TextComms
{
    /** A module or parameter, from the model or from a request. */
    static final class Node
    {
        String name = "";
        int index = -1, end = -1, item = -1, precision = -1;
        /** Value text as written in the grammar ("text", 21.5, 12:00, I, [1;2], inv), or null. */
        String value;
        /** Sub elements; null for a plain parameter. */
        List<Node> children;
        /** List operation '1', '0', '+', '-' or 0; condition text; attribute text after '/'. */
        char listOp;
        String cond, attr;

        String fullName()
        {
            return name + (index >= 0 ? String.valueOf(index) : "") + (item >= 0 ? "," + item : "");
        }
    }

    /** The reply text, or the error text of a NAK. */
    static final class Result
    {
        final String text;
        final boolean nak;

        Result(String text, boolean nak)
        {
            this.text = text;
            this.nak = nak;
        }
    }

    // ---------------------------------------------------------------- parsing

    static List<Node> parse(String s)
    {
        Parser p = new Parser(s);
        List<Node> out = p.list(0);
        if (p.pos < s.length())
            throw new IllegalArgumentException("unexpected '" + s.charAt(p.pos) + "' at " + p.pos);
        return out;
    }

    private static final Pattern NAME = Pattern.compile("(\\D+?)(\\d+)(?:-(\\d+))?");

    private static final class Parser
    {
        final String s;
        int pos;

        Parser(String s)
        {
            this.s = s;
        }

        boolean at(char c)
        {
            return pos < s.length() && s.charAt(pos) == c;
        }

        List<Node> list(int depth)
        {
            List<Node> out = new ArrayList<>();
            while (pos < s.length() && !at(')'))
            {
                if (at(',') || at(' '))
                    pos++;
                else
                    out.add(element(depth));
            }
            return out;
        }

        Node element(int depth)
        {
            Node n = new Node();
            int start = pos;
            while (pos < s.length() && ",(){}=#/".indexOf(s.charAt(pos)) < 0)
                pos++;
            String token = s.substring(start, pos).trim();
            if (token.isEmpty())
                throw new IllegalArgumentException("missing name at " + start);
            Matcher m = NAME.matcher(token);
            if (m.matches())
            {
                n.name = m.group(1);
                n.index = Integer.parseInt(m.group(2));
                n.end = m.group(3) == null ? -1 : Integer.parseInt(m.group(3));
                // Z1,2: a schedule module with an item number
                if (depth == 0 && n.name.equals("Z") && at(',') && pos + 1 < s.length() && Character.isDigit(s.charAt(pos + 1)))
                {
                    int from = ++pos;
                    while (pos < s.length() && Character.isDigit(s.charAt(pos)))
                        pos++;
                    n.item = Integer.parseInt(s.substring(from, pos));
                }
            }
            else
            {
                n.name = token;
            }
            if (at('/'))
                n.attr = until(",(){");
            if (at('{'))
            {
                pos++;
                String inner = until("}");
                pos++;
                if (inner.length() == 1 && "10+-".indexOf(inner.charAt(0)) >= 0)
                    n.listOp = inner.charAt(0);
                else
                    n.cond = inner;
            }
            if (at('#') && pos + 1 < s.length() && Character.isDigit(s.charAt(pos + 1)))
            {
                n.precision = s.charAt(pos + 1) - '0';
                pos += 2;
            }
            if (at('('))
            {
                pos++;
                if (s.startsWith("?)", pos))
                    pos++;
                else
                    n.children = list(depth + 1);
                if (!at(')'))
                    throw new IllegalArgumentException("missing ')' after " + token);
                pos++;
                if (n.children == null)
                    n.children = new ArrayList<>();
            }
            if (at('='))
            {
                pos++;
                n.value = value();
            }
            return n;
        }

        private String until(String stops)
        {
            int from = pos;
            while (pos < s.length() && stops.indexOf(s.charAt(pos)) < 0)
                pos++;
            return s.substring(from, pos);
        }

        private String value()
        {
            int from = pos;
            if (at('"'))
            {
                int close = s.indexOf('"', pos + 1);
                pos = close < 0 ? s.length() : close + 1;
            }
            else if (at('['))
            {
                for (int depth = 0; pos < s.length(); pos++)
                {
                    char c = s.charAt(pos);
                    if (c == '[')
                        depth++;
                    else if (c == ']' && --depth == 0)
                    {
                        pos++;
                        break;
                    }
                }
            }
            else
            {
                until(",)}");
            }
            return s.substring(from, pos).trim();
        }
    }

    // ---------------------------------------------------------------- serving

    /** Encodes a PIN the way the driver does before it puts it in front of a write. */
    static String encodePin(String pin)
    {
        int h1 = 0, h2 = 0, h3 = 0;
        for (int i = 1; i <= pin.length(); i++)
        {
            int c = pin.charAt(i - 1);
            h1 = (h1 + c * i) % 256;
            h2 = (h2 + c * (5 - i)) % 256;
            h3 = (h3 + c) % 256;
        }
        return String.format("%02X%02X%02X", h1 & 0xFF, h2 & 0xFF, h3 & 0xFF);
    }

    /** Collects writes in a first pass (apply false), then applies them and renders (apply true). */
    private static final class Pass
    {
        boolean apply, structured;
        int writes;
        String error;
    }

    /**
     * Serves one datafield for a device: reads render the model values; writes (=value) need the
     * device's PIN if it has one, and change the model. Call with the model locked.
     */
    static Result serve(Model.Device device, String datafield, boolean structured)
    {
        String pin = null;
        if (datafield.startsWith("\u001E"))
        {
            int end = datafield.indexOf('\\');
            pin = datafield.substring(1, end < 0 ? Math.min(7, datafield.length()) : end);
            datafield = end < 0 ? datafield.substring(pin.length() + 1) : datafield.substring(end + 1);
        }
        List<Node> request;
        try
        {
            request = parse(datafield);
        }
        catch (RuntimeException e)
        {
            return new Result("ILLEGAL_REQUEST " + e.getMessage(), true);
        }
        Pass pass = new Pass();
        pass.structured = structured;
        render(device, request, pass);
        if (pass.error != null)
            return new Result(pass.error, true);
        if (pass.writes > 0 && device.pin != null && !encodePin(device.pin).equals(pin))
            return new Result("PIN_REQUIRED", true);
        pass.apply = true;
        return new Result(render(device, request, pass), false);
    }

    private static String render(Model.Device device, List<Node> request, Pass pass)
    {
        StringJoiner out = new StringJoiner(",");
        for (Node want : request)
        {
            if (want.value != null)
                pass.error = "ILLEGAL_REQUEST cannot write a module: " + want.fullName();
            List<Node> found = select(device.modules, want);
            if (found.isEmpty() && want.index >= 0 && want.listOp == 0)
            {
                if (hasWrite(want))
                    pass.error = "NO_SUCH_MODULE " + want.fullName();
                if (pass.structured)
                    out.add(want.fullName() + "(?)");
            }
            for (Node module : found)
            {
                int precision = want.precision;
                List<Node> params = module.children == null ? new ArrayList<>() : module.children;
                out.add(params.isEmpty() ? module.fullName() : module.fullName() + "(" + params(params, want.children, pass, precision) + ")");
            }
        }
        return out.toString();
    }

    private static boolean hasWrite(Node n)
    {
        return n.value != null || (n.children != null && n.children.stream().anyMatch(TextComms::hasWrite));
    }

    private static String params(List<Node> have, List<Node> wanted, Pass pass, int precision)
    {
        StringJoiner out = new StringJoiner(",");
        // (*) asks for every parameter, as no list does
        if (wanted == null || wanted.isEmpty() || wanted.size() == 1 && wanted.get(0).name.equals("*"))
        {
            for (Node h : have)
                out.add(param(h, null, pass, precision));
            return out.toString();
        }
        for (Node want : wanted)
        {
            // X2 is the second element of an array parameter X=[a;b;c], read or written alone
            Node array = ArrayElements.holder(have, want);
            if (array != null)
            {
                out.add(want.fullName() + "=" + format(ArrayElements.serve(array, want, pass.apply), precision));
                if (want.value != null && !pass.apply)
                    pass.writes++;
                continue;
            }
            List<Node> found = select(have, want);
            if (found.isEmpty())
            {
                if (hasWrite(want))
                    pass.error = "NO_SUCH_PARAMETER " + want.fullName();
                // every part of a kind (C(U,u)) when there is none is left out
                if (want.index >= 0 || want.children == null)
                    out.add(want.fullName() + "=inv");
            }
            for (Node h : found)
                out.add(param(h, want, pass, precision));
        }
        return out.toString();
    }

    private static String param(Node have, Node want, Pass pass, int precision)
    {
        if (have.children != null)
        {
            if (want != null && want.value != null)
                pass.error = "ILLEGAL_REQUEST cannot write a structured parameter: " + have.fullName();
            return have.fullName() + "(" + params(have.children, want == null ? null : want.children, pass, precision) + ")";
        }
        if (want != null && want.value != null)
        {
            if (pass.apply)
                have.value = want.value;
            else
                pass.writes++;
        }
        return have.fullName() + "=" + format(have.value, precision);
    }

    private static String format(String value, int precision)
    {
        if (value == null)
            return "inv";
        if (precision >= 0 && value.matches("-?\\d+\\.\\d*"))
            return String.format(Locale.ROOT, "%." + precision + "f", Double.parseDouble(value));
        return value;
    }

    /**
     * The elements of a pool that a request element names, in index order: one index or a range,
     * a list step ({1} first, {0} last, N{+} next above N, N{-} next below N), or, without an
     * index, every element of that name that meets the condition.
     */
    static List<Node> select(List<Node> pool, Node want)
    {
        List<Node> same = pool.stream()
            .filter(n -> n.name.equals(want.name))
            .sorted(Comparator.comparingInt(n -> n.index))
            .collect(Collectors.toList());
        List<Node> out = new ArrayList<>();
        if (want.listOp != 0)
        {
            Node pick = null;
            for (Node n : same)
            {
                boolean take = want.listOp == '1' ? pick == null
                    : want.listOp == '0' || (want.listOp == '+' ? n.index > want.index && pick == null : n.index < want.index);
                if (take)
                    pick = n;
            }
            if (pick != null)
                out.add(pick);
            return out;
        }
        for (Node n : same)
        {
            boolean match = want.index < 0
                || (n.index >= want.index && n.index <= Math.max(want.index, want.end) && (want.item < 0 || n.item == want.item))
                || (n.index < 0 && want.index == 1 && want.end < 0);
            if (match && (want.cond == null || condition(n, want.cond)))
                out.add(n);
        }
        return out;
    }

    private static final Pattern TERM = Pattern.compile("\\s*([^=<>]+?)\\s*([=<>])\\s*(.*?)\\s*");

    /** Terms Name=v, Name>v, Name<v joined by & and |, taken left to right. */
    private static boolean condition(Node module, String cond)
    {
        boolean result = true;
        char join = '&';
        int from = 0;
        for (int i = 0; i <= cond.length(); i++)
        {
            if (i < cond.length() && cond.charAt(i) != '&' && cond.charAt(i) != '|')
                continue;
            boolean term = term(module, cond.substring(from, i));
            result = join == '&' ? result && term : result || term;
            if (i < cond.length())
                join = cond.charAt(i);
            from = i + 1;
        }
        return result;
    }

    private static boolean term(Node module, String text)
    {
        Matcher m = TERM.matcher(text);
        if (!m.matches() || module.children == null)
            return false;
        Node key = parse(m.group(1)).get(0);
        List<Node> found = select(module.children, key);
        if (found.isEmpty() || found.get(0).value == null)
            return false;
        String have = unquote(found.get(0).value);
        String want = unquote(m.group(3));
        int cmp;
        try
        {
            cmp = Double.compare(Double.parseDouble(have), Double.parseDouble(want));
        }
        catch (NumberFormatException e)
        {
            cmp = have.compareTo(want);
        }
        switch (m.group(2))
        {
            case "=": return cmp == 0;
            case ">": return cmp > 0;
            default: return cmp < 0;
        }
    }

    private static String unquote(String v)
    {
        return v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"") ? v.substring(1, v.length() - 1) : v;
    }
}
