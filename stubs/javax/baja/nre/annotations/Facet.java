// Stand-in for the host API annotation javax.baja.nre.annotations.Facet: one facet of a declared slot, as source expressions for its name and value.
package javax.baja.nre.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.SOURCE)
@Target({})
public @interface Facet
{
  String name();

  String value();
}
