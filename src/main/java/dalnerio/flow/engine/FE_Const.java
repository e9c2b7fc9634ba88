package dalnerio.flow.engine;

/**
 * Two shared Chinese text constants exposed as interface fields.
 */
public interface FE_Const {
	public final static String CS_TUIHUI = "退回";
	public final static String CS_SHOUHUI = "收回";
}
