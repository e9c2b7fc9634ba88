package dalnerio.util;

/** 汉字转拼音，见 dalnerio.flow.applet.CnToSpell。 */
public class CnToSpell extends dalnerio.flow.applet.CnToSpell {
}
