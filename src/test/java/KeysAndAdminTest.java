/*
 * Tests the hot-key table and the admin password on one window. press starts an edit in a row's
 * key column and feeds a key press straight to the editor's listeners. The tests check the cell
 * text, the ini entry and ac.ini on disk. The password test relies on the key check from the
 * start, which keeps the first four tabs closed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JButton;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.Test;

/** The hot-keys tab (KeysPanel) and admin mode (AdminPanel in the help tab). */
public class KeysAndAdminTest {
	static GoodCut2 w;

	@BeforeClass
	public static void start() throws Exception {
		// Binds code 39, the right arrow, to $9 in advance, so the refusal test has a key that is
		// already in use.
		w = TestWindow.start("connect=USB-COM", "$9=39");
	}

	/** Clicks the key cell of the row and presses the key there; returns what the cell shows. */
	static String press(final String description, final int key) throws Exception {
		final String[] shown = new String[1];
		TestWindow.edt(() -> {
			// Column 1 holds the key; starting the edit there creates the text-field editor whose
			// listeners take the key.
			GoodCut2.jTable2.editCellAt(TestWindow.row(GoodCut2.jTable2, description), 1);
			JTextField edit = (JTextField) GoodCut2.jTable2.getEditorComponent();
			// Calls each listener directly instead of posting an event, so the field needs no
			// focus.
			for (KeyListener l : edit.getKeyListeners()) l.keyPressed(new KeyEvent(edit, KeyEvent.KEY_PRESSED, 0, 0, key, KeyEvent.CHAR_UNDEFINED));
			shown[0] = edit.getText();
			// Stopping the edit commits the cell value.
			GoodCut2.jTable2.getCellEditor().stopCellEditing();
		});
		return shown[0];
	}

	@Test
	public void theTableListsTheActionsWithTheirKeysAndAPressedKeyIsSaved() throws Exception {
		assertEquals(17, GoodCut2.jTable2.getRowCount());
		assertEquals("Вправо", GoodCut2.jTable2.getValueAt(TestWindow.row(GoodCut2.jTable2, "Вправо X+"), 1));
		assertEquals("Вправо X+ (Вправо)", w.jButton26.getToolTipText());

		assertEquals("Вверх", press("Вверх Y+", KeyEvent.VK_UP));
		// VK_UP is code 38; it is stored under $11 and written to ac.ini at once.
		assertEquals("38", GoodCut2.ini.getProperty("$11"));
		assertEquals("Вверх", GoodCut2.jTable2.getValueAt(TestWindow.row(GoodCut2.jTable2, "Вверх Y+"), 1));
		assertTrue(new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("ac.ini"))).contains("$11=38"));
	}

	@Test
	public void aKeyBoundToAnotherActionIsRefused() throws Exception {
		// The right arrow already belongs to $9, so the Left action gets no entry and $9 keeps 39.
		press("Влево X-", KeyEvent.VK_RIGHT);
		assertEquals(null, GoodCut2.ini.getProperty("$10"));
		assertEquals("39", GoodCut2.ini.getProperty("$9"));
	}

	static void password(final String text) throws Exception {
		final AdminPanel admin = TestWindow.find(w.jTabbedPane1, AdminPanel.class);
		TestWindow.edt(() -> TestWindow.find(admin, JPasswordField.class).setText(text));
		// invokeLater because a wrong password shows a modal box.
		EventQueue.invokeLater(() -> TestWindow.find(admin, JButton.class).doClick());
	}

	@Test
	public void aWrongPasswordIsRefusedAndTheRightOneNeverOpensATabTheKeyCheckClosed() throws Exception {
		password("654321");
		assertEquals("Неверный пароль", TestWindow.dialog());
		assertFalse(w.adminIsEnabled);

		password("123456");
		TestWindow.until(() -> w.adminIsEnabled);
		TestWindow.edt(() -> {});
		// Even with admin mode on, tab 3 stays closed and the help tab stays selected.
		assertFalse(w.jTabbedPane1.isEnabledAt(3));
		assertEquals(4, w.jTabbedPane1.getSelectedIndex());

		TestWindow.edt(() -> GoodCut2.showAdminMenuItems(false));
		// A password set in the ini replaces the one accepted before, which is then refused.
		GoodCut2.ini.setProperty("admin_password", "7w9q");
		password("123456");
		assertEquals("Неверный пароль", TestWindow.dialog());
		assertFalse(w.adminIsEnabled);
		password("7w9q");
		TestWindow.until(() -> w.adminIsEnabled);
	}
}
