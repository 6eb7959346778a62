/*
 * Stores and reads line notes in an embedded Derby database through one connection with
 * auto-commit off. The constructor loads the driver, opens or creates the database, creates the
 * table if needed and prepares three statements that the synchronized methods reuse. Each write
 * method commits right after its update. Callers build the object first, then save, query or
 * resolve messages, and call shutdown last.
 */
package server.db;

import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Properties;

public class Database {
	private String driver = "org.apache.derby.jdbc.EmbeddedDriver";
	private String protocol = "jdbc:derby:";
	/**
	 * The single connection behind all three prepared statements; because auto-commit is off,
	 * nothing is durable until a method calls commit.
	 */
	private Connection conn;
	private PreparedStatement psInsert;
	private PreparedStatement psQueryByLineId;
	private PreparedStatement psUpdate;

	public Database() throws InstantiationException, IllegalAccessException,
			ClassNotFoundException, SQLException {
		// Loading the embedded driver class registers it with DriverManager, so the jdbc:derby:
		// URL below is accepted.
		Class.forName(driver).newInstance();
		Properties props = new Properties();
		props.put("user", "user1");
		props.put("password", "<password>");
		String dbName = "notesDB";
		// The create=true attribute makes Derby create notesDB when it does not exist and simply
		// open it otherwise.
		conn = DriverManager.getConnection(protocol + dbName
				+ ";create=true", props);
		conn.setAutoCommit(false);

		// the table may already exist; creation errors are ignored
		Statement s = conn.createStatement();
		try {
			s.execute("create table notes(id bigint, date date, time time, owner varchar(40), "
					+ "lineId varchar(10), title varchar(100), message varchar(500), resolved boolean)");
		} catch (Exception e) {

		}
		s.close();
		// The placeholders follow the table's column order: id, date, time, owner, lineId, title,
		// message, resolved.
		psInsert = conn
				.prepareStatement("insert into notes values (?, ?, ?, ?, ?, ?, ?, ?)");
		psQueryByLineId = conn
				.prepareStatement("select * from notes where lineId = ? and resolved = ? ");
		psUpdate = conn.prepareStatement("update notes set resolved = ? where id = ? ");
	}

	public void shutdown() throws Exception {
		psInsert.close();
		conn.commit();

		try {
			// A shutdown URL with no database name stops the whole Derby engine, and Derby reports
			// a successful engine shutdown by throwing an SQLException.
			DriverManager.getConnection("jdbc:derby:;shutdown=true");
		} catch (SQLException se) {
			// Only error code 50000 with SQLState XJ015, the normal engine-shutdown report, is
			// swallowed; any other failure is wrapped and rethrown.
			if (se.getErrorCode() != 50000 ||
					!"XJ015".equals(se.getSQLState())) {
				throw new Exception(se);
			}
		}
	}

	/**
	 * Synchronized because the prepared statements are shared fields, so one thread's parameters
	 * must not mix with another's. Date and time are written as they are on the message, which is
	 * why registerMessage timestamps it first.
	 */
	public synchronized void saveMessage(Message message) throws SQLException {
		psInsert.setLong(1, message.getId());
		psInsert.setDate(2, message.getDate());
		psInsert.setTime(3, message.getTime());
		psInsert.setString(4, message.getOwner());
		psInsert.setString(5, message.getLineId());
		psInsert.setString(6, message.getTitle());
		psInsert.setString(7, message.getMessage());
		psInsert.setBoolean(8, message.isResolved());
		psInsert.executeUpdate();
		conn.commit();
	}

	/**
	 * Returns every row matching both the line id and the resolved flag, or an empty list when
	 * none match. Columns 5 and 8 are not read because they must equal the two parameters.
	 */
	public synchronized ArrayList<Message> queryMessage(String lineId, boolean resolved)
			throws SQLException {
		psQueryByLineId.setString(1, lineId);
		psQueryByLineId.setBoolean(2, resolved);
		ResultSet rs = psQueryByLineId.executeQuery();
		ArrayList<Message> lst = new ArrayList<Message>();

		while (rs.next()) {
			long id = rs.getLong(1);
			Date date = rs.getDate(2);
			Time time = rs.getTime(3);
			String owner = rs.getString(4);
			String title = rs.getString(6);
			String message = rs.getString(7);
			lst.add(new Message(id, date, time, owner, lineId, title, message, resolved));
		}

		return lst;
	}

	/**
	 * Only the message's id is used; when no row has that id, nothing changes and no error is
	 * raised.
	 */
	public synchronized void resolveMessage(Message message) throws SQLException {
		psUpdate.setBoolean(1, true);
		psUpdate.setLong(2, message.getId());
		psUpdate.executeUpdate();
		conn.commit();
	}
}
