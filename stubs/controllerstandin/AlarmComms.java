// Controller stand-in (stands in for a vCNC and the controllers behind it; not part of the
// driver). This file: alarms. A typed command raises an alarm of a device's module (S1) with a code
// of the alarm specs (rc/specs/alarm/AlarmSpecs.xml on the class path): an attribute alarm
// ('Fa0', v(O,U,P,R,I,time,date,$,V) from the model) when the code has an attribute definition
// for the module's letter, else a coded one ('F00', item, hex index, code, HHMM). It goes out as
// class 4 (acknowledge required) over each open vCNC link, or over a TCP connection to the
// driver's alarm listener, on which the stand-in plays the device: it polls the listener's
// overview first and answers its reads (the address module: MAC, site GUID) and its local LAN
// details (DA is the LAN). An acknowledgement (class 6 with the alarm's T fields, X1 and X2) is
// counted. "junk" sends bytes that hold no frame to the listener.
package controllerstandin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

final class AlarmComms
{
    static final int ACK = 6;

    /** One code of the specs: its four characters, state, and the "S1"-style attribute keys. */
    private static final class Spec
    {
        String code, state;
        final List<String> attributes = new ArrayList<>();
    }

    private static final Pattern ITEM = Pattern.compile("([A-Za-z])(\\d+)");

    private final Model model;
    private final Map<String, Spec> specs = new HashMap<>();
    private final AtomicInteger sequence = new AtomicInteger();
    /** T fields, X1 and X2 of each alarm sent and not yet acknowledged. */
    private final Set<String> unacked = ConcurrentHashMap.newKeySet();
    private final AtomicInteger acks = new AtomicInteger();
    /** Open connections to the driver's alarm listener, by port and device ("port/lan/address"). */
    private final Map<String, Listener> listeners = new ConcurrentHashMap<>();

    AlarmComms(Model model) throws IOException
    {
        this.model = model;
        try (InputStream in = AlarmComms.class.getClassLoader().getResourceAsStream("rc/specs/alarm/AlarmSpecs.xml"))
        {
            if (in == null)
                throw new IOException("rc/specs/alarm/AlarmSpecs.xml is not on the class path");
            NodeList codes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("AlarmCodeSpec");
            for (int i = 0; i < codes.getLength(); i++)
            {
                Element e = (Element) codes.item(i);
                Spec s = new Spec();
                s.code = e.getAttribute("AlarmCode");
                s.state = e.getAttribute("AlarmState");
                NodeList defs = e.getElementsByTagName("AttributeDefinition");
                for (int d = 0; d < defs.getLength(); d++)
                {
                    Element def = (Element) defs.item(d);
                    s.attributes.add(def.getAttribute("ModuleLetter") + def.getAttribute("AttributeAlarmOrdinal"));
                }
                specs.put(s.code.trim(), s);
            }
        }
        catch (ParserConfigurationException | SAXException e)
        {
            throw new IOException("alarm specs: " + e.getMessage(), e);
        }
    }

    int acks()
    {
        return acks.get();
    }

    /**
     * "ITEM CODE [priority=N] [port=N]" for the device: with a port the alarm goes to the
     * listener on that loopback port, else to each link (a frame per framing mode asked for).
     */
    void raise(int lan, int address, String args, Iterable<? extends Sink> links) throws IOException
    {
        String[] w = args.trim().split("\\s+");
        Model.Device device = model.device(lan, address);
        Matcher item = ITEM.matcher(w[0]);
        Spec spec = w.length > 1 ? specs.get(w[1]) : null;
        if (device == null || !item.matches() || spec == null)
            throw new IllegalArgumentException("alarm LAN DEVICE ITEM CODE [priority=N] [port=N]: no device " + lan + "/" + address
                + ", item like S1 or code of the alarm specs in '" + args + "'");
        int priority = 1, port = 0;
        for (int i = 2; i < w.length; i++)
        {
            if (w[i].startsWith("priority="))
                priority = Integer.parseInt(w[i].substring(9));
            else if (w[i].startsWith("port="))
                port = Integer.parseInt(w[i].substring(5));
        }
        String text = datafield(device, item.group(1), Integer.parseInt(item.group(2)), spec, priority);
        boolean attribute = text.startsWith("v(");
        int n = sequence.incrementAndGet() % 100;
        if (port > 0)
        {
            String key = port + "/" + lan + "/" + address;
            Listener l = listeners.get(key);
            if (l == null || l.socket.isClosed())
                listeners.put(key, l = new Listener(device, port));
            l.send(frame(device, attribute, text, n, model.eightBit));
            return;
        }
        for (Sink link : links)
            link.send(frame(device, attribute, text, n, link.eightBit()));
    }

    /** Where an alarm frame can go: an open vCNC link, in the framing it last used. */
    interface Sink
    {
        boolean eightBit();

        void send(Frame f) throws IOException;
    }

    private String datafield(Model.Device device, String letter, int index, Spec spec, int priority)
    {
        LocalDateTime t = LocalDateTime.now();
        int ordinal = -1;
        for (String a : spec.attributes)
        {
            if (a.startsWith(letter))
                ordinal = Integer.parseInt(a.substring(1));
        }
        if (ordinal < 0)
            return String.format("%s %02X%4s%02d%02d", letter, index - 1, spec.code, t.getHour(), t.getMinute());
        // The module's label and value, read as the driver would read them.
        StringBuilder extra = new StringBuilder();
        synchronized (model)
        {
            for (TextComms.Node module : TextComms.parse(TextComms.serve(device, letter + index + "($,V)", false).text))
            {
                for (TextComms.Node p : module.children)
                    extra.append(',').append(p.name).append('=').append(p.value);
            }
        }
        int state = spec.state.equals("Clear") ? 0 : spec.state.equals("Event") ? 2 : 1;
        return String.format("v(O=%s,U=%d,P=%d,R=%d,I=%d,H=%d,N=%d,S=%d,D=%d,M=%d,Y=%d%s)", letter, index, ordinal, state,
            priority, t.getHour(), t.getMinute(), t.getSecond(), t.getDayOfMonth(), t.getMonthValue(), t.getYear() - 2000, extra);
    }

    /**
     * The alarm frame of a device to the vCNC's address: a device on the vCNC's LAN is the source
     * with the sequence number in X1 X2; a device on another LAN is named in X1 (address) and X2 (LAN).
     */
    private Frame frame(Model.Device device, boolean attribute, String text, int n, boolean eightBit)
    {
        Frame f = new Frame();
        f.eightBit = eightBit;
        f.dest = model.vcnc.address;
        f.t1 = 'F';
        f.t2 = attribute ? 'a' : '0';
        f.t3 = '0';
        f.cls = Frame.EOT;
        if (device.lan == model.vcnc.lan)
        {
            f.src = device.address;
            f.x1 = '0' + n / 10;
            f.x2 = '0' + n % 10;
        }
        else
        {
            f.src = 0x7E;
            f.x1 = device.address;
            f.x2 = device.lan;
        }
        f.data = text.getBytes(eightBit ? StandardCharsets.UTF_8 : StandardCharsets.US_ASCII);
        unacked.add(key(f));
        return f;
    }

    private static String key(Frame f)
    {
        return f.tFields() + f.x1 + "/" + f.x2;
    }

    /** A class-6 frame from the driver: counted when it acknowledges an alarm sent (T fields, X1, X2). */
    void acked(Frame f)
    {
        if (unacked.remove(key(f)))
        {
            acks.incrementAndGet();
            ControllerStandIn.log("alarm acknowledged: " + f);
        }
        else
            ControllerStandIn.log("acknowledgement of no alarm sent: " + f);
    }

    /** Sends bytes without a frame start to the listener on the loopback port. */
    void junk(int port, int count) throws IOException
    {
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port))
        {
            byte[] b = new byte[count];
            java.util.Arrays.fill(b, (byte) 'x');
            s.getOutputStream().write(b);
            s.getOutputStream().flush();
            // The listener reads and judges the bytes before this side closes.
            s.setSoTimeout(2000);
            ControllerStandIn.log("junk sent, listener " + (s.getInputStream().read() < 0 ? "closed the connection" : "answered"));
        }
        catch (java.net.SocketTimeoutException e)
        {
            ControllerStandIn.log("junk sent, connection still open");
        }
    }

    /**
     * A TCP connection to the driver's alarm listener from a device: an overview poll first, the
     * alarms once the poll is answered; the driver's reads are answered by the device.
     */
    private final class Listener implements Runnable
    {
        final Model.Device device;
        final Socket socket;
        final OutputStream out;
        final List<Frame> waiting = new ArrayList<>();
        boolean polled;

        Listener(Model.Device device, int port) throws IOException
        {
            this.device = device;
            socket = new Socket(InetAddress.getLoopbackAddress(), port);
            out = socket.getOutputStream();
            Thread t = new Thread(this, "stand-in alarm connection " + socket.getLocalPort());
            t.setDaemon(true);
            t.start();
            Frame poll = new Frame();
            poll.eightBit = model.eightBit;
            poll.dest = model.vcnc.address;
            poll.src = device.address;
            poll.t1 = 'w';
            poll.t2 = poll.t3 = poll.x1 = poll.x2 = '0';
            poll.cls = Frame.ENQ;
            write(poll);
        }

        synchronized void send(Frame alarm) throws IOException
        {
            if (polled)
                write(alarm);
            else
                waiting.add(alarm);
        }

        private synchronized void write(Frame f) throws IOException
        {
            ControllerStandIn.log("TX alarm connection " + f);
            out.write(f.encode());
            out.flush();
        }

        @Override
        public void run()
        {
            try (InputStream in = socket.getInputStream())
            {
                Frame f;
                while ((f = Frame.read(in)) != null)
                {
                    ControllerStandIn.log("RX alarm connection " + f);
                    if (f.cls == ACK)
                        acked(f);
                    else if (f.t1 == 'w' && f.cls == Frame.REPLY)
                        overviewAnswered();
                    else if (f.cls == Frame.ENQ)
                    {
                        for (Frame r : answer(f))
                            write(r);
                    }
                }
            }
            catch (IOException e)
            {
                ControllerStandIn.log("alarm connection error: " + e);
            }
            ControllerStandIn.log("alarm connection closed");
        }

        private synchronized void overviewAnswered() throws IOException
        {
            polled = true;
            for (Frame f : waiting)
                write(f);
            waiting.clear();
        }

        /** Reads of the device's modules ('v', 't'), its LAN's details ('n'); NAK otherwise. */
        private List<Frame> answer(Frame f)
        {
            TextComms.Result result;
            if (f.t1 == 'n' && f.data.length == 0)
                result = new TextComms.Result(model.details(device, device.lan), false);
            else if (f.t1 == 'v' || f.t1 == 't' && device.structured)
            {
                synchronized (model)
                {
                    result = TextComms.serve(device, f.text(), f.t1 == 't');
                }
            }
            else
                result = new TextComms.Result("ILLEGAL_REQUEST " + f.tFields(), true);
            return f.replies(result.nak ? Frame.NAK : Frame.REPLY, result.text, device.address, 0);
        }
    }
}
