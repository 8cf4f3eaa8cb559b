/*
 * Formats bytes as upper-case two-digit hex in parentheses, e.g. {0x01, (byte)0xAB} gives "(01
 * AB)"; null or empty input returns null.
 */
package com.tordevik.android.lib.ble.util;

public class Strings
{
	public static String toHexString(byte[] data)
	{
		String str = null;
		
		if( (data != null) && (data.length > 0) )
		{
			final StringBuilder sb = new StringBuilder(data.length);
			sb.append("(");
			for(byte b : data) 
			{
				sb.append(String.format("%02X ", b));
			}
			str = sb.append(")").toString().replace(" )",")");
		}
		return str;
	}
}
