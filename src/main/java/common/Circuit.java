/*
 * Stores an ordered path of integer points in three parallel lists, each entry flagged 0 for a
 * plain point or 1 for a branch point. Every add and remove touches all three lists at the same
 * index, so they stay equal in length; dir is a separate integer held only for callers to set and
 * read.
 */
package common;

import java.util.ArrayList;

public class Circuit {
	ArrayList<Integer> branch = new ArrayList<Integer>();
	ArrayList<Integer> list_x = new ArrayList<Integer>();
	ArrayList<Integer> list_y = new ArrayList<Integer>();
	int dir = 1;
	
	public void setDir(int d){
		dir = d;
	}
	public int getDir(){
		return dir;
	}
	public void Add(int x,int y){
		branch.add(0);
		list_x.add(x);
		list_y.add(y);
	}
	/**
	 * Inserts at index p and shifts later entries right; p may equal size() to append, anything
	 * larger makes ArrayList throw.
	 */
	public void Add(int p,int x,int y){
		branch.add(p,0);
		list_x.add(p,x);
		list_y.add(p,y);
	}
	public void AddBranch(int x,int y){
		branch.add(1);
		list_x.add(x);
		list_y.add(y);
	}
	public void AddBranch(int p,int x,int y){
		branch.add(p,1);
		list_x.add(p,x);
		list_y.add(p,y);
	}
	public void Remove(int p){
		// An index of -1 removes the last entry; any other value is taken as an index, since the
		// int argument selects ArrayList.remove(int).
		if(p == -1) {
			branch.remove(list_x.size()-1);
			list_x.remove(list_x.size()-1);
			list_y.remove(list_y.size()-1);
		} else {
			branch.remove(p);
			list_x.remove(p);
			list_y.remove(p);
		}
	}
	public int size(){
		return list_x.size();
	}
	public int getB(int pos){
		return branch.get(pos);
	}
	public int getX(int pos){
		return list_x.get(pos);
	}
	public int getY(int pos){
		return list_y.get(pos);
	}
}
