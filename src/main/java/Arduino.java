/*
 * Drives a serial link to a motion controller through jssc, first walking a handshake and then
 * polling the controller's status. The handshake moves state from CLOSED to OPENED when the port
 * opens, to CHECKED when the greeting banner arrives and "$$" is sent, to SET_SKETCH once the
 * settings reply is parsed and "G92X0Y0" is sent, and to READY on that command's "ok".
 * SerialPortReader runs on the jssc event thread and routes bytes by state. In the READY phase,
 * status reports between '<' and '>' go to Process, and the other lines go to iPanel. After READY,
 * a 200 ms timer task sends "?" polls, and TrackState reports how far the handshake got two
 * seconds after Open. The fields state, readBuffer, canGoOn and ok_state_cnt are shared by the
 * serial thread, the timer threads and callers of Write.
 */
import common.IArduino;
import common.IPanel;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

import jssc.SerialPort;
import jssc.SerialPortEvent;
import jssc.SerialPortEventListener;
import jssc.SerialPortException;

public class Arduino implements IArduino {

	SerialPort serialPort;
	public String sPort;
	String readBuffer;
	/**
	 * Moves forward only through the handshake in SerialPortReader; Process later switches it
	 * among READY, WORK and PAUSED, and Close or Open set it back to CLOSED.
	 */
	STATE state = STATE.CLOSED;
	String mbSketch;
	PPanel chPanel;
	/**
	 * Cleared by every non-poll Write and set again when the reader sees an "ok" that is not owed
	 * to a poll.
	 */
	boolean canGoOn;
	IPanel iPanel;
	/**
	 * 1 while the reader is between '<' and '>'; the characters of the status report collect in
	 * readBufferForced meanwhile.
	 */
	int is_forced;
	String readBufferForced;
	/**
	 * Holds one non-status reply line until its LF arrives, when it is handed to iPanel.
	 */
	String replyLine = "";
	boolean mIsSent, fIsSent, hIsSent, waitSettings;
	/**
	 * Count of "?" polls whose "ok" is still expected; Write("?") raises it and the reader lowers
	 * it.
	 */
	int ok_state_cnt;
	/**
	 * Keeps a second Open call from starting while one is in progress.
	 */
	int isOpening = 0;
	boolean isInitializing = false;
	boolean isHolded = false;
	double x = 0, y = 0;
	public void SetState(STATE s) {
		state = s;
	}
	
	public String GetPort() {
		return sPort;
	}
		
	public double getX() {
		return(x);
	}	

	public double getY() {
		return(y);
	}

	public boolean IsInitializing() {
		return(isInitializing);
	}
	
	public boolean IsHolded() {
		return(isHolded);
	}
	
	public void SetIsHolded(boolean b) {
		isHolded = b;
	}

	public void SetCanGoOn(boolean b) {
		canGoOn = b;
	}
	
	public boolean CanGoOn() {
		return(true);
	}
	
	public boolean MIsSent() {
		return(mIsSent);
	}
	public void SetMIsSent(boolean b) {
		mIsSent = b;
	}
	
	public boolean HIsSent() {
		return(hIsSent);
	}
	
	public boolean FIsSent() {
		return(fIsSent);
	}

	
	public STATE GetState() {
		return(state);
	}
		
	/**
	 * One-shot check that runs 2000 ms after Open and reports, from the state reached by then,
	 * which handshake step got no reply.
	 */
	private void TrackState() {
		TimerTask task = new TimerTask() {
	        public void run() {
	         	 if (state == STATE.CLOSED) {
	         		StatusBar.setText("Контроллер не сообщил информацию о прошивке. Попробуйте переподключить контроллер. Возможно потребуется перепрошивка.");
	         		GoodCut2.opencloseButton.setIcon(new ImageIcon(FoamPanel.class.getResource("/icons/connect.png")));
	         	 }
	         	 else if (state == STATE.OPENED) {
	         		StatusBar.setText("Контроллер не сообщил информацию о прошивке. Попробуйте переподключить контроллер. Возможно потребуется перепрошивка.");
	         		GoodCut2.opencloseButton.setIcon(new ImageIcon(FoamPanel.class.getResource("/icons/connect.png")));
	         	 }
	         	 else if (state == STATE.CHECKED) {
	         		StatusBar.setText("Контроллер не вернул значения параметров. Попробуйте переподключить контроллер. Возможно потребуется перепрошивка.");
	         		GoodCut2.opencloseButton.setIcon(new ImageIcon(FoamPanel.class.getResource("/icons/connect.png")));
	         	 }
	         	 else if (state == STATE.SET_SKETCH) {
	         		// Replaces the status text only if it still shows the SET_SKETCH
	         		// acknowledgement, so a newer message is not overwritten.
	         		if ("Отправлены первичные настройки".equals(StatusBar.getText()))
	         			StatusBar.setText("Все проверки пройдены успешно");
	         		GoodCut2.opencloseButton.setIcon(new ImageIcon(FoamPanel.class.getResource("/icons/connect_.png")));
	         	 }
	         	 // From here the 200 ms poll task stops skipping its work.
	         	 isInitializing = false;
	        }
	    };
	    Timer timer = new Timer("Timer");
	    timer.schedule(task, 2000L);	
		
	}
	
	/**
	 * Sends one line terminated by "\n\0". A "?" poll only bumps ok_state_cnt and leaves canGoOn
	 * and the flags alone. Any other command clears canGoOn until its "ok", and "$$" also moves
	 * the handshake to CHECKED.
	 */
	public void Write(String s) {
		try {
			if (s.equals("?")) {
				ok_state_cnt++;
				serialPort.writeBytes(s.getBytes());
				serialPort.writeBytes("\n\0".getBytes());
			}
			else {
				canGoOn = false;
				if (s.equals("$$")) {
					StatusBar.setText("Получение значений параметров");
					state = STATE.CHECKED;
					waitSettings = true;
				}
				serialPort.writeBytes(s.getBytes());
				serialPort.writeBytes("\n\0".getBytes());
				if (s.equals("M3")) {
					mIsSent = true;
				}
				else if (s.substring(0,1).equals("F")) {
					fIsSent = true;
				}
				else if (s.equals("M5")) {
					mIsSent = false;
				}
				else if (s.equals("!")) {
					hIsSent = true;
				}
				else if (s.equals("~")) {
					hIsSent = false;
				}
			}
		}
		catch (SerialPortException ex) {
			System.out.println(ex);
		}
	}
	
	public void SetContext(IPanel panel) {
		iPanel = panel;
	}
	
	/**
	 * Clears the spindle, feed and hold flags and allows sending again without touching the port.
	 */
	public void Reset() {
		hIsSent =  false;
		fIsSent =  false;
		mIsSent =  false;		
		canGoOn = true;
	}
	
	/**
	 * Reads the port name from the ini, defaulting to "COM1", and resets all handshake fields
	 * before opening. On success the state becomes OPENED and TrackState is armed. On a
	 * SerialPortException the state stays CLOSED and only the status text reports the failure.
	 */
	public void Open() {
		if (isOpening == 1) return;
		String port = GoodCut2.ini.getProperty("port", "COM1");
		sPort = port;
		isOpening = 1;
		isInitializing = true;
		ok_state_cnt = 0;
		waitSettings = false;
		hIsSent = false;
		canGoOn = false;
		state = STATE.CLOSED;
		readBuffer = "";
		serialPort = new SerialPort(port);
		StatusBar.setText("Подключение к контроллеру");
		try {
		    System.out.println("port open :" + serialPort.openPort());//Open port
		    serialPort.setParams(SerialPort.BAUDRATE_115200, 
		                         SerialPort.DATABITS_8, 
		                         SerialPort.STOPBITS_1, 
		                         SerialPort.PARITY_NONE);//Set params
		    serialPort.setEventsMask(SerialPort.MASK_RXCHAR);//Set mask
		    serialPort.addEventListener(new SerialPortReader());//Add SerialPortEventListener
		    canGoOn = true;
		    state = STATE.OPENED;
		    StatusBar.setText("Подключение установлено. Проверка прошивки контроллера.");
		    TrackState();
		}
		catch (SerialPortException ex) {
			isInitializing = false;
			StatusBar.setText("Не удалось подключиться к контроллеру. Проверьте провода и настройки COM-порта.");
		    System.out.println(ex);
		}
		// Reached on both paths because the catch does not return, so a failed open can be
		// retried.
		isOpening = 0;
	}
	
	/**
	 * Needs an earlier Open, since serialPort is only created there. The state is set to CLOSED
	 * first so that the reader and the poll task stop acting on the link.
	 */
	public void Close() {
		try {
			state = STATE.CLOSED;
		    canGoOn = false;
		    System.out.println("port close :" + serialPort.closePort());//Close port
		    GoodCut2.opencloseButton.setIcon(new ImageIcon(FoamPanel.class.getResource("/icons/connect.png")));
		}
		catch (SerialPortException ex) {
		    System.out.println(ex);
		}
	}
	
	public Arduino() {
		state = STATE.CLOSED;
		readBuffer = "";
	}

	
	
	/**
	 * Also drops the pending poll count, so "ok"s from earlier polls are not matched against new
	 * ones.
	 */
	public void ClearReadBuffer() {
		ok_state_cnt = 0;
		readBuffer = "";
	}
	
	/**
	 * Example: "$0=10\r\n$1=25\r\n" becomes "#0=10#1=25" and splits into ["", "0", "10", "1",
	 * "25"]. Length 5 gives two pairs, so settings[0]="10" and settings[1]="25". A key that is not
	 * a number throws NumberFormatException.
	 */
	private static void ParseSettings(String s) {
		String str = s.replace("\n", "").replace("\r", "").replace("$", "#");
		Pattern pattern = Pattern.compile("#|=");
		String[] pts = pattern.split(str);
		for (int i = 0; i < pts.length / 2; i++) {
			settings[Integer.parseInt(pts[2*i + 1])] = pts[2*i + 2];
		}
		GoodCut2.sp.LoadBeans();
	}
	
	/**
	 * Repeats every 200 ms once the handshake reaches READY, and does nothing while Open is
	 * initializing. Outside READY, WORK and PAUSED it only resets the connect controls. If no
	 * status report has completed for 10 s, the port is closed and the port list reloaded.
	 * Otherwise it sends a "?" poll.
	 */
	TimerTask task = new TimerTask() {
	        public void run() {
	        	if (IsInitializing()) return;
        		if ((state != STATE.READY) && (state != STATE.WORK) && (state != STATE.PAUSED)) {		        
		        	{
		        		if (GetState() == STATE.OPENED) {
		        			GoodCut2.opencloseButton.setIcon(new ImageIcon(FoamPanel.class.getResource("/icons/connect.png")));
		        		}	        		
		        		else {
		        			GoodCut2.fp.trying = 0;
		        			GoodCut2.opencloseButton.setIcon(new ImageIcon(FoamPanel.class.getResource("/icons/connect.png")));
		        			GoodCut2.refreshButton.setEnabled(true);
		        			GoodCut2.commPortComboBox.setEnabled(GoodCut2.commPortComboBox.getItemCount() > 0);
		        		}
		        	}
		        }
	        	else if (new Date().getTime() - tm_process.getTime() > 10000L) {
	    			Close();
	    			GoodCut2.ReloadComPorts();
	    		}
	    		else {
		        	GoodCut2.opencloseButton.setIcon(new ImageIcon(FoamPanel.class.getResource("/icons/connect_.png")));
		        	GoodCut2.refreshButton.setEnabled(false);
		        	GoodCut2.commPortComboBox.setEnabled(false);
		        	// Runs once per working run: fp.trying is set to 0 on the non-working path and
		        	// marks that the read buffer was already cleared.
		        	if (GoodCut2.fp.trying == 0) {
		        		ClearReadBuffer();
		        		GoodCut2.fp.trying = 1;
		        	}
		        	Write("?"); // проверка для выяснения рабочий ли порт
	        	}
	        	if (state != STATE.SET_SKETCH)
	        		GoodCut2.button_14.setIcon(new ImageIcon(GoodCut2.class.getResource("/icons/delete-anchor-point.png")));
				if (state != STATE.CHECKED)
					GoodCut2.button_2.setIcon(new ImageIcon(GoodCut2.class.getResource("/icons/anchor.png")));
	        	GoodCut2.ai.EnableWorkingButtons();
	        }
	    };	    
	public Date tm_process = new Date();
	public Date tm_process_old = new Date();
	public Date tm_process_err = new Date();
	boolean timer_is_running = false;
	/**
	 * Shared by all SET_SKETCH completions; timer_is_running keeps the task from being scheduled
	 * twice, which TimerTask rejects with IllegalStateException.
	 */
	Timer timer = new Timer("Timer");
	
	/**
	 * Splits a status report on '|', ':' and ','. For example,
	 * "Idle|MPos:175.000,115.000,0.000|Bf:12,1023" gives pts[0]="Idle", pts[2]="175.000" (X),
	 * pts[3]="115.000" (Y), pts[5]="Bf" and pts[6]="12".
	 */
	public void Process(String istr) {
		History hist = GoodCut2.cp.hist;
		String[] pts;
		boolean b;
		Pattern pattern = Pattern.compile("\\||:|,");
		pts = pattern.split(istr);
  		if (pts.length > 1) {
    		// "Hold:0" or "Hold:1" sets the held flag, read back through GoodCut2.ar.
    		if (pts[0].equals("Hold")) {
    			SetIsHolded(pts[1].equals("1"));
    			if (GoodCut2.ar.IsHolded()) {
    	        	StatusBar.setText("Состояние контроллера - Hold:1. Вход в блокировку.");
    			}
    			else {
    	        	StatusBar.setText("Возможно продолжение работы");
    			}
    		}
    	}
    		// Words other than Idle, Run and Hold leave state unchanged.
    		if (pts[0].equals("Idle")) {
    			state = STATE.READY;
    		}
    		else if (pts[0].equals("Run")) {
    			state = STATE.WORK;
    		}
    		else if (pts[0].equals("Hold")) {
    			state = STATE.PAUSED;
    		}	    		

    		
    		// Recovery from Alarm. The method unlocks with "$X", restores the work position from
    		// the labels and the feed from its text field, and moves back to the history point if
    		// a job index is set. It then copies the job indices from the history into cp.
    		if (pts[0].equals("Alarm")) {
        		System.err.println("Контроллер вернул Alarm");
        		GoodCut2.ar.Write("$X");
        		Write("G92X" + GoodCut2.workPositionXValueLabel.getText() + "Y" + GoodCut2.workPositionYValueLabel.getText());
        		Write("F" + GoodCut2.textField_4.getText());
        		if ((GoodCut2.cp.hist.jc > -1) || (GoodCut2.cp.hist.njc > -1)) {
        			Write("G1X" + GoodCut2.cp.dFmt(GoodCut2.cp.hist.nx) +
        					"Y" + GoodCut2.cp.dFmt(GoodCut2.cp.hist.ny));
        		}
        		GoodCut2.cp.jc = hist.jc;
        		GoodCut2.cp.jp = hist.jp;
        		GoodCut2.cp.jState = hist.jState;
        		GoodCut2.ar.SetIsHolded(false);
        		StatusBar.setText("Состояние контроллера - Alarm. Восстановление...");
    		}
    		else {
    		// Positions are handled only when no feed hold was sent from here and the controller
    		// is not in the Hold:1 substate.
    		if (GoodCut2.ar.HIsSent() == false && GoodCut2.ar.IsHolded() == false) {
        		if (pts[0].equals("Hold")) {// если контроллер блокирован, разблокируем
        			GoodCut2.ar.Write("~");
        			StatusBar.setText("Состояние контроллера - Hold. Восстановление...");
        		}
        		else {
	        		if (GoodCut2.cp.makeJob) {
	        			// Rejects jumps: if the last accepted report came less than 500 ms ago, a
	        			// position more than 10 units from the displayed one is dropped. For
	        			// example, displayed (100,100) and reported (108,107) give
	        			// sqrt(64+49)≈10.63, so the report is ignored.
	        			if (tm_process.getTime() - tm_process_old.getTime() < 500L) {
	        				try {
		        				double x1 = Double.parseDouble(pts[2]), y1 = Double.parseDouble(pts[3]);
		        				double x2 = Double.parseDouble(GoodCut2.workPositionXValueLabel.getText()),
		        						y2 = Double.parseDouble(GoodCut2.workPositionYValueLabel.getText());
		        				double ln = Math.sqrt((x1 - x2)*(x1 - x2) + (y1 - y2)*(y1 - y2));
		        				if (ln > 10) {
		        					System.err.println("Контроллер вернул положение за расчетными пределами");
		        					return;
		        				}
	        				}
	        				catch (NumberFormatException e) {
	        					
	        				}
	        			}
	        			// Updated only for accepted reports, because a rejected jump returns
	        			// before reaching it.
	        			tm_process_old = tm_process;
	        		}
	        		GoodCut2.workPositionXValueLabel.setText(GoodCut2.cp.dFmt(Double.parseDouble(pts[2])));
	        		GoodCut2.workPositionYValueLabel.setText(GoodCut2.cp.dFmt(Double.parseDouble(pts[3])));
	        		// Written to ac.ini on every accepted report, so the last position survives a
	        		// restart.
	        		GoodCut2.ini.setProperty("aX", GoodCut2.workPositionXValueLabel.getText());
	    			GoodCut2.ini.setProperty("aY", GoodCut2.workPositionYValueLabel.getText());
	    			GoodCut2.ini.Save("ac.ini");
		        	if (GoodCut2.cp.makeJob) {
						// If the carriage is more than 0.1 off the history track, the job is left
						// and the control character U+0018 is sent. This fires at most once per
						// 1000 ms of report time.
						if (hist.check(Double.parseDouble(pts[2]), Double.parseDouble(pts[3])) > 0.1) {
							if (tm_process.getTime() - tm_process_err.getTime() > 1000L) {
								System.err.println("Каретка отклонилась от траектории");
								tm_process_err = tm_process;
								hist.LeaveCurrent();
								GoodCut2.ar.Write(Character.toString('\u0018'));
								return;
							}
						}
		        	}
		        	// Adds a point to the drawn track only when the position differs from the last
		        	// stored point. With an empty track, a point is added if no job is marked as
		        	// working, or if both coordinates are non-zero.
		        	if (GoodCut2.cp.xf.size() == 0 && GoodCut2.ini.getProperty("is_working", "0").equals("0")
		        			|| GoodCut2.cp.xf.size() == 0 && Double.parseDouble(pts[2]) != 0 && Double.parseDouble(pts[3]) != 0
		        			|| (GoodCut2.cp.xf.size() > 0) && GoodCut2.cp.xf.get(GoodCut2.cp.xf.size() - 1) != Double.parseDouble(pts[2])
		        			|| (GoodCut2.cp.yf.size() > 0) && GoodCut2.cp.yf.get(GoodCut2.cp.yf.size() - 1) != Double.parseDouble(pts[3]) ) {
		        		GoodCut2.cp.xf.add(Double.parseDouble(pts[2]));
		        		GoodCut2.cp.yf.add(Double.parseDouble(pts[3]));
		        		GoodCut2.cp.ShowPLT(0, 0);
		        	}
		        	b = pts[0].equals("Idle");
		        	GoodCut2.cp.EnableArduinoButtons(b, GoodCut2.cp.hm_dir);
		        	
		        	if (b && !GoodCut2.cp.makeJob && !MIsSent()
		        			&& GoodCut2.cp.xPause.equals("")) {
		        		GoodCut2.cp.Stop();
		        	}
		        	
		        	if (b)
		        		StatusBar.setText("Ожидание команд");
		        	else
		        		StatusBar.setText("Обмен данными с контроллером");
		        	
		        	// Uses the bf from the previous report, because the update below runs
		        	// afterwards. mbf holds the largest bf seen, so a gap under 3 means the free
		        	// count is near its peak.
		        	if ((GoodCut2.cp.mbf - GoodCut2.cp.bf) < 3) {
		        		GoodCut2.cp.moveIfNeed();
		        	}
		        	//Idle|MPos:175.000,115.000,0.000|Bf:12,1023|FS:0,0|WCO:0.000,0.000,0.000
		        	if (pts.length > 5 && pts[5].equals("Bf")) {
		        		if (GoodCut2.cp.mbf < GoodCut2.cp.bf)
		        			GoodCut2.cp.mbf = GoodCut2.cp.bf;
		        		GoodCut2.cp.bf = Integer.parseInt(pts[6]);
		        	}
		        	
		        	if (GoodCut2.cp.bf > 10 && GoodCut2.cp.makeJob) {
		        		GoodCut2.cp.GoOn();
		        	}
		        	
		        	// Reconnects only when idle at exactly "0","0" as shown in the labels;
		        	// is_working and the history are cleared first.
		        	if (b && GoodCut2.cp.needReconnect && GoodCut2.workPositionXValueLabel.getText().equals("0") 
		        			&& GoodCut2.workPositionYValueLabel.getText().equals("0")) {
		        		System.out.println("Reconnect");
		        		GoodCut2.ini.setProperty("is_working", "0");
		        		GoodCut2.ini.Save("ac.ini");
		        		hist.clear();
		        		GoodCut2.cp.ReconnectToComPort();
		        	}
		        	// When idle within 0.1 of the stored pause point on both axes, the job resumes
		        	// as a paused job with reset indices and the state is persisted. Unreadable
		        	// labels become -1,-1, so the match then fails unless the pause point lies
		        	// near (-1,-1).
		        	if (b && !GoodCut2.cp.xPause.equals("")) {
		        		double x = 0, y = 0;
		        		try {
		        			x = Double.parseDouble(GoodCut2.workPositionXValueLabel.getText());
		        			y = Double.parseDouble(GoodCut2.workPositionYValueLabel.getText());
		        		}
		        		catch (NumberFormatException nfe) {
		        			x = -1;
		        			y = -1;
		        		}
			        	if (Math.abs(Double.parseDouble(GoodCut2.cp.xPause) - x) < 0.1
			        			&& Math.abs(Double.parseDouble(GoodCut2.cp.yPause) - y) < 0.1) {
			        		GoodCut2.ai.HPause();
			        		GoodCut2.pauseButton.setEnabled(true);
			        		GoodCut2.cancelButton.setEnabled(true);
			        		GoodCut2.cp.xPause = "";
			        		GoodCut2.cp.yPause = "";
			        		GoodCut2.cp.ojc = -1;
			        		GoodCut2.cp.ojp = -1;
			        		GoodCut2.cp.jc = -1;
			        		GoodCut2.cp.jp = -1;
			        		GoodCut2.cp.jState = 0;
			        		GoodCut2.cp.makeJob = true;
			        		GoodCut2.cp.isStopped = false;
			        		GoodCut2.cp.ShowFig();
			            	GoodCut2.ini.setProperty("ajc", String.valueOf(GoodCut2.cp.jc));
			            	GoodCut2.ini.setProperty("ajp", String.valueOf(GoodCut2.cp.jp));
			            	GoodCut2.ini.setProperty("ajState", String.valueOf(GoodCut2.cp.jState));
			            	GoodCut2.ini.setProperty("is_working", "1");
			            	GoodCut2.ini.Save("ac.ini");
			            	GoodCut2.cp.ShowPLT(0, 0);
			        	}
		        	}
		        }	        		
		    }
    		}

	}
	
	/**
	 * Each byte is appended as one char. Handshake states accumulate text in readBuffer until a
	 * marker appears; the READY-phase branch separates status reports, reply lines and "ok"
	 * accounting.
	 */
	class SerialPortReader implements SerialPortEventListener {

	    @Override
	    public void serialEvent(SerialPortEvent event) {
	        if(event.isRXCHAR()){//If data is available
	            int cnt = event.getEventValue();
	            if(cnt > 0){//Check bytes count in the input buffer
	                try {
	                    byte buffer[] = serialPort.readBytes(cnt);
	                	if (state == STATE.OPENED) {
	                    	for (int i = 0; i < cnt; i++) {
								readBuffer += (char)buffer[i];
							}
	                    	// The greeting banner may span several events, so the match is on the
	                    	// accumulated buffer.
	                    	if (readBuffer.contains("Grbl 1.1h ['$' for help]")) {
	                    		state = STATE.CHECKED;
								readBuffer = "";
								StatusBar.setText("Отправлен запрос на получение параметров");
								Write("$$");
							}
	                	}
	                	else if (state == STATE.CHECKED) {
	                    	for (int i = 0; i < cnt; i++) {
								readBuffer += (char)buffer[i];
							}
	                    	// The whole settings listing is treated as complete at the first "ok";
	                    	// every "ok" is removed before parsing, and the zeroing command
	                    	// follows.
	                    	if (readBuffer.contains("ok")) {
	                    		readBuffer = readBuffer.replace("ok", "");
								StatusBar.setText("Значения параметров получены");
								ParseSettings(readBuffer);
								readBuffer = "";
								canGoOn = false;
								waitSettings = false;
								state = STATE.SET_SKETCH;
								Write("G92X0Y0");
	                    	}
	                	}
	                	else if (state == STATE.SET_SKETCH) {
	                    	for (int i = 0; i < cnt; i++) {
								readBuffer += (char)buffer[i];
							}
	                    	// The zeroing acknowledgement ends the handshake and starts the poll
	                    	// timer if it is not already running.
	                    	if (readBuffer.contains("ok")) {
	                    		readBuffer = readBuffer.replace("ok", "");
								StatusBar.setText("Отправлены первичные настройки");
								readBuffer = "";
								canGoOn = true;
								waitSettings = false;
								state = STATE.READY;
								tm_process = new Date();
								if (!timer_is_running)
									timer.schedule(task, 200L, 200L);
								timer_is_running = true;
			        			isInitializing = false;
	                    	}
	                	}	                	
	                	else {
		                    // Snapshot of pending polls for this event: that many bare "ok" lines
		                    // are swallowed instead of being shown on the panel.
		                    int polls = ok_state_cnt; // первое "ok" на каждый "?" - не ответ для экрана
		                    for (int i = 0; i < cnt; i++) {
								if (buffer[i] != 13 && buffer[i] != 10) {
			                		if (buffer[i] == '<') {
			                			is_forced = 1;
			                			readBufferForced = "";			                			
			                		}
			                		else if (buffer[i] == '>') {
			                			tm_process = new Date();
			                    		Process(readBufferForced);
			                			is_forced = 0;
			                		}
			                		else if (is_forced == 1) {
			                			readBufferForced += (char)buffer[i];
			                		}
			                		else {
				                		readBuffer += (char)buffer[i];		                		
				                		replyLine += (char)buffer[i];
			                		}
			                	}
			                	else if (buffer[i] == 10 && is_forced == 0 && replyLine.length() > 0) {
			                		if (replyLine.equals("ok") && polls > 0) polls--;
			                		else if (iPanel != null) iPanel.Process(replyLine + "\n");
			                		replyLine = "";
			                	}
							}		                    
		                    // At most one pending poll is settled per event. For example, with
		                    // ok_state_cnt=1 and "okok" buffered, the first "ok" pays the poll and
		                    // the second releases canGoOn and calls GoOn; a lone "ok" only pays
		                    // the poll.
		                    if (readBuffer.contains("ok") && ok_state_cnt > 0) {
	                    		readBuffer = readBuffer.replaceFirst("ok", "");
	                    		ok_state_cnt--;
	                    	}
		                    if (readBuffer.contains("ok")) {
		                    	readBuffer = readBuffer.replaceFirst("ok", "");
			                	canGoOn = true;
		    		    		GoodCut2.cp.GoOn();
		                	}
		                    // Text without an "ok" stays in readBuffer across events, except for
		                    // the banner, which is stripped here.
		                    if (readBuffer.length() > 0) {
	                    		readBuffer = readBuffer.replace("Grbl 1.1h ['$' for help]", "");
		                    }
	                	}
	                }
	                catch (SerialPortException ex) {
	                    System.out.println(ex);
	                }
	            }
	        }
	    }
	}

}
