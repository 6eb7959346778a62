/*
 * Carries one note about a railway line between client, server and database, and is serializable
 * for RMI. New messages take ids from a static counter, while those rebuilt from database rows
 * keep their stored values. Date and time stay null until timestamp() is called.
 */
package server.db;

import java.io.Serializable;
import java.sql.Date;
import java.sql.Time;

public class Message implements Serializable {
	// Started from the clock, so ids differ from those of earlier runs and of other clients.
	private static long idFac = System.currentTimeMillis() * 1000;
	private final long id;
	private Date date;
	private Time time;
	private final String owner;
	private final String lineId;
	private final String title;
	private final String message;
	private boolean resolved;

	public Message(String owner, String lineId, String title, String message) {
		// Pre-increment puts each id one above the last in this JVM; for example, a clock of 1000
		// ms starts idFac at 1000000, so the first id is 1000001.
		this.id = ++idFac;
		this.owner = owner;
		this.lineId = lineId;
		this.title = title;
		this.message = message;
	}

	/**
	 * Used when rebuilding a database row, so every field, including resolved, comes from stored
	 * values.
	 */
	public Message(long id, Date date, Time time, String owner, String lineId, String title, String message, boolean resolved) {
		this.id = id;
		this.date = date;
		this.time = time;
		this.owner = owner;
		this.lineId = lineId;
		this.title = title;
		this.message = message;
		this.resolved = resolved;
	}

	/**
	 * Date and time come from one clock reading, and only while time is null, so a message that
	 * was already timestamped or loaded from the database keeps its moment.
	 */
	public void timestamp() {
		if (time == null) {
			long now = System.currentTimeMillis();
			time = new Time(now);
			date = new Date(now);
		}
	}

	public long getId() {
		return id;
	}

	public boolean isResolved() {
		return resolved;
	}

	public void setResolved(boolean resolved) {
		this.resolved = resolved;
	}

	public Date getDate() {
		return date;
	}

	public Time getTime() {
		return time;
	}

	public String getOwner() {
		return owner;
	}

	public String getLineId() {
		return lineId;
	}

	public String getTitle() {
		return title;
	}

	public String getMessage() {
		return message;
	}
}
