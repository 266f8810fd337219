/*
 * Keeps a short list of states, each an index into parent.plt.circuits, a point index passed to
 * getX/getY, and a state code. check finds the consecutive pair of states whose segment lies
 * nearest a given point. The current triple (jc, jp, jState) and the next triple (njc, njp,
 * njState) are set by LeaveCurrent, RotateCurrent or check. check also stores the point returned
 * by Trig.GetPos in nx, ny and saves the current triple to ac.ini.
 */
import common.MPoint;
import common.Trig;

import java.util.ArrayList;

public class History {
	public class State
	{
		int jc = -1;
		int jp = -1;
		int jState = -1;
	}
	ArrayList<State> sts = new ArrayList<State>();
	CutPanel parent;
	
	public History(CutPanel parent)
	{
		this.parent = parent;
	}
	public int jc = -1;
	public int jp = -1;
	public int jState = -1;
	public int njc = -1;
	public int njp = -1;
	public int njState = -1;
	public double nx;
	public double ny;
	
	/**
	 * Rebuilds the list as current then next, passing both through add, so a code of 2 on the next
	 * state moves to the current one.
	 */
	public void LeaveCurrent()
	{
		sts.clear();
		add(jc,jp,jState);
		add(njc,njp,njState);
		jc = sts.get(0).jc;
		jp = sts.get(0).jp;
		jState = sts.get(0).jState;
		njc = sts.get(1).jc;
		njp = sts.get(1).jp;
		njState = sts.get(1).jState;
	}

	/**
	 * Same as LeaveCurrent but with next first, so the current and next triples swap places.
	 */
	public void RotateCurrent(int forward)
	{
		sts.clear();
		add(njc,njp,njState);
		add(jc,jp,jState);
		jc = sts.get(0).jc;
		jp = sts.get(0).jp;
		jState = sts.get(0).jState;
		njc = sts.get(1).jc;
		njp = sts.get(1).jp;
		njState = sts.get(1).jState;
	}
	
	/**
	 * A state code of 2 is moved back onto the previous entry, and the new entry is stored with
	 * code 1. For example, adding (3,5,1) and then (3,6,2) leaves codes 2 and 1.
	 */
	public void add(int jc,int jp,int jState)
	{
		State st = new State();
		if(jState==2)
		{
			if(sts.size()>0)
			{
				sts.get(sts.size()-1).jState = 2;
			}
			jState = 1;
		}
		st.jc = jc;
		st.jp = jp;
		st.jState = jState;
		sts.add(st);
	}
	
	/**
	 * Walks adjacent pairs from newest to oldest and keeps the pair whose Trig.GetPos point has
	 * the smallest squared distance to (x,y). A state with jc of -1 stands for the origin, and
	 * coordinates are divided by 1000. Returns that squared distance, or -1 with the fields
	 * unchanged when fewer than two states exist.
	 */
	public double check(double x,double y)
	{
		double ln = -1;
		double h;
		int p = -1;
		MPoint d;
		if(sts.size()>1)
		{
			for(int i=sts.size()-1;i>0;i--)
			{
				double x1 = sts.get(i).jc>-1 ? parent.plt.circuits.get(sts.get(i).jc).getX(sts.get(i).jp)/1000.0 : 0;
				double y1 = sts.get(i).jc>-1 ? parent.plt.circuits.get(sts.get(i).jc).getY(sts.get(i).jp)/1000.0 : 0;
				double x2 = sts.get(i-1).jc>-1 ? parent.plt.circuits.get(sts.get(i-1).jc).getX(sts.get(i-1).jp)/1000.0:0;
				double y2 = sts.get(i-1).jc>-1 ? parent.plt.circuits.get(sts.get(i-1).jc).getY(sts.get(i-1).jp)/1000.0:0;
				d = Trig.GetPos(new MPoint(0,x1,y1), new MPoint(0,x2,y2), new MPoint(0,x,y));
				h = (x-d.x)*(x-d.x)+(y-d.y)*(y-d.y);

				if(ln<0 || h < ln)
				{
					ln = h;
					p = i;
					nx = d.x;
					ny = d.y;
				}
			}
			jc = sts.get(p-1).jc;
			jp = sts.get(p-1).jp;
			jState = sts.get(p-1).jState;
			njc = sts.get(p).jc;
			njp = sts.get(p).jp;
			njState = sts.get(p).jState;
			
			// After the choice, the list is trimmed to its newest 10 entries and the chosen
			// current triple is written to ac.ini.
			while(sts.size()>10)
				sts.remove(0);
			GoodCut2.ini.setProperty("ajc",String.valueOf(jc));
			GoodCut2.ini.setProperty("ajp",String.valueOf(jp));
			GoodCut2.ini.setProperty("ajState",String.valueOf(jState));
			GoodCut2.ini.Save("ac.ini");

			return ln;
		}
		return ln;
	}

	/**
	 * Resets every field and writes -1 into the three settings, but does not call Save, unlike
	 * check.
	 */
	public void FullClear()
	{
		{
			jc = -1;
			jp = -1;
			jState = -1;
			njc = -1;
			njp = -1;
			njState = -1;
			nx=0;
			ny=0;
			sts.clear();
			GoodCut2.ini.setProperty("ajc","-1");
			GoodCut2.ini.setProperty("ajp","-1");
			GoodCut2.ini.setProperty("ajState","-1");
		}
	}
	
	/**
	 * Keeps the current and next triples and drops only the state list and the stored point.
	 */
	public void clear()
	{
		nx=0;
		ny=0;
		sts.clear();
	}
}
