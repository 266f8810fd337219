/*
 * Tests model classes directly, with no window. It loads, scales, auto-links and saves a four-axis
 * NC file. It also runs the raster job of Foam and LaserGradation against recording proxies of
 * IArduino and IPanel.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import common.AImage;
import common.Foam;
import common.IArduino;
import common.IPanel;
import common.LaserGradation;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The geometry classes that the window does not call: 4-axis NC and the raster routine. */
public class GeometryTest {

	@Test
	public void fourAxisNcIsLoadedScaledLinkedAndSaved() throws Exception {
		// Each line gives two points, X/Y and A/Z, so the file loads as two outlines; the A/Z one
		// reaches 110, hence smax.
		Files.write(Paths.get("four.nc"), Arrays.asList("G90", "G1X0Y0A10Z0", "G1X100Y0A110Z0", "G1X100Y50A110Z50", "G1X0Y0A10Z0"));
		NC nc = new NC();
		nc.LoadNC("four.nc");
		assertEquals(2, nc.scircuits.size());
		assertEquals(110, nc.smax);
		// Scales to 220 by 100, giving spans of 220000 and 100000, the size times 1000.
		nc.ScaleNC(220, 100, 0, 0, 0, 0);
		assertEquals(220000, nc.max - nc.mix);
		assertEquals(100000, nc.may - nc.miy);
		nc.AutoVecs();
		assertEquals(2, nc.vecs.size());
		nc.SaveNC("four.plv");
		String saved = new String(Files.readAllBytes(Paths.get("four.plv")));
		// The A/Z outline is written first, with its coordinates as loaded rather than scaled.
		assertTrue(saved, saved.startsWith("IN;PU10,0;PD110,0;PD110,50;PD10,0;PU0,0;PD100,0;PD100,50;PD0,0;PU;"));
		assertTrue(saved, saved.contains("VE-1,-1,1,0;VE-1,-1,0,0;"));
		assertTrue(saved, saved.contains("DI0,1;DI1,1;"));

		// Y and Z stay at 5, so the height is zero and scaling to 10 keeps every y at 0.
		Files.write(Paths.get("flat.nc"), Arrays.asList("G1X0Y5A0Z5", "G1X100Y5A100Z5", "G1X0Y5A0Z5"));
		nc.LoadNC("flat.nc");
		nc.ScaleNC(200, 10, 0, 0, 0, 0);
		assertEquals(200000, nc.max - nc.mix);
		for (int t = 0; t < 3; t++) assertEquals(0, nc.circuits.get(0).getY(t));
	}

	/**
	 * Logs each call as its name plus its arguments and answers true for boolean methods, 0 for
	 * int ones and null otherwise, so CanGoOn always lets the job continue.
	 */
	static <T> T record(Class<T> type, final List<String> calls) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, m, args) -> {
			calls.add(m.getName() + (args == null ? "" : Arrays.toString(args)));
			return m.getReturnType() == boolean.class ? Boolean.TRUE : m.getReturnType() == int.class ? 0 : null;
		}));
	}

	@Test
	public void rasterIsSentRowByRowWithPowerByDarkness() {
		AImage img = new AImage();
		img.Initialize(2, 2);
		img.im[0][0] = 0;
		img.im[1][0] = (byte) 255;
		img.im[0][1] = (byte) 127;
		img.im[1][1] = 0;
		// Both job classes must make exactly this sequence of calls for the same 2 by 2 image.
		List<String> expected = Arrays.asList("Write[1,0,0;]", "Write[1,0,100;]", "setRGB[0, 0, 16711680]", "RepaintImage",
				"Write[0,1,0;]", "Write[1,0,0;]", "Write[-1,0,100;]", "setRGB[1, 1, 16711680]", "RepaintImage",
				"Write[-1,0,55;]", "setRGB[0, 1, 16744319]", "RepaintImage", "JobIsFinished");
		for (int k = 0; k < 2; k++) {
			List<String> calls = new ArrayList<String>();
			IArduino ar = record(IArduino.class, calls);
			IPanel panel = record(IPanel.class, calls);
			if (k == 0) {
				Foam f = new Foam();
				f.Initialize(panel, img, ar);
				f.SetContext(10, 100);
				f.MakeJob();
			} else {
				LaserGradation f = new LaserGradation();
				f.Initialize(panel, img, ar);
				f.SetContext(10, 100);
				f.MakeJob();
			}
			// CanGoOn calls are dropped, since how often a job asks them is left out of the
			// expected sequence.
			calls.removeIf(c -> c.equals("CanGoOn"));
			assertEquals(expected, calls);
		}
	}
}
