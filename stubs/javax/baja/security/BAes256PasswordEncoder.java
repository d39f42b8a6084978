// Stand-in for the host API class javax.baja.security.BAes256PasswordEncoder: names the encoding
// type a password is asked to be kept in (the BPassword stand-in keeps the text as given).
package javax.baja.security;

public final class BAes256PasswordEncoder
{
  public static final String ENCODING_TYPE = "aes256";

  private BAes256PasswordEncoder() { }
}
