/*
 * Burns an image in a zigzag, one pixel per step, sending "dx,dy,dz;" moves to the device and
 * tinting each pixel below 255 red on the panel. Even rows go right, odd rows go left, and the
 * third move value maps darkness onto the minPower to maxPower range. GoOn keeps going while the
 * job is on, CanGoOn is true and rows remain; column, row, last burn column and direction persist,
 * so Continue resumes where Stop or flow control left off. Initialize and SetContext must precede
 * MakeJob.
 */
package common;

// Класс обработчика
public class LaserGradation {
	private IPanel iPanel;
	private AImage aImage;
	private IArduino iArduino;
	private boolean makeJob;
	private int minPower;
	private int maxPower;
	/**
	 * t and i are the current column and row; pt holds the last burned column and r_flg the
	 * direction of that burn.
	 */
	private int t;
	private int i;
	private int lt;
	private int pt;
	private int pi;
	private boolean r_flg;
	
	public void Initialize(IPanel ip, AImage ai, IArduino ia){
		iPanel = ip;
		aImage = ai;
		iArduino = ia;
	}
	public void SetContext(int min,int max){
		minPower = min;
		maxPower = max;
	}
	public void MakeJob(){
		makeJob = true;
		t = 0;
		i = 0;
		r_flg = false;
		pi = 0;
		pt = -1;
		GoOn();
	}
	public void Stop(){
		makeJob = false;
	}
	public void Continue(){
		makeJob = true;
		GoOn();
	}
	public void ArduinoMove(int dx,int dy,int dz){
		String s = dx + "," + dy + "," + dz + ";";
		iArduino.Write(s);
	}
	public void GoOn(){
		while(makeJob && iArduino.CanGoOn() && i < aImage.sizeY){
			if(t < aImage.sizeX){
				int v = aImage.im[t][i] & 0xFF;
				int rgb = (v<<16)+(v<<8)+v;
				if(i%2 == 0){
					if(v < 255){
						lt = t;
						// Example: last rightward burn at pt 2, dark pixel at t 5 sends a 2,0,0
						// skip before the burn.
						if(r_flg && t - pt != 1){
							ArduinoMove(t - pt - 1,0,0);
							pt = t - 1;
						}
						// With pt -1 at start, a dark pixel at column 0 sends 1,0,0 first.
						if(!r_flg) {
							if(t - pt != 0){
								ArduinoMove(t - pt,0,0);
							}
							pt = t - 1;
						}
						r_flg = true;
						// Power example: min 10, max 60, v 51 gives 10 + 50*204/255 = 50.
						ArduinoMove(1,0,minPower+(maxPower-minPower)*(255-v)/255);
						pi = i;
						pt = t;
						iPanel.setRGB(t, i, (rgb | 0xFF0000));
						iPanel.RepaintImage();
					}
					if(t < aImage.sizeX-1){
						// Row end keeps t, so the following row sweeps back from here; the last
						// row sends no y step.
						++t;
					}else{
						++i;
						if(i < aImage.sizeY) ArduinoMove(0,1,0);
					}
				}else{
					if(v < 255){
						lt = t;
						// Odd rows mirror the even case, keeping pt one column right of t before
						// the -1 burn.
						if(!r_flg && t - pt != -1){
							ArduinoMove(t-pt+1,0,0);
							pt = t+1;
						}
						if(r_flg) {
							if(t - pt != 0){
								ArduinoMove(t - pt ,0,0);
							}
							pt = t + 1;
						}
						r_flg = false;
						ArduinoMove(-1,0,minPower+(maxPower-minPower)*(255-v)/255);
						pi = i;
						pt = t;
						iPanel.setRGB(t, i, (rgb | 0xFF0000));
						iPanel.RepaintImage();
					}
					if(t > 0){
						--t;
					}else{
						++i;
						if(i < aImage.sizeY) ArduinoMove(0,1,0);
					}
				}
			}
		}
		// Finishing is signalled only after the final row, never on a pause.
		if(i == aImage.sizeY) iPanel.JobIsFinished();
	}
}
