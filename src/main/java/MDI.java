/*
 * Main window and launcher. main first decides from the name of its own launched file whether to
 * copy itself into place and restart, or to delete leftover files and build the window. The window
 * has a status bar, a connection toolbar, a menu bar and one content panel in the centre.
 * ShowPanel swaps that centre panel through a queue, and SetContext on the shared controller
 * object is pointed at some of the panels it shows. All state is held in static fields, so the
 * static helpers can be reached from anywhere once initialize has run; a valid stored serial key
 * unlocks the full UI, and otherwise only the serial-key panel is shown.
 */
import common.IArduino;
import common.IPanel;
import common.MPoint;
import common.Trig;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.stream.Collectors;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.LineBorder;

import jssc.SerialPortList;

/**
 * One instance is built per run, from main. Its constructor fills the static fields that every
 * static method here reads, so none of those methods may run before it.
 */
public class MDI {
        private String ver;
	/**
	 * The panel that is in the frame's centre now. ShowPanel removes it before it processes a
	 * request and adds the chosen one back afterwards.
	 */
	public static PPanel pCurrent = null;
	/**
	 * Only read here. FoamPanelStart treats null as the first start, and ShowPanel hands it to
	 * SetContext and makes it current.
	 */
	public static PPanel pFoam = null;
	public static PPanel pConnect = null;
	/**
	 * Each panel field from here to pAdmin, except pUpdate, is created on its first ShowPanel
	 * request and then reused, so a panel keeps its state between visits.
	 */
	public static PPanel pFlash = null;
	public static PPanel pTerminal = null;
	public static PPanel pSettings = null;
	public static PPanel pKeys = null;
	public static PPanel pSerial = null;
	public static PPanel pUpdate = null;
	public static PPanel pAbout = null;
	public static PPanel pAdmin = null;
	/**
	 * Created and loaded from ac.ini near the end of initialize. The window-close handler, the
	 * connect button and ReloadComPorts read and save it.
	 */
	public static Ini ini;
	/**
	 * A single shared instance. ShowPanel points its context at the panel being shown, and
	 * ArduinoConnect opens it on a worker thread.
	 */
	public static IArduino ar = new Arduino();
	/**
	 * Set while ShowPanel is running, so a nested call only queues its request and the outer call
	 * handles it.
	 */
	private static boolean loading_panel = false;
	/**
	 * Pending panel names, handled first in, first out by ShowPanel.
	 */
	private static Queue<String> query_panels = new LinkedList<String>();
        public static JMenuBar menuBar;
	/**
	 * Static so the static helpers and listeners can reach the one frame built by initialize.
	 */
	private static JFrame frmGoodCut2Ver;	
        /**
         * menuItem_13 and menu_6 are visible only in admin mode. menuItem_19's text records which
         * mode is active; see showAdminMenuItems.
         */
        private static JMenuItem menuItem_13;
	private static JMenuItem menuItem_19;
	private static JMenu menu_6;
	/**
	 * Toolbar row at the top. ShowPanel hides it for the serial, about and update panels.
	 */
	private static JPanel connectPanel;
	/**
	 * label, button and btnNewButton_2 are made visible only while the foam panel is the current
	 * one.
	 */
	public static JLabel label;
	public static JButton button;
	public static JButton btnNewButton;
	public static JButton btnNewButton_1;	
	public static JButton btnNewButton_2;
	public static JComboBox comboBox;
	
	
	// periodically moves the mouse to its current position
	TimerTask task = new TimerTask()
	{
	    // Runs on the timer thread every three minutes, as scheduled in the constructor. It moves
	    // the pointer to the place it already is, creating a new Robot on each run; an
	    // AWTException from Robot is printed, and the timer keeps running.
	    public void run() 
	    {
			try {
				Point mouseLoc = MouseInfo.getPointerInfo().getLocation();
			    Robot rob = new Robot();
			    rob.mouseMove(mouseLoc.x, mouseLoc.y);
			} catch (AWTException e) {
				e.printStackTrace();
			}
	    }
	};
	/**
	 * This Timer runs a non-daemon thread. The frame's EXIT_ON_CLOSE and the explicit System.exit
	 * calls end it together with the JVM.
	 */
	Timer timer = new Timer("Timer1");
	
	/**
	 * true makes menuItem_13 and menu_6 visible and changes menuItem_19's text away from the plain
	 * admin label. The menuItem_19 listener compares that exact text, so its next click calls this
	 * method with false instead of opening the admin panel.
	 */
	public static void showAdminMenuItems(boolean f)
	{
		if( f )
		{
			menuItem_19.setText("Выйти из администрировани");
			menuItem_13.setVisible(true);
			menu_6.setVisible(true);
		} else {
			menuItem_19.setText("Администрирование");
			menuItem_13.setVisible(false);
			menu_6.setVisible(false);
		}
	}
	/**
	 * Loads ver.txt from the classpath through the system class loader and joins all of its lines
	 * with no separator; a file with lines "1.2" and "3" gives "1.23". It returns "" when the
	 * resource is missing or when closing the reader fails.
	 */
	public String getVer()
	{
		String text="";
		String resourceFile = "ver.txt";
		InputStream resourceStream = ClassLoader.getSystemClassLoader().getResourceAsStream(resourceFile);

		if (resourceStream != null) 
		{
		  try (BufferedReader resReader = new BufferedReader(new InputStreamReader(resourceStream))) {
			  text += resReader.lines().collect(Collectors.joining());
		  } catch (IOException e) {
			  e.printStackTrace();
		  }
		}		
		return text;
	}	
	/**
	 * FileOutputStream creates the destination file or truncates an existing one, and Files.copy
	 * then streams the source into it. The stream is closed even on failure, and every IOException
	 * reaches the caller.
	 */
	public static void copy(String sourcePath, String destinationPath) throws IOException 
	{
		try (FileOutputStream fos = new FileOutputStream(destinationPath)) {
			Files.copy(Paths.get(sourcePath), fos);
		}
	}	
	/**
	 * Deletes files in the working directory that start with the fixed base name and end in .jar
	 * or .exe, keeping the exact base-name .jar and .exe. It also deletes Updater.exe,
	 * GoodCut2.new and update.bat. A failed delete is printed, and the scan moves on to the next
	 * name.
	 */
	public static void removeOldVersions()
	{
			
		String list[] = new File(".").list();

	    for(int i = 0; i < list.length; i++)
	    {
	        String fl = list[i];
	       
	        // The length test comes first so that substring(0, n) cannot throw. It also guarantees
	        // at least 9 characters, so the 4-character extension substring is always valid. A
	        // name like the base name plus "_1.jar" matches and is deleted.
	        if( fl.length() > "GoodCut2".length() && fl.substring(0, "GoodCut2".length()).equals("GoodCut2") && fl.substring(fl.length()-4, fl.length()).equals(".jar") )
	        {
	        	if( !fl.equals("GoodCut2.jar") )
	        	{
		        	try {
						Files.delete(Paths.get(fl));
					} catch (IOException e) {
						e.printStackTrace();
					} 
	        	}
	        	
	        } else if( fl.length() > "GoodCut2".length() && fl.substring(0, "GoodCut2".length()).equals("GoodCut2") && fl.substring(fl.length()-4, fl.length()).equals(".exe") )
	        {
	        	if( !fl.equals("GoodCut2.exe") )
	        	{
		        	try {
		        		Files.delete(Paths.get(fl));
					} catch (IOException e) {
						e.printStackTrace();
					}
	        	}	        	
	        } else if( fl.equals("Updater.exe") || fl.equals("GoodCut2.new") || fl.equals("update.bat")  )
	        {
	        	try {
	        		Files.delete(Paths.get(fl));
				} catch (IOException e) {
					e.printStackTrace();
				} 
	        }
	    }			
	}
	/**
	 * Adds the request to the queue and, unless a call is already running, handles every queued
	 * name in order. Each name may change pCurrent, and the last matching name decides what is
	 * shown. "UpdatePanel" leaves pCurrent as it was, so that panel is added back. Names that
	 * match no branch also leave pCurrent unchanged.
	 */
	public static void ShowPanel(String pn)
	{
		query_panels.add(pn);
		
		if( loading_panel ) return;
		
		String p = "";
		loading_panel = true;
		
		// Removed once before the loop, so the centre of the BorderLayout holds at most one panel.
		if( pCurrent != null) frmGoodCut2Ver.remove(pCurrent);
		while( query_panels.size() > 0 )
		{
			p = query_panels.poll();
			// The file buttons are hidden for every request, and only the FoamPanel branch shows
			// them again.
			label.setVisible(false);
				button.setVisible(false);
				btnNewButton_2.setVisible(false);
			if( p.equals("FoamPanel"))
			{
				ar.SetContext( (IPanel) pFoam);
				
				label.setVisible(true);
				button.setVisible(true);
				btnNewButton_2.setVisible(true);
				pCurrent = pFoam;
			} else if( p.equals("UpdatePanel"))
			{				
			} else if( p.equals("SerialPanel"))
			{
				if( pSerial == null ) pSerial = new SerialPanel();
				pCurrent = pSerial;
			} else if( p.equals("SettingsPanel"))
			{
				if( pSettings == null ) pSettings = new SettingsPanel();
				ar.SetContext( (IPanel) pSettings);
				pCurrent = pSettings;
			} else if( p.equals("KeysPanel"))
			{
				if( pKeys == null ) pKeys = new KeysPanel();
				ar.SetContext( (IPanel) pKeys);
				pCurrent = pKeys;
			} else if( p.equals("TerminalPanel"))
			{
				if( pTerminal == null ) pTerminal = new TerminalPanel();
				ar.SetContext( (IPanel) pTerminal);
				pCurrent = pTerminal;
			} else if( p.equals("FlashPanel"))
			{
				if( pFlash == null ) pFlash = new FlashPanel();
				ar.SetContext( (IPanel) pFlash);
				pCurrent = pFlash;
			} else if( p.equals("AboutPanel"))
			{
				if( pAbout == null ) pAbout = new AboutPanel();
				pCurrent = pAbout;
			} else if( p.equals("AdminPanel"))
			{
				if( pAdmin == null ) pAdmin = new AdminPanel();
				( (AdminPanel) pAdmin).OnActivate();
				pCurrent = pAdmin;
			}
		}
		
		// Uses the last name taken from the queue. The queue always held at least the name added
		// above, so p is never left as "". For example, "AboutPanel" hides the toolbar and
		// "SettingsPanel" shows it.
		connectPanel.setVisible( !( p.equals("SerialPanel") || p.equals("AboutPanel") || p.equals("UpdatePanel") ) );
		
		if( pCurrent != null)
		{
			// add without a constraint puts the panel in BorderLayout.CENTER. revalidate and
			// repaint are needed because the frame may already be visible.
			frmGoodCut2Ver.getContentPane().add(pCurrent);
			pCurrent.revalidate();
			pCurrent.repaint();
		}
		loading_panel = false;
	}
	/**
	 * Refills the port list from jssc and preselects the port saved in ini, or "COM1" if none is
	 * saved. With ports COM3 and COM5 and a saved COM5, si becomes 1. If the saved port is absent,
	 * si stays -1 and setSelectedIndex(-1) leaves nothing selected. The combo box is hidden when
	 * the list is empty.
	 */
	public static void ReloadComPorts()
	{
		comboBox.removeAllItems();
		int si = -1;
		List<String> l = Arrays.asList(SerialPortList.getPortNames());				
		for(int i = 0;i < l.size();i++)
		{
			comboBox.addItem( l.get(i));
			if( l.get(i).equals(ini.getProperty("port", "COM1")) ) si = i;
		}                         
		comboBox.setSelectedIndex(si);				
		comboBox.setVisible(comboBox.getItemCount() > 0);	
		if( comboBox.getItemCount() == 0 ) StatusBar.setText("COM-порты не обнаружены. Подключите контроллер.");
		else StatusBar.setText("Выберите COM-порт");
	}
	/**
	 * Calls Open on a new thread and returns at once, before the open completes, so the caller is
	 * not held up by it.
	 */
	public static void ArduinoConnect()
	{
		Thread t1 = new Thread() {
		    public void run() {
		    	ar.Open();
		    }
		  };
		 t1.start();
	}
	/**
	 * While pFoam is null, it starts the update check on a worker thread, shows the foam panel and
	 * queues the connection attempt. Otherwise it only shows the panel.
	 */
	public static void FoamPanelStart()
	{
		if( pFoam == null )
		{
			Thread t = new Thread() {
			    public void run() {
					StatusBar.setText("Проверка обновлений программы");
			    	VersionUtility.init();
			    	// An empty cver after init is reported as a failed connection to the update
			    	// service. CheckVersion decides between clearing the message and recommending
			    	// the update panel.
			    	if ( VersionUtility.cver.equals("") )			    		
			    	{
			    		StatusBar.setText(" Ошибка подключения к центру обновлений. Проверьте настройки выхода в Интернет");
			    	} else if ( VersionUtility.CheckVersion( VersionUtility.ver ) )
			    	{
			    		StatusBar.setText("");
					}
			    	else
			    	{
					StatusBar.setText("Рекомендуется обновление программы");
			    		EventQueue.invokeLater(new Runnable() { // панели меняются в потоке Swing
			    			public void run() {
			    				MDI.ShowPanel("UpdatePanel");
			    			}
			    		});
			    	}
			    }
			  };
			t.start();			
			
			// Runs on the calling thread, which is the Swing event thread when reached from
			// initialize.
			ShowPanel("FoamPanel");
			// invokeLater delays the connection until the current event has finished. When started
			// from main, that event includes frmGoodCut2Ver.setVisible(true).
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					ArduinoConnect();
				}
			});
		} else
		{
			ShowPanel("FoamPanel");
		}
	}
	/**
	 * Any look-and-feel failure is ignored, so the default look and feel stays. Everything else
	 * runs on the Swing event thread.
	 */
	public static void main(String[] args) 
	{																								   
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (UnsupportedLookAndFeelException | ClassNotFoundException | InstantiationException | IllegalAccessException e1) {
        }	
		
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					// getName keeps only the text after the last path separator, which is enough
					// to tell the launched file apart when the app starts from a single jar or
					// exe.
					String app = System.getProperty("java.class.path");
					String fl = new File(app).getName();
					// getPath of "." is ".", so the paths below resolve against the working
					// directory.
					String pt = new File(".").getPath();
					
					// Copies the new file over the main exe before launching it, so the started
					// process is the new version. This process then exits.
					if( fl.equals("Updater.exe") )
					{
						MDI.copy(pt+"\\GoodCut2.new", pt+"\\GoodCut2.exe");
						Runtime runTime = Runtime.getRuntime();
						runTime.exec("cmd /c \"" + pt + "\\GoodCut2.exe\"");
						System.exit(0);
					} else if( fl.length() > "GoodCut2".length() && fl.substring(0, "GoodCut2".length()).equals("GoodCut2") && fl.substring(fl.length()-4, fl.length()).equals(".jar") ) // -- это jar версия: переименованный jar копируем в GoodCut2.jar и перезапускаем
					{
						// A renamed jar copies itself to the canonical jar name, starts that copy
						// and exits. The copy then takes the else branch below, and
						// removeOldVersions deletes the renamed jar.
						if( !fl.equals("GoodCut2.jar")  )
						{
							MDI.copy(app, pt+"\\GoodCut2.jar");
							Runtime runTime = Runtime.getRuntime();
							runTime.exec("java -jar "+pt+"\\GoodCut2.jar");
							System.exit(0);
						}
						else
						{
							//remove files
							MDI.removeOldVersions();
							
							new MDI();
							frmGoodCut2Ver.setVisible(true);
						}												
					} else if( fl.length() > "GoodCut2".length() && fl.substring(0, "GoodCut2".length()).equals("GoodCut2") && fl.substring(fl.length()-4, fl.length()).equals(".exe") ) // -- это exe версия запускем обновитель
					{
						// A renamed exe writes a two-line batch file that copies it over the
						// canonical exe and then runs it. try-with-resources closes the file
						// before exec starts the batch, and this process exits immediately
						// afterwards.
						if( !fl.equals("GoodCut2.exe")  )
						{
							try (BufferedWriter fileOut = new BufferedWriter(new FileWriter ("update.bat"))) {
								fileOut.write("copy "+fl+" GoodCut2.exe"+"\n");
								fileOut.write("GoodCut2.exe"+"\n");
							}
							
							Runtime runTime = Runtime.getRuntime();
							runTime.exec(pt+"\\update.bat");
							System.exit(0);
						}
						else
						{
							//remove files
							MDI.removeOldVersions();
							
							new MDI();
							frmGoodCut2Ver.setVisible(true);
						}						
					} else
					{
						//remove files
						MDI.removeOldVersions();
						
						new MDI();
						frmGoodCut2Ver.setVisible(true);
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
	}	
	/**
	 * The task first runs after 1000*60*3 = 180000 ms and then every 180000 ms.
	 */
	public MDI() 
	{
		initialize();
		
		timer.schedule(task, 1000*60*3, 1000*60*3);
	}
	private void initialize() 
	{
	    // Read before the title is set below. It is also stored in VersionUtility.ver, which
	    // FoamPanelStart passes to CheckVersion.
	    ver = getVer();
	    VersionUtility.ver = ver;
	    
		frmGoodCut2Ver = new JFrame();
		ImageIcon icon = new ImageIcon(this.getClass().getResource("images/logotip_32x32.png"));
		frmGoodCut2Ver.setIconImage(icon.getImage());			
		frmGoodCut2Ver.addWindowListener(new WindowAdapter() {
			
			// When the window is maximized, only the state flag is saved, so the last normal
			// bounds stored in ac.ini are kept. Otherwise the bounds are saved only when the
			// window is wider than 600 and taller than 400, and a smaller window leaves the old
			// values untouched.
			public void windowClosing(WindowEvent e) 
			{	
				int state = frmGoodCut2Ver.getExtendedState();
				// A bit test, because the extended state can combine several flags.
				if( (state & java.awt.Frame.MAXIMIZED_BOTH) != 0 )
				{
					ini.setProperty("mdi_state", "1");
					ini.Save("ac.ini");
				} else
				{										
					if( frmGoodCut2Ver.getSize().width > 600 && frmGoodCut2Ver.getSize().height > 400 )
					{
						ini.setProperty("mdi_state", "0");
						ini.setProperty("mdi_left", Integer.toString(frmGoodCut2Ver.getLocation().x) );
						ini.setProperty("mdi_top", Integer.toString(frmGoodCut2Ver.getLocation().y) );
						ini.setProperty("mdi_width", Integer.toString(frmGoodCut2Ver.getSize().width ) );
						ini.setProperty("mdi_height", Integer.toString(frmGoodCut2Ver.getSize().height) );
						ini.Save("ac.ini");						
					}
				}
			}
		});
		
		frmGoodCut2Ver.setTitle("GoodCut2     ver. "+VersionUtility.ver);
		
		// These default bounds are replaced further down only when the serial key is valid.
		frmGoodCut2Ver.setBounds(100, 100, 855, 450);
		frmGoodCut2Ver.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frmGoodCut2Ver.getContentPane().setLayout(null);		
		frmGoodCut2Ver.getContentPane().setLayout(new BorderLayout());
		
		JPanel statusPanel = new JPanel();
		statusPanel.setBorder(new LineBorder(Color.GRAY));
		frmGoodCut2Ver.getContentPane().add(statusPanel, BorderLayout.SOUTH);

		// BorderLayout uses only the preferred height for SOUTH and stretches the width, so the 16
		// is what matters here. The same holds for the 43 used for NORTH below.
		statusPanel.setPreferredSize(new Dimension(frmGoodCut2Ver.getWidth(), 16));
		statusPanel.setLayout(new BoxLayout(statusPanel, BoxLayout.X_AXIS));
		JLabel statusLabel = new JLabel(" ");
		statusLabel.setHorizontalAlignment(SwingConstants.LEFT);
		statusPanel.add(statusLabel);
		
		// Set up here, before the StatusBar.setText calls reached from the end of initialize and
		// from FoamPanelStart.
		StatusBar.init(statusLabel);
		
		connectPanel = new JPanel();
		connectPanel.setBorder(new LineBorder(Color.GRAY));
		frmGoodCut2Ver.getContentPane().add(connectPanel, BorderLayout.NORTH);
		connectPanel.setPreferredSize(new Dimension(frmGoodCut2Ver.getWidth(), 43));
		connectPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 5));
		
		label = new JLabel("");		
		// 1 pixel wide and 14 high, so it takes almost no room in the FlowLayout row.
		label.setPreferredSize(new Dimension(1, 14));		
		connectPanel.add(label);	
					
		button = new JButton("");
		button.setFocusable(false);
		// The border is painted only while the pointer is over the button. The other three toolbar
		// buttons repeat this pattern.
		button.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent arg0) {
				button.setBorderPainted(true);
			}
			
			@Override
			public void mouseExited(MouseEvent e) {
				button.setBorderPainted(false);
			}
		});
		button.setBorderPainted(false);		
		connectPanel.add(button);
                button.setMargin(new Insets(2, 4, 2, 2));
		button.setIcon(new ImageIcon(FoamPanel.class.getResource("/images/open.png")));
		button.setToolTipText("Открыть файл");
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
	    	    
			}
		});
		
		btnNewButton_2 = new JButton("");
		btnNewButton_2.setFocusable(false);
		btnNewButton_2.addMouseListener(new MouseAdapter() {				
			@Override
			public void mouseEntered(MouseEvent arg0) {
				btnNewButton_2.setBorderPainted(true);
			}
			
			@Override
			public void mouseExited(MouseEvent e) {
				btnNewButton_2.setBorderPainted(false);
			}
		});
		btnNewButton_2.setBorderPainted(false);
		// Starts disabled, and nothing in this class enables it.
		btnNewButton_2.setEnabled(false);
		btnNewButton_2.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
			}
		});
		connectPanel.add(btnNewButton_2);
		btnNewButton_2.setIcon(new ImageIcon(FoamPanel.class.getResource("/images/save.png")));
		btnNewButton_2.setToolTipText("Сохранить проект");
		btnNewButton_2.setMargin(new Insets(2, 4, 2, 4));

		JLabel lblNewLabel = new JLabel("");				
		lblNewLabel.setPreferredSize(new Dimension(1, 14));
		
		btnNewButton = new JButton("");
		btnNewButton.setFocusable(false);
		btnNewButton.addMouseListener(new MouseAdapter() {				
			@Override
			public void mouseEntered(MouseEvent arg0) {
				btnNewButton.setBorderPainted(true);
			}
			
			@Override
			public void mouseExited(MouseEvent e) {
				btnNewButton.setBorderPainted(false);
			}
		});
		btnNewButton.setBorderPainted(false);		
		btnNewButton.setToolTipText("Подключиться");		
		// Toggles the connection. If the state is anything other than CLOSED, it closes, reloads
		// the ports and shows the disconnected icon. Otherwise it saves the selected port as
		// "port", which ReloadComPorts preselects later, hides the picker and connects in the
		// background. With no port selected it does nothing.
		btnNewButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if( ar.GetState() != IArduino.STATE.CLOSED )
				{
					ar.Close();
					ReloadComPorts();
					btnNewButton.setIcon(new ImageIcon(FoamPanel.class.getResource("/images/disconnect24.png")));
				} else
				{					
					if( comboBox.getSelectedItem() != null )
					{
						ini.setProperty("port", comboBox.getSelectedItem().toString() );
						ini.Save("ac.ini");
						btnNewButton_1.setVisible(false);
						comboBox.setVisible(false);
						
						ArduinoConnect();						
					}					
				}			
			}
		});
                connectPanel.add(lblNewLabel);
		btnNewButton.setMargin(new Insets(2, 2, 2, 2));
		btnNewButton.setIcon(new ImageIcon(FoamPanel.class.getResource("/images/disconnect24.png")));		
				
		connectPanel.add(btnNewButton);
		
		btnNewButton_1 = new JButton("");
		btnNewButton_1.setFocusable(false);
		btnNewButton_1.addMouseListener(new MouseAdapter() {				
			@Override
			public void mouseEntered(MouseEvent arg0) {
				btnNewButton_1.setBorderPainted(true);
			}
			
			@Override
			public void mouseExited(MouseEvent e) {
				btnNewButton_1.setBorderPainted(false);
			}
		});
		btnNewButton_1.setBorderPainted(false);		
		btnNewButton_1.setToolTipText("Обновить порты");
		// Starts hidden along with the combo box. ReloadComPorts shows the combo box when at least
		// one port exists.
		btnNewButton_1.setVisible(false);
		btnNewButton_1.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				ReloadComPorts();
			}
		});
		btnNewButton_1.setIcon(new ImageIcon(MDI.class.getResource("/images/refresh24.png")));
		btnNewButton_1.setMargin(new Insets(2, 2, 2, 2));
		connectPanel.add(btnNewButton_1);
		
		comboBox = new JComboBox();		
		comboBox.setVisible(false);
		comboBox.setSelectedIndex(-1);                
		connectPanel.add(comboBox);
		
		
		
		menuBar = new JMenuBar();		
		menuBar.setAlignmentX(Component.LEFT_ALIGNMENT);
		
		frmGoodCut2Ver.setJMenuBar(menuBar);
		
		JMenu mnNewMenu = new JMenu("Файл");
		menuBar.add(mnNewMenu);
		
		JMenuItem menuItem_3 = new JMenuItem("Открыть файл");
		menuItem_3.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				ShowPanel("FoamPanel");
			}
		});
		mnNewMenu.add(menuItem_3);
		
		JMenuItem menuItem_4 = new JMenuItem("Выход");
		menuItem_4.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				System.exit(0);
			}
		});
		mnNewMenu.add(menuItem_4);
		
		JMenu menu_7 = new JMenu("Резка");
		// This menu has no items, so clicking it acts as a direct switch to the foam panel. menu_6
		// below works the same way for the firmware panel.
		menu_7.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				ShowPanel("FoamPanel");
			}
		});
		menuBar.add(menu_7);
		
		JMenu menu2 = new JMenu("Станок");		
		menuBar.add(menu2);
		
		JMenu menu_1 = new JMenu("Действия");
		menu2.add(menu_1);
		
		JMenuItem menuItem_5 = new JMenuItem("Домой");
		menu_1.add(menuItem_5);
		
		JMenuItem mntmNewMenuItem = new JMenuItem("Вернуть на ноль");
		menu_1.add(mntmNewMenuItem);
		
		JMenuItem mntmXy = new JMenuItem("Обнулить координаты XY");
		menu_1.add(mntmXy);
		
		JMenuItem mntmX = new JMenuItem("Обнулить координаты X");
		menu_1.add(mntmX);
		
		JMenuItem mntmNewMenuItem_1 = new JMenuItem("Обнулить координаты Y");
		menu_1.add(mntmNewMenuItem_1);
		
		JMenuItem mntmNewMenuItem_2 = new JMenuItem("Сбросить контроллер");
		menu_1.add(mntmNewMenuItem_2);
		
		JMenu menu_2 = new JMenu("Перемещение");
		menu2.add(menu_2);
		
		JMenuItem mntmX_1 = new JMenuItem("Шаг X-");
		menu_2.add(mntmX_1);
		
		JMenuItem mntmX_2 = new JMenuItem("Шаг X+");
		menu_2.add(mntmX_2);
		
		JMenuItem mntmY = new JMenuItem("Шаг Y-");
		menu_2.add(mntmY);
		
		JMenuItem mntmY_1 = new JMenuItem("Шаг Y+");
		menu_2.add(mntmY_1);
		
		JMenu menu_3 = new JMenu("Изменить скорость резки");
		menu2.add(menu_3);
		
		JMenuItem menuItem_6 = new JMenuItem("Уменьшить скорость - ");
		menu_3.add(menuItem_6);
		
		JMenuItem menuItem_7 = new JMenuItem("Увеличить скорость +");
		menu_3.add(menuItem_7);
		
		JMenuItem menuItem_8 = new JMenuItem("Сбросить скорость");
		menu_3.add(menuItem_8);
		
		JMenuItem menuItem_9 = new JMenuItem("Отключить");
		menu2.add(menuItem_9);
		
		JMenuItem menuItem_10 = new JMenuItem("Пуск");
		menu2.add(menuItem_10);
		
		JMenuItem menuItem_11 = new JMenuItem("Стоп");
		menu2.add(menuItem_11);
		
		JMenuItem menuItem_12 = new JMenuItem("Пауза");
		menu2.add(menuItem_12);
		
		menuItem_19 = new JMenuItem("Администрирование");
		menuItem_19.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {				
				// The item's own text is the mode flag. The plain label opens the admin panel, and
				// any other text leaves admin mode.
				if( "Администрирование".equals(menuItem_19.getText()) ) ShowPanel("AdminPanel");
				else showAdminMenuItems(false);
			}
		});		
		
		menuItem_13 = new JMenuItem("Настройки прошивки");
		menuItem_13.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				ShowPanel("SettingsPanel");
			}
		});
		menu2.add(menuItem_13);		
		menu2.add(menuItem_19);
			
		JMenu menu_4 = new JMenu("Сервис");
		menu_4.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				
			}
		});
		menuBar.add(menu_4);
		
		JMenuItem menuItem_14 = new JMenuItem("Назначение клавиш");
		menuItem_14.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				ShowPanel("KeysPanel");
			}
		});
		menu_4.add(menuItem_14);
		
		JMenuItem menuItem_18 = new JMenuItem("Коды ошибок");
		menu_4.add(menuItem_18);
		
		JMenuItem menuItem_15 = new JMenuItem("Выбор языка");
		menu_4.add(menuItem_15);
		
		menu_6 = new JMenu("Прошивка");
		menu_6.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent arg0) {
				ShowPanel("FlashPanel");
			}
		});
		
		menuBar.add(menu_6);
		
		JMenu menu_5 = new JMenu("Справка");
		menuBar.add(menu_5);
		
		JMenuItem menuItem_2 = new JMenuItem("Ввести серийный ключ");
		menuItem_2.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				ShowPanel("SerialPanel");
			}
		});
		menu_5.add(menuItem_2);
		
		JMenuItem menuItem_16 = new JMenuItem("Проверить обновление");
		menuItem_16.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				ShowPanel("UpdatePanel");
			}
		});
		menu_5.add(menuItem_16);
		
		JMenuItem menuItem_17 = new JMenuItem("О программе");
		menuItem_17.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				ShowPanel("AboutPanel");
			}
		});
		menu_5.add(menuItem_17);
		
		
		
		
		// Must come after menuItem_13, menuItem_19 and menu_6 are created, because it dereferences
		// all three.
		showAdminMenuItems(false);
		
		// Created after all listeners are built. They read it only when events arrive later, while
		// FoamPanelStart and the geometry code below use it straight away.
		ini = new Ini();
		ini.Load("ac.ini");

		// checking serial		
		String serial = ini.getProperty("serial", "");
		// Dashes are removed so a grouped key of four 4-character groups counts as 16 characters.
		// The length is checked before CheckSerial runs.
		serial = serial.replace("-", "");
		
		if ( serial.length() == 16 && SerialNumber.CheckSerial(serial) )
		{
			FoamPanelStart();
			
			int left = 0;
			int top = 0;
			
			// Positions outside 0 to (screen size - 200) fall back to 0. On a 1920-wide screen, a
			// left of 1800 becomes 0 and a left of 1700 is kept.
			left = Integer.parseInt(ini.getProperty("mdi_left", "0"));
			if ( left < 0 || left > Toolkit.getDefaultToolkit().getScreenSize().width-200 ) left = 0;			
			top = Integer.parseInt(ini.getProperty("mdi_top", "0"));
			if ( top < 0 || top > Toolkit.getDefaultToolkit().getScreenSize().height- 200 ) top = 0;
			frmGoodCut2Ver.setLocation(left, top);
		    
		    // Sizes are raised to at least 858 x 514; a saved width of 800 becomes 858.
		    int width = Integer.parseInt(ini.getProperty("mdi_width", "0"));
		    if ( width < 858 ) width = 858;
			int height = Integer.parseInt(ini.getProperty("mdi_height", "0"));
		    if ( height < 514 ) height = 514;
		    
		    frmGoodCut2Ver.setSize(width, height);
		    
		    // Maximizing comes after setSize, so restoring the window returns to the saved normal
		    // bounds.
		    int state = Integer.parseInt(ini.getProperty("mdi_state", "0"));
		    if( state == 1 ) frmGoodCut2Ver.setExtendedState(java.awt.Frame.MAXIMIZED_BOTH);
		    
		    System.out.println( Trig.GetPos( new MPoint(1, 0, 1), new MPoint(1, -10, 10), new MPoint(1, -5, 2) ).p );
		} 
		else
		{
			// With the menu bar hidden, the serial panel is the only one the user can reach.
			menuBar.setVisible(false);
			StatusBar.setText("Неверный серийный ключ");
			ShowPanel("SerialPanel");		
		}
	}
}
