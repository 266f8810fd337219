/*
 * Serial-port selection plus a log of controller messages. The constructor fills the combo box
 * from jssc's port list and preselects the port stored under "port". Picking a port saves it to
 * ac.ini, closes the controller if it is not closed, and reconnects through MDI.ArduinoConnect.
 * The controller is given this panel through SetContext and feeds raw text into Process, which
 * splits it into lines shown newest first. The remaining callbacks, apart from SelfProcess, only
 * show a message dialog.
 */
import common.IArduino;
import common.IPanel;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;

import jssc.SerialPortList;

public class ConnectPanel extends PPanel implements IPanel {
	private Ini ini;
	/**
	 * Stays false during construction. Adding the first item and calling setSelectedIndex both
	 * fire the combo listener, which would otherwise rewrite the ini file and reconnect while the
	 * panel is still being built.
	 */
	private boolean is_initialized = false;
	private JList<String> list;
	JScrollPane scrollPane;
	
	/**
	 * Holds the partial line received so far, kept across Process calls until a newline arrives.
	 */
	String s1 = "";
	private IArduino iArduino; 

	/**
	 * Create the panel.
	 */
	public ConnectPanel(final Ini in, final IArduino ar) {
		ini = in;
		iArduino = ar;
		iArduino.SetContext(this);
		setLayout(null);
		
		JLabel lblCom = new JLabel("COM-порт");
		lblCom.setFont(new Font("Tahoma", Font.BOLD, 11));
		lblCom.setBounds(10, 11, 356, 14);
		add(lblCom);
		
		JSeparator separator_2 = new JSeparator();
		separator_2.setBounds(10, 69, 430, 2);
		add(separator_2);
		
		JButton button_1 = new JButton("ОК");
		button_1.setBounds(349, 361, 91, 23);
		add(button_1);
		
		JComboBox comboBox = new JComboBox<String>();
		comboBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if(is_initialized) {
					in.setProperty("port", comboBox.getSelectedItem().toString());
					in.Save("ac.ini");
					if(ar.GetState() != IArduino.STATE.CLOSED) {
						ar.Close();
					}
					MDI.ArduinoConnect();
				}
			}
		});
		comboBox.setBounds(10, 36, 91, 22);
		add(comboBox);
		
		// Remains -1 when the saved port is absent, and setSelectedIndex(-1) then leaves nothing
		// selected.
		int si = -1;
		
		List<String> l = Arrays.asList(SerialPortList.getPortNames());
		
		for(int i = 0; i < l.size(); i++) {
			comboBox.addItem(l.get(i));
			if(l.get(i).equals(in.getProperty("port", "COM1"))) {
				si = i; 	
			}
		}
		
		comboBox.setSelectedIndex(si);
		
		list = new JList<String>(new DefaultListModel<>());
		
		scrollPane = new JScrollPane();
		scrollPane.setViewportView(list);
		

		list.setLayoutOrientation(JList.VERTICAL);
		
		scrollPane.setBounds(10, 102, 430, 230);
		add(scrollPane);
		
		JButton button = new JButton("Очистить");
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				((DefaultListModel<String>)list.getModel()).removeAllElements();
			}
		});
		button.setBounds(10, 361, 91, 23);
		add(button);
		
		JLabel label = new JLabel("Сообщения от контроллера");
		label.setFont(new Font("Tahoma", Font.BOLD, 11));
		label.setBounds(10, 77, 356, 14);
		add(label);
		
		is_initialized = true;
	}
	
	@Override
	public void rightSketch() {
		JOptionPane.showMessageDialog(null, "Right sketch1");
	}

	@Override
	public void wrongSketch() {
		JOptionPane.showMessageDialog(null, "Wrong sketch1");
	}

	@Override
	public void setRGB(int x, int y, int rgb) {
		JOptionPane.showMessageDialog(null, "Right sketch1");
	}

	@Override
	public void RepaintImage() {
		JOptionPane.showMessageDialog(null, "Right sketch1");
	}

	@Override
	public void GoOn() {
		JOptionPane.showMessageDialog(null, "Right sketch1");
	}

	@Override
	public void JobIsFinished() {
		JOptionPane.showMessageDialog(null, "Right sketch1");
	}

	@Override
	public int SelfProcess() {
		return 1;
	}

	@Override
	public void Process(String s) {
		for(int i = 0; i < s.length(); i++) {
			// Each completed line is inserted at index 0, so the newest message is on top.
			// Example: "ok\nre" adds "ok" and keeps "re"; a later "ady\n" adds "ready".
			if(s.charAt(i) == '\n' && s1 != "") {
				((DefaultListModel<String>)list.getModel()).add(0, s1);
				s1 = "";
			}
			else if(s.charAt(i) != '\n') {
				s1 += s.charAt(i);
			}
		}
		// The raw chunk is also echoed unchanged to standard output, newlines included.
		System.out.print(s);
	}
}
