// Controller stand-in (stands in for a vCNC and the controllers behind it; not part of the
// driver). This file: requests the stand-in sends to the station (the driver at the vCNC's
// address), as the vCNC's CNC interface or as a controller of the vCNC's LAN, and the station's
// replies to them. "ask DEVICE T1T2T3 [TEXT]" sends a class-5 request: device 0 is the CNC
// interface (dest 0, src 0; 'w00' is its CNC poll), any other address a device of the vCNC's LAN
// asking the vCNC's address (e.g. 'w00' for the overview, 'v01' with R(D,C) for text comms).
package controllerstandin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

final class StationQueries
{
    private final BlockingQueue<Frame> replies = new LinkedBlockingQueue<>();

    /** A reply (class 12 or NAK) the station sent. */
    void replied(Frame f)
    {
        replies.offer(f);
    }

    /**
     * Sends the request over each link and returns the first reply with the same T1T2T3 (as the
     * frame's text), or null when none comes within 5 s.
     */
    String ask(Model model, int device, String t123, String text, Iterable<? extends AlarmComms.Sink> links)
        throws IOException
    {
        replies.clear();
        for (AlarmComms.Sink link : links)
        {
            Frame f = new Frame();
            f.eightBit = link.eightBit();
            f.dest = device == 0 ? 0 : model.vcnc.address;
            f.src = device;
            f.t1 = t123.charAt(0);
            f.t2 = t123.charAt(1);
            f.t3 = t123.charAt(2);
            f.cls = Frame.ENQ;
            f.x1 = f.x2 = '0';
            f.data = text.getBytes(f.eightBit ? StandardCharsets.UTF_8 : StandardCharsets.US_ASCII);
            link.send(f);
        }
        long end = System.currentTimeMillis() + 5000;
        try
        {
            Frame r;
            while ((r = replies.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null)
            {
                if (r.tFields().equals(t123))
                    return r.toString();
            }
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
        return null;
    }
}
