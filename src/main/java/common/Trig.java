/*
 * Projects p3 onto the segment p1 to p2 and returns the foot of the perpendicular, clamped to the
 * segment's ends. Vertical and horizontal segments are handled directly, others through
 * slope-intercept lines. The result's p is p1's tag times 1000 plus the fraction along p1 to p2 in
 * thousandths, or an end's tag times 1000 when clamped.
 */
package common;

public class Trig {
	public static double min(double v1,double v2){
		if(v1 <= v2) return v1;
		else return v2;
	}
	public static double max(double v1,double v2){
		if(v1 >= v2) return v1;
		else return v2;
	}
	
	public static MPoint GetPos(MPoint p1,MPoint p2,MPoint p3){
		double x4,y4;
		int p = -1;
		if(p1.x == p2.x){
			x4 = p1.x;
			y4 = p3.y;
			if(y4 < min(p1.y,p2.y)) {
				if(p1.y < p2.y) {y4 = p1.y; p = p1.p * 1000;}
				else {y4 = p2.y; p = p2.p * 1000;}
			}
			else if(y4 > max(p1.y,p2.y)) {
				if(p1.y > p2.y) {y4 = p1.y; p = p1.p * 1000;}
				else {y4 = p2.y; p = p2.p * 1000;}
			}
			else p = p1.p * 1000 + ((int) (1000 * (y4 - p1.y)/(p2.y - p1.y)));
		} else {
			if(p1.y == p2.y){
				x4 = p3.x;
				y4 = p1.y;
				if(x4 < min(p1.x,p2.x)) {
					if(p1.x < p2.x) {x4 = p1.x; p = p1.p * 1000;}
					else {x4 = p2.x; p = p2.p * 1000;}
				}
				else if(x4 > max(p1.x,p2.x)) {
					if(p1.x > p2.x) {x4 = p1.x; p = p1.p * 1000;}
					else {x4 = p2.x; p = p2.p * 1000;}
				}
				else p = p1.p * 1000 + ((int)(1000 * (x4 - p1.x)/(p2.x - p1.x)));
			} else {
				double a = (p1.y - p2.y)/(p1.x - p2.x);
				double b = p1.y - a * p1.x;
				// a3 is the perpendicular slope; a cannot be zero here because the horizontal case
				// was taken above.
				double a3 = -1/a;
				double b3 = p3.y - a3 * p3.x;
				// Example: p1 (0,0), p2 (2,2), p3 (0,2) give a 1, b 0, a3 -1, b3 2, so x4 1 and y4
				// 1.
				x4 = (b3 - b)/(a - a3);
				y4 = a * x4 + b;
				// Here the test uses <=, so a foot landing exactly on an end takes that end's tag
				// times 1000.
				if(x4 <= min(p1.x,p2.x)) {
					if(p1.x < p2.x) {x4 = p1.x; y4 = p1.y; p = p1.p * 1000;}
					else {x4 = p2.x; y4 = p2.y; p = p2.p * 1000;}
				}
				else if(x4 >= max(p1.x,p2.x)) {
					if(p1.x > p2.x) {x4 = p1.x; y4 = p1.y; p = p1.p * 1000;}
					else {x4 = p2.x; y4 = p2.y; p = p2.p * 1000;}
				}
				else p = p1.p * 1000 + ((int)(1000 * (x4 - p1.x)/(p2.x - p1.x)));
			}
		}
		return new MPoint(p,x4,y4);
	}
}
