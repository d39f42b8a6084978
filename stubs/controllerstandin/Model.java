// Controller stand-in (stands in for a vCNC and the controllers behind it; not part of the
// driver). This file: the site it plays, read from its model file (model.txt beside it; the format
// is described at the top of that file): the vCNC, the LANs, the devices with their overview data,
// and each device's modules and parameters as text-comms elements. It computes the overview data,
// the network maps and the CNC/LAN details replies.
package controllerstandin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class Model
{
    static final int INC_ADDRESS = 126;

    /** A controller (or the vCNC, or an INC) on a LAN. */
    static final class Device
    {
        int lan, address;
        char type = 'C', subType = '0', info = '0';
        String issue = "100";
        boolean structured = true;
        String pin;
        /** The capability character of its overview data; only the vCNC sets more than '0'. */
        char capability = '0';
        /** Set by the stand-in's "silent" command: the device answers nothing (a ping times out). */
        volatile boolean silent;
        /** Set by the stand-in's "refuse" command: the device answers NAK to all but overviews. */
        volatile boolean refusing;
        final List<TextComms.Node> modules = new ArrayList<>();

        /**
         * The 16 overview characters: type, '0', sub type, '0', capability, issue (3 digits),
         * device-dependent info, text-alarm flag, SYN flag, type set (bit 0x20 set), repoll, "00".
         */
        String overview()
        {
            return "" + type + '0' + subType + '0' + capability + issue + info + "10``0" + "00";
        }
    }

    Device vcnc;
    /** 0 plain, 2 encryption offered (anonymous login), 4 enforced with users, 6 enforced without users. */
    int security;
    boolean eightBit;
    final Map<String, String> users = new LinkedHashMap<>();
    /** LAN number to its devices by address. */
    final TreeMap<Integer, TreeMap<Integer, Device>> lans = new TreeMap<>();

    /** Reads the model file; vcncSettings (key=value, as on the vcnc line) override the file's. */
    static Model load(Path file, String... vcncSettings) throws IOException
    {
        Model m = new Model();
        Device current = null;
        int lineNo = 0;
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8))
        {
            lineNo++;
            String trimmed = line.trim();
            if (trimmed.isEmpty() || trimmed.startsWith("#"))
                continue;
            try
            {
                if (Character.isWhitespace(line.charAt(0)))
                {
                    if (current == null)
                        throw new IllegalArgumentException("module line before any device");
                    current.modules.addAll(TextComms.parse(trimmed));
                    continue;
                }
                List<String> words = words(trimmed);
                switch (words.get(0))
                {
                    case "lan":
                        m.lans.computeIfAbsent(Integer.parseInt(words.get(1)), k -> new TreeMap<>());
                        break;
                    case "user":
                        m.users.put(words.get(1), words.get(2));
                        break;
                    case "vcnc":
                    case "device":
                        current = new Device();
                        current.lan = Integer.parseInt(words.get(1));
                        current.address = Integer.parseInt(words.get(2));
                        for (String w : words.subList(3, words.size()))
                            m.setting(current, w);
                        m.lans.computeIfAbsent(current.lan, k -> new TreeMap<>()).put(current.address, current);
                        if (words.get(0).equals("vcnc"))
                            m.vcnc = current;
                        break;
                    default:
                        throw new IllegalArgumentException("unknown line kind " + words.get(0));
                }
            }
            catch (RuntimeException e)
            {
                throw new IOException(file + ":" + lineNo + ": " + e.getMessage(), e);
            }
        }
        if (m.vcnc == null)
            throw new IOException(file + ": no vcnc line");
        for (String setting : vcncSettings)
            m.setting(m.vcnc, setting);
        m.vcnc.capability = (char) ('0' + (m.eightBit ? 1 : 0) + m.security);
        return m;
    }

    private void setting(Device d, String word)
    {
        int eq = word.indexOf('=');
        String key = word.substring(0, eq);
        String value = word.substring(eq + 1);
        switch (key)
        {
            case "type": d.type = value.charAt(0); break;
            case "subtype": d.subType = value.charAt(0); break;
            case "info": d.info = value.charAt(0); break;
            case "issue": d.issue = value; break;
            case "structured": d.structured = value.equals("yes"); break;
            case "pin": d.pin = value; break;
            case "eightbit": eightBit = value.equals("yes"); break;
            case "secure":
                security = value.equals("users") ? 4 : value.equals("anonymous") ? 2 : value.equals("nousers") ? 6 : 0;
                break;
            default: throw new IllegalArgumentException("unknown setting " + key);
        }
    }

    /** Splits on spaces, keeping a double-quoted part (quotes removed) in one word. */
    private static List<String> words(String line)
    {
        List<String> out = new ArrayList<>();
        StringBuilder w = new StringBuilder();
        boolean quoted = false;
        for (char c : line.toCharArray())
        {
            if (c == '"')
                quoted = !quoted;
            else if (c == ' ' && !quoted)
            {
                if (w.length() > 0)
                    out.add(w.toString());
                w.setLength(0);
            }
            else if (c == '#' && !quoted && w.length() == 0)
                break;
            else
                w.append(c);
        }
        if (w.length() > 0)
            out.add(w.toString());
        return out;
    }

    Device device(int lan, int address)
    {
        TreeMap<Integer, Device> devices = lans.get(lan);
        return devices == null ? null : devices.get(address);
    }

    /** 32 hex digits: bit a%8 of byte a/8 is set for each address present. */
    static String addressSet(Iterable<Integer> addresses)
    {
        int[] bytes = new int[16];
        for (int a : addresses)
            bytes[a / 8] |= 1 << (a % 8);
        StringBuilder sb = new StringBuilder();
        for (int b : bytes)
            sb.append(String.format("%02X", b));
        return sb.toString();
    }

    /** The NS reply for a LAN: its device addresses, and the good and bad frame counts. */
    String lanMap(int lan, int goodFrames)
    {
        TreeMap<Integer, Device> devices = lans.getOrDefault(lan, new TreeMap<>());
        return mapReply(addressSet(devices.keySet()), goodFrames);
    }

    /** The NS reply of the internetwork: the LAN numbers. */
    String internetworkMap(int goodFrames)
    {
        return mapReply(addressSet(lans.keySet()), goodFrames);
    }

    private static String mapReply(String set, int goodFrames)
    {
        return "NS=" + set + ",NG=" + String.format("%04X", Math.min(goodFrames, 0xFFFF))
            + ",NB=" + String.format("%04X", Math.min(Frame.badFrames, 0xFFFF));
    }

    /**
     * The details reply of the vCNC (DA its address) or of an INC (DA its LAN number): version,
     * the LAN's address set, lap time from the LAN's device count, network OK.
     */
    String details(Device node, int da)
    {
        TreeMap<Integer, Device> devices = lans.get(node.lan);
        String version = String.format("%4s", node.issue).replace(' ', '0');
        return "TS=0000,VN=" + version + ",AS=" + addressSet(devices.keySet()) + ",DA=" + String.format("%02X", da)
            + ",OM=00,EN=" + (security != 0 ? "01" : "00") + ",TT=" + String.format("%04X", 5 * devices.size()) + ",NK=00";
    }
}
