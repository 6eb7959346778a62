package util;

import java.net.URL;

import javax.swing.ImageIcon;

public class Util {

	/**
	 * Formats minutes since midnight as "HH:MM", e.g. 330 gives "05:30".
	 */
	public static String time2str(int timeInMin) {
		return String.format("%02d:%02d", timeInMin / 60, timeInMin % 60);
	}

	/**
	 * Returns the icon of the resource beside the class, or null where there is none.
	 */
	public static ImageIcon getIcon(Class<?> cls, String name) {
		URL url = cls.getResource(name);
		if (url == null)
			return null;
		return new ImageIcon(url);
	}
}
