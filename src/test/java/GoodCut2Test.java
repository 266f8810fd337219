/*
 * Starts the window with an ini that points at a drawing that does not exist. It checks what the
 * start does: which jar file it deletes, the message about the drawing, and the locked tabs and
 * refused serial key when no key is stored.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class GoodCut2Test {
	static GoodCut2 w;
	static String startMessage;

	@BeforeClass
	public static void start() throws Exception {
		// Creates both jar names before the start, so the test can see which one the start
		// deletes.
		for (String jar : new String[] { "GoodCut2.jar", "GoodCut2-1.9.jar" }) java.nio.file.Files.write(java.nio.file.Paths.get(jar), new byte[1]);
		final GoodCut2[] started = new GoodCut2[1];
		// The start runs on its own thread because it shows a modal message box; this thread reads
		// and closes the box, then joins.
		Thread t = new Thread(() -> {
			try {
				started[0] = TestWindow.start("connect=USB-COM", "foam_image=missing.plt");
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		t.start();
		startMessage = TestWindow.dialog();
		t.join();
		w = started[0];
	}

	@Test
	public void theStartRemovesOldVersionsButNotItsOwnJar() {
		assertTrue(new java.io.File("GoodCut2.jar").exists());
		assertFalse(new java.io.File("GoodCut2-1.9.jar").exists());
	}

	@Test
	public void aMissingDrawingIsReportedAtStart() {
		assertEquals("Файл изображения не найден", startMessage);
		assertFalse(w.btnNewButton_2.isEnabled());
	}

	@Test
	public void withoutKeyOnlyTheHelpTabWorksAndAWrongKeyIsRefused() throws Exception {
		for (int i = 0; i < 4; i++) assertFalse("tab " + i, w.jTabbedPane1.isEnabledAt(i));
		assertTrue(w.jTabbedPane1.isEnabledAt(4));
		assertEquals(4, w.jTabbedPane1.getSelectedIndex());
		assertEquals("Неверный серийный ключ", StatusBar.getText());
		assertFalse(GoodCut2.opencloseButton.isShowing());
		String sn = SerialNumber.GetSerialNumber();
		// Shows the serial number in four groups of four characters joined by dashes.
		assertEquals(sn.substring(0, 4) + "-" + sn.substring(4, 8) + "-" + sn.substring(8, 12) + "-" + sn.substring(12, 16), w.jTextField10.getText());

		w.jTextField11.setText("AAAA-BBBB-CCCC-DDDD");
		// invokeLater because CheckSerial shows a modal message; afterwards all four tabs stay
		// disabled and no serial is stored.
		java.awt.EventQueue.invokeLater(() -> w.up.CheckSerial());
		assertEquals("Вы ввели некорректный ключ", TestWindow.dialog());
		for (int i = 0; i < 4; i++) assertFalse("tab " + i, w.jTabbedPane1.isEnabledAt(i));
		assertEquals("", GoodCut2.ini.getProperty("serial", ""));
	}
}
