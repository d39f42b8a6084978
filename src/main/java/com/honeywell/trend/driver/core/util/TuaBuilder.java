/*
 * Assembles a TCP TUA string from a connection name, host and port list, and checks it with
 * TuaParser before handing it out.
 */
package com.honeywell.trend.driver.core.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.stream.Collectors;

/**
 * TUA Builder - can be used to set a connection name, host and remote ports and return a TCP TUA as a string
 */
public class TuaBuilder
{	
	/**
	 * SetConnectionName
	 * Sets the Connection Name in the TUA. Names containing '/' are ignored.
	 * @param connectionname Name of the connection
	 */
	public void setConnectionName(String connectionname)
	{
		// '/' separates TUA fields, so such a name is skipped and the previous name stays.
		if(connectionname.indexOf("/") == -1)
		{
			connectionName = connectionname;
		}
	}
	
	/**
	 * SetHost
	 * Sets the Host Name in the TUA.
	 * @param hostname Host name or IP address
	 */
	public void setHost(String hostname)
	{
		this.hostname = hostname;
	}
	
	/**
	 * Add a remote port
	 * @param portNumber Port Value of the remote port being added
	 */
	public void addPort(int portNumber)
	{
		remotePort.add(portNumber);
	}
	
	/**
	 * getTcpTua
	 * validates and returns the corresponding TUA String based on values given. (Can Return a Blank String if not validated)
	 * @return TUA String 
	 */
	public String getTcpTua()
	{
		Collections.sort(remotePort);
		String generatedTua = "T/"+connectionName+"/TCP,,,"+hostname+","+remotePort.stream().map(x -> String.valueOf(x)).collect(Collectors.joining(","));
		TuaParser parser = new TuaParser();
		// A string TuaParser rejects, such as one with no ports, is returned as an empty string.
		return parser.parse(generatedTua)?generatedTua:"";
	}
		
	private String connectionName;
	private String hostname;
	private ArrayList<Integer> remotePort = new ArrayList<Integer>();
}
