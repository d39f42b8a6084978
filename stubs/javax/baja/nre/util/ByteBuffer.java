// Stand-in for the host API class javax.baja.nre.util.ByteBuffer: a growable byte buffer.
package javax.baja.nre.util;

import java.util.Arrays;

public class ByteBuffer
{
  private byte[] buf = new byte[64];
  private int length;

  public void write(byte[] b)
  {
    ensure(length + b.length);
    System.arraycopy(b, 0, buf, length, b.length);
    length += b.length;
  }

  /** Appends the low eight bits of b. */
  public void writeByte(int b)
  {
    ensure(length + 1);
    buf[length++] = (byte)b;
  }

  public int getLength() { return length; }

  /** Cuts the content back to len bytes, or extends it with zero bytes. */
  public void setLength(int len)
  {
    if (len < 0) throw new IllegalArgumentException("negative length " + len);
    ensure(len);
    if (len > length) Arrays.fill(buf, length, len, (byte)0);
    length = len;
  }

  /** Empties the buffer. */
  public void reset() { length = 0; }

  /** A copy of the content. */
  public byte[] toByteArray() { return Arrays.copyOf(buf, length); }

  private void ensure(int capacity)
  {
    if (capacity > buf.length) buf = Arrays.copyOf(buf, Math.max(capacity, buf.length * 2));
  }
}
