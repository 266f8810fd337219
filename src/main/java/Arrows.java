/*
 * Draws arrowheads along a polyline at a fixed spacing of lm pixels. Each AddLine call walks one
 * segment and draws a two-stroke head each time the distance since the previous head reaches lm.
 * The field l carries that distance from one call to the next, so heads stay evenly spaced across
 * segment joints.
 */
import java.awt.Graphics2D;

public class Arrows {

	private Graphics2D gr;

	double l = 0;
	double lm = 30;
	
	public Arrows(Graphics2D g) {
		gr = g;
	}
	
	public void AddLine(int xx1, int yy1, int x2, int y2) {
		double x1 = xx1, y1 = yy1;
		// Example: with l=10, a segment from x=0 to x=50 gives a head at x=20. The remaining 30 is
		// not greater than lm, so the loop exits and l becomes 30.
		while(l + Math.sqrt((x2 - x1)*(x2 - x1) + (y2 - y1)*(y2 - y1)) > lm) {
			double xc;
			double yc;
			
			if(x2 == x1) {
				xc = x1;
				if(y2 > y1) {
					yc = y1 + lm - l;
				}
				else {
					yc = (int)(y1 - lm + l);
				}
			}
			else {
				if(y2 == y1) {
					if(x2 > x1) {
						xc = (int)(x1 + lm - l);
					}
					else {
						xc = x1 - lm + l;
					}
					yc = y1;
				}
				else {
					if(x2 > x1) {
						// The step along x is (lm-l)/sqrt(1+slope²), so the step along the line
						// itself is lm-l.
						xc = x1 + (lm - l) / Math.sqrt(1 + (y2 - y1)*(y2 - y1)/(x2 - x1)/(x2 - x1));
					}
					else {
						xc = x1 - (lm - l) / Math.sqrt(1 + (y2 - y1)*(y2 - y1)/(x2 - x1)/(x2 - x1));
					}
					yc = (y1 + (xc - x1)*(y2 - y1)/(x2 - x1));
				}
			}

			double ca = (x2 - x1)/Math.sqrt((x2 - x1)*(x2 - x1) + (y2 - y1)*(y2 - y1));
			double sa = (y2 - y1)/Math.sqrt((x2 - x1)*(x2 - x1) + (y2 - y1)*(y2 - y1));

			// Each wing point lies 4 px back along the direction (ca, sa) and 2 px to one side.
			int xa1 = (int) (xc - 4*ca + 2*sa);
			int ya1 = (int) (yc - 4*sa - 2*ca);

			int xa2 = (int) (xc - 4*ca - 2*sa);
			int ya2 = (int) (yc - 4*sa + 2*ca);

			gr.drawLine(xa1, ya1, (int)xc, (int)yc);
			gr.drawLine(xa2, ya2, (int)xc, (int)yc);
			
			x1 = xc;
			y1 = yc;
			l = 0;
		}		
		l += Math.sqrt((x2 - x1)*(x2 - x1) + (y2 - y1)*(y2 - y1));
	}
}
