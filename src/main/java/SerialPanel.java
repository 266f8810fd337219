/*
 * Builds a license panel with fixed pixel layout: it shows this machine's serial number in four
 * dashed groups, a field for the key, and a clickable link. The Check button strips dashes from
 * the entry. Eighteen characters are treated as a one-time activation code, which a background
 * thread exchanges through SerialNumber.GetSerialKeyByCode for a 16-character key. Sixteen
 * characters go straight to CheckSerial. On success CheckSerial saves the dashed key to MDI.ini
 * and ac.ini, shows MDI.menuBar and calls MDI.FoamPanelStart. On failure it hides the menu bar.
 * The constructor also starts a thread that echoes standard input.
 */
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Scanner;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

public class SerialPanel extends PPanel {

    private JTextField serialField;
	private JTextField serialKeyField;
	private JTextField txtUrl;
	public SerialPanel() {
		
		// Echoes lines read from standard input
		Thread t  = new Thread(){
			public void run(){
				Scanner scanner = new Scanner(System.in);
				String readString = scanner.nextLine();
				while(readString!=null){
					System.out.println(readString);
					if(readString.isEmpty())System.out.println("Read Enter Key.");
					// hasNextLine blocks until another line or end of input arrives. At end of
					// input readString becomes null, which ends the loop and the thread.
					if(scanner.hasNextLine()){
						readString = scanner.nextLine();
					}
					else
						readString=null;
				}
			}
		};
		t.start();
		
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		setLayout(null);
		
		JLabel label = new JLabel("Серийный номер (вставьте в поле на сайте)");
		label.setFont(new Font("Tahoma", Font.BOLD, 11));
		label.setBounds(11, 6, 273, 14);
		add(label);
		
		JButton btnNewButton = new JButton("Проверить");
		btnNewButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				
				String s = serialKeyField.getText();
				// A dashed key such as "ABCD-EFGH-IJKL-MNOP" is 19 characters and shrinks to 16
				// here, so the length tests below work on bare characters.
				s = s.replace("-", "");
				if(s.length() == 18){
					
					// The code exchange runs off the event thread so the window stays responsive
					// while GetSerialKeyByCode works. Its result is "WRONG", "ISUSED" or the key
					// itself.
					Thread t  = new Thread(){
						public void run(){
							StatusBar.setText("Проверка одноразового кода активации");
							// The field is read again here instead of reusing the outer s, so an
							// edit made after the click is what gets sent.
							String s = serialKeyField.getText();
							s = s.replace("-", "");
							s = SerialNumber.GetSerialKeyByCode(s);
							if("WRONG".equals(s)){
								JOptionPane.showMessageDialog(null, "Вы ввели некорректный одноразовый код активации");
							} else if("ISUSED".equals(s)){
								JOptionPane.showMessageDialog(null, "Введенный одноразовый код активации уже использован");
							}
							else if(s.length()==16){
								// The key is shown in dashed groups, so "ABCDEFGHIJKLMNOP" becomes
								// "ABCD-EFGH-IJKL-MNOP". CheckSerial still gets the undashed 16
								// characters.
								serialKeyField.setText(		s.substring(0, 4) + 
															'-' + 
															s.substring(4,8) + 
															'-' + 
															s.substring(8,12) + 
															'-' + 
															s.substring(12,16));
								CheckSerial(s);
							} else JOptionPane.showMessageDialog(null, "Ошибка получения ключа");
						}
					};
					t.start();
					
				}
				else if(s.length() == 16){
					
					// A plain 16-character key is checked directly on the event thread, with no
					// code exchange.
					CheckSerial(s);
					
				}
				else {
					JOptionPane.showMessageDialog(null, "Вы ввели некорректный серийный ключ / одноразовый код активации");
				}
				
			}

			
		});
		btnNewButton.setBounds(288, 206, 110, 23);
		add(btnNewButton);
		
		
		serialField = new JTextField();
		serialField.setEditable(false);
		serialField.setBounds(11, 31, 258, 20);
		
		
		// GetSerialNumber must return at least 16 characters, or substring throws
		// StringIndexOutOfBoundsException. Characters past the sixteenth are not shown.
		String s = SerialNumber.GetSerialNumber();
		serialField.setText(s.substring(0, 4) + '-' + s
				.substring(4,8) + '-' + s
				.substring(8,12) + '-' + s
				.substring(12,16) );
		
		
		add(serialField);
		serialField.setColumns(10);
		
		serialKeyField = new JTextField();
		serialKeyField.setColumns(10);
		serialKeyField.setBounds(11, 136, 258, 20);
		// The field is prefilled with the key saved by CheckSerial in dashed form, or left empty
		// if none is saved.
		serialKeyField.setText(MDI.ini.getProperty("serial", ""));
		add(serialKeyField);
		
		JLabel lblNewLabel_1 = new JLabel("Серийный ключ");
		lblNewLabel_1.setFont(new Font("Tahoma", Font.BOLD, 11));
		lblNewLabel_1.setBounds(11, 111, 273, 14);
		add(lblNewLabel_1);
		
		JLabel lblNewLabel = new JLabel("Серийный ключ можно получить перейдя по ссылке");
		lblNewLabel.setBounds(11, 62, 273, 14);
		add(lblNewLabel);
		
		txtUrl = new JTextField();
		txtUrl.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				try {
					// A malformed URI is only printed. A browser failure also tells the user to
					// copy the address by hand.
					Desktop.getDesktop().browse(new URI(txtUrl.getText()));
				} catch (IOException e1) {
					JOptionPane.showMessageDialog(null, "Не получается открыть ссылку в браузере по умолчанию. \nСкопируйте адрес в буфер и откройте самостоятельно.", "GoodCut2", JOptionPane.INFORMATION_MESSAGE);
					e1.printStackTrace();
				} catch (URISyntaxException e1) {
					e1.printStackTrace();
				}
			}
		});
		txtUrl.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		txtUrl.setEditable(false);
		txtUrl.setFont(new Font("Tahoma", Font.PLAIN, 11));
		txtUrl.setForeground(Color.BLUE);
		txtUrl.setText("http://soft.example");
		txtUrl.setBorder(null);
		txtUrl.setBackground(SystemColor.inactiveCaptionBorder);
		txtUrl.setBounds(11, 80, 148, 20);
		add(txtUrl);
		txtUrl.setColumns(10);

	}

	@Override
	void rightSketch() {
		JOptionPane.showMessageDialog(null, "Manual Right sketch");
	}
	
	/**
	 * s must hold at least 16 characters. Only the first 16 are checked for display and storage.
	 */
	private void CheckSerial(String s){
		
		if(SerialNumber.CheckSerial(s)){
			// The key is stored dashed, so reloading it into serialKeyField shows the same layout,
			// and the Check button strips the dashes again.
			MDI.ini.setProperty("serial", 	
					s.substring(0, 4) + '-' + s
					.substring(4,8) + '-' + s
					.substring(8,12) + '-' + s
					.substring(12,16));
			MDI.ini.Save("ac.ini");
			JOptionPane.showMessageDialog(null, "Правильный ключ");
			// On success the menu bar and the next panel appear; a wrong key hides the menu bar
			// again.
			MDI.menuBar.setVisible(true);
			MDI.FoamPanelStart();
		}
		else {
			MDI.menuBar.setVisible(false);
			JOptionPane.showMessageDialog(null, "Вы ввели некорректный ключ");	
		}
		
	}
}
