// Stand-in for the host API interface javax.baja.sys.IPropertyValidator: checks a property set
// before it happens; throwing refuses the change.
package javax.baja.sys;

public interface IPropertyValidator
{
  void validateSet(Validatable validatable, Context context);
}
