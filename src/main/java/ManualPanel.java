/*
 * Lays out a panel for moving by hand with absolute bounds. At the top, a field set to "1" holds
 * the millimetres moved per key press. Below a separator are X, Y and Z fields set to "0" and Move
 * and Stop buttons. rightSketch shows a dialog.
 */
import java.awt.Font;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class ManualPanel extends PPanel {
	/**
	 * Step in mm per key press, as its label says; the other three fields hold the X, Y and Z
	 * distances.
	 */
	private JTextField textField;
	private JTextField textField_1;
	private JTextField textField_2;
	private JTextField textField_3;

	/**
	 * Create the panel.
	 */
	public ManualPanel() {
		// With a null layout each control keeps its fixed bounds and nothing reflows when the
		// panel is resized.
		setLayout(null);
		
		textField = new JTextField();
		textField.setHorizontalAlignment(SwingConstants.RIGHT);
		textField.setText("1");
		textField.setBounds(10, 25, 70, 20);
		add(textField);
		textField.setColumns(10);
		
		JLabel lblNewLabel = new JLabel(" мм на одно нажатие клавиши");
		lblNewLabel.setBounds(87, 28, 238, 14);
		add(lblNewLabel);
		
		// The separator at y=220 splits the key-step section above it from the axis-move section
		// that starts at y=228.
		JSeparator separator = new JSeparator();
		separator.setBounds(10, 220, 430, 2);
		add(separator);
		
		JLabel label = new JLabel("Перемещение клавишами");
		label.setFont(new Font("Tahoma", Font.BOLD, 11));
		label.setBounds(11, 6, 157, 14);
		add(label);
		
		JLabel label_1 = new JLabel("Перемещение по осям в мм");
		label_1.setFont(new Font("Tahoma", Font.BOLD, 11));
		label_1.setBounds(11, 228, 164, 14);
		add(label_1);
		
		// The X, Y and Z columns start at x 10, 87 and 164 and are each 70 wide, leaving 7 px
		// between fields.
		JLabel lblX = new JLabel("X");
		lblX.setBounds(13, 251, 46, 14);
		add(lblX);
		
		textField_1 = new JTextField();
		textField_1.setText("0");
		textField_1.setBounds(10, 266, 70, 20);
		add(textField_1);
		textField_1.setColumns(10);
		
		JLabel lblY = new JLabel("Y");
		lblY.setBounds(90, 251, 46, 14);
		add(lblY);
		
		textField_2 = new JTextField();
		textField_2.setText("0");
		textField_2.setColumns(10);
		textField_2.setBounds(87, 266, 70, 20);
		add(textField_2);
		
		JLabel lblZ = new JLabel("Z");
		lblZ.setBounds(167, 251, 46, 14);
		add(lblZ);
		
		textField_3 = new JTextField();
		textField_3.setText("0");
		textField_3.setColumns(10);
		textField_3.setBounds(164, 266, 70, 20);
		add(textField_3);
		
		JButton btnNewButton = new JButton("Переместить");
		btnNewButton.setBounds(287, 233, 110, 23);
		add(btnNewButton);
		
		JButton button = new JButton("Стоп");
		button.setBounds(287, 264, 110, 23);
		add(button);
	}

	/**
	 * Overrides the package-private PPanel method; it only shows a dialog.
	 */
	@Override
	void rightSketch() {
		JOptionPane.showMessageDialog(null, "Manual Right sketch");
	}

}
