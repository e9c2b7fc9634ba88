package dalnerio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.Test;

import dalnerio.util.FF;

/** DBInit.InitTable: a table file creates its table, and a later file adds the columns it lacks. */
public class DBInitTest {

	@Test
	public void initTableCreatesTheTableThenAddsAMissingColumn() throws Exception {
		Class.forName("org.h2.Driver");
		Connection con = DriverManager.getConnection("jdbc:h2:mem:dbinit", "sa", "");
		File dir = new File("target/dbinit-test");
		dir.mkdirs();
		File sql = new File(dir, "t_demo.sql");
		Files.write(sql.toPath(), "create table t_demo\n(\nid int identity not null,\nname varchar(50) null,\nprimary key (id)\n)\n".getBytes("UTF-8"));
		DBInit.InitTable(con, dir.getPath(), "t_demo", "t_demo.sql", null, null, false);
		FF.SafeExecute(con, "insert into t_demo (name) values ('a')");
		assertEquals(1, FF.GetIntFromSQL(con, "select count(*) from t_demo"));

		Files.write(sql.toPath(), "create table t_demo\n(\nid int identity not null,\nname varchar(50) null,\nmemo text not null,\nprimary key (id)\n)\n".getBytes("UTF-8"));
		DBInit.InitTable(con, dir.getPath(), "t_demo", "t_demo.sql", null, null, false);
		// the added column takes null, so the row already there keeps its place
		assertEquals("a", FF.GetStringFromSQL(con, "select name from t_demo where memo is null"));
		assertTrue(FF.tableExists(con, "t_demo"));
		con.close();
	}
}
