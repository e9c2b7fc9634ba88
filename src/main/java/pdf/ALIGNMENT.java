/*
 * Integer alignment codes; horizontal and vertical values reuse 0 and 1, and Auto is 999.
 */
package pdf;

public interface ALIGNMENT {
	public int Auto = 999;
	public  int Left = 0;
	public  int Right = 1;
	public  int Center = 2;
	public int Top = 0;
	public  int Bottom = 1;
}
