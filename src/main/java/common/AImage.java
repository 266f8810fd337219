/*
 * Holds a grayscale byte raster indexed as im[x][y], sized and allocated by Initialize.
 */
package common;

public class AImage {
	public byte[][] im;
	public int sizeX;
	public int sizeY;
	public void Initialize(int siX, int siY){
		sizeX = siX;
		sizeY = siY;
		im = new byte[sizeX][sizeY];
	}
}
