/*
 * Callbacks the job classes use to tint pixels, repaint and report completion, plus processing and
 * sketch-check hooks.
 */
package common;

public interface IPanel {
	public void setRGB(int x,int y,int rgb);
	public void RepaintImage();
	public void GoOn();
	public void JobIsFinished();
	public int SelfProcess();
	public void Process(String str);
	public void rightSketch();
	public void wrongSketch();
}
