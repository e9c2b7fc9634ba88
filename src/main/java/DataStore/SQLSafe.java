/*
 * Returns false when the trimmed, lower-cased SQL begins with drop, truncate, grant or revoke
 * followed by a space, and true otherwise.
 */
package DataStore;

public class SQLSafe {
	
	public static boolean isSafe(String sql){
		String t = sql.trim().toLowerCase();
		
		if( t.startsWith("drop ") ){
			return false;
		}
		if( t.startsWith("truncate ") ){
			return false;
		}
		if( t.startsWith("grant ") ){
			return false;
		}
		if( t.startsWith("revoke ") ){
			return false;
		}
	
		return true;
	}
}
