/*
 * Walks a strategy element tree as a visitor and writes its modules, parameters and brackets into
 * one growing text string. Parameter values are added after an "=" when the generator is built
 * with generateValues. Commas are placed using a bit stack that grows at each bracketed group. The
 * text builds up across visits until reset is called.
 */
package com.honeywell.trend.driver.comm.support;

/**
 * Generate the text comms string for the strategy structures. The generated strategy structure can include full
 * modification string.
 * <p>
 * The strategy element tree is explored to create the comms text request.
 */
public class BasicTextCommsStringGenerator implements StrategyElementVisitor
{

  /**
   * Constructor that takes boolean to indicate whether values should be included in the parameter string. Precision is
   * set for the {@link BasicTextCommsStringGenerator#DEFAULT_PRECISION}.
   *
   * @param generateValues whether parameter values are included
   */
  public BasicTextCommsStringGenerator(boolean generateValues)
  {
    // Real values are then written with three digits of precision.
    this(generateValues, DEFAULT_PRECISION);
  }

  /**
   * Constructor that takes boolean to indicate whether values should be included in the parameter string and the
   * precision to generate double (real) values.
   *
   * @param generateValues whether parameter values are included
   * @param precision the precision used for real values
   */
  public BasicTextCommsStringGenerator(boolean generateValues, int precision)
  {
    this.generateValues = generateValues;
    this.precision = precision;
  }

  /**
   * Return the fully generated comms text request string field.
   */
  public String getGeneratedTextCommsString()
  {
    return builder.toString();
  }

  /**
   * Clears the text and the comma and depth state, so a new tree can be written from an empty
   * string.
   */
  public void reset()
  {
    depth = 0;
    maxDepth = 0;
    builder.setLength(0);
    commaBits = 0;
  }

  /**
   * Implements {@link StrategyElementVisitor#beginVisitModule(ModuleElement)}.
   */
  @Override
  public void beginVisitModule(ModuleElement module)
  {
    // Bit 0 of commaBits records whether something has already been written at the current bracket
    // level. The first item sets the bit and writes no comma, and later items write a comma first.
    // Tracing module M1 with P1 and P2, then M2: "M1" sets bit 0 to give 1, "(" gives 10, "P1"
    // gives 11, then ",P2", ")" gives 1 again, and then ",M2", for "M1(P1,P2),M2".
    if ((commaBits & 0x1) > 0)
    {
      builder.append(',');
    }
    else
    {
      commaBits |= 0x1;
    }

    builder.append(module.getFullNameAndItemIndex());
  }

  /**
   * Implements {@link StrategyElementVisitor#beginVisitStructuredElements()}.
   */
  @Override
  public void beginVisitStructuredElements()
  {
    depth++;
    maxDepth = Math.max(depth, maxDepth);
    // Pushes a cleared bit for the new level. The outer level's bit is kept one position higher,
    // so the shift right on the closing bracket brings it back.
    commaBits <<= 1;
    builder.append('(');  // NOSONAR
  }

  /**
   * Implements {@link StrategyElementVisitor#endVisitStructuredElements()}.
   */
  @Override
  public void endVisitStructuredElements()
  {
    depth--;
    commaBits >>= 1;
    builder.append(')'); // NOSONAR
  }

  /**
   * Implements {@link StrategyElementVisitor#beginVisitParameter(ParameterElement)}.
   */
  @Override
  public void beginVisitParameter(ParameterElement parameter)
  {
    if ((commaBits & 0x1) > 0)
    {
      builder.append(',');
    }
    else
    {
      commaBits |= 0x1;
    }

    // Same comma rule as modules, so parameters and modules share one sibling sequence at each
    // level.
    builder.append(parameter.getFullNameAndItemIndex());

    // Append the parameter value if it is available
    if (generateValues && parameter.getParameterValue() != null)
    {
      builder.append('=');
      builder.append(parameter.getParameterValue().toTextCommsString(precision));
    }
  }

  public static final int DEFAULT_PRECISION = 3;

  protected StringBuilder builder = new StringBuilder();

  private int depth;
  protected int maxDepth;
  protected int commaBits;
  protected final boolean generateValues;
  protected final int precision;
}
