package H2;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Map;

import dalnerio.util.FF;

/**
 * Makes the embedded H2 database accept SQL Server function names the program's SQL uses.
 * createAlias gives a built-in H2 function a second name (the aliases of WEB-INF/h2alias.txt,
 * e.g. GETDATE for NOW): H2 keeps its built-in functions in one table per JVM, the H2 server runs
 * in this JVM, so the alias is entered there and holds for every database it serves.
 * addSQLServerFunction creates, in the database of the connection, the functions H2 has no
 * built-in for, as Java functions of this class.
 */
public class FunctionHacker {

	/** Lets oldName be used in SQL for H2's built-in function newName. */
	public static void createAlias(String oldName, String newName) {
		try {
			Field f = Class.forName("org.h2.expression.Function").getDeclaredField("FUNCTIONS");
			f.setAccessible(true);
			Map functions = (Map) f.get(null);
			synchronized (functions) {
				Object info = functions.get(newName);
				if (info == null) {
					FF.log("H2没有函数" + newName + "，无法建立别名" + oldName);
					return;
				}
				functions.put(oldName, info);
			}
		} catch (Exception e) {
			FF.log("H2函数别名" + oldName + "=" + newName + "建立失败：" + e.getMessage());
		}
	}

	/** Creates ISNUMERIC in the database of con. */
	public static void addSQLServerFunction(Connection con) {
		Statement st = null;
		try {
			st = con.createStatement();
			st.execute("CREATE ALIAS IF NOT EXISTS ISNUMERIC FOR \"H2.FunctionHacker.isNumeric\"");
		} catch (Exception e) {
			FF.log("H2增加函数ISNUMERIC失败：" + e.getMessage());
		} finally {
			try {
				if (st != null)
					st.close();
			} catch (Exception e) {
			}
		}
	}

	/** ISNUMERIC(s): 1 when s is a number, else 0. */
	public static int isNumeric(String s) {
		if (s == null)
			return 0;
		try {
			new BigDecimal(s.trim());
			return 1;
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
