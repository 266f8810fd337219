/*
 * Drives the drawing tab of one shared GoodCut2 window the way a user would. It opens files
 * through the real file chooser, types sizes and leaves the fields, clicks the bridge and undo
 * buttons, and sends mouse events to the picture label. Each test then checks the circuits and
 * bridges in w.plt, the ini properties or the painted pixels. The window is started once, so state
 * carries from test to test, and most tests begin by reopening shapes.plt. The helpers open,
 * bridge and autoLink wrap the sequences the tests repeat.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** The drawing tab ("FoamPanel"): each job through the window's own buttons and handlers. */
public class DrawingTabTest {
	/**
	 * Set once in start and shared by every test, so the drawing, ini and undo history one test
	 * leaves behind carry over until a file is reopened.
	 */
	static GoodCut2 w;
	/**
	 * Absolute because the assertions compare it with the path the program stores under foam_image
	 * once the chooser hands it over.
	 */
	static File shapes = new File("shapes.plt").getAbsoluteFile();

	@BeforeClass
	public static void start() throws Exception {
		// Both sample drawings must sit in the working folder before the window starts, since the
		// tests open them through the chooser.
		TestWindow.drawing("shapes.plt");
		TestWindow.drawing("shapes.nc");
		// ac.ini holds only this connect line, so every other setting starts absent.
		w = TestWindow.start("connect=USB-COM");
	}

	static void open(File f) throws Exception {
		// invokeLater rather than edt, because opening blocks on a modal file chooser until
		// chooseFile approves it from this thread.
		EventQueue.invokeLater(() -> GoodCut2.ai.OpenFile());
		TestWindow.chooseFile(f);
		// An empty task on the event thread finishes only after the events queued before it, so
		// the loaded drawing is in place for the assertions.
		TestWindow.edt(() -> {});
	}

	/** Adds a bridge at p with the mouse, as the "Добавить мостик" button and a click do. */
	static void bridge(Point p) throws Exception {
		// Enters bridge mode; the press and release at the same point then make a click with no
		// drag, which adds one bridge from the origin.
		TestWindow.edt(() -> GoodCut2.ai.AddAnchor());
		TestWindow.mouse(w.lblImage, MouseEvent.MOUSE_MOVED, p.x, p.y);
		TestWindow.mouse(w.lblImage, MouseEvent.MOUSE_PRESSED, p.x, p.y);
		TestWindow.mouse(w.lblImage, MouseEvent.MOUSE_RELEASED, p.x, p.y);
	}

	static void autoLink() throws Exception {
		TestWindow.autoLink(w);
		// Runs after autoLink has waited for two bridges and a nonzero length, so ShowPLT(0, 0)
		// sees the finished path.
		TestWindow.edt(() -> GoodCut2.fp.ShowPLT(0, 0));
	}

	@Test
	public void openShowsTheDrawingItsSizeAndRemembersIt() throws Exception {
		open(shapes);
		// The fields show the size in whole units, while plt holds thousandths, as the next test's
		// 380 to 380000 shows.
		assertEquals("190", w.textField_9.getText());
		assertEquals("100", w.textField_10.getText());
		assertEquals(2, w.plt.circuits.size());
		// The opened path is kept under foam_image, the key the start reads, as GoodCut2Test shows
		// when that file is missing.
		assertEquals(shapes.getPath(), GoodCut2.ini.getProperty("foam_image"));
		assertFalse(TestWindow.pixels(w.lblImage, Color.BLACK).isEmpty());
		// Saving is enabled only once a drawing is loaded; GoodCut2Test checks that it stays
		// disabled when the start finds no drawing.
		assertTrue(GoodCut2.btnNewButton_2.isEnabled());

		// An NC file replaces the PLT drawing entirely: one circuit, 60 by 40.
		open(new File("shapes.nc").getAbsoluteFile());
		assertEquals(1, w.plt.circuits.size());
		assertEquals("60", w.textField_9.getText());
		assertEquals("40", w.textField_10.getText());
	}

	@Test
	public void sizeKeepsProportionsWhileLockedAndOffsetsAndAxesMoveIt() throws Exception {
		open(shapes);
		TestWindow.leave(w.textField_9, "380");
		// With proportions locked, a width of 380 from 190 scales the height too: 100 * 380 / 190
		// = 200.
		assertEquals("200", w.textField_10.getText());
		assertEquals(380000, w.plt.max - w.plt.mix);
		// Toggles the proportion lock off, so the height change to 150 leaves the width at 380.
		TestWindow.edt(() -> w.button.doClick());
		TestWindow.leave(w.textField_10, "150");
		assertEquals("380", w.textField_9.getText());
		assertEquals(150000, w.plt.may - w.plt.miy);
		// Turning the lock back on rescales the height from the width: 380 * 100 / 190 = 200
		// again.
		TestWindow.edt(() -> w.button.doClick());
		assertEquals("200", w.textField_10.getText());

		// An X offset of 10 moves the left edge to 10000 and is saved in the ini; it is reset to 0
		// so later tests start at the origin.
		TestWindow.leave(w.textField_6, "10");
		assertEquals(10000, w.plt.mix);
		assertEquals("10", GoodCut2.ini.getProperty("offest_X"));
		TestWindow.leave(w.textField_6, "0");

		// From the fresh ini the first click writes CS = 1 and the next one writes -1.
		TestWindow.edt(() -> w.button_19.doClick());
		assertEquals("1", GoodCut2.ini.getProperty("CS"));
		TestWindow.edt(() -> w.button_19.doClick());
		assertEquals("-1", GoodCut2.ini.getProperty("CS"));
	}

	@Test
	public void bridgesAreAddedAndDeletedWithTheMouseAndUndone() throws Exception {
		open(shapes);
		List<Point> black = TestWindow.pixels(w.lblImage, Color.BLACK);
		// pixels lists points column by column from the left, so a quarter into the list falls on
		// the left shape and the last point on the rightmost one.
		Point square = black.get(black.size() / 4), triangle = black.get(black.size() - 1);
		assertEquals(0, w.plt.vecs.size());

		bridge(square);
		assertEquals(1, w.plt.vecs.size());
		// A plain click makes a bridge from the origin (F1 = -1) to circuit 0.
		assertEquals(-1, w.plt.vecs.getF1(0));
		assertEquals(0, w.plt.vecs.getF2(0));

		TestWindow.edt(() -> GoodCut2.ai.AddAnchor());
		TestWindow.mouse(w.lblImage, MouseEvent.MOUSE_MOVED, square.x, square.y);
		TestWindow.mouse(w.lblImage, MouseEvent.MOUSE_PRESSED, square.x, square.y);
		// Pressing on one shape and dragging to the other bridges circuits 0 and 1; mouse sets the
		// button-1 mask only on drag events.
		TestWindow.mouse(w.lblImage, MouseEvent.MOUSE_DRAGGED, triangle.x, triangle.y);
		TestWindow.mouse(w.lblImage, MouseEvent.MOUSE_DRAGGED, triangle.x, triangle.y);
		TestWindow.mouse(w.lblImage, MouseEvent.MOUSE_RELEASED, triangle.x, triangle.y);
		assertEquals(2, w.plt.vecs.size());
		assertEquals(0, w.plt.vecs.getF1(1));
		assertEquals(1, w.plt.vecs.getF2(1));

		// button_6 undoes the last bridge and button_5 redoes it.
		TestWindow.edt(() -> w.button_6.doClick());
		assertEquals(1, w.plt.vecs.size());
		TestWindow.edt(() -> w.button_5.doClick());
		assertEquals(2, w.plt.vecs.size());

		// In delete mode a click on the second shape removes the bridge that touches circuit 1,
		// and undo restores it with F2 still 1.
		TestWindow.edt(() -> GoodCut2.ai.DelAnchor());
		TestWindow.mouse(w.lblImage, MouseEvent.MOUSE_MOVED, triangle.x, triangle.y);
		TestWindow.mouse(w.lblImage, MouseEvent.MOUSE_PRESSED, triangle.x, triangle.y);
		TestWindow.mouse(w.lblImage, MouseEvent.MOUSE_RELEASED, triangle.x, triangle.y);
		assertEquals(1, w.plt.vecs.size());
		TestWindow.edt(() -> w.button_6.doClick());
		assertEquals(2, w.plt.vecs.size());
		assertEquals(1, w.plt.vecs.getF2(1));
	}

	@Test
	public void aNewStepAfterGoingBackMoreThanHalfTheHistoryDropsTheStepsGoneBack() throws Exception {
		open(shapes);
		List<Point> black = TestWindow.pixels(w.lblImage, Color.BLACK);
		Point square = black.get(black.size() / 4);
		// Eight bridges, then six undos leave two, which is going back more than half of the eight
		// steps.
		for (int i = 0; i < 8; i++) bridge(square);
		assertEquals(8, w.plt.vecs.size());
		for (int i = 0; i < 6; i++) TestWindow.edt(() -> w.button_6.doClick());
		assertEquals(2, w.plt.vecs.size());
		// This new step drops the six undone ones, so only three undos remain: 3, 2, 1, 0, after
		// which undo is disabled.
		bridge(square);
		for (int i = 2; i >= 0; i--) {
			TestWindow.edt(() -> w.button_6.doClick());
			assertEquals(i, w.plt.vecs.size());
		}
		assertFalse(w.button_6.isEnabled());
	}

	@Test
	public void directionChangeNeedsABridgeFromTheOrigin() throws Exception {
		open(shapes);
		List<Point> black = TestWindow.pixels(w.lblImage, Color.BLACK);
		final Point square = black.get(black.size() / 4);
		// invokeLater because the refusal is a modal message box, which dialog closes from this
		// thread.
		EventQueue.invokeLater(() -> w.button_13.doClick());
		assertEquals("Добавьте хотябы один мостик", TestWindow.dialog());
		autoLink();
		// After auto link, bridge 0 is the one from the origin, so removing it leaves a bridge but
		// none from the origin, and a different refusal follows.
		w.plt.vecs.Remove(0);
		EventQueue.invokeLater(() -> w.button_13.doClick());
		assertEquals("Добавьте мостик из начала координат", TestWindow.dialog());

		autoLink();
		// With both bridges back, the button enters direction mode, state 4.
		TestWindow.edt(() -> w.button_13.doClick());
		assertEquals(4, GoodCut2.fp.state);
		int dir = w.plt.circuits.get(0).getDir();
		TestWindow.mouse(w.lblImage, MouseEvent.MOUSE_MOVED, square.x, square.y);
		// A press on a shape reverses circuit 0's direction in both circuits and scircuits.
		TestWindow.mouse(w.lblImage, MouseEvent.MOUSE_PRESSED, square.x, square.y);
		assertEquals(-dir, w.plt.circuits.get(0).getDir());
		assertEquals(-dir, w.plt.scircuits.get(0).getDir());
		// A second click leaves direction mode, back to state 0.
		TestWindow.edt(() -> w.button_13.doClick());
		assertEquals(0, GoodCut2.fp.state);
	}

	@Test
	public void savedDrawingOpensWithItsBridgesAndDirections() throws Exception {
		open(shapes);
		autoLink();
		// Only scircuits is changed here; after saving and reopening, circuit 1 must come back
		// with direction -1.
		w.plt.scircuits.get(1).setDir(-1);
		File saved = new File("saved.plv").getAbsoluteFile();
		EventQueue.invokeLater(() -> GoodCut2.btnNewButton_2.doClick());
		// A name inside a folder that does not exist makes the save fail, and foam_image keeps the
		// old path.
		TestWindow.chooseFile(new File("missing/saved"));
		assertEquals("Ошибка сохранения файла", TestWindow.dialog());
		assertEquals(shapes.getPath(), GoodCut2.ini.getProperty("foam_image"));
		EventQueue.invokeLater(() -> GoodCut2.btnNewButton_2.doClick());
		// Chosen without an extension; the file checked afterwards is saved.plv.
		TestWindow.chooseFile(new File("saved"));
		assertEquals("Файл сохранен", TestWindow.dialog());
		// Waits for the events queued after the message box, so the ini update is in place.
		TestWindow.edt(() -> {});
		assertEquals(saved.getPath(), GoodCut2.ini.getProperty("foam_image"));

		open(shapes);
		// Reopening the plain drawing shows no bridges, so the bridges seen next can come only
		// from the saved file.
		assertEquals(0, w.plt.vecs.size());
		open(saved);
		assertEquals(2, w.plt.circuits.size());
		assertEquals(2, w.plt.vecs.size());
		assertEquals(-1, w.plt.vecs.getF1(0));
		assertEquals(1, w.plt.vecs.getF2(1));
		assertEquals(-1, w.plt.circuits.get(1).getDir());
		assertEquals("190", w.textField_9.getText());
	}

	@Test
	public void drawingsWithSeveralPairsInAPenCommandAnXOnlyGcodeLineOrNoHeightOpenAndScale() throws Exception {
		// One PD command carries four coordinate pairs; with the PU start point that makes five
		// points in one circuit. Its 4000-unit span shows as 100, that is 40 plotter units per
		// unit.
		Files.write(Paths.get("pairs.plt"), "IN;PU400,400;PD4400,400,4400,4400,400,4400,400,400;PU;".getBytes());
		open(new File("pairs.plt").getAbsoluteFile());
		assertEquals(5, w.plt.scircuits.get(0).size());
		assertEquals("100", w.textField_9.getText());
		assertEquals("100", w.textField_10.getText());

		// The first line gives X and a feed but no Y; the box still spans 0 to 60 by 0 to 40, the
		// last line's X0Y0 included.
		Files.write(Paths.get("xonly.nc"), Arrays.asList("G1X10F200", "G1X60Y10", "G1X60Y40", "G1X10Y40", "G1X10Y10", "G1X0Y0"));
		open(new File("xonly.nc").getAbsoluteFile());
		assertEquals("60", w.textField_9.getText());
		assertEquals("40", w.textField_10.getText());

		// A single line has zero height; with the lock off, setting the height to 10 leaves its
		// points at y 0 while x keeps the 100 width.
		Files.write(Paths.get("line.plt"), "IN;PU400,400;PD4400,400;PU;".getBytes());
		open(new File("line.plt").getAbsoluteFile());
		TestWindow.edt(() -> w.button.doClick());
		TestWindow.leave(w.textField_10, "10");
		assertEquals(0, w.plt.circuits.get(0).getY(1));
		assertEquals(100000, w.plt.circuits.get(0).getX(1));
		// Turns the lock back on for later tests.
		TestWindow.edt(() -> w.button.doClick());
	}

	@Test
	public void sliderDrawsTheCutUpToItsLength() throws Exception {
		open(shapes);
		autoLink();
		TestWindow.edt(() -> GoodCut2.slider.setValue(0));
		// Green pixels at slider 0 are the baseline; at 50 the drawn cut must add more than 50 of
		// them.
		int none = TestWindow.pixels(w.lblImage, Color.GREEN).size();
		TestWindow.edt(() -> GoodCut2.slider.setValue(50));
		assertTrue(TestWindow.pixels(w.lblImage, Color.GREEN).size() > none + 50);
		double len = 0;
		// xi and yi hold the drawn part of the path; their summed segment lengths match the slider
		// value of 50 within 0.01.
		for (int i = 1; i < w.plt.xi.size(); i++)
			len += Math.hypot(w.plt.xi.get(i) - w.plt.xi.get(i - 1), w.plt.yi.get(i) - w.plt.yi.get(i - 1));
		assertEquals(50, len, 0.01);
		// The slider's maximum is the whole path length, truncated to int.
		assertEquals((int) w.plt.len, GoodCut2.slider.getMaximum());
		TestWindow.edt(() -> GoodCut2.slider.setValue(0));
	}

	@Test
	public void cuttingTabShowsTheDrawingAtTheSizeSetOnTheDrawingTab() throws Exception {
		open(shapes);
		TestWindow.leave(w.textField_9, "380");
		autoLink();
		// Switching to tab 1 keeps the 380 by 200 size and both bridges, and draws on the second
		// picture label.
		TestWindow.edt(() -> w.jTabbedPane1.setSelectedIndex(1));
		assertEquals("380", w.textField_9.getText());
		assertEquals("200", w.textField_10.getText());
		assertEquals(380000, w.plt.max - w.plt.mix);
		assertEquals(2, w.plt.vecs.size());
		assertNotEquals(null, w.lblImage1.getIcon());
		assertFalse(TestWindow.pixels(w.lblImage1, Color.BLACK).isEmpty());
		// Leaves the window on tab 4, the tab the start selects when no key is set.
		TestWindow.edt(() -> w.jTabbedPane1.setSelectedIndex(4));
	}
}
