/*
 * Holds one TUA string in two forms: the raw TUA text and the ord body that carries it. Each form
 * builds the other: the public constructor takes a body and decodes it, while makeFromTua takes
 * raw text and encodes it, so getBody and getTua always describe the same TUA. Encoding is
 * all-or-nothing. If any character falls outside '!'..127, is '|' or is '$', the whole string is
 * rewritten from its UTF-8 bytes using $XX hex pairs; otherwise the text is used as the body as it
 * stands.
 */
package com.honeywell.trend.driver.core.tua;

import java.nio.charset.StandardCharsets;

import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdQueryList;
import javax.baja.naming.SyntaxException;

/**
 * TuaQuery represents a Tua Ord.
 * 
 * Also deals with escaping the TUA String into an ord body ($XX escape sequences) and unescaping it again.
 */
public class TuaQuery implements OrdQuery
{
    /**
     * Minimum (inclusive) ASCII value of unescaped, query body characters.
     */
    private static final char MIN_BODY_CHAR = '!'; 

    /**
     * Maximum (inclusive) ASCII value of unescaped, query body characters.
     */    
    private static final char MAX_BODY_CHAR = 127;

    /**
     * Escape character. Any instance of this character must be escaped 
     */
    private static final char ESCAPE_CHAR = '$';

    /**
     * Constructor.
     * 
     * @param body The ord's escaped body
     */
    public TuaQuery(String body)
    {
        this.body = body;
        this.tua = unescape(body);
    }

    /**
     * Leaves both fields null for makeFromTua to fill in.
     */
    private TuaQuery() {};
    
    /**
     * Creates a Tua Query instance from a TUA String. The body of the query is the escaped TUA String.
     * @param tua TUA String
     * @return TuaQuery for the given TUA String
     */
    public static TuaQuery makeFromTua(String tua)
    {
       TuaQuery query = new TuaQuery();
       query.body = escape(tua);
       query.tua = tua;
       return query;
    }

    /**
     * Returns "tua"
     */
    public String getScheme() { return "tua"; }
    
    /**
     * Returns entire escaped and resource-encoded tua-body.
     */    
    public String getBody() { return body; }
    
    /**
     * Return true.
     */    
    public boolean isHost() { return true; }
        
    /**
     * Return true.
     */       
    public boolean isSession() { return true; }
    
    /**
     * Normalization strategy of this instance.
     */    
    public void normalize(OrdQueryList list, int index) 
    {
        // do nothing..
    }
    
    /**
     * Retrieves the corresponding TUA String for this TuaQuery..
     * @return TUA.
     */
    public String getTua()
    {
       return this.tua;
    }

    @Override
    public String toString()
    {
        return getScheme() + ':' + getBody();
    }
    
    /**
     * Escapes the string if it contains a character outside the query body range or an escape character ('$'):
     * every such UTF-8 byte is then written as $XX. Otherwise the string is returned unchanged.
     */
    private static String escape(String str) 
    {
        boolean escape = false;
        for (int i = 0; i < str.length(); ++i)
        {
            char c = str.charAt(i);
           // One offending character is enough to switch to full encoding, so the scan stops
           // there.
           if ((!isQueryBodyChar(c)) || isEscapeChar(c))
           {
               escape = true;
               break;
           }
        }
        if (escape)
        {
            StringBuilder escaped = new StringBuilder();
            // Working on UTF-8 bytes lets non-ASCII text survive: 'é' becomes the bytes C3 A9.
            // Because (char) of a negative byte lands far above 127, both bytes are escaped,
            // giving "$C3$A9".
            byte[] bytes = str.getBytes(StandardCharsets.UTF_8);
            for (byte b : bytes)
            {
                if (isQueryBodyChar((char)b) && !isEscapeChar((char)b))
                {
                    escaped.append((char)b);
                }
                else
                {
                    escaped.append(ESCAPE_CHAR);
                    // %02X of a byte prints its unsigned value as two uppercase digits, e.g. a
                    // space gives "$20" and '$' gives "$24".
                    escaped.append(String.format("%02X", b));
                }
            }
            str = escaped.toString();
        }
       return str;
    }

    /**
     * Loop and check for an escape char ('$'); if one is found, every $XX sequence is decoded back into its byte
     * and the bytes are read as UTF-8. Otherwise the string is returned unchanged.
     */
    private static String unescape(String str)
    {
        final int ESCAPED_CHAR_LENGTH = 3; // must not change, based on format: E.g $XX
        
        boolean unescape = false;
        for (int i = 0; i < str.length(); ++i)
        {
            char c = str.charAt(i);
            if (isEscapeChar(c)) 
            {
                unescape = true;
                break;
            }
        }
        
        if (unescape) 
        {
            // Each decoded byte consumes at least one input character, so this buffer cannot
            // overrun; dst counts the bytes actually written.
            byte[] bytes = new byte[str.length() * ESCAPED_CHAR_LENGTH];
            int src = 0, dst = 0;
            while (src < str.length())
            {
                char c = str.charAt(src);
                if (isEscapeChar(c)) // E.g 0x24
                {
                    // The two characters after '$' are the hex pair, e.g. "$C3" yields 0xC3,
                    // stored as byte -61.
                    if (src + ESCAPED_CHAR_LENGTH > str.length()
                        || Character.digit(str.charAt(src + 1), 16) < 0
                        || Character.digit(str.charAt(src + 2), 16) < 0)
                    {
                        throw new SyntaxException("Invalid escape sequence in tua body: " + str);
                    }
                    String hex = str.substring(src + 1, src + ESCAPED_CHAR_LENGTH);
                    bytes[dst] = (byte)Integer.parseInt(hex, 16);
                    src += ESCAPED_CHAR_LENGTH;
                    ++dst;
                }
                else // not an escape pattern
                {
                    // Unescaped characters are ASCII body characters, so their low byte is already
                    // the UTF-8 byte.
                    bytes[dst] = (byte)c;
                    ++src;
                    ++dst;
                }
            }
            // Only the first dst bytes are decoded, so the unused tail of the buffer is ignored.
            str = new String(bytes, 0, dst, StandardCharsets.UTF_8);
        }
        return str;
   }
    /**
     * Checks for the ranges for a valid Query
     */
    private static boolean isQueryBodyChar(char c)
    {
        // Space, control characters and '|' fall outside the body range; in an ord, '|' separates
        // queries.
        return c >= MIN_BODY_CHAR && c <= MAX_BODY_CHAR && c != '|';
    }
    
    /**
     * Compares c to the escapechar ('$')
     */
    private static boolean isEscapeChar(char c)
    {
        return c == ESCAPE_CHAR;
    }
    
    
    private String body;
    private String tua;
    
}
