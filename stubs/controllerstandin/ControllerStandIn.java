// Controller stand-in (stands in for a vCNC and the controllers behind it; not part of the
// driver). This file: a plain TCP server on the loopback address that plays the vCNC and its
// controllers from a model file (model.txt beside this file). It answers the driver's frames in
// the framing they came in (7-bit parity or 8-bit escaped): overview 'w' (the vCNC's capability
// flag at [4]), network interrogation 'n' (CNC details, LAN map, LAN details, internetwork map,
// remote LAN maps), attribute 'v' and structured 't' text comms with writes, the plots' logs
// (LogComms: in text comms, and the log requests 'y', 'B', 's'), the clock write (TimeComms), and
// in secure mode the '#E0'/'#E1' login and an SSH tunnel to an inner frame port. It ignores the
// class-7 overview blast, sends SYN for a device it does not have and NAK with an error text for
// what it cannot serve.
//
//   java -cp target/classes:<sshd-core, sshd-common, slf4j-api jars> controllerstandin.ControllerStandIn [port] [model] [key=value...]
//
// port defaults to 10000, model to stubs/controllerstandin/model.txt; key=value settings override
// the model's vcnc line (e.g. secure=users for the secure mode); standard input takes
// commands (alarm LAN DEVICE ITEM CODE [priority=N] [port=N], junk PORT, quit; see AlarmComms;
// ask DEVICE T1T2T3 [TEXT], see StationQueries; set LAN DEVICE DATAFIELD changes values at a device;
// silent LAN DEVICE on|off makes a device answer nothing, or answer again; refuse LAN DEVICE on|off
// makes it answer NAK to all but overview requests).
// Tests can run it in process with start(port, model) and give it commands with command(line).
package controllerstandin;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class ControllerStandIn implements Closeable
{
    /** Longest data part of one reply frame; longer text comms replies go out as continuation frames. */
    private static final int MAX_PART_7BIT = 88, MAX_PART_8BIT = 250;

    private final Model model;
    private final ServerSocket server;
    /** Secure mode: the frame port reached only through the SSH tunnel, and the login side. */
    private final ServerSocket inner;
    private final SecureLogin login;
    /** The plots' logs, served in text comms and the log requests. */
    private final LogComms logs = new LogComms();
    private final Set<Link> links = ConcurrentHashMap.newKeySet();
    private final AtomicInteger goodFrames = new AtomicInteger();
    private final AlarmComms alarms;
    private final StationQueries queries = new StationQueries();
    private volatile boolean closed;

    public static void main(String[] args) throws Exception
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 10000;
        Path modelFile = Path.of(args.length > 1 ? args[1] : "stubs/controllerstandin/model.txt");
        ControllerStandIn standIn = start(port, modelFile, java.util.Arrays.copyOfRange(args, Math.min(2, args.length), args.length));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (!standIn.closed && (line = in.readLine()) != null)
        {
            try
            {
                standIn.command(line.trim());
            }
            catch (RuntimeException | IOException e)
            {
                log("command failed: " + e);
            }
        }
        // Without standard input (or after it ends) the stand-in keeps serving until killed.
        while (!standIn.closed)
            Thread.sleep(1000);
    }

    /** Starts serving the model on the port (0 for a free one) of the loopback address. */
    public static ControllerStandIn start(int port, Path modelFile, String... vcncSettings) throws IOException
    {
        return new ControllerStandIn(Model.load(modelFile, vcncSettings), port);
    }

    private ControllerStandIn(Model model, int port) throws IOException
    {
        this.model = model;
        alarms = new AlarmComms(model);
        InetAddress loopback = InetAddress.getLoopbackAddress();
        server = new ServerSocket(port, 50, loopback);
        if (model.security != 0)
        {
            inner = new ServerSocket(0, 50, loopback);
            login = new SecureLogin(model, inner.getLocalPort());
            accept(inner, true);
        }
        else
        {
            inner = null;
            login = null;
        }
        accept(server, false);
        log("controller stand-in on port " + getPort() + ", vCNC LAN " + model.vcnc.lan + " address " + model.vcnc.address
            + ", capability '" + model.vcnc.capability + "'"
            + (login != null ? ", SSH port " + login.sshPort() + ", inner frame port " + inner.getLocalPort() : ""));
    }

    public int getPort()
    {
        return server.getLocalPort();
    }

    @Override
    public void close() throws IOException
    {
        closed = true;
        server.close();
        if (inner != null)
        {
            inner.close();
            login.close();
        }
        for (Link link : links)
            link.socket.close();
    }

    /** Alarm acknowledgements received from the driver. */
    public int getAlarmAcks()
    {
        return alarms.acks();
    }

    /** Commands typed on standard input. */
    public void command(String line) throws IOException
    {
        String[] w = line.split(" ", 4);
        if (w[0].equals("alarm") && w.length == 4)
            alarm(Integer.parseInt(w[1]), Integer.parseInt(w[2]), w[3]);
        else if (w[0].equals("junk") && w.length == 2)
            alarms.junk(Integer.parseInt(w[1]), 300);
        else if (w[0].equals("ask") && w.length >= 3)
            log("reply: " + ask(Integer.parseInt(w[1]), w[2], w.length > 3 ? w[3] : ""));
        else if (w[0].equals("set") && w.length == 4)
            log("set: " + atDevice(Integer.parseInt(w[1]), Integer.parseInt(w[2]), w[3]));
        else if (w[0].equals("silent") && w.length == 4)
            model.device(Integer.parseInt(w[1]), Integer.parseInt(w[2])).silent = w[3].equals("on");
        else if (w[0].equals("refuse") && w.length == 4)
            model.device(Integer.parseInt(w[1]), Integer.parseInt(w[2])).refusing = w[3].equals("on");
        else if (w[0].equals("quit"))
            close();
        else if (!w[0].isEmpty())
            log("commands: alarm LAN DEVICE ITEM CODE [priority=N] [port=N] | junk PORT | ask DEVICE T1T2T3 [TEXT] | set LAN DEVICE DATAFIELD | silent LAN DEVICE on|off | refuse LAN DEVICE on|off | quit");
    }

    /**
     * Reads or changes values at device (lan, address) as a user at the controller would, without
     * its PIN: datafield is a text-comms request such as S1(V=13.50) or S1(V). Returns the reply
     * text (or the NAK text).
     */
    public String atDevice(int lan, int address, String datafield)
    {
        Model.Device d = model.device(lan, address);
        if (d == null)
            return "no device " + lan + " " + address;
        synchronized (model)
        {
            return TextComms.serve(d, d.pin == null ? datafield : "\u001E" + TextComms.encodePin(d.pin) + "\\" + datafield, true).text;
        }
    }

    /**
     * Asks the station as the CNC interface (device 0) or a device of the vCNC's LAN (StationQueries):
     * the first reply frame as text, or null.
     */
    public String ask(int device, String t123, String text) throws IOException
    {
        return queries.ask(model, device, t123, text, links.stream().filter(l -> l.out != null && (login == null || l.tunnelled)).toList());
    }

    /**
     * Raises an alarm of device (lan, address), text "ITEM CODE [priority=N] [port=N]", as an alarm
     * frame over each open link (the links set) or over a TCP connection to the driver's alarm
     * listener (AlarmComms).
     */
    void alarm(int lan, int address, String text) throws IOException
    {
        // In secure mode only the tunnelled links carry more than the login.
        alarms.raise(lan, address, text, links.stream().filter(l -> l.out != null && (login == null || l.tunnelled)).toList());
    }

    private void accept(ServerSocket listener, boolean tunnelled)
    {
        Thread t = new Thread(() -> {
            while (!closed)
            {
                try
                {
                    Link link = new Link(listener.accept(), tunnelled);
                    links.add(link);
                    new Thread(link, "stand-in link " + link.socket.getPort()).start();
                }
                catch (IOException e)
                {
                    if (!closed)
                        log("accept failed: " + e);
                }
            }
        }, "stand-in accept " + listener.getLocalPort());
        t.setDaemon(true);
        t.start();
    }

    static void log(String s)
    {
        if (!Boolean.getBoolean("controllerstandin.quiet"))
            System.out.println(s);
    }

    /** One TCP connection from the driver. */
    private final class Link implements Runnable, AlarmComms.Sink
    {
        final Socket socket;
        private OutputStream out;
        private volatile boolean eightBit = model.eightBit;
        /** A connection through the SSH tunnel; in secure mode only these get more than 'w' and '#'. */
        final boolean tunnelled;
        final SecureLogin.Exchange exchange = new SecureLogin.Exchange();

        Link(Socket socket, boolean tunnelled)
        {
            this.socket = socket;
            this.tunnelled = tunnelled;
        }

        @Override
        public void run()
        {
            log("link open from port " + socket.getPort() + (tunnelled ? " (tunnel)" : ""));
            try (InputStream in = socket.getInputStream(); OutputStream out = socket.getOutputStream())
            {
                this.out = out;
                Frame f;
                while ((f = Frame.read(in)) != null)
                {
                    goodFrames.incrementAndGet();
                    eightBit = f.eightBit;
                    log("RX " + f);
                    List<Frame> replies;
                    try
                    {
                        replies = handle(f);
                    }
                    catch (RuntimeException e)
                    {
                        replies = nak(f, "ILLEGAL_REQUEST " + e.getMessage());
                    }
                    for (Frame r : replies)
                        send(r);
                }
            }
            catch (IOException e)
            {
                log("link error: " + e);
            }
            finally
            {
                links.remove(this);
                log("link closed from port " + socket.getPort());
            }
        }

        @Override
        public boolean eightBit()
        {
            return eightBit;
        }

        /** Writes a frame on the link (a reply, or an alarm from the command thread). */
        @Override
        public synchronized void send(Frame f) throws IOException
        {
            log("TX " + f);
            out.write(f.encode());
            out.flush();
        }

        private List<Frame> handle(Frame f)
        {
            if (f.cls == Frame.REPLY || f.cls == Frame.NAK)
            {
                queries.replied(f);
                return new ArrayList<>();
            }
            if (f.cls == AlarmComms.ACK)
            {
                alarms.acked(f);
                return new ArrayList<>();
            }
            // Class 7 (the overview blast) and replies from the driver get no answer; structured
            // creates and deletes (classes 14 and 13) are ScheduleComms'.
            if (f.cls != Frame.ENQ && f.cls != Frame.EOT && !(f.t1 == 't' && ScheduleComms.isEdit(f.cls)))
                return new ArrayList<>();
            char t1 = (char) f.t1;
            if (t1 == '#')
                return secure(f);
            if (login != null && !tunnelled && t1 != 'w')
                return nak(f, "NOT_AUTHORISED");
            Model.Device target = target(f);
            if (target == null)
                return f.replies(Frame.SYN, "", model.vcnc.address, 0);
            if (target.silent)
                return new ArrayList<>();
            if (target.refusing && t1 != 'w')
                return nak(f, "NOT_READY");
            switch (t1)
            {
                case 'w':
                    return f.replies(Frame.REPLY, target.overview(), model.vcnc.address, 0);
                case 'n':
                    return interrogation(f, target);
                case 'y':
                case 'B':
                case 's':
                case 'v':
                case 't':
                    if (t1 == 't' && !target.structured)
                        return nak(f, "ILLEGAL_REQUEST structured comms not supported");
                    TextComms.Result result;
                    synchronized (model)
                    {
                        result = ScheduleComms.isEdit(f.cls) ? ScheduleComms.serve(target, f.text(), f.cls)
                            : "yBs".indexOf(t1) >= 0 ? logs.serve(target, f)
                            : t1 == 'v' && TimeComms.isClockWrite(f.text()) ? TimeComms.serve(target, f.text())
                            : TextComms.serve(logs.view(target), f.text(), t1 == 't');
                    }
                    if (result.nak)
                        return nak(f, result.text);
                    // Only replies matched in the system's matcher (not via the CNC interface) are reassembled.
                    boolean viaCnc = f.dest == 10 || f.dest + f.src == 0;
                    int max = viaCnc ? 0 : f.eightBit ? MAX_PART_8BIT : MAX_PART_7BIT;
                    return f.replies(Frame.REPLY, result.text, model.vcnc.address, max);
                default:
                    return nak(f, "ILLEGAL_REQUEST " + f.tFields());
            }
        }

        /**
         * The device a request is for: dest 0 (from 0) and dest 10 are the vCNC itself; dest 0x7E
         * names device X1 on LAN X2 (0x7E for X2 is the vCNC's LAN); any other dest is a device on
         * the vCNC's LAN.
         */
        private Model.Device target(Frame f)
        {
            if (f.dest == 10 || f.dest == 0)
                return model.vcnc;
            if (f.dest == 0x7E)
                return model.device(f.x2 == 0x7E ? model.vcnc.lan : f.x2, f.x1);
            return model.device(model.vcnc.lan, f.dest);
        }

        /** 'n' requests: data NS asks for a map, no data for details. */
        private List<Frame> interrogation(Frame f, Model.Device target)
        {
            boolean map = f.text().equals("NS");
            String reply;
            if (target == model.vcnc)
                reply = map ? model.lanMap(target.lan, goodFrames.get()) : model.details(target, target.address);
            else if (target.address == Model.INC_ADDRESS)
            {
                boolean localInc = f.dest == 0x7E && f.x1 == 0x7E && f.x2 == 0x7E;
                reply = !map ? model.details(target, target.lan)
                    : localInc ? model.internetworkMap(goodFrames.get()) : model.lanMap(target.lan, goodFrames.get());
            }
            else
                return nak(f, "ILLEGAL_REQUEST not a CNC or INC");
            return f.replies(Frame.REPLY, reply, model.vcnc.address, 0);
        }

        private List<Frame> secure(Frame f)
        {
            if (login == null || f.t2 != 'E' || (f.t3 != '0' && f.t3 != '1'))
                return nak(f, "ILLEGAL_REQUEST");
            TextComms.Result result;
            try
            {
                result = f.t3 == '0' ? login.first(f.text(), exchange) : login.second(f.text(), exchange);
            }
            catch (Exception e)
            {
                result = new TextComms.Result("ILLEGAL_REQUEST " + e.getMessage(), true);
            }
            return result.nak ? nak(f, result.text) : f.replies(Frame.REPLY, result.text, model.vcnc.address, 0);
        }

        private List<Frame> nak(Frame f, String text)
        {
            return f.replies(Frame.NAK, text, model.vcnc.address, 0);
        }
    }
}
