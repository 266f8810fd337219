import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import common.IArduino;

import java.awt.EventQueue;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.Socket;
import java.net.URL;
import java.util.List;

import javax.swing.JOptionPane;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Wi-Fi: FluidNC and WebsocketClient against the FluidNC stand-in (stubs/fluidnc.py) on 127.0.0.1. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WiFiTest {
	static final File LOG = new File("fluidnc.log").getAbsoluteFile();
	static GoodCut2 w;

	@BeforeClass
	public static void start() throws Exception {
		// Removed so this run's log starts empty and indexes count only its own commands.
		LOG.delete();
		TestWindow.stub("fluidnc.py", "127.0.0.1", LOG.getPath());
		TestWindow.until(() -> { try (Socket s = new Socket("127.0.0.1", 80)) { return true; } catch (Exception e) { return false; } });
		// aspeed=400 is the speed the cut test expects as F400; foam_image loads the drawing cut
		// by the c and d tests.
		w = TestWindow.start("connect=USB-COM", "IP=127.0.0.1", "aspeed=400", "foam_image=" + TestWindow.drawing("shapes.plt"));
		TestWindow.leave(w.textField_9, "10");
	}

	/**
	 * Lines of the log from index from on; callers pass an earlier size to see only what was sent
	 * since.
	 */
	static List<String> log(int from) throws Exception {
		return TestWindow.log(LOG, from);
	}

	@Test
	public void a_switchingToWiFiConnectsAndThePositionFollowsTheController() throws Exception {
		TestWindow.edt(() -> GoodCut2.connTypeComboBox.setSelectedItem("Wi-Fi"));
		// Choosing Wi-Fi replaces the shared controller with a FluidNC and stores connect=Wi-Fi in
		// the settings.
		assertTrue(GoodCut2.ar instanceof FluidNC);
		assertEquals("Wi-Fi", GoodCut2.ini.getProperty("connect"));
		assertTrue(GoodCut2.textFieldIP.isVisible());
		assertFalse(GoodCut2.refreshButton.isVisible());
		TestWindow.until(() -> GoodCut2.ar.GetState() == IArduino.STATE.READY && "Ожидание команд".equals(StatusBar.getText()));
		// The stub logged a query for the X axis travel setting, sent after connecting.
		assertTrue(log(0).contains("$/AXES/X/MAX_TRAVEL_MM"));
		GoodCut2.ar.Write("G0X4Y3");
		TestWindow.until(() -> "4".equals(GoodCut2.workPositionXValueLabel.getText()) && "3".equals(GoodCut2.workPositionYValueLabel.getText()));
		GoodCut2.ar.Write("G0X0Y0");
		TestWindow.idleAtZero();

		// Close, wait, then reopen with the flag below set, to check that reopening clears a stale
		// waiting state and moves still work.
		TestWindow.edt(() -> GoodCut2.opencloseButton.doClick());
		assertEquals(IArduino.STATE.CLOSED, GoodCut2.ar.GetState());
		Thread.sleep(11000);
		((FluidNC) GoodCut2.ar).isWaitingState = true; // as a status poll in flight at Close leaves it: its reply never comes
		TestWindow.edt(() -> GoodCut2.opencloseButton.doClick());
		Thread.sleep(3000);
		GoodCut2.ar.Write("G0X1");
		TestWindow.until(() -> "1".equals(GoodCut2.workPositionXValueLabel.getText()));
		GoodCut2.ar.Write("G0X0");
		TestWindow.idleAtZero();
	}

	@Test
	public void b2_speedOverWiFiIsSentAndCappedAtTheControllersMaximum() throws Exception {
		int from = log(0).size();
		TestWindow.edt(() -> w.button_17.doClick());
		// The button raises the speed from 400 to 410.
		assertEquals("410", GoodCut2.textField_4.getText());
		// Runs on its own thread because the cap dialog blocks until TestWindow.dialog closes it.
		new Thread(() -> { try { TestWindow.leave(GoodCut2.textField_4, "900"); } catch (Exception e) { } }).start();
		assertEquals("Скорость резки не может превышать 500 мм / мин", TestWindow.dialog());
		TestWindow.until(() -> "500".equals(GoodCut2.ini.getProperty("aspeed")));
		TestWindow.leave(GoodCut2.textField_4, "400");
		// Each speed change, including the capped one, reached the controller as an F command.
		TestWindow.until(() -> log(from).containsAll(List.of("F410", "F500", "F400")));
	}

	@Test
	public void b_heatJogZeroAndHomeOverWiFi() throws Exception {
		int from = log(0).size();
		// Two clicks turn heat on and off, logged as M3 then M5.
		TestWindow.click(w.button_12);
		TestWindow.click(w.button_12);
		// Holding the jog button 700 ms must send G0Y20.
		TestWindow.mouse(w.jButton23, MouseEvent.MOUSE_PRESSED, 5, 5);
		Thread.sleep(700);
		TestWindow.mouse(w.jButton23, MouseEvent.MOUSE_RELEASED, 5, 5);
		TestWindow.until(() -> log(from).contains("G0Y20"));
		TestWindow.steady(() -> GoodCut2.ar.GetState() == IArduino.STATE.READY && !"0".equals(GoodCut2.workPositionYValueLabel.getText()));
		String y = GoodCut2.workPositionYValueLabel.getText();
		TestWindow.click(w.resetYButton);
		TestWindow.idleAtZero();
		TestWindow.click(w.button_1);
		// After resetYButton zeroes Y, button_1 must leave Y at minus the jogged value, for
		// example -20 after a jog to 20.
		TestWindow.steady(() -> GoodCut2.ar.GetState() == IArduino.STATE.READY && ("-" + y).equals(GoodCut2.workPositionYValueLabel.getText()));
		TestWindow.click(w.btnXY);
		TestWindow.idleAtZero();
		assertEquals(List.of("M3", "M5", "G0Y20"), log(from).subList(0, 3));
		assertTrue(log(from).containsAll(List.of("G92Y0", "$H", "G0X0Y0")));
	}

	@Test
	public void c_aCutOverWiFiPausesResumesAndEndsAtZero() throws Exception {
		TestWindow.autoLink(w);
		TestWindow.edt(() -> w.jTabbedPane1.setSelectedIndex(1));
		int from = log(0).size();
		TestWindow.click(GoodCut2.sendButton);
		TestWindow.until(() -> GoodCut2.ar.GetState() == IArduino.STATE.WORK && GoodCut2.pauseButton.isEnabled());
		TestWindow.edt(() -> GoodCut2.pauseButton.doClick());
		TestWindow.until(() -> GoodCut2.ar.GetState() == IArduino.STATE.PAUSED);
		TestWindow.edt(() -> GoodCut2.pauseButton.doClick());
		TestWindow.until(() -> !GoodCut2.cp.makeJob);
		List<String> sent = log(from);
		// A cut begins with this preamble in this order, with F taken from aspeed.
		assertEquals(List.of("G92X0Y0", "G21", "G17", "G90", "F400", "M3"), sent.subList(0, 6));
		// Pause and resume go out as the real-time commands ! and ~.
		assertTrue(sent.containsAll(List.of("!", "~")));
		TestWindow.until(() -> log(from).contains("M5"));
		// The last move before heat off returns to zero.
		assertEquals("G1X0Y0", log(from).get(log(from).indexOf("M5") - 1));
		TestWindow.idleAtZero();
	}

	@Test
	public void c_b_aPositionJumpDuringACutIsFoundAndThePollingGoesOn() throws Exception {
		TestWindow.click(GoodCut2.sendButton);
		TestWindow.until(() -> GoodCut2.ar.GetState() == IArduino.STATE.WORK && !"0".equals(GoodCut2.workPositionXValueLabel.getText()));
		int from = log(0).size();
		// Sent straight to the controller's HTTP command endpoint, bypassing the program, so the
		// reported position jumps.
		new URL("http://127.0.0.1/command?commandText=G92X60Y60&PAGEID=0").openStream().close(); // the controller reports a position 60 mm away
		// The program answers the jump with ^X, yet keeps the connection open.
		TestWindow.until(() -> log(from).contains("^X"));
		assertTrue(GoodCut2.ar.GetState() != IArduino.STATE.CLOSED);
		TestWindow.until(() -> GoodCut2.cancelButton.isEnabled());
		EventQueue.invokeLater(() -> GoodCut2.cancelButton.doClick());
		// Confirms the cancel dialog.
		TestWindow.answer(JOptionPane.YES_OPTION);
		TestWindow.until(() -> !GoodCut2.cp.makeJob);
		TestWindow.click(w.btnXY);
		TestWindow.idleAtZero();
	}

	@Test
	public void d_stopOverWiFiKeepsThePosition() throws Exception {
		TestWindow.click(GoodCut2.sendButton);
		TestWindow.until(() -> GoodCut2.ar.GetState() == IArduino.STATE.WORK && GoodCut2.cancelButton.isEnabled() && !"0".equals(GoodCut2.workPositionXValueLabel.getText()));
		int from = log(0).size();
		EventQueue.invokeLater(() -> GoodCut2.cancelButton.doClick());
		TestWindow.answer(JOptionPane.YES_OPTION);
		// Waits until after the ^X a G92X line appears, the position being restored.
		TestWindow.until(() -> !GoodCut2.cp.makeJob && log(from).indexOf("^X") >= 0 && log(from).subList(log(from).indexOf("^X"), log(from).size()).stream().anyMatch(l -> l.startsWith("G92X")));
		List<String> sent = log(from).subList(log(from).indexOf("^X"), log(from).size());
		// $X must follow the ^X directly.
		assertEquals("$X", sent.get(1));
		String g92 = sent.stream().filter(l -> l.startsWith("G92X")).findFirst().get(); // the controller's Alarm after the reset may put its own $X before it
		// The restored position is a signed X and Y number pair.
		assertTrue(g92, g92.matches("G92X-?[0-9.]+Y-?[0-9.]+"));
		TestWindow.click(w.btnXY);
		TestWindow.idleAtZero();
	}

	@Test
	public void e_switchingBackToUsbComClosesTheWiFiConnectionAndMakesAnArduino() throws Exception {
		IArduino wifi = GoodCut2.ar;
		TestWindow.edt(() -> GoodCut2.connTypeComboBox.setSelectedItem("USB-COM"));
		// The FluidNC that was in use is closed by the switch.
		assertEquals(IArduino.STATE.CLOSED, wifi.GetState());
		TestWindow.steady(() -> GoodCut2.refreshButton.isEnabled());
		assertTrue(GoodCut2.ar instanceof Arduino);
		assertEquals("USB-COM", GoodCut2.ini.getProperty("connect"));
		assertFalse(GoodCut2.textFieldIP.isVisible());
		assertTrue(GoodCut2.refreshButton.isVisible());
	}
}
