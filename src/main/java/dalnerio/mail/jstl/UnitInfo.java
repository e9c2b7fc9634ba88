/*
 * Plain holder that pairs a unit's numeric code with its display name.
 */
package dalnerio.mail.jstl;

public class UnitInfo
{
	public int Code;
	public String Name;
}
