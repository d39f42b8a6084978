// Controller stand-in (stands in for a vCNC and the controllers behind it; not part of the
// driver). This file: one link frame as the stand-in reads and writes it.
// Layout [STX] dest src T1 T2 T3 class X1 X2 data... [marker TCN] [ETX]. 7-bit frames start with
// 0x02 and carry odd parity in bit 7 of every byte after STX (ETX goes out as 0x83); 8-bit frames
// start with 0x82, end with 0x83 and put 0x5C before any 0x02/0x03/0x82/0x83/0x5C they carry.
// Continuation parts of a long reply end with a marker (0x01 more, 0x04 last) and 0x1B + n.
package controllerstandin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class Frame
{
    static final int ENQ = 5, EOT = 4, BEL = 7, REPLY = 12, NAK = 0x15, SYN = 0x16;

    int dest, src, t1, t2, t3, cls, x1, x2;
    byte[] data = new byte[0];
    boolean eightBit;
    /** Continuation part number, or -1 for a frame that is not split. */
    int part = -1;
    boolean lastPart;

    /** Frames dropped as too short since start, reported in the LAN map's bad-message count. */
    static volatile int badFrames;

    /**
     * Reads the next whole frame, skipping bytes outside frames; null at the end of the stream.
     */
    static Frame read(InputStream in) throws IOException
    {
        ByteArrayOutputStream buf = null;
        boolean eight = false;
        boolean escaped = false;
        int b;
        while ((b = in.read()) != -1)
        {
            if (escaped)
            {
                buf.write(b);
                escaped = false;
            }
            else if ((b & 0x7F) == 2)
            {
                buf = new ByteArrayOutputStream();
                eight = b == 0x82;
            }
            else if (buf == null)
            {
                continue;
            }
            else if (eight && b == 0x5C)
            {
                escaped = true;
            }
            else if ((b & 0x7F) == 3)
            {
                Frame f = parse(buf.toByteArray(), eight);
                buf = null;
                if (f != null)
                    return f;
                badFrames++;
            }
            else
            {
                buf.write(b);
            }
        }
        return null;
    }

    private static Frame parse(byte[] b, boolean eight)
    {
        if (b.length < 8)
            return null;
        if (!eight)
        {
            for (int i = 0; i < b.length; i++)
                b[i] &= 0x7F;
        }
        Frame f = new Frame();
        f.eightBit = eight;
        f.dest = b[0] & 0xFF;
        f.src = b[1] & 0xFF;
        f.t1 = b[2] & 0xFF;
        f.t2 = b[3] & 0xFF;
        f.t3 = b[4] & 0xFF;
        f.cls = b[5] & 0xFF;
        f.x1 = b[6] & 0xFF;
        f.x2 = b[7] & 0xFF;
        f.data = Arrays.copyOfRange(b, 8, b.length);
        return f;
    }

    String text()
    {
        return new String(data, eightBit ? StandardCharsets.UTF_8 : StandardCharsets.US_ASCII);
    }

    String tFields()
    {
        return "" + (char) t1 + (char) t2 + (char) t3;
    }

    /**
     * The reply frames to this request: T1T2T3, X1, X2 and the framing mode are echoed; a request
     * to the CNC interface (dest 10) is answered from the vCNC's address to 10, any other with
     * dest and src swapped. A reply longer than maxPart bytes (maxPart above 0) is split into
     * continuation parts.
     */
    List<Frame> replies(int replyCls, String text, int vcncAddress, int maxPart)
    {
        byte[] all = text.getBytes(eightBit ? StandardCharsets.UTF_8 : StandardCharsets.US_ASCII);
        List<Frame> out = new ArrayList<>();
        int parts = maxPart > 0 && all.length > maxPart ? (all.length + maxPart - 1) / maxPart : 1;
        for (int n = 0; n < parts; n++)
        {
            Frame r = new Frame();
            r.eightBit = eightBit;
            r.t1 = t1;
            r.t2 = t2;
            r.t3 = t3;
            r.cls = replyCls;
            r.x1 = x1;
            r.x2 = x2;
            if (dest == 10)
            {
                r.dest = 10;
                r.src = vcncAddress;
            }
            else
            {
                r.dest = src;
                r.src = dest;
            }
            int from = n * (parts > 1 ? maxPart : all.length);
            r.data = Arrays.copyOfRange(all, from, parts > 1 ? Math.min(all.length, from + maxPart) : all.length);
            if (parts > 1)
            {
                r.part = n;
                r.lastPart = n == parts - 1;
            }
            out.add(r);
        }
        return out;
    }

    byte[] encode()
    {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int v : new int[] { dest, src, t1, t2, t3, cls, x1, x2 })
            body.write(v);
        body.write(data, 0, data.length);
        if (part >= 0)
        {
            body.write(lastPart ? 4 : 1);
            body.write(0x1B + part % 100);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (eightBit)
        {
            out.write(0x82);
            for (byte x : body.toByteArray())
            {
                int v = x & 0xFF;
                if (v == 0x02 || v == 0x03 || v == 0x82 || v == 0x83 || v == 0x5C)
                    out.write(0x5C);
                out.write(v);
            }
        }
        else
        {
            out.write(0x02);
            for (byte x : body.toByteArray())
            {
                int v = x & 0xFF;
                if (v >= 0x80)
                    v = '?';
                out.write(Integer.bitCount(v) % 2 == 0 ? v | 0x80 : v);
            }
        }
        out.write(0x83);
        return out.toByteArray();
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(eightBit ? "8-bit" : "7-bit").append(" dest=").append(dest).append(" src=").append(src)
            .append(" T=").append(tFields()).append(" class=").append(cls)
            .append(" X1=").append(x1).append(" X2=").append(x2).append(" data=");
        for (char c : text().toCharArray())
            sb.append(c < ' ' ? String.format("[%02X]", (int) c) : String.valueOf(c));
        if (part >= 0)
            sb.append(" part=").append(part).append(lastPart ? " (last)" : "");
        return sb.toString();
    }
}
