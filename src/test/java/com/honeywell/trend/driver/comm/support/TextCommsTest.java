/*
 * Checks how StrategyElementParser turns reply text into a tree of modules and parameters, and how
 * generators walk such a tree back into request text. Every case parses through parse, which fixes
 * the protocol and the conformance mode. The resulting tree is then either inspected through
 * module and parameter lookups, or handed to a generator with root.accept, which visits the tree
 * and leaves the built text in that generator. value renders a parameter as its type plus its
 * request text, so one string assertion checks both. split gathers, in emission order, each
 * datafield that a NonContinuationTextCommsGenerator hands to its onDatafieldGenerated hook.
 */
package com.honeywell.trend.driver.comm.support;

import static com.honeywell.trend.driver.comm.support.TextCommsProtocolType.ATTRIBUTE_TEXT_COMMS;
import static com.honeywell.trend.driver.comm.support.TextCommsProtocolType.STRUCTURED_TEXT_COMMS;
import static com.honeywell.trend.driver.comm.support.TextCommsSpecConformanceMode.LENIENT;
import static com.honeywell.trend.driver.comm.support.TextCommsSpecConformanceMode.STRICT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Reply text parsed into element trees, and request text generated from trees. */
class TextCommsTest
{
  private static StrategyElementTreeRoot parse(String text, TextCommsProtocolType protocol,
                                               TextCommsSpecConformanceMode mode)
  {
    // A new parser is made for each call, so no parser state carries from one case to the next.
    return new StrategyElementParser().parseElementTree(text, protocol, mode);
  }

  /** "TYPE text" of a parameter's value, the text as a request would carry it (precision 2). */
  private static String value(AbstractStrategyElement module, String param)
  {
    // parameter gives null for a name the module lacks (see the structured reply case), so this
    // helper must only be called for parameters that are present.
    ParameterValue v = module.parameter(param).getParameterValue();
    // Precision 2 pads doubles, so a parsed 21.5 renders as "21.50"; integers and times are not
    // padded.
    return v.getType() + " " + v.toTextCommsString(2);
  }

  @Test
  void attributeReplyGivesModulesWithTypedValues()
  {
    StrategyElementTreeRoot root = parse("S1($=\"Outside Air\",V=21.5,N=-42,T=07:30,B=IO?I,W=I,"
        + "A=[1;2.50;[3;4]],X=inv,Y=nul,U=abc),IC2(V=1)", ATTRIBUTE_TEXT_COMMS, LENIENT);

    assertEquals(2, root.modules().size());
    ModuleElement s1 = root.module("S1");
    // The ten elements are $, V, N, T, B, W, A, X, Y and U, which are all the parameters of S1.
    assertEquals(10, s1.getElementCount());
    assertEquals("QUOTED_STRING \"Outside Air\"", value(s1, "$"));
    assertEquals("DOUBLE 21.50", value(s1, "V"));
    assertEquals("LONG_INT -42", value(s1, "N"));
    assertEquals("TIME_OF_DAY 07:30", value(s1, "T"));
    // A time of day is held as seconds since midnight: 07:30 is 7 × 3600 + 30 × 60 = 27000.
    assertEquals(7 * 3600 + 30 * 60, s1.parameter("T").getParameterValue().getValue());
    // The bit string type follows the letter count: four letters here give the 4-bit type, and the
    // single letter of W gives the 1-bit type.
    assertEquals("BIT_STRING_4_BITS IO?I", value(s1, "B"));
    assertEquals("BIT_STRING_1_BIT I", value(s1, "W"));
    // The nesting is kept, and only the double 2.50 is padded; the integers inside the array stay
    // bare.
    assertEquals("ARRAY [1;2.50;[3;4]]", value(s1, "A"));
    assertEquals("INVALID inv", value(s1, "X"));
    assertEquals("NULL nul", value(s1, "Y"));
    assertEquals("UNQUOTED_STRING abc", value(s1, "U"));
    // Lenient module names may have several letters.
    assertEquals("IC", root.module("IC2").getElementName());
  }

  @Test
  void siblingInnerArraysKeepTheirShape()
  {
    // Two inner arrays side by side must stay siblings rather than the second being nested inside
    // the first.
    ModuleElement s1 = parse("S1(A=[[1;2];[3;4]])", ATTRIBUTE_TEXT_COMMS, LENIENT).module("S1");
    assertEquals("ARRAY [[1;2];[3;4]]", value(s1, "A"));
  }

  @Test
  void strictModeTypesItemLettersAndRefusesLongModuleNames()
  {
    // In strict structured mode, the second letter of a parameter name sets its type: v gives
    // VALUE and c gives CONNECTION.
    ModuleElement strict = parse("S1(Sv=1,Sc=2)", STRUCTURED_TEXT_COMMS, STRICT).module("S1");
    assertEquals(ParameterType.VALUE, strict.parameter("Sv").getParameterType());
    assertEquals(ParameterType.CONNECTION, strict.parameter("Sc").getParameterType());
    // The same name parsed leniently is not typed from its letters.
    ModuleElement lenient = parse("S1(Sv=1)", STRUCTURED_TEXT_COMMS, LENIENT).module("S1");
    assertEquals(ParameterType.DEFAULT, lenient.parameter("Sv").getParameterType());

    // Strict mode rejects the two-letter module name IC with IllegalArgumentException, where
    // lenient mode accepted IC2.
    assertThrows(IllegalArgumentException.class,
        () -> parse("IC1(V=1)", STRUCTURED_TEXT_COMMS, STRICT));
  }

  @Test
  void missingElementMarkerRemovesElementInStructuredRepliesOnly()
  {
    // The (?) marker drops whatever it stands for: S12(?) removes the module S12, and E(?) removes
    // only parameter E from S2.
    String reply = "S1($=\"a\"),S12(?),S2(E(?),$=\"b\")";
    StrategyElementTreeRoot structured = parse(reply, STRUCTURED_TEXT_COMMS, LENIENT);
    assertEquals("[S1, S2]", names(structured.modules()));
    assertNull(structured.module("S2").parameter("E"));
    assertEquals("QUOTED_STRING \"b\"", value(structured.module("S2"), "$"));

    // The attribute protocol does not treat the marker this way, so S12 stays in the tree.
    assertEquals("[S1, S12, S2]", names(parse(reply, ATTRIBUTE_TEXT_COMMS, LENIENT).modules()));
  }

  private static String names(List<ModuleElement> modules)
  {
    List<String> names = new ArrayList<>();
    // getName includes the number (S12), unlike getElementName, which gave only the letters IC for
    // IC2.
    modules.forEach(m -> names.add(m.getName()));
    return names.toString();
  }

  @Test
  void basicGeneratorWritesTreeWithOrWithoutValues()
  {
    // The tree mixes modules with parameters (S1), bare modules with no parentheses (Z3, D4) and a
    // numbered element holding a child (2 with W1).
    StrategyElementTreeRoot root = parse("S1($=\"Room\",V=21.5),Z3,2(W1(T=07:30,V=1)),D4",
        ATTRIBUTE_TEXT_COMMS, LENIENT);

    BasicTextCommsStringGenerator withValues = new BasicTextCommsStringGenerator(true);
    root.accept(withValues);
    // This generator writes the double as 21.500, unlike value's precision of 2, while the time
    // and the integer are copied unchanged.
    assertEquals("S1($=\"Room\",V=21.500),Z3,2(W1(T=07:30,V=1)),D4",
        withValues.getGeneratedTextCommsString());

    BasicTextCommsStringGenerator namesOnly = new BasicTextCommsStringGenerator(false);
    root.accept(namesOnly);
    // Without values, each parameter keeps only its name, and bare modules are written as they
    // are.
    assertEquals("S1($,V),Z3,2(W1(T,V)),D4", namesOnly.getGeneratedTextCommsString());
  }

  private static List<String> split(String tree, int maxBytes)
  {
    List<String> datafields = new ArrayList<>();
    // The hook is overridden only to record each datafield; maxDepth is ignored.
    parse(tree, ATTRIBUTE_TEXT_COMMS, LENIENT).accept(new NonContinuationTextCommsGenerator(maxBytes)
    {
      @Override
      protected void onDatafieldGenerated(String datafield, int maxDepth)
      {
        datafields.add(datafield);
      }
    });
    return datafields;
  }

  /**
   * The whole tree is 18 bytes, and its second part "S1(E(T=1,V=2))" is exactly 14, so at a limit
   * of 14 it is emitted as one datafield.
   */
  @Test
  void nonContinuationGeneratorSplitsByBytesIntoSelfContainedDatafields()
  {
    // The cut falls inside E: the next datafield reopens S1( and E( before T.
    assertEquals(List.of("S1(A=1)", "S1(E(T=1,V=2))"), split("S1(A=1,E(T=1,V=2))", 14));
    // A datafield of exactly the limit is kept whole.
    assertEquals(List.of("S1(A=1,E(T=1,V=2))"), split("S1(A=1,E(T=1,V=2))", 18));
    // 12 characters would fit in 12, but the two-byte letter makes them 13 bytes.
    assertEquals(List.of("S1(A=1)", "S1($=\"\u00e9\")"), split("S1(A=1,$=\"\u00e9\")", 12));
  }
}
