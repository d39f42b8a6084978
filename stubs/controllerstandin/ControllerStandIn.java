// Controller stand-in (stands in for a vCNC and the controllers behind it; not part of the
// driver). This file: a plain TCP server on the loopback address that plays the vCNC and its
// controllers from a model file (model.txt beside this file). It answers the driver's frames in
// the framing they came in (7-bit parity or 8-bit escaped): overview 'w' (the vCNC's capability
// flag at [4]), network interrogation 'n' (CNC details, LAN map, LAN details, internetwork map,
// remote LAN maps), attribute 'v' and structured 't' text comms with writes, and in secure mode
// the '#E0'/'#E1' login and an SSH tunnel to an inner frame port. It ignores the class-7 overview
// blast, sends SYN for a device it does not have and NAK with an error text for what it cannot
// serve.
//
//   java -cp target/classes:<sshd-core, sshd-common, slf4j-api jars> controllerstandin.ControllerStandIn [port] [model]
//
// port defaults to 10000, model to stubs/controllerstandin/model.txt; standard input takes
// commands (alarm LAN DEVICE TEXT, quit). Tests can run it in process with start(port, model).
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
    private final Set<Link> links = ConcurrentHashMap.newKeySet();
    private final AtomicInteger goodFrames = new AtomicInteger();
    private volatile boolean closed;

    public static void main(String[] args) throws Exception
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 10000;
        Path modelFile = Path.of(args.length > 1 ? args[1] : "stubs/controllerstandin/model.txt");
        ControllerStandIn standIn = start(port, modelFile);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (!standIn.closed && (line = in.readLine()) != null)
            standIn.command(line.trim());
        // Without standard input (or after it ends) the stand-in keeps serving until killed.
        while (!standIn.closed)
            Thread.sleep(1000);
    }

    /** Starts serving the model on the port (0 for a free one) of the loopback address. */
    public static ControllerStandIn start(int port, Path modelFile) throws IOException
    {
        return new ControllerStandIn(Model.load(modelFile), port);
    }

    private ControllerStandIn(Model model, int port) throws IOException
    {
        this.model = model;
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

    /** Commands typed on standard input. */
    void command(String line) throws IOException
    {
        String[] w = line.split(" ", 4);
        if (w[0].equals("alarm") && w.length == 4)
            alarm(Integer.parseInt(w[1]), Integer.parseInt(w[2]), w[3]);
        else if (w[0].equals("quit"))
            close();
        else if (!w[0].isEmpty())
            log("commands: alarm LAN DEVICE TEXT | quit");
    }

    /**
     * Hook for the alarm work: raise an alarm of device (lan, address) with the text, as an alarm
     * frame over each open link (the links set) or over a TCP connection to the driver's alarm
     * listener. Not served yet.
     */
    void alarm(int lan, int address, String text)
    {
        log("alarm frames are not served yet (LAN " + lan + " device " + address + ": " + text + ")");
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
    private final class Link implements Runnable
    {
        final Socket socket;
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
                Frame f;
                while ((f = Frame.read(in)) != null)
                {
                    goodFrames.incrementAndGet();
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
                    {
                        log("TX " + r);
                        out.write(r.encode());
                    }
                    out.flush();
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

        private List<Frame> handle(Frame f)
        {
            // Class 7 (the overview blast) and replies from the driver get no answer.
            if (f.cls != Frame.ENQ && f.cls != Frame.EOT)
                return new ArrayList<>();
            char t1 = (char) f.t1;
            if (t1 == '#')
                return secure(f);
            if (login != null && !tunnelled && t1 != 'w')
                return nak(f, "NOT_AUTHORISED");
            Model.Device target = target(f);
            if (target == null)
                return f.replies(Frame.SYN, "", model.vcnc.address, 0);
            switch (t1)
            {
                case 'w':
                    return f.replies(Frame.REPLY, target.overview(), model.vcnc.address, 0);
                case 'n':
                    return interrogation(f, target);
                case 'v':
                case 't':
                    if (t1 == 't' && !target.structured)
                        return nak(f, "ILLEGAL_REQUEST structured comms not supported");
                    TextComms.Result result;
                    synchronized (model)
                    {
                        result = TextComms.serve(target, f.text(), t1 == 't');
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
