/*
 * URL-encodes a string as UTF-8 with spaces as %20 rather than '+', returning empty on failure.
 */
package com.syredor.core;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

class MyEncoder
{
	public static String encode(String orig)
	{
		String s = "";
		try
		{
			s = (URLEncoder.encode(orig, "UTF-8"));
			s = s.replace("+", "%20");
		}
		catch (UnsupportedEncodingException e)
		{
		}

		return s;
	}
}
