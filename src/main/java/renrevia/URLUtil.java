/*
 * Splits a URL into its base and query, re-encodes each parameter value as UTF-8 while keeping
 * parameter order, and can rebuild a query string with parameters sorted by name.
 */
package renrevia;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import dalnerio.util.FF;


public class URLUtil
{
	/**
	 * Spaces are swapped for this token before encoding, so a b becomes a%7E-%7Eb instead of a+b.
	 */
	final private static String spaceToken="~-~";
	public static String URLEncoder(String url)
	{
		String pureUrl=getBaseURL(url);
		String params=getParameterStringOfURL(url);
		LinkedHashMap<String, String> paramMap=splitParameter(params);
		Iterator it=paramMap.keySet().iterator();
		StringBuffer ret=new StringBuffer(1024);
		ret.append(pureUrl);
		boolean isFirst=true;
		while(it.hasNext())
		{
			String pName=(String) it.next();
			String pValue= (String) paramMap.get(pName);
			try {
				pValue=FF.replaceAll(pValue, " ", spaceToken);
				if(!pValue.equals(""))
					pValue=java.net.URLEncoder.encode(pValue,"UTF-8");
			} catch (Exception e) {
				FF.log(" URLUtil.URLEncoder异常：url="+url+"  错误："+e.getMessage());
				// If encoding fails, the raw value is used unchanged.
				pValue= (String) paramMap.get(pName);
			}
			ret.append(isFirst?"?":"&");
			ret.append(pName).append("=").append(pValue);
			isFirst=false;
		}
		return ret.toString();
	}
	
	public static String getBaseURL(String url)
	{
		url=url.trim();
		int p=url.indexOf("?");
		if(p<0)
			return url;
		return url.substring(0,p);
	}
	
	public static String getParameterStringOfURL(String url)
	{
		url=url.trim();
		int p=url.indexOf("?");
		// Without a ? the whole trimmed URL is returned, so URLEncoder then parses it as
		// parameters as well.
		if(p<0)
			return url;
		return url.substring(p+1);
	}
	
	public static LinkedHashMap<String, String> splitParameter(String param)
	{
		LinkedHashMap<String, String> ret = new LinkedHashMap<String, String>();
		String s[]=param.split("[&]");
		for(String t:s)
		{
			int p=t.indexOf("=");
			// Pieces without = are dropped, and the value keeps any later =. A repeated key keeps
			// its first position with its last value, so a=1&b&a=2 gives a=2.
			if(p<0)
				continue;
			String k=t.substring(0,p);
			String v=t.substring(p+1);
			ret.put(k, v);
		}
		return ret;
	}
	
	public static String rebuildParameterToSorted(
			String param
			)
	{
		// TreeMap sorts names in case-sensitive order, so B comes before a, and a duplicate name
		// keeps its last value.
		SortedMap<String, String> sm=new TreeMap<String, String>();
		String s[]=param.split("[&]");
		for(String t:s)
		{
			int p=t.indexOf("=");
			if(p<0)
				continue;
			String k=t.substring(0,p);
			String v=t.substring(p+1);
			sm.put(k, v);
		}
		StringBuffer sb=new StringBuffer(1024);
		Set  es= sm.entrySet();
		Iterator it=es.iterator();
		while(it.hasNext())
		{
			Map.Entry entry=(Map.Entry)it.next();
			String k=(String)entry.getKey();
			String v=(String)entry.getValue();
			if(sb.length()>0)
				sb.append("&");
			sb.append(k+"="+v);
		}
		return sb.toString();
	}
	
}
