/*
 * Exercises Derby's ij tool from inside its package. The first test writes a script that creates a
 * notes table in a database under the fresh Derby home, runs it through main, and captures
 * System.out by swapping it for a buffer. The second test runs SQL from a stream with runScript
 * against an in-memory database and checks the returned error count. It then checks the helpers
 * that read a flag's argument, load a properties file into system properties and open a connection
 * from them.
 */
package org.apache.derby.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.BeforeClass;
import org.junit.Test;

import util.TestKit;

public class IjTest {
	private static File home;

	@BeforeClass
	public static void home() throws Exception {
		home = TestKit.derbyHome();
	}

	@Test
	public void mainRunsSqlFromItsInput() throws Exception {
		File script = new File(home, "notes.sql");
		Files.write(script.toPath(), ("connect 'jdbc:derby:notesDB;create=true;user=user1';\n"
				+ "create table notes(id bigint, title varchar(100));\n"
				+ "insert into notes values (7, 'Signal fault');\n"
				+ "select title from notes where id = 7;\n").getBytes("UTF-8"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// Autoflush so each printed line reaches the buffer before it is read.
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			ij.main(new String[] { script.getPath() });
		} finally {
			// Restored in finally so a failure inside ij does not leave later tests writing to the
			// buffer.
			System.setOut(stdout);
		}
		String shown = out.toString("UTF-8");
		assertTrue(shown, shown.contains("Signal fault") && shown.contains("1 row selected"));
	}

	@Test
	public void runScriptCountsErrorsAndTheHelpersHandOnToDerbytools() throws Exception {
		Connection conn = DriverManager.getConnection("jdbc:derby:memory:script;create=true");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		String sql = "create table t(i int);\ninsert into t values 1;\nselect * from missing;\ninsert into t values 'x';\n";
		// Of the four statements, the select from a missing table and the insert of 'x' into an
		// int column fail, giving 2.
		assertEquals(2, ij.runScript(conn, new ByteArrayInputStream(sql.getBytes("UTF-8")), "UTF-8", out, "UTF-8"));
		assertTrue(out.toString("UTF-8").contains("1 row inserted"));
		// The six-argument form with one valid statement reports no errors.
		assertEquals(0, ij.runScript(conn, new ByteArrayInputStream("values 1;".getBytes("UTF-8")), "UTF-8", out, null, true));

		// Returns the value that follows the flag.
		assertEquals("jdbc:derby:memory:x", ij.getArg("-u", new String[] { "-u", "jdbc:derby:memory:x" }));
		File props = new File(home, "ij.properties");
		Files.write(props.toPath(), "ij.database=jdbc:derby:memory:jbms;create=true\n".getBytes("UTF-8"));
		ij.getPropertyArg(new String[] { "-p", props.getPath() });
		// Loading the file with -p puts its entries into the system properties.
		assertEquals("jdbc:derby:memory:jbms;create=true", System.getProperty("ij.database"));
		// Opens a connection from the ij.database property just set.
		assertNotNull(ij.startJBMS());
	}
}
