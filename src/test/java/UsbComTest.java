/*
 * Runs the USB-COM connection against a Python script that serves a serial device path. It covers
 * connecting and disconnecting, firmware settings, a port that is unset or cannot be opened, a
 * failing flash and the terminal. The script and device file are created once before the window
 * starts. connect and ready bring the shared connection back to the waiting state, since the tests
 * share one window and some leave it closed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import common.IArduino;

import java.awt.EventQueue;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.Test;

/** USB-COM against the GRBL stand-in (stubs/grbl.py) on /dev/ttyUSB9. */
public class UsbComTest {
	static final String PORT = "/dev/ttyUSB9";
	static GoodCut2 w;

	@BeforeClass
	public static void start() throws Exception {
		TestWindow.stub("grbl.py", PORT);
		// Waits for the script to create the device path, so the program finds the port when it
		// starts.
		TestWindow.until(() -> new File(PORT).exists());
		new File(new File(".").getCanonicalPath() + "\\tools").mkdir(); // the flashing package: the program joins its paths with "\\"
		w = TestWindow.start("connect=USB-COM", "port=" + PORT);
	}

	static void connect() throws Exception {
		// Clicks only when closed, because the button toggles and would otherwise disconnect.
		if (GoodCut2.ar.GetState() == IArduino.STATE.CLOSED) TestWindow.edt(() -> GoodCut2.opencloseButton.doClick());
		ready();
	}

	static void ready() throws Exception {
		// Waiting needs both the READY state and the waiting status text.
		TestWindow.until(() -> GoodCut2.ar.GetState() == IArduino.STATE.READY && "Ожидание команд".equals(StatusBar.getText()));
	}

	@Test
	public void connectReadsTheSettingsAndFollowsThePosition() throws Exception {
		assertEquals(PORT, GoodCut2.commPortComboBox.getSelectedItem());
		connect();
		// Connecting fills IArduino.settings, indexed by setting number, and the settings table
		// shown with it.
		assertEquals("500.000", IArduino.settings[110]);
		JTable table = TestWindow.find(GoodCut2.sp, JTable.class);
		assertTrue(table.getRowCount() > 20);
		assertEquals("500.000", table.getValueAt(TestWindow.row(table, "$110"), 1));
		assertEquals("0", GoodCut2.workPositionXValueLabel.getText());
		// The connected icon appears once the connection is up.
		TestWindow.until(() -> ((javax.swing.ImageIcon) GoodCut2.opencloseButton.getIcon()).getDescription().endsWith("/icons/connect_.png"));

		// The position labels follow the moves the controller reports.
		GoodCut2.ar.Write("G0X7Y3");
		TestWindow.until(() -> "7".equals(GoodCut2.workPositionXValueLabel.getText()) && "3".equals(GoodCut2.workPositionYValueLabel.getText()));

		// This click closes the connection; connect then opens it again, so the next test starts
		// connected.
		TestWindow.edt(() -> GoodCut2.opencloseButton.doClick());
		assertEquals(IArduino.STATE.CLOSED, GoodCut2.ar.GetState());
		connect();
	}

	@Test
	public void connectWithoutAChosenPortAsksForOne() throws Exception {
		// After the reload COM1 is not among the listed ports, so no port is chosen and the button
		// reports that instead of opening.
		GoodCut2.ini.setProperty("port", "COM1");
		try {
			if (GoodCut2.ar.GetState() != IArduino.STATE.CLOSED) TestWindow.edt(() -> GoodCut2.opencloseButton.doClick());
			TestWindow.edt(() -> GoodCut2.ReloadComPorts());
			TestWindow.edt(() -> GoodCut2.opencloseButton.doClick());
			assertEquals("Выберите COM-порт", StatusBar.getText());
			assertEquals(IArduino.STATE.CLOSED, GoodCut2.ar.GetState());
		} finally {
			// Restores the real port even when an assertion fails.
			GoodCut2.ini.setProperty("port", PORT);
			TestWindow.edt(() -> GoodCut2.ReloadComPorts());
		}
	}

	@Test
	public void flashingFailsWhenTheFlashingToolExitsWithAnErrorAndReconnects() throws Exception {
		connect();
		Path avrdude = Paths.get(new File(".").getCanonicalPath() + "\\tools\\avr\\bin\\avrdude"); // a stand-in for avrdude whose verification fails
		// The script prints a verification error and exits with 1, and the flash must report
		// failure.
		Files.write(avrdude, "#!/bin/sh\necho 'avrdude: verification error, first mismatch at byte 0x0000' >&2\nexit 1\n".getBytes());
		avrdude.toFile().setExecutable(true);
		final FlashPanel flash = TestWindow.find(w.jTabbedPane1, FlashPanel.class);
		EventQueue.invokeLater(() -> flash.button.doClick());
		assertEquals("Системе не удалось прошить контроллер", TestWindow.dialog());
		// The flash log lists more than two lines.
		assertTrue(flash.list.getModel().getSize() > 2);
		// The program reconnects by itself after the failed flash.
		ready();
	}

	@Test
	public void aPortThatCannotBeOpenedIsReported() throws Exception {
		GoodCut2.ini.setProperty("port", "/dev/ttyUSB98");
		IArduino closed = new Arduino();
		// A separate instance opens the ini's port, here a path that does not exist, so it reports
		// failure and stays closed while the shared connection is left as it was.
		closed.Open();
		assertTrue(StatusBar.getText(), StatusBar.getText().startsWith("Не удалось подключиться к контроллеру"));
		assertEquals(IArduino.STATE.CLOSED, closed.GetState());
		GoodCut2.ini.setProperty("port", PORT);
	}

	@Test
	public void aChangedFirmwareSettingIsSentAndKept() throws Exception {
		connect();
		JTable table = TestWindow.find(GoodCut2.sp, JTable.class);
		final int row = TestWindow.row(table, "$110");
		// Editing the table sends the new value to the controller.
		TestWindow.edt(() -> table.getModel().setValueAt("600.000", row, 1));
		GoodCut2.cp.ReconnectToComPort();
		assertEquals(PORT, GoodCut2.ini.getProperty("port"));
		// Clearing the cached value shows that 600.000 comes back from the controller after the
		// reconnect.
		IArduino.settings[110] = null;
		ready();
		assertEquals("600.000", IArduino.settings[110]);
		// Puts the old value back for later tests.
		TestWindow.edt(() -> table.getModel().setValueAt("500.000", row, 1));
	}

	@Test
	public void terminalSendsACommandAndListsTheRepliesButNotTheStatusReports() throws Exception {
		connect();
		TestWindow.edt(() -> w.jTabbedPane1.setSelectedIndex(3));
		TestWindow.edt(() -> ((javax.swing.JTabbedPane) w.jTabbedPane1.getComponentAt(3)).setSelectedIndex(1));
		final TerminalPanel tp = TestWindow.find(w.jTabbedPane1, TerminalPanel.class);
		final DefaultListModel<?> list = (DefaultListModel<?>) TestWindow.find(tp, JList.class).getModel();
		TestWindow.edt(() -> {
			TestWindow.find(tp, JTextField.class).setText("$X");
			for (java.awt.Component c : tp.getComponents())
				if (c instanceof JButton && "Отправить".equals(((JButton) c).getText())) ((JButton) c).doClick();
		});
		TestWindow.until(() -> list.contains("[MSG:Caution: Unlocked]"));
		// A second more lets status reports arrive; no listed line may contain '<', which marks
		// them.
		Thread.sleep(1000);
		for (Object line : Collections.list(list.elements())) assertTrue(line.toString(), !line.toString().contains("<"));
		// Leaves the window on the help tab.
		TestWindow.edt(() -> w.jTabbedPane1.setSelectedIndex(4));
	}
}
