/*
 * Orders strings by the CnToSpell.getFirstSpell result prefixed to the string itself, so that key
 * decides first and the raw text breaks ties; arguments that are not Strings throw
 * ClassCastException.
 */
package dalnerio.util;

import java.util.Comparator;

import dalnerio.flow.applet.CnToSpell;

/**
 * 按汉字的拼音进行排序
 * TreeMap<String,Object> tm = new TreeMap<String,Object>(new ChineseComparator());
 *
 */
public class ChineseComparator implements Comparator {

	@Override
	public int compare(Object first, Object second) {
		String aStr=(String)first;
		String bStr=(String)second;

		  String aPy =  CnToSpell.getFirstSpell(aStr);
		  String bPy =  CnToSpell.getFirstSpell(bStr);
		  
		  String aKey = aPy+aStr;
		  String bKey = bPy+bStr;
		  return aKey.compareTo(bKey);
	}

}
