/*
 * Reads lines beginning with G1X into two point paths, one from the X/Y values and one from the
 * A/Z values, and tracks one bounding box over both. It can then rescale the paths and write them
 * as HPGL-style plotter commands. LoadNC sets scircuits and the s-prefixed bounds, which ScaleNC
 * reads to build circuits. AutoVecs reads circuits, so it must run after ScaleNC.
 */
import common.Circuit;
import common.Vectors;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

public class NC {
	/**
	 * scircuits holds the coordinates as loaded from the file; circuits holds the same paths, in
	 * the same order, after ScaleNC.
	 */
	ArrayList<Circuit> scircuits = new ArrayList<Circuit>();
	ArrayList<Circuit> circuits = new ArrayList<Circuit>();
	Vectors vecs = new Vectors();
	int smax,smay,smix,smiy,max,may,mix,miy;
	int bbx,bby;
	/**
	 * Writes the unscaled paths as pen moves, then one VE entry per vecs item, then one DI entry
	 * giving each path's index and direction.
	 */
	public void SaveNC(String fl) throws FileNotFoundException, IOException {
		File fout = new File(fl);
		FileOutputStream fos = new FileOutputStream(fout);
		BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos));
		bw.write("IN;");
		for (int i=0; i<scircuits.size(); i++) {
			Circuit cir = scircuits.get(i);
			for (int t=0; t<cir.size(); t++) {
				// Each path starts pen up and continues pen down, so a path (0,0),(5,5) is written
				// as PU0,0;PD5,5;.
				if (t==0) bw.write("PU");
				else bw.write("PD");
				String s = Integer.toString(cir.getX(t)) + "," + Integer.toString(cir.getY(t));
				bw.write(s+";");
			}
		}
		bw.write("PU;");
		bw.newLine();
		for (int i=0; i<vecs.size(); i++) {
			String s = Integer.toString(vecs.getF1(i)) + "," + Integer.toString(vecs.getP1(i)) + "," +
			Integer.toString(vecs.getF2(i)) + "," + Integer.toString(vecs.getP2(i));
			bw.write("VE"+s+";");
		}
		bw.newLine();
		for (int i=0; i<scircuits.size(); i++) {
			String s = Integer.toString(i) + "," + Integer.toString(scircuits.get(i).getDir());
			bw.write("DI"+s+";");
		}
		bw.close();
	}
	/**
	 * Only lines beginning with G1X add a point, and each adds one point to each path, so both
	 * paths always have equal length.
	 */
	public void LoadNC(String fl) throws IOException { 
		int bg = 0;
		int p[] = new int[4];
		Circuit cir = null, cir2 = null;
		int sign[] = new int[4];
		int state = 0;
		vecs.Clear();
		try (BufferedReader reader = new BufferedReader(new FileReader(fl))) {  
			String s = "";
			scircuits.clear();
			int pos = 0; p[0] = 0; p[1] = 0; p[2] = 0;
			p[3] = 0; sign[0] = 1; sign[1] = 1; sign[2] = 1; sign[3] = 1;
			bg = 0; int c1 = 0;
			while ((s=reader.readLine())!=null) {
				if (state == 0 && (s.length())>3 && s.substring(0,3).equals("G1X")) {
					state = 1; cir = new Circuit();
					cir2 = new Circuit();
				}
				pos = -1;
				if (state == 1 && (s.length())>3 && s.substring(0,3).equals("G1X")) {
					for (int i=0; i<s.length(); i++) {
						// The letters X, Y, A and Z each pick a slot and reset its value and sign;
						// a minus negates the slot and digits accumulate into it. Example:
						// G1X10Y-5A3Z2F100 gives 10, -5, 3 and 2.
						int c = s.substring(i,i+1).toCharArray()[0];
						if (c == 'X') { pos = 0; p[0] = 0; sign[0] = 1; }
						else if (c == 'Y') { pos = 1; p[1] = 0; sign[1] = 1; }
						else if (c == 'A') { pos = 2; p[2] = 0; sign[2] = 1; }
						else if (c == 'Z') { pos = 3; p[3] = 0; sign[3] = 1; }
						else if (c == 'F') { pos = 4; }
						else if (pos>-1 && pos<4 && c == '-') { sign[pos] = -1; }
						else if (pos>-1 && pos<4 && c>='0' && c<='9') { p[pos] = (p[pos]*10+c-'0'); }
					}
				}
				if (pos > -1) {
					if (bg == 0) { bg = 1; smix = p[0]*sign[0]; smax = p[0]*sign[0]; smiy = p[1]*sign[1]; smay = p[1]*sign[1];
						if (smix>(p[2]*sign[2])) smix = p[2]*sign[2]; if (smax<(p[2]*sign[2])) smax =  p[2]*sign[2];
						if (smiy>(p[3]*sign[3])) smiy = p[3]*sign[3]; if (smay<(p[3]*sign[3])) smay =  p[3]*sign[3];
					}
					else {
						if (smix>(p[0]*sign[0])) smix = p[0]*sign[0]; if (smax<(p[0]*sign[0])) smax =  p[0]*sign[0];
						if (smiy>(p[1]*sign[1])) smiy = p[1]*sign[1]; if (smay<(p[1]*sign[1])) smay =  p[1]*sign[1];
						if (smix>(p[2]*sign[2])) smix = p[2]*sign[2]; if (smax<(p[2]*sign[2])) smax =  p[2]*sign[2];
						if (smiy>(p[3]*sign[3])) smiy = p[3]*sign[3]; if (smay<(p[3]*sign[3])) smay =  p[3]*sign[3];
					}
					// A slot whose letter is missing from a line keeps its value from the previous
					// line.
					cir.Add(p[0]*sign[0],p[1]*sign[1]); cir2.Add(p[2]*sign[2],p[3]*sign[3]);
				}
			}
			// Paths with fewer than two points are dropped; the A/Z path is added first, so it
			// becomes index 0.
			if (cir2!=null && cir2.size()>1) scircuits.add(cir2);
			if (cir!=null && cir.size()>1) scircuits.add(cir);
			vecs.Clear();
			if (scircuits.size()>0) {
				vecs.Add(-1,-1,0,0);
			}
		}
	}
	public void ScaleNC(int w, int h, double bex, double bey, double shx, double shy) {
		Circuit cir = null;
		double sc_x, sc_y;
		int bx,by;
		if (w>=1 && h>=1) {
			// Example: smix=0, smax=200 and w=10 give sc_x=50, so with bex=0 and shx=2, x=0 maps
			// to 2000 and x=200 maps to 12000. Equal bounds use a scale of 1.
			sc_x = smax == smix ? 1 : 1000.0 * w / (smax - smix); sc_y = smay == smiy ? 1 : 1000.0 * h / (smay - smiy);
			bbx = (int)(-1000 * bex);
			bx = (int)(-1000 * bex + 1000.0 * shx - sc_x * smix);
			bby = (int)(-1000 * bey);
			by = (int)(-1000 * bey + 1000.0 * shy - sc_y * smiy);
		} else {
			// When w or h is below 1, the paths are copied unscaled.
			sc_x = 1; sc_y = 1; bx = 0; by = 0;
			bbx = 0; bby = 0;
		}
		circuits.clear();
		for (int i=0; i<scircuits.size(); i++) {
			cir = new Circuit();
			cir.setDir(scircuits.get(i).getDir());
			for (int t=0; t<scircuits.get(i).size(); t++) {
				cir.Add((int)(bx + sc_x * scircuits.get(i).getX(t)),(int)(by + sc_y * scircuits.get(i).getY(t)));
			}
			circuits.add(cir);
		}
		mix = (int)(bx + sc_x*smix); max = (int)(bx + sc_x*smax);
		miy = (int)(by + sc_y*smiy); may = (int)(by + sc_y*smay);
	}
	/**
	 * Adds one entry when at least one scaled path exists, and a second entry, with third value 1,
	 * when at least two exist.
	 */
	public void AutoVecs() {
		vecs.Clear();
		if (circuits.size()>0) {
			vecs.Add(-1,-1,0,0);
		}
		if (circuits.size()>1) {
			vecs.Add(-1,-1,1,0);
		}
	}

}
