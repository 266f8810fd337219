/*
 * Contract for the device link used by the job classes: opening and closing, writing command
 * strings, flow control through CanGoOn, plus state, hold, reset and position queries.
 */
package common;

public interface IArduino {
	/**
	 * Connection lifecycle states read through GetState and set through SetState.
	 */
	public enum STATE {CLOSED,OPENED,CHECKED,SET_SKETCH,READY,WORK,PAUSED,WRONG_SKETCH}
	/**
	 * Interface fields are implicitly static and final, so this 200-slot array is one shared
	 * instance, though its elements stay writable.
	 */
	String settings[] = new String[200];
	public void Open();
	public void Close();
	public void Write(String data);
	public boolean CanGoOn();
	public boolean IsHolded();
	public void SetIsHolded(boolean f);
	public void SetContext(IPanel ip);
	public void ClearReadBuffer();
	public void SetCanGoOn(boolean f);
	public STATE GetState();
	public void SetState(STATE state);
	public String GetPort();
	public boolean IsInitializing();
	public boolean FIsSent();
	public boolean HIsSent();
	public boolean MIsSent();
	public void SetMIsSent(boolean f);
	public void Reset();
	public double getX();
	public double getY();
}
