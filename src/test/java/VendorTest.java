import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.Test;

/** The vendor's update centre, licence server and downloads, against stubs/vendor.py (stubs/hosts points the names at it). */
public class VendorTest {
	static GoodCut2 w;
	/**
	 * Directory served by the stub, under the build's basedir; expected bytes are read from here
	 * and compared with what the code fetched.
	 */
	static String served = Paths.get(System.getProperty("basedir"), "stubs", "vendor").toString();

	@BeforeClass
	public static void start() throws Exception {
		TestWindow.stub("vendor.py", "127.0.0.2");
		// Polls until port 443 accepts a connection, so the window never starts before the stub
		// listens.
		TestWindow.until(() -> { try (Socket s = new Socket("127.0.0.2", 443)) { return true; } catch (IOException e) { return false; } });
		// Set before the window starts, so the TLS connections the window makes trust the stub's
		// certificate.
		System.setProperty("javax.net.ssl.trustStore", served + "/tls/truststore.p12");
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		w = TestWindow.start("connect=USB-COM");
	}

	@Test
	public void theHelpTabListsTheVersionHistoryOfTheUpdateCentre() throws Exception {
		TestWindow.until(() -> w.jTable3.getRowCount() == 2);
		assertEquals("2.0.1", w.jTable3.getValueAt(0, 1));
		assertEquals("2.0.0", w.jTable3.getValueAt(1, 1));
	}

	@Test
	public void theUpdateCheckFindsTheNewerVersion() {
		VersionUtility.init();
		assertEquals("2.0.1", VersionUtility.cver);
		// GetVer's version is not reported as an update, while 2.0.1, the cver set by init, is.
		assertFalse(VersionUtility.CheckVersion(VersionUtility.GetVer()));
		assertTrue(VersionUtility.CheckVersion("2.0.1"));
	}

	@Test
	public void anActivationCodeIsRefusedByTheLicenceServer() throws Exception {
		w.jTextField11.setText("ABCD-EFGH-IJKL-MNOP-QR");
		// Run through invokeLater because the dialog it raises would block the test thread;
		// TestWindow.dialog reads its text.
		EventQueue.invokeLater(() -> w.up.CheckSerial());
		assertEquals("Вы ввели некорректный одноразовый код активации", TestWindow.dialog());
		assertFalse(w.jTabbedPane1.isEnabledAt(0));
		assertEquals("", GoodCut2.ini.getProperty("serial", ""));
	}

	@Test
	public void downloadSavesTheFileAndCountsItsBytes() throws Exception {
		String dir = new File("downloads").getAbsolutePath();
		byte[] expected = Files.readAllBytes(Paths.get(served, "files", "tools.zip"));
		HttpDownloadUtility.downloadFile("http://downloads.example/files/tools.zip", dir);
		assertEquals(expected.length, HttpDownloadUtility.contentLength);
		assertEquals(expected.length, HttpDownloadUtility.downloaded);
		// The saved file is expected at dir plus a Windows separator and the name taken from the
		// URL.
		assertEquals(new String(expected), new String(Files.readAllBytes(Paths.get(dir + "\\tools.zip"))));
		HttpDownloadUtility.Reset();
		// Reset must bring the sum of both counters to zero.
		assertEquals(0, HttpDownloadUtility.contentLength + HttpDownloadUtility.downloaded);
		try {
			HttpDownloadUtility.downloadFile("http://downloads.example/files/none.zip", dir);
			// Reached only when downloadFile returns without throwing.
			throw new AssertionError("a missing file was downloaded");
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("HTTP 404"));
		}
	}

	@Test
	public void updateDownloadsTheNewVersionAndStopsAtTheWindowsRestart() throws Exception {
		final File updater = new File(new File(".").getCanonicalPath() + "\\Updater.jar");
		for (int i = 0; i < 2; i++) { // on Linux the update stops at cmd; it can be started again
			// Deleted first so that the wait below sees this pass's download, not the previous
			// one.
			updater.delete();
			w.up.Update();
			TestWindow.until(() -> updater.exists() && updater.length() > 0);
			assertEquals(new String(Files.readAllBytes(Paths.get(served, "files_gc2", "GoodCut2.new"))), new String(Files.readAllBytes(updater.toPath())));
		}
	}
}
