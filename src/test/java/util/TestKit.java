package util;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.IntPredicate;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/** Helpers shared by the tests: waiting, finding components, reading fields, counting pixels. */
public class TestKit {

	/** A fresh Derby home under target/, set as derby.system.home. */
	public static File derbyHome() throws Exception {
		File home = Files.createTempDirectory(Paths.get("target"), "derby").toFile().getAbsoluteFile();
		System.setProperty("derby.system.home", home.getPath());
		return home;
	}

	public static void waitFor(String what, BooleanSupplier cond) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 20000; !cond.getAsBoolean();) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(50);
		}
	}

	public static void edt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	/** The first component of the type under c whose text (for buttons) is the given one, or null. */
	public static <T extends Component> T find(Container c, Class<T> type, String text) {
		for (Component k : c.getComponents()) {
			if (type.isInstance(k) && (text == null || text.equals(((AbstractButton) k).getText())))
				return type.cast(k);
			if (k instanceof Container) {
				T t = find((Container) k, type, text);
				if (t != null)
					return t;
			}
		}
		return null;
	}

	/** A listener that keeps the first argument of each call, by method name. */
	public static <T> T recorder(Class<T> type, Map<String, Object> got) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, m, a) -> {
			if (a != null)
				got.put(m.getName(), a[0]);
			return null;
		}));
	}

	/** The first open frame of the type. */
	public static <T extends Frame> T frame(Class<T> type) {
		for (Frame f : Frame.getFrames())
			if (type.isInstance(f))
				return type.cast(f);
		return null;
	}

	/** Paints the component as the screen shows it. */
	public static BufferedImage paint(JComponent c) throws Exception {
		BufferedImage img = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
		edt(() -> c.paint(img.getGraphics()));
		return img;
	}

	@SuppressWarnings("unchecked")
	public static <T> T field(Object o, String name) {
		try {
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return (T) f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	public static int count(BufferedImage img, int x0, int x1, IntPredicate rgb) {
		int n = 0;
		for (int x = x0; x < x1; x++)
			for (int y = 0; y < img.getHeight(); y++)
				if (rgb.test(img.getRGB(x, y) & 0xffffff))
					n++;
		return n;
	}
}
