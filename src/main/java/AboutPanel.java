/*
 * A static "about" panel with a bold title and an HTML label, both placed at fixed pixel
 * positions. The two sketch overrides only show a message dialog.
 */
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingConstants;

public class AboutPanel extends PPanel{
	@Override public void rightSketch(){JOptionPane.showMessageDialog(null,"Right sketch1");}
	@Override public void wrongSketch(){JOptionPane.showMessageDialog(null,"Wrong sketch1");}
	
	public AboutPanel() {
		// With a null layout, the setBounds values are absolute, so resizing the panel does not
		// move or reflow the labels.
		setLayout(null);
		
		JLabel lblApparatruscut = new JLabel("О программе ApparatrusCut");
		lblApparatruscut.setFont(new Font("Tahoma", Font.BOLD, 11));
		lblApparatruscut.setBounds(10, 11, 174, 14);
		add(lblApparatruscut);
		
		// A JLabel renders the anchors as styled text only, and it attaches no click handling to
		// them.
		JLabel lblhttpapparatusru = new JLabel("<html>\r\n\t<p>\r\nСайт: <a href=\"http://vendor.example\">http://vendor.example</a>\r\n\t</p>\r\n\t<p>\r\n<br />\r\nСтраница программы: <a href=\"http://soft.vendor.example\">http://soft.vendor.example</a>\r\n\t</p>\r\n\t<p>\r\n<br />\r\n<br />\r\n<br />\r\ncopyright &copy; 2020 vendor.example\r\n\t</p>\r\n</html>");
		lblhttpapparatusru.setVerticalAlignment(SwingConstants.TOP);
		lblhttpapparatusru.setFont(new Font("Tahoma", Font.PLAIN, 11));
		// The height is fixed at 109 pixels, so any added text beyond that is clipped.
		lblhttpapparatusru.setBounds(10, 36, 450, 109);
		add(lblhttpapparatusru);
	}
	
	
}
