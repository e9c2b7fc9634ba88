/*
 * Plain holder pairing a target user id with an integer type.
 */
package dalnerio.flow.engine;

public class DelegateInfo {
	public int userid_to;
	public int type;
}
