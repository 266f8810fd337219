/*
 * Swing panel that pops up a modal message saying whether a sketch is right or wrong.
 */
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class PPanel extends JPanel {
	void rightSketch() {
		JOptionPane.showMessageDialog(null,"Right sketch");
	}
	void wrongSketch() {
		JOptionPane.showMessageDialog(null,"Wrong sketch");
	}
}
