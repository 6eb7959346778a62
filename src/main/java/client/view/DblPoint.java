package client.view;

/**
 * class that allows storage of coordinates with double accuracy.
 *
 */
public class DblPoint {
	/**
	 * Both fields are final, so a point never changes after construction.
	 */
	public final double x, y;

	public DblPoint(double xx, double yy) {
		x = xx;
		y = yy;
	}
}
