/*
 * Checks a TCP TUA string against one regular expression, then splits it on commas to pull out its
 * parts. The fields are filled as a side effect of parse, so the getters only mean something after
 * a call that returned true. A string that fails the match returns false before any field is
 * touched.
 */
package com.honeywell.trend.driver.core.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Pattern;

/**
 * Validates a TCP TUA String and decomposes it into connection name, timeout, host name and remote ports.
 * A valid TUA String does not guarantee connectivity.
 */
public class TuaParser {

    private String connectionName = null;
    private Integer timeout = null;
    private String hostname = null;
    private Integer[] remotePorts = new Integer[0];
    private static final Pattern tuaValidator = Pattern.compile(
            "^([T][/]){1}" // Tua must start with "T/"
            + "(.*?[/]TCP[,]{1}){1}" // Tua must use a TCP Connection
            + "([0-9]*[,]){1}" // It can have an optional connection timeout
            + "([,]){1}" // Followed by an empty field
            + "((([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." // IP-ADDRESS
                    + "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\."
                    + "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\."
                    + "([01]?\\d\\d?|2[0-4]\\d|25[0-5]))" 
                + "|((?=.{1,256})([0-9a-zA-Z]|[0-9a-zA-Z]([.0-9a-zA-Z|\\\\b_-])*[0-9a-zA-Z])*))" // or HOST-NAME 
                + "[,]{1}" // Followed by a comma
            + "([0-9]+[,])*" // Multiple remote ports may be present (each followed by a comma)
            + "([0-9]+)" // Followed by at least one remote port
                + "([/][/][0-9]+[,][0-9]+)?" // Leading to an optional local port range
            + "$" //Must be at end
            );
    
    /**
     * parses a String and decomposes to attributes of a TUA
     * Validates and parses the input string to get each value.
     * @param tua The TUA String
     * @return Valid or not (boolean)
     */
    public boolean parse(String tua) 
    {
        if (!tuaValidator.matcher(tua).matches()) 
        {
            return false;
        }

        // Now let's decompose the string (it's valid so we will continue)
        String tuaFields[] = tua.split(",");

        if (tuaFields.length > 1) 
        {
            connectionName = tuaFields[0];
            if (connectionName.endsWith("/TCP")) 
            {
                // Strips the "/TCP" suffix and then the "T/" prefix, so "T/Lan1/TCP" yields
                // "Lan1".
                connectionName = connectionName.substring(0, connectionName.length() - 4);
            }
            if (connectionName.startsWith("T/")) {
                connectionName = connectionName.substring(2);
            }
        }

        if (tuaFields.length > 2) 
        {
            try 
            {
                // An empty timeout field throws NumberFormatException and leaves timeout null.
                timeout = Integer.valueOf(tuaFields[1]);
            } 
            catch (NumberFormatException nfe) 
            {
                timeout = null; // no timeout given
            }
        }

        if (tuaFields.length > 4) 
        {
            // Field 2 is the empty field the pattern requires, so the host is field 3.
            hostname = tuaFields[3];
        }

        boolean lastExtractionWorked = true;
        ArrayList<Integer> foundPorts = new ArrayList<Integer>();
        // Ports start at field 4. With "...,10001,10002//5000,5001" the fields are "10001",
        // "10002//5000" and "5001". The second is cut to "10002" and ends the loop, so the local
        // port pair is never stored as remote ports.
        for (int p = 4; p < tuaFields.length && lastExtractionWorked; p++) 
        {
            try 
            {
                int foundMarker = tuaFields[p].indexOf("//");
                if (foundMarker != -1) 
                {
                    tuaFields[p] = tuaFields[p].substring(0, foundMarker);
                    lastExtractionWorked = false;
                }
                
                foundPorts.add(Integer.parseInt(tuaFields[p]));
            } 
            catch (NumberFormatException nfe) 
            {
                // stop at the first field that is not a port number
                lastExtractionWorked = false;
            }
        }
        
        remotePorts = foundPorts.toArray(remotePorts);
        // True when a host field was read and at least one port was collected.
        return (hostname != null && hostname.length() >= 0 && remotePorts.length >= 1);        
    }

    /**
     * Return the connection name.
     */
    public String getConnectionName() 
    {
        return connectionName;
    }

    /**
     * Return the connection timeout or null if not given.
     */
    public Integer getTimeout() 
    {
        return timeout;
    }

    /**
     * Return the host name or null if not given.
     */
    public String getHostname() {
        return hostname;
    }

    /**
     * Return a copy of the remote ports.
     */
    public Integer[] getPorts() 
    {
        return Arrays.copyOf(remotePorts, remotePorts.length);
    }

}
