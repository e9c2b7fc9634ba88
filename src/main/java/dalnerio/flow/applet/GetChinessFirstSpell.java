package dalnerio.flow.applet;

/** 汉字拼音首字母（大写），如 "中国" 得 "ZG"。 */
public class GetChinessFirstSpell {

	public static String GetChineseSpell(String s) {
		return CnToSpell.getFirstSpell(s).toUpperCase();
	}
}
