// Stand-in for the host API annotation javax.baja.nre.annotations.Range: one tag of a frozen enum's range, with its ordinal (by default its position in the range).
package javax.baja.nre.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.SOURCE)
@Target({})
public @interface Range
{
  String value();

  int ordinal() default Integer.MIN_VALUE;
}
