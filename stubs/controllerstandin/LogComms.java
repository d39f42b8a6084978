// Controller stand-in (stands in for a vCNC and the controllers behind it; not part of the
// driver). This file: the plots' logs. A plot module of the model with B=[v1;v2;...] holds its
// samples, oldest first; its interval is P (synchronised period code) or, for timing type Y=3, I
// seconds; N is its capacity, d its data type (1 boolean, 2 real; default 2). The newest sample
// falls on the last interval boundary (local time), and each interval after the stand-in starts
// logs one sample more, the list taken again from its start. Sample E (1 = the first ever logged)
// has the value v[(E-1) mod L]; the log keeps the newest N. Served from that:
// - structured and attribute text comms: the plot module with T (now), C (samples logged), R
//   (samples kept) and one B(E,V,S,O,Y) per kept sample (O: seconds before T on the local clock;
//   S: 8 status bits, 'I' at 3 in daylight time, at 4 invalid);
// - compact log 'y' (T2T3: hex of sensor - 1; data: TCN of the logging interval code, SUB): TCN
//   interval code, minimum, maximum and newest value as TRNs, then one TCN percentage of the
//   range per sample, oldest first;
// - full precision log 'B' (data: TCN of sensor - 1, TCN of the logging interval code, SUB): class
//   4 (T2T3: hex of sensor - 1) opens a session on a copy of the kept samples; class 5 (T2T3: hex
//   of a group) answers sensor, interval code and group (3 digits each), the session's sample
//   count (3 characters), then the group's ten samples, six characters each, oldest first;
// - high precision compact log 's' (T2T3: hex of the plot; data P<n>#<p>(v<a>-<b>), a counted
//   from the newest sample): P<n>(T=time of sample a,P=period,C=count,d=type,M=min,A=max)#<p>,
//   then the samples newest first, as a TIN of 0..9999 of the range when p is 2, else a TCN of
//   0..99 (two-byte TINs for booleans: 9999 true, 0 false).
// A log request for a plot or interval the device does not have is NAKed.
package controllerstandin;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class LogComms
{
    /** Seconds of the synchronised period codes (P) of a plot module. */
    private static final long[] SYNC_PERIODS = { 3600, 900, 86400, 60, 300, 600, 1200, 1800, 21600, 1 };
    /** Logging interval codes of the compact and full precision log requests, by their seconds. */
    private static final Map<Integer, Long> LOG_INTERVALS = Map.of(10, 1L, 3, 60L, 6, 300L, 7, 600L, 1, 900L,
        8, 1200L, 5, 1800L, 4, 3600L, 9, 21600L, 2, 86400L);
    private static final Pattern SENSOR = Pattern.compile("\\[?S(\\d+).*");
    private static final Pattern HIGH_PRECISION = Pattern.compile("P(\\d+)#(\\d)\\(v(\\d+)-(\\d+)\\)");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    private static final char SUB = 0x1A;

    private final ZoneId zone = ZoneId.systemDefault();
    /** When the stand-in started: the logs hold their listed samples then. */
    private final long started = System.currentTimeMillis();
    /** Full precision sessions: a device's open log copy. */
    private final Map<Model.Device, Log> sessions = new HashMap<>();

    /** A plot's log at one moment. */
    private final class Log
    {
        final int plot, sensor, type, capacity;
        final long interval, total, newestTime;
        final double[] samples;

        Log(TextComms.Node module, long now)
        {
            plot = module.index;
            sensor = sensor(module);
            type = intParam(module, "d", 2);
            capacity = intParam(module, "N", 96);
            interval = intParam(module, "Y", 1) == 3 ? intParam(module, "I", 900)
                : SYNC_PERIODS[Math.floorMod(intParam(module, "P", 1), SYNC_PERIODS.length)];
            String list = param(module, "B").replaceAll("[\\[\\]]", "");
            String[] values = list.isEmpty() ? new String[0] : list.split(";");
            samples = new double[values.length];
            for (int i = 0; i < values.length; i++)
                samples[i] = Double.parseDouble(values[i].trim());
            long step = interval * 1000;
            total = samples.length == 0 ? 0 : samples.length + slot(now, step) - slot(started, step);
            newestTime = (slot(now, step) * step) - offsetMillis(now);
        }

        /** The first sample kept. */
        long oldest()
        {
            return Math.max(1, total - capacity + 1);
        }

        double value(long e)
        {
            return samples[(int)((e - 1) % samples.length)];
        }

        /** Epoch milliseconds of sample e. */
        long time(long e)
        {
            return newestTime - (total - e) * interval * 1000;
        }

        /** The samples kept, oldest first. */
        List<Double> kept()
        {
            List<Double> out = new ArrayList<>();
            for (long e = oldest(); e <= total; e++)
                out.add(value(e));
            return out;
        }
    }

    /** Interval slot number of a time, on the local clock. */
    private long slot(long millis, long step)
    {
        return Math.floorDiv(millis + offsetMillis(millis), step);
    }

    private long offsetMillis(long millis)
    {
        return zone.getRules().getOffset(Instant.ofEpochMilli(millis)).getTotalSeconds() * 1000L;
    }

    private static String param(TextComms.Node module, String name)
    {
        if (module.children != null)
        {
            for (TextComms.Node p : module.children)
            {
                if (p.name.equals(name) && p.index < 0 && p.value != null)
                    return p.value;
            }
        }
        return "";
    }

    private static int intParam(TextComms.Node module, String name, int def)
    {
        String v = param(module, name);
        return v.matches("-?\\d+") ? Integer.parseInt(v) : def;
    }

    /** The sensor a plot logs: its S parameter, or the module of its source connection Sc. */
    private static int sensor(TextComms.Node module)
    {
        int s = intParam(module, "S", 0);
        Matcher m = SENSOR.matcher(param(module, "Sc"));
        return s > 0 ? s : m.matches() ? Integer.parseInt(m.group(1)) : 0;
    }

    private static boolean isLog(TextComms.Node module)
    {
        return module.name.equals("P") && module.index >= 0 && !param(module, "B").isEmpty();
    }

    private List<Log> logs(Model.Device device)
    {
        long now = System.currentTimeMillis();
        List<Log> out = new ArrayList<>();
        for (TextComms.Node module : device.modules)
        {
            if (isLog(module))
                out.add(new Log(module, now));
        }
        return out;
    }

    // ---------------------------------------------------------------- text comms

    /**
     * The device as text comms see it: its plot modules with their logs (T, C, R and the B
     * records) in place of the sample lists; the device itself when it has no logs.
     */
    Model.Device view(Model.Device device)
    {
        if (device.modules.stream().noneMatch(LogComms::isLog))
            return device;
        Model.Device view = new Model.Device();
        view.lan = device.lan;
        view.address = device.address;
        view.structured = device.structured;
        view.pin = device.pin;
        long now = System.currentTimeMillis();
        for (TextComms.Node module : device.modules)
            view.modules.add(isLog(module) ? logModule(module, new Log(module, now), now) : module);
        return view;
    }

    private TextComms.Node logModule(TextComms.Node module, Log log, long now)
    {
        TextComms.Node out = new TextComms.Node();
        out.name = module.name;
        out.index = module.index;
        out.children = new ArrayList<>();
        for (TextComms.Node p : module.children)
        {
            if (!p.name.equals("B"))
                out.children.add(p);
        }
        LocalDateTime t = LocalDateTime.ofInstant(Instant.ofEpochMilli(now), zone).truncatedTo(ChronoUnit.SECONDS);
        out.children.add(leaf("T", t.format(TIME)));
        out.children.add(leaf("C", String.valueOf(log.total)));
        out.children.add(leaf("R", String.valueOf(log.total - log.oldest() + 1)));
        for (long e = log.oldest(); e <= log.total; e++)
        {
            LocalDateTime at = LocalDateTime.ofInstant(Instant.ofEpochMilli(log.time(e)), zone);
            boolean dst = zone.getRules().isDaylightSavings(Instant.ofEpochMilli(log.time(e)));
            TextComms.Node record = new TextComms.Node();
            record.name = "B";
            record.children = new ArrayList<>();
            record.children.add(leaf("E", String.valueOf(e)));
            record.children.add(leaf("V", log.type == 1 ? String.valueOf((int)log.value(e)) : number(log.value(e))));
            record.children.add(leaf("S", dst ? "OOOIOOOO" : "OOOOOOOO"));
            record.children.add(leaf("O", String.valueOf(ChronoUnit.SECONDS.between(at, t))));
            record.children.add(leaf("Y", String.valueOf(log.type)));
            out.children.add(record);
        }
        return out;
    }

    private static TextComms.Node leaf(String name, String value)
    {
        TextComms.Node n = new TextComms.Node();
        n.name = name;
        n.value = value;
        return n;
    }

    private static String number(double v)
    {
        return String.format(Locale.ROOT, "%.2f", v);
    }

    // ---------------------------------------------------------------- log requests

    /** Serves a compact ('y'), full precision ('B') or high precision compact ('s') log request. */
    TextComms.Result serve(Model.Device device, Frame f)
    {
        try
        {
            switch ((char)f.t1)
            {
                case 'y': return compact(device, f);
                case 'B': return fullPrecision(device, f);
                default: return highPrecision(device, f);
            }
        }
        catch (RuntimeException e)
        {
            return new TextComms.Result("ILLEGAL_REQUEST " + e.getMessage(), true);
        }
    }

    private static int hex(Frame f)
    {
        return Integer.parseInt("" + (char)f.t2 + (char)f.t3, 16);
    }

    /** The log of a sensor whose interval has this logging interval code, or null. */
    private Log sensorLog(Model.Device device, int sensor, int code)
    {
        Long seconds = LOG_INTERVALS.get(code);
        for (Log log : logs(device))
        {
            if (log.sensor == sensor && seconds != null && log.interval == seconds)
                return log;
        }
        return null;
    }

    private static TextComms.Result nak(String text)
    {
        return new TextComms.Result(text, true);
    }

    private TextComms.Result compact(Model.Device device, Frame f)
    {
        int code = f.data[0] - 27;
        Log log = sensorLog(device, hex(f) + 1, code);
        if (log == null)
            return nak("NO_SUCH_LOG S" + (hex(f) + 1));
        List<Double> kept = log.kept();
        double min = kept.stream().mapToDouble(Double::doubleValue).min().orElse(0);
        double max = kept.stream().mapToDouble(Double::doubleValue).max().orElse(0);
        StringBuilder sb = new StringBuilder().append(tcn(code)).append(trn(min)).append(trn(max))
            .append(trn(kept.isEmpty() ? 0 : kept.get(kept.size() - 1)));
        for (double v : kept)
            sb.append(tcn(max == min ? 0 : (int)Math.round((v - min) / (max - min) * 100)));
        return new TextComms.Result(sb.toString(), false);
    }

    private TextComms.Result fullPrecision(Model.Device device, Frame f)
    {
        int sensor = f.data[0] - 27 + 1;
        int code = f.data[1] - 27;
        if (f.cls == 4)
        {
            Log log = sensorLog(device, sensor, code);
            if (log == null || hex(f) + 1 != sensor)
                return nak("NO_SUCH_LOG S" + sensor);
            sessions.put(device, log);
            return new TextComms.Result(String.format("%03d%03d%03d%3d", sensor, code, 0, log.kept().size()), false);
        }
        Log log = sessions.get(device);
        if (log == null || log.sensor != sensor || !Long.valueOf(log.interval).equals(LOG_INTERVALS.get(code)))
            return nak("NO_SESSION S" + sensor);
        List<Double> kept = log.kept();
        int group = hex(f);
        StringBuilder sb = new StringBuilder(String.format("%03d%03d%03d%3d", sensor, code, group, kept.size()));
        for (int i = group * 10; i < Math.min(kept.size(), group * 10 + 10); i++)
            sb.append(six(kept.get(i)));
        return new TextComms.Result(sb.toString(), false);
    }

    private TextComms.Result highPrecision(Model.Device device, Frame f)
    {
        Matcher m = HIGH_PRECISION.matcher(f.text());
        if (!m.matches() || Integer.parseInt(m.group(1)) != hex(f))
            return nak("ILLEGAL_REQUEST " + f.text());
        Log log = null;
        for (Log l : logs(device))
        {
            if (l.plot == hex(f))
                log = l;
        }
        if (log == null)
            return nak("NO_SUCH_LOG P" + hex(f));
        boolean two = m.group(2).equals("2");
        long first = log.total - Integer.parseInt(m.group(3)) + 1;
        long last = Math.max(log.oldest(), log.total - Integer.parseInt(m.group(4)) + 1);
        List<Double> values = new ArrayList<>();
        for (long e = first; e >= last; e--)
            values.add(log.value(e));
        double min = values.stream().mapToDouble(Double::doubleValue).min().orElse(0);
        double max = values.stream().mapToDouble(Double::doubleValue).max().orElse(0);
        int period = 0;
        while (period < SYNC_PERIODS.length - 1 && SYNC_PERIODS[period] != log.interval)
            period++;
        LocalDateTime t = LocalDateTime.ofInstant(Instant.ofEpochMilli(log.time(first)), zone);
        StringBuilder sb = new StringBuilder(String.format(Locale.ROOT, "P%d(T=%s,P=%d,C=%d,d=%d,M=%s,A=%s)#%s",
            log.plot, t.format(TIME), period, values.size(), log.type, number(min), number(max), m.group(2)));
        for (double v : values)
        {
            double share = max == min ? 0 : (v - min) / (max - min);
            if (log.type == 1)
                sb.append(tin(v >= 0.5 ? 9999 : 0));
            else if (two)
                sb.append(tin((int)Math.round(share * 9999)));
            else
                sb.append(tcn((int)Math.round(share * 99)));
        }
        return new TextComms.Result(sb.toString(), false);
    }

    // ---------------------------------------------------------------- number encodings

    /** A character-coded number 0..99: the number + 27. */
    static char tcn(int n)
    {
        return (char)(n + 27);
    }

    /** A two-character number 0..9999: hundreds and units as TCNs. */
    static String tin(int n)
    {
        return "" + tcn(n / 100) + tcn(n % 100);
    }

    /**
     * A real as a TIN mantissa and a flags character: 0x20 negative, 0x10 negative exponent, the
     * exponent in the low four bits; the finest exponent that keeps the mantissa within 9999.
     */
    static String trn(double v)
    {
        double a = Math.abs(v);
        int flags = v < 0 ? 0x20 : 0;
        for (int e = 4; e >= 1; e--)
        {
            long m = Math.round(a * Math.pow(10, e));
            if (m <= 9999)
                return tin((int)m) + (char)(flags | 0x10 | e);
        }
        for (int e = 0; e <= 15; e++)
        {
            long m = Math.round(a / Math.pow(10, e));
            if (m <= 9999)
                return tin((int)m) + (char)(flags | e);
        }
        throw new IllegalArgumentException("value out of range: " + v);
    }

    /** A value in six characters, with as many decimals as fit. */
    static String six(double v)
    {
        for (int decimals = 2; decimals > 0; decimals--)
        {
            String s = String.format(Locale.ROOT, "%6." + decimals + "f", v);
            if (s.length() == 6)
                return s;
        }
        return String.format(Locale.ROOT, "%6.0f", v);
    }
}
