/*
 * Visits a parameter tree and turns it into datafields no longer than maxLength bytes, passing
 * each finished one to the subclass through onDatafieldGenerated. Tokens are written into a byte
 * buffer. commaBits records, level by level, whether a comma is needed, and elementStack holds the
 * elements whose "(" is still open. When the next token would overflow, the buffer is cut back to
 * the end of the last complete parameter, its open groups are closed, and it is sent. The new
 * datafield then opens again with the names of the still-open groups, so every datafield stands
 * alone.
 */
package com.honeywell.trend.driver.comm.support;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;

import javax.baja.nre.util.ByteBuffer;

/**
 * A visitor for a parameter tree, assembling outgoing texts requests into buffers for building the next Text
 * Comms Request to send. The generator's datafields may not match those of the visited tree. The generator creates just
 * enough datafields to represent the entire tree, respecting constraints on maximum datafield lengths and maximum
 * levels of parentheses for the tree's current position.
 */
public abstract class NonContinuationTextCommsGenerator implements StrategyElementVisitor
{
  /**
   * Maximum length of a datafield.
   */
  private final int maxLength;

  /**
   * Keeps track of current position in the tree we are in.
   */
  private int depth;

  /**
   * Keeps track of the maximum occurrence of parentheses for the datafield currently being built.
   */
  private int maxDepth;

  /**
   * Buffer length after the last completed parameter. startNewMessage cuts back to this point, so
   * a partly written parameter is never sent.
   */
  private int lastFitParameterPos;
  /**
   * Number of groups that were open when that parameter completed. This is the number of ")"
   * needed to close the cut datafield.
   */
  private int lastFitElementStackCount;

  /**
   * Stores the 1's and 0's, indicating if a left parentheses (i.e "(") will be added, and if a comma (i.e ",") will be
   * added or not. Each bit position tracks the "(" position and each bit "value" tracks if a comma (i.e ",") would be
   * added.
   */
  private long commaBits;

  /**
   * Dynamic byte buffer to hold the datafield we are currently building.
   */
  private final ByteBuffer buffer = new ByteBuffer();

  /**
   * The most recent module or parameter begun. beginVisitStructuredElements pushes it as the owner
   * of the group it opens.
   */
  private AbstractStrategyElement lastElement;

  /**
   * Holds the innermost open group at the front. Its size is the number of ")" still owed in the
   * current datafield.
   */
  private final Deque<AbstractStrategyElement> elementStack = new ArrayDeque<>();

  /**
   * Constructs with an empty set of variables.
   *
   * @param maxLength the max allowed length of any one datafield this generator will produce.
   */
  protected NonContinuationTextCommsGenerator(int maxLength)
  {

    this.maxLength = maxLength;
  }

  /**
   * Resets all local variables, and empties the buffer.
   */
  protected void reset()
  {
    buffer.reset();
    depth = 0;
    maxDepth = 0;
    commaBits = 0;
    lastFitParameterPos = 0;
    lastFitElementStackCount = 0;
    lastElement = null;
    elementStack.clear();
  }

  protected boolean resetToInitialState(String initialDatafield, int maxDepth)
  {
    // The same check is repeated below without assert, because assertions may be disabled.
    assert utf8Length(initialDatafield) < maxLength;

    if (initialDatafield.isEmpty() || utf8Length(initialDatafield) >= maxLength)
    {
      return false;
    }

    this.reset();

    // Uses the depth given by the caller rather than starting at zero, and onDatafieldGenerated
    // reports it with the first datafield.
    this.maxDepth = maxDepth;
    buffer.write(initialDatafield.getBytes(StandardCharsets.UTF_8));

    // The initial datafield is the part of a request like "station" or "device(15,3,60)" and since we are continuing
    // its set up for a comma to be added to the next written token
    this.commaBits = 0x1;

    return true;
  }

  /**
   * Implements {@link StrategyElementVisitor#beginVisitModule(ModuleElement)}. This representation of a tree uses
   * multiples levels of parentheses. Those levels are signified with an opening "(", and later followed with a closing
   * ")". The previous parentheses level has been signified in the "most significant" bit of our commaBits representation
   * (or the next previous "("). We check if we need to add a comma (","), and if so we write a comma to the buffer.
   * Then we write the module name and index.
   */
  @Override
  public void beginVisitModule(ModuleElement module)
  {
    lastElement = module;

    // Ensure that the remaining valid parts of the buffer can hold the
    // length of the current token plus the extra comma required to seperate
    // this token from the previous one. If that many bytes cannot be appended
    // to the buffer, then start a new message starting at this token
    checkRemainingMessageLength(utf8Length(module.getFullNameAndItemIndex()) + 1); // plus 1 for the comma

    // Bit 0 set means the current level already has an item, so a comma separator is needed.
    if ((commaBits & 0x1) > 0)
    {
      assert buffer.getLength() > 0;
      buffer.writeByte(',');
    }
    else
    {
      commaBits |= 0x1;
    }

    buffer.write(module.getFullNameAndItemIndex().getBytes(StandardCharsets.UTF_8));
  }


  /**
   * Adds a "(" to the buffer. Adds a zero value to the "most significant" bit of our commaBits representation (or the
   * next "(").
   */

  @Override
  public void beginVisitStructuredElements()
  {
    assert buffer.getLength() <= maxLength;

    // Recorded so that endVisitStructuredElements and startNewMessage know which element owns this
    // group.
    elementStack.push(lastElement);
    //commaBits for structured elements have commas before the parens. So, shift and don't set the bit (leaving a zero)
    commaBits = commaBits << 1;
    depth++;
    maxDepth = Math.max(depth, maxDepth);

    // Only write the '(' if the structured elements are not empty
    if (!lastElement.isEmpty())
    {
      buffer.writeByte('(');
    }

    //Note: we don't check for maximum depth as by this point in request construction,
    //the calling process has already determined this request's maximum depth.

  }


  /**
   * Removes the last inserted "(" by removing the "most significant" bit of our commaBits representation, then adds a
   * ")" to the buffer.
   */
  @Override
  public void endVisitStructuredElements()
  {
    // Pops the group pushed by the matching beginVisitStructuredElements, so begin and end calls
    // must pair up.
    AbstractStrategyElement elem = elementStack.pop();

    // Only write the ')' if the structured elements are not empty
    if (!elem.isEmpty())
    {
      buffer.writeByte(')');
    }

    commaBits = commaBits >> 1;
    depth--;

  }

  /**
   * Implements {@link StrategyElementVisitor#beginVisitParameter(ParameterElement)}. We first get our parameter name,
   * index, and value as a String. We check if we need to add a comma (","), and if so we write a comma to the buffer.
   * Then we write the parameter name, index, and value String.
   */
  @Override
  public void beginVisitParameter(ParameterElement parameter)
  {
    // Build the string to be written to the buffer for this parameter
    final ParameterValue value = parameter.getParameterValue();
    // Real values are always written with precision 3. "A1" with a value gives "A1=<value>".
    final String content = (value != null)
        ? (parameter.getFullNameAndItemIndex() + '=' + parameter.getParameterValue().toTextCommsString(3))
        : parameter.getFullNameAndItemIndex();

    lastElement = parameter;
    // Ensure that the remaining valid parts of the buffer can hold the
    // length of the current token
    checkRemainingMessageLength(utf8Length(content));

    if ((commaBits & 0x1) > 0)
    {
      buffer.writeByte(',');
    }
    else
    {
      commaBits |= 0x1;
    }

    buffer.write(content.getBytes(StandardCharsets.UTF_8));
  }

  @Override
  public void endVisitParameter(ParameterElement parameter)
  {
    // Marks a safe cut point. Everything up to here is complete parameters, and stack-size ")"
    // characters close it.
    lastFitParameterPos = buffer.getLength();
    lastFitElementStackCount = elementStack.size();
  }

  @Override
  public void endVisitTree()
  {
    if (buffer.getLength() > 0)
    {
      // Sends the final partial datafield. An empty buffer produces nothing.
      createMessageFromBuilderContents();
    }
  }

  private void checkRemainingMessageLength(int requestLength)
  {
    // Reserves one byte for each open group's ")", plus one byte. With maxLength 80, a 60-byte
    // buffer, 2 open groups and a 17-byte token, the total is 60+2+17+1 = 80, which still fits,
    // while an 18-byte token gives 81 and starts a new message.
    if ((buffer.getLength() + elementStack.size() + requestLength + 1) > maxLength)
    {
      startNewMessage();
    }
  }

  protected void startNewMessage()
  {
    // Reset the buffer length to the last position of a fit parameter and add enough close parentheses to close
    //  any open parentheses
    buffer.setLength(lastFitParameterPos);

    for (int i = 0; i < lastFitElementStackCount; i++)
    {
      buffer.writeByte(')');
    }

    createMessageFromBuilderContents();

    lastFitParameterPos = 0;
    lastFitElementStackCount = 0;
    commaBits = 0x0;
    depth = 0;

    // When no group is open, the next datafield starts with the next token itself. The initial
    // datafield from resetToInitialState is not written again.
    if (!elementStack.isEmpty())
    {
      commaBits = 0x1;
      int i = 1;
      // Follow the same order that we printed out the requests in before
      final ArrayList<AbstractStrategyElement> reversed = new ArrayList<>(elementStack);
      Collections.reverse(reversed);
      for (AbstractStrategyElement e : reversed)
      {
        buffer.write(e.getFullNameAndItemIndex().getBytes(StandardCharsets.UTF_8));
        buffer.writeByte('(');
        depth++;
        maxDepth = depth;
        // Every outer level gets a set bit, so siblings written after its group closes get a
        // comma. The innermost level keeps a cleared bit, so the token about to be written gets no
        // comma. For two groups, the bits go 1, then 11, then 110.
        commaBits = (commaBits << 1);

        if (i != elementStack.size())
        {
          commaBits |= 0x1;
        }
        i++;
      }
    }
  }

  protected abstract void onDatafieldGenerated(String datafield, int maxDepth);

  /**
   * Adds up UTF-8 byte widths by char value: one byte up to 127 and two up to 2047, so "A1=é"
   * counts 1+1+1+2 = 5.
   */
  private static int utf8Length(String text)
  {
    int LAST_1_BYTE_CODE_POINT = 127;
    int LAST_2_BYTE_CODE_POINT = 2047;
    int LAST_3_BYTE_CODE_POINT = 65535;
    int bytes = 0;

    for (int i = 0; i < text.length(); i++)
    {
      char c = text.charAt(i);
      if (c <= LAST_1_BYTE_CODE_POINT)
      {
        bytes += 1;
      }
      else if (c <= LAST_2_BYTE_CODE_POINT)
      {
        bytes += 2;
      }
      else if (c <= LAST_3_BYTE_CODE_POINT)
      {
        bytes += 3;
      }
      else
      {
        bytes += 4;
      }
    }

    return bytes;
  }

  private void createMessageFromBuilderContents()
  {
    if (buffer.getLength() > 0)
    {
      // Sends the datafield with the greatest depth reached in it, then clears the depth and the
      // buffer for the next datafield. The comma bits and the stack are left unchanged.
      onDatafieldGenerated(new String(buffer.toByteArray(), StandardCharsets.UTF_8), maxDepth);
      maxDepth = 0;
      buffer.reset();
    }
  }

}
