/*
 * Callback interface that receives a single text tip.
 */
package dalnerio;

public interface Ilog {
	public void Tip(String tip);
}
