/*
 * A 2D double point with an integer tag p, which defaults to 0.
 */
package common;

public class MPoint{
	public int p;
	public double x;
	public double y;
	public MPoint(double bx, double by){
		x = bx;
		y = by;
		p = 0;
	}
	public MPoint(int bp,double bx, double by){
		p = bp;
		x = bx;
		y = by;
	}
}
