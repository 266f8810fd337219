/*
 * Exercises the cutting tab end to end over USB-COM against the grbl.py script, which listens on a
 * serial device and logs each line it receives. start launches the script and the window once for
 * the whole class. Before each test, ready waits until the controller is idle and a job can be
 * started. Tests compare log lines from a mark taken before each action, so earlier traffic is
 * ignored.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import common.IArduino;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The cutting tab ("WorkPanel") over USB-COM against the GRBL stand-in, which logs what it receives. */
public class CuttingTest {
	static final String PORT = "/dev/ttyUSB9";
	static final File LOG = new File("grbl.log").getAbsoluteFile();
	static GoodCut2 w;

	@BeforeClass
	public static void start() throws Exception {
		// Removes the old log so indexes from mark count only this run.
		LOG.delete();
		TestWindow.stub("grbl.py", PORT, LOG.getPath());
		// Waits for the script to create the serial device before the window tries to open it.
		TestWindow.until(() -> new File(PORT).exists());
		// The ini sets the port, speed 500, key codes 37 (Left) and 72 (H) for the $10 and $8 hot
		// keys, and the drawing to load.
		w = TestWindow.start("connect=USB-COM", "port=" + PORT, "aspeed=500", "$10=37", "$8=72", "foam_image=" + TestWindow.drawing("shapes.plt"));
		TestWindow.leave(w.textField_9, "10");
		// Connects the way a click on the connect button would, on the Swing thread.
		TestWindow.edt(() -> GoodCut2.opencloseButton.doClick());
	}

	@Before
	public void ready() throws Exception {
		// Waits for a steady idle state: controller READY, no job running and start enabled.
		TestWindow.steady(() -> GoodCut2.ar.GetState() == IArduino.STATE.READY && !GoodCut2.cp.makeJob && GoodCut2.sendButton.isEnabled());
	}

	static List<String> log(int from) throws Exception {
		return TestWindow.log(LOG, from);
	}

	/**
	 * Returns the current log length, used as the starting index for lines sent after this point.
	 */
	static int mark() throws Exception {
		return TestWindow.log(LOG, 0).size();
	}

	static void autoLink() throws Exception {
		TestWindow.autoLink(w);
		// Switches to tab 1, the cutting tab, as a user would before starting a job.
		TestWindow.edt(() -> w.jTabbedPane1.setSelectedIndex(1));
	}

	@Test
	public void startIsRefusedWithoutABridgeFromTheOriginOrWithACycle() throws Exception {
		// Start is refused three times, each with its own dialog: with no bridges, with the first
		// bridge removed, and with three hand-built links that form a cycle.
		w.plt.vecs.Clear();
		EventQueue.invokeLater(() -> GoodCut2.sendButton.doClick());
		assertEquals("Добавьте хотя бы один мостик", TestWindow.dialog());
		autoLink();
		w.plt.vecs.Remove(0);
		EventQueue.invokeLater(() -> GoodCut2.sendButton.doClick());
		assertEquals("Добавьте мостик из начала координат", TestWindow.dialog());
		w.plt.vecs.Clear();
		w.plt.vecs.Add(-1, -1, 0, 0);
		w.plt.vecs.Add(0, 1, 1, 0);
		w.plt.vecs.Add(1, 1, 0, 0);
		TestWindow.edt(() -> GoodCut2.cp.ShowPLT(0, 0));
		EventQueue.invokeLater(() -> GoodCut2.sendButton.doClick());
		assertEquals("Имеются циклы", TestWindow.dialog());
		assertFalse(GoodCut2.cp.makeJob);
	}

	@Test
	public void aJobSendsThePathFollowsItAndEndsAtZero() throws Exception {
		autoLink();
		int from = mark();
		TestWindow.edt(() -> GoodCut2.sendButton.doClick());
		TestWindow.until(() -> GoodCut2.cp.makeJob);
		// While cutting, every tab except 1 is disabled. Afterwards tabs 0, 2 and 4 return, while
		// tab 3 depends on admin mode.
		for (int i : new int[] { 0, 2, 3, 4 }) assertFalse("tab " + i, w.jTabbedPane1.isEnabledAt(i));
		TestWindow.until(() -> GoodCut2.cp.xf.size() > 3 && TestWindow.pixels(w.lblImage1, Color.RED).size() > 50);
		TestWindow.until(() -> !GoodCut2.cp.makeJob);
		for (int i : new int[] { 0, 2, 4 }) assertTrue("tab " + i, w.jTabbedPane1.isEnabledAt(i));
		List<String> sent = log(from);
		// Expected order: zero set at the current position, a setup header with the field's speed
		// and M3, then a move to the start point of the first bridge, with coordinates divided by
		// 1000.
		assertEquals("G92X0Y0", sent.get(0));
		assertEquals(List.of("G21", "G17", "G90", "F" + GoodCut2.textField_4.getText(), "M3"), sent.subList(1, 6));
		int f = w.plt.vecs.getF2(0), p = w.plt.vecs.getP2(0);
		assertEquals("G1X" + GoodCut2.cp.dFmt(w.plt.circuits.get(f).getX(p) / 1000.0) + "Y" + GoodCut2.cp.dFmt(w.plt.circuits.get(f).getY(p) / 1000.0), sent.get(6));
		assertTrue(sent.stream().filter(s -> s.startsWith("G1")).count() >= w.plt.circuits.get(0).size() + w.plt.circuits.get(1).size());
		TestWindow.until(() -> log(from).contains("M5"));
		// The path ends with a move back to zero just before M5.
		assertEquals("G1X0Y0", log(from).get(log(from).indexOf("M5") - 1));
		ready();
		TestWindow.until(() -> log(from).contains("$$"));
		assertEquals("0", GoodCut2.workPositionXValueLabel.getText());
	}

	@Test
	public void pauseHoldsAndResumesAndStopResetsTheController() throws Exception {
		autoLink();
		TestWindow.edt(() -> GoodCut2.sendButton.doClick());
		TestWindow.until(() -> GoodCut2.ar.GetState() == IArduino.STATE.WORK && GoodCut2.pauseButton.isEnabled());
		int from = mark();
		TestWindow.edt(() -> GoodCut2.pauseButton.doClick());
		TestWindow.until(() -> GoodCut2.ar.GetState() == IArduino.STATE.PAUSED);
		// Pause sends !, and resume sends ~ followed by the speed again.
		assertTrue(log(from).contains("!"));
		TestWindow.edt(() -> GoodCut2.pauseButton.doClick());
		TestWindow.until(() -> GoodCut2.ar.GetState() == IArduino.STATE.WORK);
		assertTrue(log(from).containsAll(List.of("~", "F" + GoodCut2.textField_4.getText())));

		int stop = mark();
		EventQueue.invokeLater(() -> GoodCut2.cancelButton.doClick());
		assertEquals("Вы действительно хотите остановить резку ?", TestWindow.answer(JOptionPane.YES_OPTION));
		TestWindow.until(() -> !GoodCut2.cp.makeJob);
		TestWindow.until(() -> GoodCut2.ar.GetState() == IArduino.STATE.READY);
		// Stop sends Ctrl-X, logged as ^X, then $X and a G92X line. The wait ensures all three are
		// logged.
		TestWindow.until(() -> log(stop).indexOf("^X") >= 0 && log(stop).size() >= log(stop).indexOf("^X") + 3);
		List<String> sent = log(stop).subList(log(stop).indexOf("^X"), log(stop).size());
		assertEquals("$X", sent.get(1));
		assertTrue(sent.get(2), sent.get(2).startsWith("G92X"));
		// Each movement test returns to zero, so the next test starts from the origin.
		toZero();
	}

	static void toZero() throws Exception {
		TestWindow.click(w.btnXY);
		TestWindow.idleAtZero();
	}

	@Test
	public void speedChangesByTenUpToTheControllersMaximumAndTypedSpeedsAreChecked() throws Exception {
		int from = mark();
		TestWindow.edt(() -> w.button_4.doClick());
		// One slower click takes 500 to 490, both shown and saved to ini. Two faster clicks then
		// stop at 500, the limit named in the dialog below.
		assertEquals("490", GoodCut2.textField_4.getText());
		assertEquals("490", GoodCut2.ini.getProperty("aspeed"));
		TestWindow.edt(() -> w.button_17.doClick());
		TestWindow.edt(() -> w.button_17.doClick());
		assertEquals("500", GoodCut2.textField_4.getText());
		TestWindow.until(() -> log(from).containsAll(List.of("F490", "F500")));

		// leave runs on its own thread while dialog reads the message.
		new Thread(() -> { try { TestWindow.leave(GoodCut2.textField_4, "fast"); } catch (Exception e) { } }).start();
		assertEquals("Скорость резки задается целым числом", TestWindow.dialog());
		// A non-number resets the field to 200. A value of 900 is refused and the stored speed
		// goes back to 500.
		TestWindow.until(() -> "200".equals(GoodCut2.textField_4.getText()));
		new Thread(() -> { try { TestWindow.leave(GoodCut2.textField_4, "900"); } catch (Exception e) { } }).start();
		assertEquals("Скорость резки не может превышать 500 мм / мин", TestWindow.dialog());
		TestWindow.until(() -> "500".equals(GoodCut2.ini.getProperty("aspeed")));
		assertEquals("500", GoodCut2.textField_4.getText());
	}

	@Test
	public void heatHomeZeroAndJogByButtonAndHotKey() throws Exception {
		int from = mark();
		TestWindow.edt(() -> w.button_12.doClick());
		// Heat toggles: the first click sends M3 and shows the car-heat_ icon, and the second
		// click sends M5.
		assertTrue(GoodCut2.ar.MIsSent());
		assertTrue(((ImageIcon) w.button_12.getIcon()).getDescription().endsWith("car-heat_.png"));
		TestWindow.edt(() -> w.button_12.doClick());
		assertFalse(GoodCut2.ar.MIsSent());
		TestWindow.until(() -> log(from).containsAll(List.of("M3", "M5")));

		TestWindow.mouse(w.jButton26, MouseEvent.MOUSE_PRESSED, 5, 5);
		// Holding the right jog button for 700 ms must send G0X20 as its first move.
		Thread.sleep(700);
		TestWindow.mouse(w.jButton26, MouseEvent.MOUSE_RELEASED, 5, 5);
		jogged(from, "G0X20");
		TestWindow.click(w.resetXButton);
		TestWindow.until(() -> "0".equals(GoodCut2.workPositionXValueLabel.getText()));

		// The same jog to the left, made with the Left key through its $10 binding.
		key(KeyEvent.KEY_PRESSED, KeyEvent.VK_LEFT);
		Thread.sleep(700);
		key(KeyEvent.KEY_RELEASED, KeyEvent.VK_LEFT);
		jogged(from, "G0X-20");
		toZero();
		TestWindow.click(w.button_1);
		TestWindow.click(w.resetCoordinatesButton);
		// Expects X zero, return to zero, homing and XY zero in the log.
		TestWindow.until(() -> log(from).containsAll(List.of("G92X0", "G0X0Y0", "$H", "G92X0Y0")));
		TestWindow.idleAtZero();
	}

	/** Presses or releases a key on the cutting tab. */
	static void key(int id, int code) throws Exception {
		// Delivers the key through jobPanel's key bindings, as if typed on the cutting tab.
		TestWindow.edt(() -> javax.swing.SwingUtilities.processKeyBindings(new KeyEvent(w.jobPanel, id, System.currentTimeMillis(), 0, code, KeyEvent.CHAR_UNDEFINED)));
	}

	@Test
	public void aButtonsHotKeyClicksItOnlyWhileItIsEnabled() throws Exception {
		TestWindow.edt(() -> w.jTabbedPane1.setSelectedIndex(1));
		int from = mark();
		TestWindow.edt(() -> w.button_12.setEnabled(false));
		// This press comes while heat is disabled and must send nothing, so the log ends up
		// holding exactly M3 and M5.
		key(KeyEvent.KEY_PRESSED, KeyEvent.VK_H);
		TestWindow.edt(() -> w.button_12.setEnabled(true));
		key(KeyEvent.KEY_PRESSED, KeyEvent.VK_H);
		TestWindow.until(() -> log(from).contains("M3"));
		key(KeyEvent.KEY_PRESSED, KeyEvent.VK_H);
		TestWindow.until(() -> log(from).contains("M5"));
		assertEquals(List.of("M3", "M5"), log(from));
	}

	/** Waits for the jog to send its first move and for the controller to reach the last move sent. */
	static void jogged(int from, String first) throws Exception {
		TestWindow.until(() -> {
			List<String> sent = log(from);
			String last = "";
			// Takes the X of the last jog move sent (G0X20 gives 20). It then waits until the
			// position label shows that value and zero is enabled again.
			for (String s : sent) if (s.startsWith("G0X")) last = s.substring(3);
			return sent.contains(first) && last.equals(GoodCut2.workPositionXValueLabel.getText()) && w.btnXY.isEnabled();
		});
	}

	@Test
	public void anAlarmIsUnlockedAndTheCutResumesFromTheLastPointOfThePath() throws Exception {
		// Fills the history by hand. After the alarm the cut must resume with G1X3Y4, built from
		// nx and ny, and cp.jp must take the value of hist.jp.
		GoodCut2.cp.hist.jc = 0;
		GoodCut2.cp.hist.jp = 3;
		GoodCut2.cp.hist.nx = 3;
		GoodCut2.cp.hist.ny = 4;
		int from = mark();
		GoodCut2.ar.Write("G1X30F500");
		// Ctrl-X resets the controller into alarm. The program must answer with $X, a G92X line,
		// the speed and the resume move.
		GoodCut2.ar.Write("\u0018");
		TestWindow.until(() -> log(from).contains("G1X3Y4"));
		List<String> sent = log(from);
		assertEquals(List.of("G1X30F500", "^X", "$X"), sent.subList(0, 3));
		assertTrue(sent.get(3), sent.get(3).startsWith("G92X"));
		assertEquals("F500", sent.get(4));
		assertEquals(3, GoodCut2.cp.jp);
		// Clears the history so later tests do not resume from it.
		GoodCut2.cp.hist.FullClear();
		toZero();
	}

	@Test
	public void historyMeasuresTheDeviationFromTheSentPath() throws Exception {
		History h = new History(GoodCut2.cp);
		int f = w.plt.vecs.size() > 0 ? w.plt.vecs.getF2(0) : 0;
		double x = w.plt.circuits.get(f).getX(1) / 1000.0, y = w.plt.circuits.get(f).getY(1) / 1000.0;
		h.add(f, 0, 1);
		h.add(f, 1, 1);
		double x0 = w.plt.circuits.get(f).getX(0) / 1000.0, y0 = w.plt.circuits.get(f).getY(0) / 1000.0;
		// The midpoint between points 0 and 1 of the circuit lies on the sent path, so the
		// deviation is 0.
		assertEquals(0, h.check((x + x0) / 2, (y + y0) / 2), 1e-9);
		assertEquals(0, h.jp);
		assertEquals(1, h.njp);
		// (nx, ny) is the segment direction turned by 90 degrees. A point one unit along it from
		// the midpoint gives a deviation of 1, and h.nx becomes the midpoint's x.
		double nx = -(y - y0), ny = x - x0, n = Math.hypot(nx, ny);
		assertEquals(1.0, h.check((x + x0) / 2 + nx / n, (y + y0) / 2 + ny / n), 1e-6);
		assertEquals((x + x0) / 2, h.nx, 1e-6);
		// An empty History returns -1.
		assertEquals(-1, new History(GoodCut2.cp).check(x, y), 0);
	}
}
