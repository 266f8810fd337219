/*
 * Serial terminal panel. The combo box lists port names from jssc; picking one saves it to
 * GoodCut2.ini and calls Close then Open on ar. The text field or Send button writes the typed
 * line, and Properties writes "$$". Process receives incoming chunks, assembles whole lines, and
 * inserts each at the top of the list. The other callbacks only show dialogs.
 */
import common.IPanel;

import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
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
import javax.swing.JTextField;

import jssc.SerialPortList;

public class TerminalPanel extends PPanel implements IPanel {

	private boolean is_initialized = false;
	
	private JList<String> list;
	JScrollPane scrollPane;
	
	/**
	 * s1 buffers the characters of an incomplete incoming line across Process calls.
	 */
	String s1 = "";
	
	private JTextField textField;
	public TerminalPanel() {
		
		// SetContext runs before any widget exists, so this panel is registered with ar from the
		// start.
		GoodCut2.ar.SetContext(this);
		
		setLayout(null);
		
		JLabel lblCom = new JLabel("COM-порт");
		lblCom.setFont(new Font("Tahoma", Font.BOLD, 11));
		lblCom.setBounds(10, 11, 356, 14);
		add(lblCom);
		
		JSeparator separator = new JSeparator();
		separator.setBounds(10, 69, 430, 2);
		add(separator);
		
		JButton okButton = new JButton("ОК");
		okButton.setBounds(349, 361, 91, 23);
		add(okButton);
		
		final JComboBox comboBox = new JComboBox();
		comboBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				// addItem and setSelectedIndex fire action events while the constructor fills the
				// box. is_initialized stays false until the end of the constructor, so those
				// events do not save the port or reopen it.
				if(is_initialized){
					GoodCut2.ini.setProperty("port",
							comboBox.getSelectedItem().toString());
					GoodCut2.ini.Save("ac.ini");
					GoodCut2.ar.Close();
					GoodCut2.ar.Open();
				}
			}
		});
		comboBox.setBounds(10, 36, 91, 22);
		add(comboBox);

		int si = -1;
		// si stays -1 if the saved port (default "COM1") is not listed, and setSelectedIndex(-1)
		// leaves nothing selected. For example, with ports [COM3, COM5] and COM5 saved, si becomes
		// 1.
		List<String> l = Arrays.asList(SerialPortList.getPortNames());
		for(int i=0;i<l.size();i++){
			comboBox.addItem(l.get(i));
			if(l.get(i).equals(GoodCut2.ini.getProperty("port", "COM1"))) si=i;
		}
		comboBox.setSelectedIndex(si);
		
		
		JButton btnNewButton = new JButton("Свойства");
		btnNewButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				GoodCut2.ar.Write("$$");
			}
		});
		btnNewButton.setBounds(10, 361, 91, 23);
		add(btnNewButton);
		
		list = new JList<String>(new DefaultListModel<String>());
		
		scrollPane = new JScrollPane();
		scrollPane.setViewportView(list);
		list.setLayoutOrientation(JList.VERTICAL);
		scrollPane.setBounds(10, 114, 430, 230);
		add(scrollPane);
		
		JButton button = new JButton("Очистить");
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				((DefaultListModel<String>)list.getModel()).removeAllElements();
			}
		});
		button.setBounds(111, 361, 91, 23);
		add(button);
		
		textField = new JTextField();
		textField.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent keyEvent) {
				// Only Enter sends, and empty text is ignored. Clearing the field afterwards makes
				// Enter behave the same as the Send button.
				if(keyEvent.getKeyCode()!=KeyEvent.VK_ENTER)return;
				if(!textField.getText().isEmpty()){
					GoodCut2.ar.Write(textField.getText());
					textField.setText("");
				}
			}
		});
		textField.setBounds(10, 82, 329, 23);
		add(textField);
		textField.setColumns(10);
		
		JButton sendButton = new JButton("Отправить");
		sendButton.addActionListener(new ActionListener() {

			
			public void actionPerformed(ActionEvent arg0) {
				if(!textField.getText().isEmpty()){
					GoodCut2.ar.Write(textField.getText());
					textField.setText("");
				}
			}
		});
		sendButton.setBounds(349, 82, 91, 23);
		add(sendButton);
		
		is_initialized = true;
		

	}

	public void rightSketch() {
		JOptionPane.showMessageDialog(null, "Right sketch1");
	}

	public void wrongSketch() {
		JOptionPane.showMessageDialog(null, "Wrong sketch1");
	}

	/**
	 * Like the neighbouring callbacks, this ignores its arguments and only shows a dialog.
	 */
	public void setRGB(int x, int y, int rgb) {
		JOptionPane.showMessageDialog(null, "Right sketch1");
	}

	public void RepaintImage() {
		JOptionPane.showMessageDialog(null, "Right sketch1");
	}

	public void GoOn() {
		JOptionPane.showMessageDialog(null, "Right sketch1");
	}

	public void JobIsFinished() {
		JOptionPane.showMessageDialog(null, "Right sketch1");
	}
	
	/**
	 * Always returns 1, whatever the state of the panel.
	 */
	public int SelfProcess(){
		return 1;
	}
	
	public void Process(String s) {
		// Given "ok\nerr", "ok" is queued for row 0 and "err" waits in s1 for the next newline.
		// Newlines are never stored, and a newline that arrives with an empty buffer is dropped.
		for(int i=0;i<s.length();i++){
			if(s.charAt(i)=='\n' && s1!=""){
				// The line is copied into a final local because s1 is reset before the queued
				// Runnable runs.
				final String line = s1;
				EventQueue.invokeLater(new Runnable() { // ответы приходят из потока порта: список меняется в потоке Swing
					public void run() {
						((DefaultListModel<String>)list.getModel()).add(0, line);
					}
				});
				// This runs right away, before the queued add has happened.
				list.revalidate();
				s1 = "";
			}
			else {
				s1+=s.charAt(i);
			}
		}
		// Each raw chunk, newlines included, is also echoed to standard output.
		System.out.print(s);
	}
}
