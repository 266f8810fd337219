/*
 * Keeps a list of links, each joining two endpoints given as a foam index and a point index, in
 * four parallel lists held at equal length. Every add, remove and clear touches all four lists at
 * the same index.
 */
package common;

import java.util.ArrayList;

public class Vectors {
	ArrayList<Integer> foam1 = new ArrayList<Integer>();
	ArrayList<Integer> point1 = new ArrayList<Integer>();
	ArrayList<Integer> foam2 = new ArrayList<Integer>();
	ArrayList<Integer> point2 = new ArrayList<Integer>();
	
	/**
	 * Scans every link with no early exit and returns true if either end matches f and p.
	 */
	public boolean Exists(int f,int p){
		boolean ret = false;
		for(int i=0;i<foam1.size();i++){
			// Comparing an Integer with an int unboxes it, so these are numeric comparisons.
			if((foam1.get(i) == f && point1.get(i) == p) || (foam2.get(i) == f && point2.get(i) == p)) ret = true;
		}
		return ret;
	}
	public void Clear(){
		foam1.clear();
		point1.clear();
		foam2.clear();
		point2.clear();
	}
	/**
	 * c_vec is an int, so this removes by index and shifts later links down.
	 */
	public void Remove(int c_vec){
		foam1.remove(c_vec);
		point1.remove(c_vec);
		foam2.remove(c_vec);
		point2.remove(c_vec);
	}
	public void Add(int f1,int p1,int f2,int p2){
		// An f1 of -1 puts the link at the front instead of the end.
		if(f1 == -1){
			foam1.add(0,f1);
			point1.add(0,p1);
			foam2.add(0,f2);
			point2.add(0,p2);
		}else{
			foam1.add(f1);
			point1.add(p1);
			foam2.add(f2);
			point2.add(p2);
		}
	}
	/**
	 * c_end 1 rewrites the first endpoint, any other value the second; a negative c_vec does
	 * nothing.
	 */
	public void Set(int c_vec, int c_end, int f, int p){
		if(c_vec > -1){
			if(c_end == 1) {
				foam1.set(c_vec, f);
				point1.set(c_vec, p);
			}else{
				foam2.set(c_vec, f);
				point2.set(c_vec, p);
			}
		}
	}
	public int size(){
		return foam1.size();
	}
	public int getF1(int pos){
		return foam1.get(pos);
	}
	public int getP1(int pos){
		return point1.get(pos);
	}
	/**
	 * Returns the value previously stored there, as ArrayList.set does.
	 */
	public int setP1(int pos,int p){
		return point1.set(pos,p);
	}
	public int getF2(int pos){
		return foam2.get(pos);
	}
	public int getP2(int pos){
		return point2.get(pos);
	}
	public int setP2(int pos, int p){
		return point2.set(pos,p);
	}
}
