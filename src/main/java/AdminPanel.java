/*
 * Password gate in front of the admin screens. The typed password is compared with the
 * "admin_password" setting from GoodCut2.ini, which falls back to a built-in default when the
 * setting is missing. On a match, the admin menu items are shown and the next panel is chosen from
 * the controller's state. Otherwise the panel pauses briefly and shows an error dialog. The button
 * and the Enter key both run the same check.
 */
import common.IArduino;

import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

public class AdminPanel extends PPanel {
	private JPasswordField passwordField;

	@Override
	public void rightSketch() {
		JOptionPane.showMessageDialog(null, "Right sketch1");
	}

	@Override
	public void wrongSketch() {
		JOptionPane.showMessageDialog(null, "Wrong sketch1");
	}

	/**
	 * Focus is requested through invokeLater, so it runs on the event thread after pending events,
	 * once the panel can hold focus. The constructor calls this too.
	 */
	public void OnActivate() {
		EventQueue.invokeLater(new Runnable() {
	        @Override
	        public void run() {
	        	passwordField.setFocusable(true);
	            passwordField.requestFocus(true);
	        }
	    });
	}

	private void CheckPass() {
		if (GoodCut2.ini.getProperty("admin_password", "123456").equals(String.valueOf(passwordField.getPassword()))) {
			GoodCut2.showAdminMenuItems(true);
			// If the state is neither OPENED nor READY, the admin menu items are enabled but the
			// panel stays as it is.
			if (GoodCut2.ar.GetState() == IArduino.STATE.OPENED) {
				GoodCut2.ShowPanel("FlashPanel");
			} else if (GoodCut2.ar.GetState() == IArduino.STATE.READY) {
				GoodCut2.ShowPanel("SettingsPanel");
			}
		} else {
			try {
				// This runs on the event thread, so the whole window stalls for half a second
				// before the error dialog appears.
				Thread.sleep(500);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			JOptionPane.showMessageDialog(null, "Неверный пароль", "GoodCut2", JOptionPane.INFORMATION_MESSAGE);
		}
	} 
	/**
	 * Create the panel.
	 */
	public AdminPanel() {
		// With the null layout, every component below keeps exactly the position and size given by
		// its setBounds call.
		setLayout(null);

		JLabel lblApparatruscut = new JLabel("Администрирование");
		lblApparatruscut.setFont(new Font("Tahoma", Font.BOLD, 11));
		lblApparatruscut.setBounds(10, 11, 174, 14);
		add(lblApparatruscut);

		JLabel lblNewLabel = new JLabel("Пароль:");
		lblNewLabel.setBounds(10, 70, 46, 14);
		add(lblNewLabel);

		JButton button = new JButton("Продолжить");
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				CheckPass();
			}
		});
		button.setBounds(129, 117, 112, 23);
		add(button);

		passwordField = new JPasswordField();
		passwordField.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					CheckPass();
				}
			}
			
		});
		passwordField.setBounds(53, 66, 188, 23);
		add(passwordField);
		OnActivate();
	}
}
