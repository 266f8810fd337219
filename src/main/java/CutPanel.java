/*
 * Draws a loaded 2D drawing (circuits of points plus linking vectors) into an image on a label,
 * lets the mouse pan, zoom and edit those vectors, and streams G-code for a job to the controller
 * behind GoodCut2.ar. Mouse events change state, cur_vect and the view, then call ShowPLT, which
 * repaints and also works out the circuit segment (cn, cp, cx, cy) and vector end (cur_vect,
 * cur_end) nearest the cursor that the next event uses. MakeJob resets the job fields and calls
 * GoOn, a state machine that walks the circuits and vectors and sends one command per pass while
 * send credit allows. ShowPLT walks the same route to draw the planned path with arrows.
 */
import common.Circuit;
import common.IArduino;
import common.MPoint;
import common.Trig;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

public class CutPanel {
	private GoodCut2 ac;
	PLT plt;

	private JFileChooser fileopen;
	/**
	 * Uses GoodCut2's logger name, so messages from OpenPLT are filed with that window's records.
	 */
	private static final Logger logger = Logger.getLogger(GoodCut2.class
			.getName());

	FoamHotKeys fhk = new FoamHotKeys(this);

	/**
	 * Path of the current drawing, set by OpenPLT, SavePLT and LoadAS and read by LoadPLT.
	 */
	public String filePL = null;

	double sliderImitation = 0;

	/**
	 * 0 until LoadPLT succeeds; ScalePLT and ShowPLT do nothing while it is 0.
	 */
	int file_is_loaded = 0;
	/**
	 * Width and height texts from the last load or ratio change; ChangeRatio derives the height
	 * from the stored width, not from the live field.
	 */
	public String old_textField_9;
	public String old_textField_10;

	/**
	 * cur_vect is the vector index under the cursor (-1 for none), and cur_end tells which of its
	 * ends (1 or 2). Going by the mousePressed comments, state is 0 idle, 1 dragging a vector end,
	 * 2 adding a branch, 3 removing a vector and 4 reversing a circuit.
	 */
	int cur_vect;
	int cur_end;
	public int state;

	/**
	 * Offsets passed on to plt.ScalePLT; ScalePLT sets bey back to 0 on every call.
	 */
	double bex = 0;
	double bey = 0;

	/**
	 * While true, ChangeRatio keeps the height field in proportion to the drawing's width.
	 */
	public boolean ratio = true;

	/**
	 * Off-screen image shown by the label. Setting it to null (ScalePLT, ChangeCS) makes the next
	 * ShowPLT rebuild it and refit scale and base, which drops any zoom or pan.
	 */
	private BufferedImage img = null;
	private Graphics2D gr;

	/**
	 * Set while AutoVecs rebuilds the vectors so that ShowPLT returns without drawing.
	 */
	private boolean waitRender = false;

	/**
	 * Set to 1 for the length of ShowPLT, so a nested call returns at once.
	 */
	private int showPltSemaphore = 0;

	/**
	 * Written by ShowPLT: cn is the circuit and cp the end index of the segment nearest the
	 * cursor; the mouse handlers read them.
	 */
	int cn, cp; // circuit number, circuit point

	/**
	 * scale is pixels per plot unit, and base_x, base_y are the pixel position of the plot origin.
	 */
	private double scale;
	private int base_x, base_y;

	double cx, cy, cpy; // cx, cy - nearest point on the circuits (plot coordinates)

	/**
	 * True while a job runs: mouse editing and the crosshair are off, and GoOn keeps looping.
	 */
	public boolean makeJob = false;

	/**
	 * Track of the work position since the job started, in job units; ShowPLT multiplies by 1000
	 * to draw it in red.
	 */
	public ArrayList<Double> xf = new ArrayList<Double>();
	public ArrayList<Double> yf = new ArrayList<Double>();

	private AutosaveNC asnc = new AutosaveNC();
	private String previousCmd = "";

	private JLabel lblImage;

	int bd_x, bd_y; // store base when begin drag

	boolean showImitation = false;

	/**
	 * Multiplies the circuit direction when GoOn steps along a circuit; at 1 the circuit's own
	 * direction is kept.
	 */
	int forward = 1;

	public String xPause = "";
	public String yPause = "";

	int cs = -1; // sign of the y axis on screen

	int hm_dir = 0; // homing direction 0-noting, 1 - up, 2 - left, 3 - down 4-
					// right

	int bf = 0; // send credit, decremented on each command
	int mbf = 0; // max bf
	/**
	 * Sent one per GoOn pass before the first move: G21 millimetres, G17 XY plane, G90 absolute
	 * coordinates, a feed rate, then M3. Entry 3 is never sent as written, because GoOn replaces
	 * it with the feed from textField_4.
	 */
	private String[] start = { "G21", "G17", "G90", "F200", "M3" };

	/**
	 * Stop returns at once while isStopped is set, and SetCoordToZeroAndMakeJob clears it.
	 * needReconnect is raised when a job finishes and cleared by ReconnectToComPort.
	 */
	boolean isStopped = false;
	boolean needReconnect = false;

	/**
	 * Index into start of the next start command; 5 means all of them are sent.
	 */
	private int sStatus = 0; // start status

	/**
	 * jState 0 is starting, 1 is stepping along a circuit, 2 is searching for a vector at the
	 * current point, 3 is returning and 4 is done.
	 */
	public int jState, jc, jp; // job state, circuit, circuit point
	public int ojc, ojp; // jc, jp on previous job-step
	public History hist = new History(this);

	public int trying;

	/**
	 * tm is the time of the last jog command and throttles moveIfNeed; fast picks G0 steps of 20
	 * every 500 ms over G1 steps of 1 every 100 ms.
	 */
	Date tm = new Date();
	boolean fast = true;

	public CutPanel(GoodCut2 window) {
		this.ac = window;
		plt = ac.plt;
		lblImage = ac.lblImage1;

		// Axis-direction setting from the ini; any value other than 1 or -1 falls back to -1
		// below.
		plt.cop = GoodCut2.ini.getIntProperty("CS");

		if (plt.cop != -1 && plt.cop != 1)
			plt.cop = -1;

		if (plt.cop == -1) {
			ac.button_19.setIcon(new ImageIcon(CutPanel.class
					.getResource("/icons/axis.png")));
		} else {
			ac.button_19.setIcon(new ImageIcon(CutPanel.class
					.getResource("/icons/axis1.png")));
		}

		// Zooms about the cursor. A screen point is base + p * scale, so scaling the base the same
		// way minus (factor - 1) * cursor keeps the point under the cursor in place. Example zoom
		// in: base_x 100, cursor 300 gives base_x 150 - 150 = 0. Because 0.67 * 1.5 = 1.005,
		// zooming in and then out does not restore the view exactly.
		lblImage.addMouseWheelListener(new MouseWheelListener() {
			@Override
			public void mouseWheelMoved(MouseWheelEvent e) {
				if (e.getWheelRotation() < 0) {
					scale = scale * 1.5;
					base_x = (int) (base_x * 1.5 - 0.5 * e.getX());
					base_y = (int) (base_y * 1.5 - 0.5 * e.getY());
				} else {
					scale = scale * 0.67;
					base_x = (int) (base_x * 0.67 + 0.33 * e.getX());
					base_y = (int) (base_y * 0.67 + 0.33 * e.getY());
				}
				ShowPLT(0, 0);
			}
		});
		lblImage.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseExited(MouseEvent arg0) {
				// Redrawing with (0, 0) hides the crosshair, since it is drawn only for x > 0 and
				// y > 0.
				ShowPLT(0, 0);
			}

			@Override
			public void mousePressed(MouseEvent arg0) {
				boolean no_first;
				if (!makeJob) {
					// Reversal negates the direction in circuits and copies it to scircuits, so
					// the two lists stay in step.
					if (state == 4) { // reverse circuit direction
						if (cn >= 0) {
							plt.circuits.get(cn).setDir(
									-plt.circuits.get(cn).getDir());
							plt.scircuits.get(cn).setDir(
									plt.circuits.get(cn).getDir());
							ac.bf.Save();
							ShowPLT(arg0.getX(), arg0.getY());
						}
					} else if (state == 3) { // remove vector
						if (cur_vect >= 0) {
							state = 0;
							plt.vecs.Remove(cur_vect);
							ShowPLT(0, 0);
						}
					} else if (state == 2) { // make branch
						// no_first stays true only when no vector has a -1 end, that is, when
						// there is no start vector yet. In that case the branch becomes a start
						// vector from work zero (-1, -1); otherwise the new vector starts with
						// both ends on the same point. In both cases end 2 is then dragged in
						// state 1.
						no_first = true;
						for (int n = 0; n < plt.vecs.size(); n++)
							if ((plt.vecs.getF1(n) == -1)
									|| (plt.vecs.getF2(n) == -1))
								no_first = false;

						if (no_first == false) {
							plt.AddBranch(cn, cp, cx, cy);
							plt.vecs.Add(cn, cp, cn, cp);
							cur_vect = plt.vecs.size() - 1;
							cur_end = 2;
							state = 1;
						} else {
							plt.AddBranch(cn, cp, cx, cy);
							plt.vecs.Add(-1, -1, cn, cp);
							cur_vect = 0;
							cur_end = 2;
							state = 1;
							ShowPLT(0, 0);
						}
					}
				}
				// Pressing off any anchor while idle stores the offset between base and cursor for
				// panning in mouseDragged.
				if ((cur_vect == -1) && (state == 0)) {
					bd_x = base_x - arg0.getX();
					bd_y = base_y - arg0.getY();
				}
			}

			@Override
			public void mouseReleased(MouseEvent arg0) {
				// Reverse mode (state 4) is left active so several circuits can be clicked. Every
				// other mode ends on release, saves if an edit was in progress, and restores the
				// tool icons.
				if (state != 4) {
					if (state > 0)
						ac.bf.Save();

					state = 0;
					cur_vect = -1;

					GoodCut2.button_14
							.setIcon(new ImageIcon(this.getClass().getResource(
									"/icons/delete-anchor-point.png")));
					GoodCut2.button_2.setIcon(new ImageIcon(this.getClass()
							.getResource("/icons/anchor.png")));
				}
			}
		});
		lblImage.addMouseMotionListener(new MouseMotionAdapter() {
			@Override
			public void mouseMoved(MouseEvent arg0) {
				ShowPLT(arg0.getX(), arg0.getY());
			}

			@Override
			public void mouseDragged(MouseEvent arg0) {
				// With no anchor held, the view pans. Otherwise the held end snaps to the segment
				// found by the previous ShowPLT call, because the ShowPLT for this event runs only
				// after the edit.
				if (state != 4) {
					if (cur_vect == -1) {
						base_x = arg0.getX() + bd_x;
						base_y = arg0.getY() + bd_y;
					} else {
						if (!makeJob) {
							plt.AddBranch(cn, cp, cx, cy);
							plt.vecs.Set(cur_vect, cur_end, cn, cp);
							plt.RemoveBranches(cn, cp);
							state = 1;
						}
					}
				}

				ShowPLT(arg0.getX(), arg0.getY());
			}
		});
	}

	public void LoadAS() {
		// Uses a backslash separator to reach autosave.plv in the working directory; the drawing
		// is scaled and shown only when it loads.
		filePL = new File(".").getPath();
		filePL += "\\autosave.plv";
		if (!"".equals(filePL)) {
			if (LoadPLT()) {
				ScalePLT();
				ShowPLT(0, 0);
			}
		}
	}

	/**
	 * Writes the current drawing to autosave.plv before a job; save errors are only printed.
	 */
	private void AutosavePLT() {
		StatusBar.setText("Автосохранение");
		String pt = new File(".").getPath();
		pt += "\\autosave.plv";
		try {
			plt.SavePLT(pt);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}
	
	public void SetCoordToZeroAndMakeJob() {
		// Runs on its own thread because it polls the position labels. G92X0Y0 makes the current
		// position the work zero, and the loop waits, checking every 100 ms, until both labels
		// read exactly "0". The track is cleared before MakeJob starts sending.
		Thread t = new Thread() {
			@Override
			public void run() {
				AutosavePLT();
				GoodCut2.ini.setProperty("is_working", "1");
				GoodCut2.ini.Save("ac.ini");
				SendCmd("G92X0Y0");
				while (!"0".equals(GoodCut2.workPositionXValueLabel.getText())
						|| !"0".equals(GoodCut2.workPositionYValueLabel.getText())) {
					// ждем обнуления координат
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				xf.clear();
                yf.clear();
                isStopped = false;
				MakeJob();
			}
		};
		t.start();
	}

	public void SetMakeJob(boolean value) {
		makeJob = value;
		// Tabs are refreshed on every change, so their enabled state follows makeJob.
		GoodCut2.ai.EnableTabs();
	}

	/**
	 * The track starts at the current work position, or at (0, 0) if a label does not parse. All
	 * job indices go to -1 and sStatus to 0, so GoOn begins with the start commands; the read
	 * buffer is cleared before sending is allowed.
	 */
	public void MakeJob() {
		state = 0;
		xf.clear();
		yf.clear();
		try {
			xf.add(Double.parseDouble(GoodCut2.workPositionXValueLabel.getText()));
			yf.add(Double.parseDouble(GoodCut2.workPositionYValueLabel.getText()));
		} catch (NumberFormatException e) {
			xf.add(0.0);
			yf.add(0.0);
		}
		sStatus = 0; // start status
		ojc = ojp = -1;
		jc = jp = -1;
		jState = 0; // starting
		SetMakeJob(true);
		GoodCut2.ar.ClearReadBuffer();
		GoodCut2.ar.SetCanGoOn(true);
		GoOn();
	}

	/**
	 * Each pass sends at most one command. SendCmd lowers bf by one, so one call sends at most bf
	 * - 10 commands before it exits. When jState reaches 4, makeJob is set false, which ends the
	 * loop.
	 */
	public synchronized void GoOn() { // вызывают и поток задания, и чтение ответов контроллера
		String s;
		while (makeJob && !GoodCut2.ar.IsHolded() && GoodCut2.ar.CanGoOn() && (bf > 10)) {
			if (jState == 4) { // job is done
				StatusBar.setText("Готово");
				SetMakeJob(false);
				needReconnect = true;
				GoodCut2.ai.EnableTabs();
			} else {
				if (jState == 3) { // returning
					s = "M5"; // file is done
					SendCmd(s);
					jState = 4;
				} else { // not returning
					// The sixth pass moves to end 2 of vector 0, which is taken to be the start
					// vector. Plot units are divided by 1000 for G-code: 12345 becomes 12.345 and
					// is sent as "12.34" by dFmt.
					if (jc == -1) { // first move (jc == -1) - during start()
						if (sStatus < 5) { // send start commands one by one
							if (sStatus == 3) {
								s = "F" + GoodCut2.textField_4.getText();
							} else {
								s = start[sStatus];
							}
							sStatus++;
						} else { // move to the first point of the job
							hist.add(jc, jp, jState);

							jc = plt.vecs.getF2(0);
							jp = plt.vecs.getP2(0);

							s = "G1X"
									+ dFmt(plt.circuits.get(jc).getX(jp) / 1000.0)
									+ "Y"
									+ dFmt(plt.circuits.get(jc).getY(jp) / 1000.0);
							jState = 1;
							hist.add(jc, jp, jState);
						}
						SendCmd(s);
					} else { // jc != -1 - start point is set
						// Steps one point in the circuit's direction and wraps at either end.
						// Example: a 5-point circuit with dir -1 at jp 0 goes to -1 and then to 4.
						if (jState == 1) { // move along circuit
							ojc = jc;
							ojp = jp;
							jp = jp + plt.circuits.get(jc).getDir()
									* forward;
							if (jp >= plt.circuits.get(jc).size())
								jp = 0;
							if (jp < 0)
								jp = plt.circuits.get(jc).size() - 1;
							hist.add(jc, jp, jState);
							s = "G1X"
									+ dFmt(plt.circuits.get(jc).getX(jp) / 1000.0)
									+ "Y"
									+ dFmt(plt.circuits.get(jc).getY(jp) / 1000.0);
							SendCmd(s);
							// After each step the next pass checks the new point for a vector.
							jState = 2;
						} else if (jState == 2) { // move along branch
							// find a vector starting or ending at this point
							int hState = 1;
							boolean found = false;
							// The first vector with either end at (jc, jp) wins, and the walk
							// carries on from its other end. After such a jump jState is 1, so the
							// next pass steps off the arrival point before any search, and the
							// same vector is not found again.
							for (int n = 0; (n < plt.vecs.size()) && !found; n++) {
								if ((plt.vecs.getF1(n) == jc)
										&& (plt.vecs.getP1(n) == jp)) {
									hState = 2;
									jState = 1;
									ojc = jc;
									ojp = jp;
									jc = plt.vecs.getF2(n);
									jp = plt.vecs.getP2(n);
									found = true;
								} else if ((plt.vecs.getF2(n) == jc)
										&& (plt.vecs.getP2(n) == jp)) {
									hState = 2;
									jState = 1;
									ojc = jc;
									ojp = jp;
									jc = plt.vecs.getF1(n);
									jp = plt.vecs.getP1(n);
									found = true;
								}
							}
							// An other end of -1 means the vector leads back to work zero: the
							// move is to X0 Y0, and state 3 then sends M5.
							if (jState == 1) { // vector found?
								if (jc == -1) {
									s = "G1X0Y0";
									jState = 3; // end of job
								} else {
									hist.add(jc, jp, hState);
									s = "G1X"
											+ dFmt(plt.circuits.get(jc).getX(
													jp) / 1000.0)
											+ "Y"
											+ dFmt(plt.circuits.get(jc).getY(
													jp) / 1000.0);
								}
								SendCmd(s);
							} else
								jState = 1; // no vector here, continue along the circuit
						}
					}
				}
			}
		}
	}

	/**
	 * Every command uses one unit of credit, whether it comes from the job or from jogging.
	 */
	public void SendCmd(String s) {
		bf--;
		GoodCut2.ar.Write(s);
	}

	/**
	 * Drawing is held off while the vectors are rebuilt and redone once afterwards.
	 */
	public void AutoVecs() {
		waitRender = true;
		plt.AutoVecs();
		waitRender = false;
		ShowPLT(0, 0);
	}

	protected void EnableArduinoButtons(boolean b, int hm_dir) {
	}

	protected void PanelSetEnabled(boolean f) {
	}

	/**
	 * Runs once until isStopped is cleared. It ends the job, clears history and track, writes
	 * neutral resume values and is_working 0 to the ini, then disables pause and cancel and
	 * unlocks the feed field. It sends no command to the controller.
	 */
	public void Stop() {
		if (isStopped) {
			return;
		}
		SetMakeJob(false);

		state = 0;
		hist.FullClear();
		xf.clear();
		yf.clear();
		GoodCut2.ini.setProperty("aX", "0");
		GoodCut2.ini.setProperty("aY", "0");
		GoodCut2.ini.setProperty("ajc", "-1");
		GoodCut2.ini.setProperty("ajp", "-1");
		GoodCut2.ini.setProperty("ajState", "-1");
		GoodCut2.ini.setProperty("is_working", "0");
		GoodCut2.ini.Save("ac.ini");
		GoodCut2.ar.ClearReadBuffer();
		GoodCut2.pauseButton.setToolTipText("Пауза" + GoodCut2.ini.getTT("$1"));

		GoodCut2.pauseButton.setEnabled(false);
		GoodCut2.cancelButton.setEnabled(false);

		GoodCut2.textField_4.setEditable(true);
		this.PanelSetEnabled(true);
		isStopped = true;
	}

	/**
	 * Jog step relative to the label position: 1 adds to Y, 2 adds to X, 3 subtracts from Y and 4
	 * subtracts from X. Example, fast mode with Y label "5.5": G0Y25.5. A call sooner than the
	 * interval after the last one sends nothing. Non-numeric label text makes parseDouble throw
	 * NumberFormatException out of this method.
	 */
	public void moveIfNeed() {
		double y, x;

		Date tm1 = new Date();

		int ms = 20; // fast move step G0
		int ts = 1; // slow move step G1
		double ds = 0.1;

		if (fast) {
			if ((tm1.getTime() - tm.getTime()) < 500)
				return;
			tm = tm1;

			if (hm_dir == 1) { // up
				y = Double.parseDouble(GoodCut2.workPositionYValueLabel.getText()) + ms;
				SendCmd("G0Y" + dFmt(y));
			} else if (hm_dir == 2) { // left
				x = Double.parseDouble(GoodCut2.workPositionXValueLabel.getText()) + ms;
				SendCmd("G0X" + dFmt(x));
			} else if (hm_dir == 3) { // down
				y = Double.parseDouble(GoodCut2.workPositionYValueLabel.getText()) - ms;
				SendCmd("G0Y" + dFmt(y));
			} else if (hm_dir == 4) { // right
				x = Double.parseDouble(GoodCut2.workPositionXValueLabel.getText()) - ms;
				SendCmd("G0X" + dFmt(x));
			}
		} else {
			if ((tm1.getTime() - tm.getTime()) < 100)
				return;
			tm = tm1;

			// Slow jogs use G1, which needs a feed rate, so the feed from textField_4 goes first
			// whenever ar.FIsSent reports false.
			if (!GoodCut2.ar.FIsSent()) { // send feed rate if it was not sent yet
				SendCmd("F" + GoodCut2.textField_4.getText());
			}

			if (hm_dir == 1) { // up
				y = Double.parseDouble(GoodCut2.workPositionYValueLabel.getText()) + ts;
				SendCmd("G1Y" + dFmt(y));
			} else if (hm_dir == 2) { // left
				x = Double.parseDouble(GoodCut2.workPositionXValueLabel.getText()) + ts;
				SendCmd("G1X" + dFmt(x));
			} else if (hm_dir == 3) { // down
				y = Double.parseDouble(GoodCut2.workPositionYValueLabel.getText()) - ts;
				SendCmd("G1Y" + dFmt(y));
			} else if (hm_dir == 4) { // right
				x = Double.parseDouble(GoodCut2.workPositionXValueLabel.getText()) - ts;
				SendCmd("G1X" + dFmt(x));
			}
		}
	}

	/**
	 * Only an open port is reconnected: it is closed, its name is kept in the ini, and GoodCut2
	 * connects again.
	 */
	public void ReconnectToComPort() {
		needReconnect = false;
		if (GoodCut2.ar.GetState() != IArduino.STATE.CLOSED) {
			GoodCut2.ar.Close();
			GoodCut2.ini.setProperty("port", GoodCut2.ar.GetPort());
			GoodCut2.ArduinoConnect();
		}
	}

	public void ShowFig() {
	}

	/**
	 * The chooser opens at the last opened path. If loading fails, the method returns before the
	 * scale, the redraw and the ini update; other exceptions are logged.
	 */
	public void OpenPLT() {
		String s = GoodCut2.ini.getProperty("foam_image", "");
		fileopen = new JFileChooser(s);
		fileopen.setFileSelectionMode(JFileChooser.FILES_ONLY);
		FileNameExtensionFilter filter = new FileNameExtensionFilter(
				"Векторная графика (*.plt, *.plv), G-code 2 оси (*.nc)",
				"plt", "plv", "nc");
		fileopen.addChoosableFileFilter(filter);
		fileopen.setAcceptAllFileFilterUsed(true);

		int ret = fileopen.showOpenDialog(ac);

		if (ret == JFileChooser.APPROVE_OPTION) {
			try {
				File file = fileopen.getSelectedFile();
				filePL = file.getAbsolutePath();
				if (!LoadPLT()) return;
				ac.bf.Clear();
				ac.bf.Save();
				ScalePLT();
				ShowPLT(0, 0);

				s = file.getAbsolutePath();
				GoodCut2.ini.setProperty("foam_image", s);
				GoodCut2.ini.Save("ac.ini");
			} catch (Exception ex) {
				logger.log(Level.SEVERE, "Problem while browsing.", ex);
			}
		}
	}

	/**
	 * Truncates toward zero to two decimals, then strips trailing zeros and a trailing dot.
	 * Examples: 12.349 gives "12.34", 3.0 gives "3", and -0.005 gives "0". Values of 1e7 and above
	 * come back from Double.toString in exponent form such as "1.0E7" and are returned unchanged.
	 */
	public String dFmt(double d) {
		String s = Double.toString(((int) (d * 100.0)) / 100.0);
		while (s.length() > 1
				&& s.contains(".")
				&& (s.substring(s.length() - 1).equals("0") || s.substring(
						s.length() - 1).equals(".")))
			s = s.substring(0, s.length() - 1);
		return s;
	}

	/**
	 * Stores the offsets and speed in the ini before rescaling, so they persist across runs.
	 */
	public void ReloadPLT() {
		GoodCut2.ini.setProperty("offest_X", ac.textField_6.getText());
		GoodCut2.ini.setProperty("offset_Y", ac.textField_7.getText());
		GoodCut2.ini.setProperty("aspeed", GoodCut2.textField_4.getText());

		GoodCut2.ini.Save("ac.ini");
		ScalePLT();
		ShowPLT(0, 0);
	}
	
	private boolean LoadPLT() {
		// The button stays disabled unless the load succeeds.
		GoodCut2.btnNewButton_2.setEnabled(false);
		sliderImitation = 0;
		File file = new File(filePL);
		if (!file.isFile()) {
			JOptionPane.showMessageDialog(ac,
					"Файл изображения не найден",
					"ApparatusCut", JOptionPane.INFORMATION_MESSAGE);
			return false;
		}
		try {
			// Lower-cased paths matching the pattern (.*).nc are read as G-code through LoadNC;
			// all others are read as plots.
			if (filePL.toLowerCase().matches("(.*).nc")) {
				plt.LoadNC(filePL);
			} else {
				plt.LoadPLT(filePL);
			}
		} catch (IOException ex) {
			file_is_loaded = 0;
			ac.jobPanel.setVisible(false);
			JOptionPane.showMessageDialog(ac,
					"Ошибка загрузки изображения",
					"ApparatusCut", JOptionPane.INFORMATION_MESSAGE);
			return false;
		}
		ac.bf.Clear();
		ac.bf.Save();
		GoodCut2.btnNewButton_2.setEnabled(true);
		file_is_loaded = 1;
		// Default size is 2.5% of the scaled span, cut to a whole number by the int division.
		// Example: a span of 40100 gives 1002.5 * 1000 = 1002500, and / 1000 gives 1002, shown as
		// "1002".
		old_textField_9 = dFmt((int) (0.025 * (plt.smax - plt.smix) * 1000.0) / 1000.0);
		old_textField_10 = dFmt((int) (0.025 * (plt.smay - plt.smiy) * 1000.0) / 1000.0);
		state = 0;
		cur_vect = -1;
		return true;
	}

	/**
	 * Size fields are truncated to int ("120.7" becomes 120), and non-numeric text throws
	 * NumberFormatException. Dropping img makes the next ShowPLT refit the view.
	 */
	public void ScalePLT() {
		if (file_is_loaded == 0)
			return;
		bey = 0;
		plt.ScalePLT((int) Double.parseDouble(ac.textField_9.getText()),
				(int) Double.parseDouble(ac.textField_10.getText()),
				bex, bey,
				Double.parseDouble(ac.textField_6.getText()),
				Double.parseDouble(ac.textField_7.getText()));
		img = null;
	}

	public void ShowPLT(int mx, int my) {
		Circuit cir = null;
		int[] p = new int[4];
		double Ln, nLn;
		int x, y;
		int nx = 0;
		int ny = 0;
		boolean mj;
		int jState;
		int jc, jp;

		int x_1, y_1, x_2, y_2;

		int cv = 0, ce = 0;

		// The guards run in order: no drawing during AutoVecs, before a load, or inside another
		// ShowPLT call.
		if (waitRender) {
			return;
		}

		if (file_is_loaded == 0)
			return;

		if (showPltSemaphore == 1)
			return;
		showPltSemaphore = 1;

		// The imitation path is recomputed for the slider position, and the slider's maximum
		// follows the path length.
		plt.Imitation(GoodCut2.slider.getValue());
		GoodCut2.slider.setMaximum((int) plt.len);

		// cn and cp start at 0, so with no segments they point at circuit 0.
		Ln = 0;
		cn = 0;
		cp = 0;
		nx = 0;
		ny = 0;
		x = mx;
		y = my;

		// show image begin
		int width = ac.lblImage1.getWidth() - 2;
		int height = ac.lblImage1.getHeight() - 2;
		// The view is refitted only when the image is new or the label size changed. Scale is the
		// smaller of the width and height fits with 10 px margins. Example: a 520 x 320 label, X
		// span 1000, Y top 500, both minima 0: 500/1000 = 0.5 and 300/500 = 0.6, so scale is 0.5,
		// base_y is 260 and base_x is 10.
		if ((img == null) || (width != img.getWidth())
				|| (height != img.getHeight())) {
			img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			gr = (Graphics2D) img.getGraphics();
			ImageIcon ic = new ImageIcon(img);
			ac.lblImage1.setIcon(ic);

			if (plt.max - plt.mix > 0) {
				if (((ac.lblImage1.getWidth() - 20.0) / (plt.max - Math
						.min(plt.mix, plt.bbx))) < ((ac.lblImage1.getHeight() - 20.0) / (plt.may - Math
						.min(plt.miy, plt.bby))))
					scale = (ac.lblImage1.getWidth() - 20.0)
							/ (plt.max - Math.min(plt.mix,
									plt.bbx));
				else
					scale = (ac.lblImage1.getHeight() - 20.0)
							/ (plt.may - Math.min(plt.miy,
									plt.bby));
				base_y = (int) (plt.may * scale) + 10;
			} else {
				scale = 1;
				base_y = ac.lblImage1.getHeight() - 10;
			}
			base_x = 10 - (int) (Math.min(plt.mix, plt.bbx) * scale);
			// With cop 1, cpy moves the drawn origin up by the drawing's height.
			if (plt.cop == -1) {
				plt.cpy = 0; // for right-hand cs
			} else {
				plt.cpy = (int) (plt.may * scale); // for use back cs, work
													// offset =
													// (0, - plt.cpy)
			}
		}

		// axes
		int l;
		// Clears the image and draws 50 px axes with arrowheads; the Y arrow's screen direction
		// follows the sign of cop.
		gr.setColor(Color.WHITE);
		gr.fillRect(0, 0, width, height);
		gr.setColor(Color.gray);
		l = 50;
		gr.drawLine(base_x, base_y - plt.cpy, base_x,
				base_y - plt.cpy + plt.cop * l);
		gr.drawLine(base_x - 2, base_y - plt.cpy + plt.cop * (l - 10), base_x,
				base_y - plt.cpy + plt.cop * l);
		gr.drawLine(base_x + 2, base_y - plt.cpy + plt.cop * (l - 10), base_x,
				base_y - plt.cpy + plt.cop * l);
		gr.drawLine(base_x, base_y - plt.cpy, base_x + l, base_y - plt.cpy);
		gr.drawLine(base_x + l - 10, base_y - plt.cpy - 2, base_x + l, base_y
				- plt.cpy);
		gr.drawLine(base_x + l - 10, base_y - plt.cpy + 2, base_x + l, base_y
				- plt.cpy);
		gr.setColor(Color.BLACK);
		for (int t = 0; t < plt.circuits.size(); t++) {
			// circuits
			cir = plt.circuits.get(t);
			p[2] = cir.getX(0);
			p[3] = cir.getY(0);

			// These locals shadow the fields cx and cy, which is why the plot-space result below
			// goes through this.
			int cx, cy;
			cx = base_x + (int) (p[2] * scale);
			cy = base_y + plt.cs * (int) (p[3] * scale);
			for (int i = 1; i < cir.size(); i++) {
				p[0] = p[2];
				p[1] = p[3];
				p[2] = cir.getX(i);
				p[3] = cir.getY(i);

				gr.drawLine(base_x + (int) (p[0] * scale),
						base_y + plt.cs * (int) (p[1] * scale),
						base_x + (int) (p[2] * scale),
						base_y + plt.cs * (int) (p[3] * scale));
				MPoint d = Trig.GetPos(
						new MPoint(0, base_x + p[0] * scale, base_y + plt.cs
								* p[1] * scale), new MPoint(0, base_x + p[2]
								* scale, base_y + plt.cs * p[3] * scale),
						new MPoint(0, x, y));
				cx = (int) d.x;
				cy = (int) d.y;
				// The first segment of circuit 0 seeds Ln. After that, a segment replaces the best
				// one when the point d from Trig.GetPos lies closer to the cursor in squared
				// pixels. this.cx and this.cy turn d back into plot coordinates.
				if (((t == 0) && (i == 1))
						|| Ln > (((x - d.x) * (x - d.x)) + ((y - d.y) * (y - d.y)))) {
					// cn, cp - segment nearest to the cursor
					cn = t;
					cp = i;
					Ln = ((x - cx) * (x - cx)) + ((y - cy) * (y - cy));
					nx = cx;
					ny = cy;

					this.cx = (d.x - base_x) / scale;
					this.cy = (d.y - base_y) / (plt.cs * scale);
				}
			}

		}

		// tool line
		if ((x > 0) && (y > 0) && !makeJob) {
			// light cross:
			gr.setColor(Color.lightGray);
			// horisontal crossline
			gr.drawLine(0, y, ac.lblImage1.getWidth(), y);
			// vertical crossline
			gr.drawLine(x, 0, x, ac.lblImage1.getHeight());

			// A blue square marks the snap point while a vector end is dragged or a branch is
			// being placed.
			if (((state == 1 && cur_vect > -1)) || state == 2) {
				gr.setColor(Color.blue);
				gr.drawRect(nx - 2, ny - 2, 5, 5);
			}
		}

		// -1 means no anchor candidate yet; the nearest vector end in squared pixels goes into cv
		// and ce.
		nLn = -1;

		// vectors
		gr.setColor(Color.blue);
		for (int i = 0; i < plt.vecs.size(); i++) {
			// A start vector is drawn from the axes origin, and only its end 2 can be picked.
			if (plt.vecs.getF1(i) < 0) {
				// vec.f1 = -1 - vector to work zero position, f2 - to begin of
				// circuit
				x_2 = base_x
						+ (int) (plt.circuits.get(plt.vecs.getF2(i)).getX(
								plt.vecs.getP2(i)) * scale);
				y_2 = base_y
						+ plt.cs
						* (int) (plt.circuits.get(plt.vecs.getF2(i)).getY(
								plt.vecs.getP2(i)) * scale);

				if (((state == 0) || (state == 3))
						&& ((nLn == -1) || (nLn > (((x_2 - x) * (x_2 - x)) + ((y_2 - y) * (y_2 - y)))))) {
					nLn = (((x_2 - x) * (x_2 - x)) + ((y_2 - y) * (y_2 - y)));
					cv = i;
					ce = 2;
				}
				gr.drawLine(base_x, base_y - plt.cpy, x_2, y_2);
				gr.fillRect(x_2 - 3, y_2 - 3, 6, 6);
			} else { // vector between circuits
				x_1 = base_x
						+ (int) (plt.circuits.get(plt.vecs.getF1(i)).getX(
								plt.vecs.getP1(i)) * scale);
				y_1 = base_y
						+ plt.cs
						* (int) (plt.circuits.get(plt.vecs.getF1(i)).getY(
								plt.vecs.getP1(i)) * scale);

				x_2 = base_x
						+ (int) (plt.circuits.get(plt.vecs.getF2(i)).getX(
								plt.vecs.getP2(i)) * scale);
				y_2 = base_y
						+ plt.cs
						* (int) (plt.circuits.get(plt.vecs.getF2(i)).getY(
								plt.vecs.getP2(i)) * scale);

				if (((state == 0) || (state == 3))
						&& ((nLn == -1) || (nLn > (((x_1 - x) * (x_1 - x)) + ((y_1 - y) * (y_1 - y)))))) {
					nLn = (((x_1 - x) * (x_1 - x)) + ((y_1 - y) * (y_1 - y)));
					cv = i;
					ce = 1;
				}
				if (((state == 0) || (state == 3))
						&& ((nLn == -1) || (nLn > (((x_2 - x) * (x_2 - x)) + ((y_2 - y) * (y_2 - y)))))) {
					nLn = (((x_2 - x) * (x_2 - x)) + ((y_2 - y) * (y_2 - y)));
					cv = i;
					ce = 2;
				}

				gr.drawLine(x_1, y_1, x_2, y_2);
				gr.fillRect(x_1 - 3, y_1 - 3, 6, 6);
				gr.fillRect(x_2 - 3, y_2 - 3, 6, 6);
			}
		}

		// Previews the route GoOn will cut, using the same step-and-search rules but without
		// forward. The loop ends only when a vector leads to a -1 end, and it is gated by
		// plt.hasNoCycle.
		if (plt.vecs.Exists(-1, -1) && plt.hasNoCycle) { // plt.vecs.Exists(-1,
															// -1) - start and
															// end point of job
			Arrows arr = new Arrows(gr);
			gr.setColor(new Color(0, 153, 0));
			// job line
			jState = 0; // starting
			mj = true;
			jc = -1;
			jp = -1;
			x_1 = base_x;
			y_1 = base_y - plt.cpy;
			while (mj) {
				if (jc == -1) {
					jc = plt.vecs.getF2(0);
					jp = plt.vecs.getP2(0);
					x_2 = base_x + (int) (plt.circuits.get(jc).getX(jp) * scale);
					y_2 = base_y + plt.cs
							* (int) (plt.circuits.get(jc).getY(jp) * scale);
					arr.AddLine(x_1, y_1, x_2, y_2);
					x_1 = x_2;
					y_1 = y_2;
					jState = 1;
				} else { // jc != -1 - start is set
					if (jState == 1) { // along line
						jp = jp + plt.circuits.get(jc).getDir();
						if (jp < 0) {
							jp = plt.circuits.get(jc).size() - 1;
						}
						if (jp >= plt.circuits.get(jc).size()) {
							jp = 0;
						}
						x_2 = base_x
								+ (int) (plt.circuits.get(jc).getX(jp) * scale);
						y_2 = base_y
								+ plt.cs
								* (int) (plt.circuits.get(jc).getY(jp) * scale);
						arr.AddLine(x_1, y_1, x_2, y_2);
						x_1 = x_2;
						y_1 = y_2;
						jState = 2;
					} else if (jState == 2) { // along vector
						// find the vector
						boolean found = false;
						for (int v = 0; (v < plt.vecs.size()) && !found; v++) {
							if ((plt.vecs.getF1(v) == jc)
									&& (plt.vecs.getP1(v) == jp)) {
								jState = 1;
								jc = plt.vecs.getF2(v);
								jp = plt.vecs.getP2(v);
								found = true;
							} else if ((plt.vecs.getF2(v) == jc)
									&& (plt.vecs.getP2(v) == jp)) {
								jState = 1;
								jc = plt.vecs.getF1(v);
								jp = plt.vecs.getP1(v);
								found = true;
							}
						}
						if (jState == 1) { // vector end was found
							if (jc == -1) {
								mj = false;
							} else {
								x_2 = base_x
										+ (int) (plt.circuits.get(jc)
												.getX(jp) * scale);
								y_2 = base_y
										+ plt.cs
										* (int) (plt.circuits.get(jc).getY(jp) * scale);
								arr.AddLine(x_1, y_1, x_2, y_2);
								x_1 = x_2;
								y_1 = y_2;
							}
						} else { // vector end was not found, stopped on branch
									// start
							jState = 1;
						}
					}
				}
			}
			gr.setStroke(new BasicStroke(1));
		}

		// Reverse mode shows the circuit nearest the cursor in thick red.
		if (state == 4) { // highlight the selected circuit
			gr.setColor(Color.RED);
			gr.setStroke(new BasicStroke(2));
			cir = plt.circuits.get(cn);
			p[2] = cir.getX(0);
			p[3] = cir.getY(0);
			for (int i = 1; i < cir.size(); i++) {
				p[0] = p[2];
				p[1] = p[3];
				p[2] = cir.getX(i);
				p[3] = cir.getY(i);
				gr.drawLine(base_x + (int) (p[0] * scale), base_y
						+ plt.cs * (int) (p[1] * scale), base_x + (int) (p[2]
						* scale), base_y + plt.cs * (int) (p[3] * scale));
			}
			gr.setStroke(new BasicStroke(1));
		}

		// An anchor counts as hovered within 16 squared pixels (under 4 px). Example: an offset of
		// (3, 2) gives 13, which is picked; (4, 0) gives 16, which is not. Otherwise the selection
		// is cleared, so mousePressed sees cur_vect -1 and pans.
		if ((state == 0) && plt.vecs.size() > 0 && !makeJob) { // current vector (anchor)
													// point
			if ((nLn > -1) && (nLn < 16)) {
				cur_vect = cv;
				cur_end = ce;
				if (cur_end == 1) {
					nx = base_x
							+ (int) (plt.circuits.get(
									plt.vecs.getF1(cur_vect)).getX(
									plt.vecs.getP1(cur_vect)) * scale);
					ny = base_y
							+ plt.cs
							* (int) (plt.circuits.get(
									plt.vecs.getF1(cur_vect)).getY(
									plt.vecs.getP1(cur_vect)) * scale);
				} else {
					nx = base_x
							+ (int) (plt.circuits.get(
									plt.vecs.getF2(cur_vect)).getX(
									plt.vecs.getP2(cur_vect)) * scale);
					ny = base_y
							+ plt.cs
							* (int) (plt.circuits.get(
									plt.vecs.getF2(cur_vect)).getY(
									plt.vecs.getP2(cur_vect)) * scale);
				}
				gr.setColor(Color.orange);
				gr.fillRect(nx - 2, ny - 2, 4, 4);
			} else {
				cv = 0;
				ce = 0;
				cur_vect = -1;
				cur_end = -1;
			}
		}

		// Remove mode marks the vector nearest the cursor in red; a -1 end is drawn at (base_x,
		// base_y).
		if ((state == 3) && (plt.vecs.size() > 0)) {
			// current vector
			if ((nLn > -1) && (nLn < 16)) {
				cur_vect = cv;
				cur_end = ce;
				if (plt.vecs.getF1(cur_vect) > -1) {
					x_1 = base_x
							+ (int) (plt.circuits.get(
									plt.vecs.getF1(cur_vect)).getX(
									plt.vecs.getP1(cur_vect)) * scale);
					y_1 = base_y
							+ plt.cs
							* (int) (plt.circuits.get(
									plt.vecs.getF1(cur_vect)).getY(
									plt.vecs.getP1(cur_vect)) * scale);
				} else {
					x_1 = base_x;
					y_1 = base_y;
				}
				if (plt.vecs.getF2(cur_vect) > -1) {
					x_2 = base_x
							+ (int) (plt.circuits.get(
									plt.vecs.getF2(cur_vect)).getX(
									plt.vecs.getP2(cur_vect)) * scale);
					y_2 = base_y
							+ plt.cs
							* (int) (plt.circuits.get(
									plt.vecs.getF2(cur_vect)).getY(
									plt.vecs.getP2(cur_vect)) * scale);
				} else {
					x_2 = base_x;
					y_2 = base_y;
				}
				gr.setStroke(new BasicStroke(2));
				gr.setColor(Color.RED);
				gr.drawLine(x_1, y_1, x_2, y_2);

				gr.setStroke(new BasicStroke(1));
			} else {
				cv = 0;
				ce = 0;
				cur_vect = -1;
				cur_end = -1;
			}
		}

		// imitation path
		if (plt.xi.size() > 1) {
			gr.setStroke(new BasicStroke(2));
			gr.setColor(Color.green);
			x_1 = base_x + (int) Math.round(plt.xi.get(0) * scale * 1000.0);
			y_1 = base_y + plt.cs
					* (int) Math.round(plt.yi.get(0) * scale * 1000.0);
			for (int v = 1; v < plt.xi.size(); v++) {
				x_2 = base_x
						+ (int) Math.round(plt.xi.get(v) * scale * 1000.0);
				y_2 = base_y + plt.cs
						* (int) Math.round(plt.yi.get(v) * scale * 1000.0);
				gr.drawLine(x_1, y_1, x_2, y_2);
				x_1 = x_2;
				y_1 = y_2;
			}
			gr.setStroke(new BasicStroke(1));
		}

		if (xf.size() > 1) {
			gr.setStroke(new BasicStroke(2));
			gr.setColor(Color.red);
			x_1 = base_x + (int) Math.round(xf.get(0) * scale * 1000.0);
			y_1 = base_y + cs * (int) Math.round(yf.get(0) * scale * 1000.0);
			for (int v = 1; v < xf.size(); v++) {
				x_2 = base_x
						+ (int) Math.round(xf.get(v) * scale * 1000.0);
				y_2 = base_y + cs
						* (int) Math.round(yf.get(v) * scale * 1000.0);
				gr.drawLine(x_1, y_1, x_2, y_2);
				x_1 = x_2;
				y_1 = y_2;
			}
			gr.setStroke(new BasicStroke(1));
		}

		// A red X marks the current work position; unparsable label text leaves the marker out.
		try {
			 x_1 = base_x + (int) Math.round(Double.parseDouble(GoodCut2.workPositionXValueLabel.getText()) * scale * 1000.0);
			 y_1 = base_y + cs * (int) Math.round(Double.parseDouble(GoodCut2.workPositionYValueLabel.getText()) * scale * 1000.0);
			 gr.setStroke(new BasicStroke(3));
			 gr.setColor(Color.red);
			 gr.drawLine(x_1 - 3, y_1 - 3, x_1 + 3, y_1 + 3);
			 gr.drawLine(x_1 - 3, y_1 + 3, x_1 + 3, y_1 - 3);
			 gr.setStroke(new BasicStroke(1));
		} catch (NumberFormatException e) {
			x_1 = 0;
			y_1 = 0;
		}

		// The guard is released only after the repaint; an exception thrown earlier would leave it
		// at 1.
		ac.lblImage1.repaint();
		showPltSemaphore = 0;
	} // end of ShowPLT(int, int);

	/**
	 * ".plv" is appended when the name lacks it anywhere, so "part" becomes "part.plv". The path
	 * goes to the ini only after a successful save.
	 */
	public void SavePLT() {
		JFileChooser fileopen = new JFileChooser(Paths.get("").toAbsolutePath()
				.toString());
		fileopen.setFileSelectionMode(JFileChooser.FILES_ONLY);
		FileNameExtensionFilter filter = new FileNameExtensionFilter(
				"Векторная графика (*.plv)", "plv");
		fileopen.addChoosableFileFilter(filter);
		fileopen.setAcceptAllFileFilterUsed(true);
		int ret = fileopen.showDialog(null, "Сохранить файл");
		if (ret != JFileChooser.APPROVE_OPTION)
			return;
		File file = fileopen.getSelectedFile();
		if (!file.getName().contains(".plv")) {
			file = new File(file.toString() + ".plv");
		}
		filePL = file.getAbsolutePath();
		try {
			plt.SavePLT(filePL);
			JOptionPane.showMessageDialog(null, "Файл сохранен", "GoodCut",
					JOptionPane.INFORMATION_MESSAGE);
		} catch (IOException e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, "Ошибка сохранения файла", "GoodCut",
					JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		GoodCut2.ini.setProperty("foam_image", filePL);
		GoodCut2.ini.Save("ac.ini");
	}

	/**
	 * Locking derives the height from the stored width and the drawing's aspect. Example: width
	 * "200", Y span 500, X span 1000 gives "100". Before any load old_textField_9 is null, and
	 * parseDouble then throws NullPointerException.
	 */
	public void ChangeRatio() {
		ratio = !ratio;
		if (ratio) {
			ac.button.setIcon(new ImageIcon(CutPanel.class
					.getResource("/icons/lock.png")));
			old_textField_10 = dFmt((Double
					.parseDouble(old_textField_9)
					* (plt.smay - plt.smiy)) / (plt.smax - plt.smix));
			ac.textField_10.setText(old_textField_10);
			ScalePLT();
			ShowPLT(0, 0);
		} else {
			ac.button.setIcon(new ImageIcon(CutPanel.class
					.getResource("/icons/unlock.png")));
		}
	}

	/**
	 * Flips the axis direction and saves it. Dropping img makes ShowPLT recompute the fit and cpy
	 * for the new direction.
	 */
	public void ChangeCS() {
		plt.cop = plt.cop * -1;
		GoodCut2.ini.setProperty("CS", Integer.toString(plt.cop));
		GoodCut2.ini.Save("ac.ini");
		img = null;
		if (plt.cop == -1) {
			ac.button_19.setIcon(new ImageIcon(CutPanel.class
					.getResource("/icons/axis.png")));
		} else {
			ac.button_19.setIcon(new ImageIcon(CutPanel.class
					.getResource("/icons/axis1.png")));
		}
		ScalePLT();
		ShowPLT(0, 0);
	}

	/**
	 * Left at the first caret position, right at the last, or Enter gives focus back to the
	 * window, so its key handling applies again.
	 */
	public void CheckOutText(KeyEvent arg0, JTextField textField) {
		if ((arg0.getKeyCode() == KeyEvent.VK_LEFT && textField.getCaretPosition() == 0)) {
			ac.requestFocus();
		} else if (arg0.getKeyCode() == KeyEvent.VK_RIGHT
				&& textField.getCaretPosition() == textField.getText().length()) {
			ac.requestFocus();
		} else if (arg0.getKeyCode() == KeyEvent.VK_ENTER) {
			ac.requestFocus();
		}
	}

	/**
	 * Sends the first jog step at once, subject to moveIfNeed's throttle.
	 */
	public void StartMove(int hm_dir) { // hm_dir - homing direction
		this.hm_dir = hm_dir;
		moveIfNeed();
	}

	/**
	 * Direction 0 makes moveIfNeed send nothing.
	 */
	public void StopMove() {
		hm_dir = 0;
	}

}
