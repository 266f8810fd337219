import common.IArduino;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

/** Starts GoodCut2 as its main does, in the test working folder, and answers its message boxes. */
public class TestWindow {

	/** Writes ac.ini from the given lines, puts lang/ beside it and starts the program. */
	public static GoodCut2 start(String... iniLines) throws Exception {
		Files.createDirectories(Paths.get("lang"));
		// basedir comes from the build. Without it, the project folder is taken to be two levels
		// up.
		Files.copy(Paths.get(System.getProperty("basedir", "../.."), "lang", "ru_keys.txt"), Paths.get("lang", "ru_keys.txt"), StandardCopyOption.REPLACE_EXISTING);
		// Every given line becomes one line of ac.ini. Anything not given is absent.
		Files.write(Paths.get("ac.ini"), String.join("\n", iniLines).getBytes("ISO-8859-1"));
		GoodCut2.main(new String[0]);
		// main returns before the window is up, and tests call GoodCut2.ai, so the wait lasts
		// until both are there.
		return until(new Callable<GoodCut2>() {
			public GoodCut2 call() {
				for (Frame f : Frame.getFrames())
					if (f instanceof GoodCut2 && f.isShowing() && GoodCut2.ai != null) return (GoodCut2) f;
				return null;
			}
		});
	}

	/** Starts a stand-in from stubs/ and stops it when the tests end. */
	public static Process stub(String script, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList("python3", Paths.get(System.getProperty("basedir"), "stubs", script).toString()));
		cmd.addAll(Arrays.asList(args));
		final Process p = new ProcessBuilder(cmd).inheritIO().start();
		// The process is killed when the JVM exits, even if a test fails.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> p.destroy()));
		return p;
	}

	/** The first component of this type inside c. */
	public static <T> T find(Container c, Class<T> type) {
		for (Component k : c.getComponents()) {
			if (type.isInstance(k)) return type.cast(k);
			// The search is depth-first. A hit in a child container is searched for a second time
			// to return it.
			if (k instanceof Container && find((Container) k, type) != null) return find((Container) k, type);
		}
		return null;
	}

	/** Copies a drawing from src/test/resources into the working folder and returns its absolute path. */
	public static String drawing(String name) throws Exception {
		Files.copy(Paths.get(System.getProperty("basedir"), "src/test/resources", name), Paths.get(name), StandardCopyOption.REPLACE_EXISTING);
		return new File(name).getAbsolutePath();
	}

	/** Builds the cutting path with the drawing tab's button handler and waits for it. */
	public static void autoLink(final GoodCut2 w) throws Exception {
		// Clearing first makes sure the wait below sees the new path and not an older one.
		w.plt.vecs.Clear();
		w.plt.len = 0;
		GoodCut2.ai.AutoLink();
		// The path counts as built once it has two bridges and a positive length.
		until(() -> w.plt.vecs.size() == 2 && w.plt.len > 0);
	}

	/** Waits up to 15 s for a non-null answer. */
	public static <T> T until(Callable<T> c) throws Exception {
		// 150 tries of 100 ms make 15 s. Boolean.FALSE counts as no answer yet.
		for (int i = 0; i < 150; i++) {
			T t = c.call();
			if (t != null && !Boolean.FALSE.equals(t)) return t;
			Thread.sleep(100);
		}
		throw new AssertionError("timed out");
	}

	/** Waits until the condition holds at both ends of half a second (two status reports). */
	public static void steady(Callable<Boolean> c) throws Exception {
		// If the condition no longer holds after half a second, the wait starts again.
		do {
			until(c);
			Thread.sleep(500);
		} while (!c.call());
	}

	/** Waits until the controller waits for commands at 0, 0. */
	public static void idleAtZero() throws Exception {
		steady(() -> GoodCut2.ar.GetState() == IArduino.STATE.READY && "0".equals(GoodCut2.workPositionXValueLabel.getText()) && "0".equals(GoodCut2.workPositionYValueLabel.getText()));
	}

	/** The row whose first cell is this text, or -1. */
	public static int row(JTable table, String first) {
		for (int i = 0; i < table.getRowCount(); i++)
			if (first.equals(table.getValueAt(i, 0))) return i;
		return -1;
	}

	/** Clicks a button that works only while the controller waits for commands. */
	public static void click(final JButton b) throws Exception {
		steady(() -> GoodCut2.ar.GetState() == IArduino.STATE.READY && b.isEnabled());
		edt(() -> b.doClick());
	}

	/** Lines a stand-in logged since the given count. */
	public static List<String> log(File log, int from) throws Exception {
		List<String> l = log.exists() ? Files.readAllLines(log.toPath()) : new ArrayList<String>();
		// A start past the end gives an empty list.
		return l.subList(Math.min(from, l.size()), l.size());
	}

	/** Runs r on the event thread and waits for it. */
	public static void edt(Runnable r) throws Exception {
		// This must not be called from the event thread, which invokeAndWait refuses.
		EventQueue.invokeAndWait(r);
	}

	/** Waits for a message box, closes it and returns its message. */
	public static String dialog() throws Exception {
		return answer(null);
	}

	/** Waits for a message box, answers it with the given option (null: just closes it) and returns its message. */
	public static String answer(final Object option) throws Exception {
		final JOptionPane pane = shown(JOptionPane.class);
		edt(new Runnable() {
			public void run() {
				// The value is set before the box closes, so the caller that showed the box gets
				// this option.
				if (option != null) pane.setValue(option);
				SwingUtilities.getWindowAncestor(pane).dispose();
			}
		});
		// The message can still be read after the box is closed.
		return String.valueOf(pane.getMessage());
	}

	/** Waits for a file dialog and chooses the file in it. */
	public static void chooseFile(final File file) throws Exception {
		final JFileChooser chooser = shown(JFileChooser.class);
		edt(new Runnable() {
			public void run() {
				chooser.setSelectedFile(file);
				chooser.approveSelection();
			}
		});
	}

	/** Waits for a shown dialog that holds a component of this type and returns the component. */
	static <T> T shown(final Class<T> type) throws Exception {
		return until(new Callable<T>() {
			public T call() {
				for (Window w : Window.getWindows())
					if (w instanceof JDialog && w.isShowing() && type.isInstance(((JDialog) w).getContentPane().getComponent(0)))
						return type.cast(((JDialog) w).getContentPane().getComponent(0));
				return null;
			}
		});
	}

	/** Sends a mouse event of the given id to c at x, y. */
	public static void mouse(final Component c, final int id, final int x, final int y) throws Exception {
		edt(new Runnable() {
			public void run() {
				// Only drags carry the button-down mask. Every event is a single click of button
				// 1.
				c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), id == MouseEvent.MOUSE_DRAGGED ? MouseEvent.BUTTON1_DOWN_MASK : 0, x, y, 1, false, MouseEvent.BUTTON1));
			}
		});
	}

	/** Points of the label's picture that have this colour, left to right. */
	public static List<Point> pixels(JLabel label, Color color) {
		BufferedImage img = (BufferedImage) ((ImageIcon) label.getIcon()).getImage();
		List<Point> l = new ArrayList<Point>();
		for (int x = 0; x < img.getWidth(); x++)
			for (int y = 0; y < img.getHeight(); y++)
				if ((img.getRGB(x, y) & 0xFFFFFF) == (color.getRGB() & 0xFFFFFF)) l.add(new Point(x, y));
		return l;
	}

	/** Makes a text field lose focus, as leaving it with the mouse or Tab does. */
	public static void leave(final JTextField field, final String text) throws Exception {
		edt(new Runnable() {
			public void run() {
				field.setText(text);
				// Calling the listeners directly runs the same handlers as a real loss of focus
				// would.
				for (FocusListener l : field.getFocusListeners()) l.focusLost(new FocusEvent(field, FocusEvent.FOCUS_LOST));
			}
		});
	}
}
