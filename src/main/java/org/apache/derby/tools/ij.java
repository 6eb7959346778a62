package org.apache.derby.tools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.SQLException;

import org.apache.derby.iapi.tools.i18n.LocalizedInput;
import org.apache.derby.iapi.tools.i18n.LocalizedOutput;
import org.apache.derby.iapi.tools.i18n.LocalizedResource;
import org.apache.derby.impl.tools.ij.Main;
import org.apache.derby.impl.tools.ij.util;

/**
  Provides a main program for the org.apache.derby.impl.tools.ij utility.
*/
public class ij {

	public static void main (String[] args) throws IOException {
		Main.main(args);
	}

	/**
	 * An API for running a script through ij.
	 *
	 * @param conn an opened connection the script will operate against
	 * @param scriptInput the script source
	 * @param scriptInputEncoding encoding of the script input
	 * @param scriptOutput where to write output of script
	 * @param scriptOutputEncoding encoding of output (default output if null)
	 *
	 * @return the result of running the script
	 */
	public static int runScript(Connection conn, InputStream scriptInput,
			String scriptInputEncoding, OutputStream scriptOutput,
			String scriptOutputEncoding) throws UnsupportedEncodingException {
		
		return runScript(conn, scriptInput,
			scriptInputEncoding, scriptOutput,
			scriptOutputEncoding, false);
	}
		

	/**
	 * An API for running a script through ij.
	 *
	 * @param conn an opened connection the script will operate against
	 * @param scriptInput the script source
	 * @param scriptInputEncoding encoding of the script input
	 * @param scriptOutput where to write output of script
	 * @param scriptOutputEncoding encoding of output (default output if null)
	 * @param newServer flag passed on to the ij utility main
	 *
	 * @return the result of running the script
	 */
	public static int runScript(Connection conn, InputStream scriptInput,
			String scriptInputEncoding, OutputStream scriptOutput,
			String scriptOutputEncoding, boolean newServer)
			throws UnsupportedEncodingException {

		// create Output using asked-for encoding, or default if null
		LocalizedOutput out = scriptOutputEncoding == null ?
		LocalizedResource.getInstance().
			getNewOutput(scriptOutput) :
		LocalizedResource.getInstance().
			getNewEncodedOutput(scriptOutput,
				scriptOutputEncoding);

		Main m = new Main(false);

		LocalizedInput in = LocalizedResource.getInstance().
			getNewEncodedInput(scriptInput, scriptInputEncoding);

		return m.getutilMain(1,out,newServer).goScript(conn,in);
	}

	private	ij() {
	}

	public static	String	getArg(String arg, String[] args)
	{
		return	util.getArg(arg, args);
	}

	public static	void	getPropertyArg(String[] rawArgs) throws IOException
	{
		util.getPropertyArg( rawArgs );
	}

	public static	Connection	startJBMS()
		throws SQLException, IllegalAccessException, ClassNotFoundException, InstantiationException
	{
		return	util.startJBMS();
	}
}
