/*
 * Builds and runs the main window of a machine-cutting program: a connection bar on top, a status
 * line at the bottom and five top-level tabs, two of which hold nested tab panes. The widgets and
 * shared helpers (ini, ar, fp, cp, sp, ai) are static fields, so other classes can reach them
 * through GoodCut2 without a window reference. The one instance is kept in window for the static
 * methods. The constructor loads ac.ini first, builds every widget, then creates the panels and
 * ai, and last checks the stored serial key, which decides whether the work tabs stay enabled.
 * Button handlers forward to ai, fp, up or ar, and every tab switch runs OnShowPanel, which hands
 * the visible screen to ar.
 */
import common.IArduino;
import common.IPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.DefaultTableModel;

import jssc.SerialPortList;

public class GoodCut2 extends JFrame {
	/**
	 * Settings read from ac.ini at the start of the constructor. Widgets take their defaults from
	 * it, and it is saved again whenever a connection is started.
	 */
	public static Ini ini;
	/**
	 * Created at class load as an Arduino. The connect handler also checks whether it is a
	 * FluidNC, and in that case connects by IP instead of COM port.
	 */
	public static IArduino ar = new Arduino();
	public static FoamPanel fp;
	public static CutPanel cp;
	public static SettingsPanel sp;
	public static ActionsInterlayer ai;
	/**
	 * The single window, set first in the constructor. ShowPanel and showAdminMenuItems
	 * dereference it, so they must not run before construction begins.
	 */
	private static GoodCut2 window;
	/**
	 * Screen names by top-level tab index: row i lists the screens of tab i. A row with more than
	 * one name belongs to a tab holding a nested tab pane, listed in its inner tab order. The rows
	 * must follow the addTab order in the constructor.
	 */
	private static final String[][] panels = { { "FoamPanel" }, { "WorkPanel" }, { "KeysPanel" },
			{ "SettingsPanel", "TerminalPanel", "FlashPanel" }, { "UpdatePanel", "AboutPanel", "AdminPanel" } };

	public static JButton opencloseButton;
	public static JButton refreshButton;
	public static JComboBox<String> commPortComboBox;
	public static JComboBox<String> connTypeComboBox;
	public static JTextField textFieldIP;
	public static JButton sendButton;
	public static JButton pauseButton;
	public static JButton cancelButton;
	public static JButton button_2;
	public static JButton button_14;
	public static JButton btnNewButton_2;
	public static JLabel workPositionXValueLabel;
	public static JLabel workPositionYValueLabel;
	public static JTextField textField_4;
	public static JSlider slider;
	public static JTable jTable2;

	PLT plt;
	BackForward bf;
	UpdatePanel up;
	JLabel lblImage;
	JLabel lblImage1;
	JButton button_6;
	JButton button_5;
	JButton button;
	JButton button_19;
	JButton button_13;
	JTextField textField_6;
	JTextField textField_7;
	JTextField textField_9;
	JTextField textField_10;
	JPanel jobPanel;
	JButton button_1;
	JButton btnXY;
	JButton button_12;
	JButton button_4;
	JButton button_17;
	JButton resetCoordinatesButton;
	JButton resetXButton;
	JButton resetYButton;
	JButton jButton23;
	JButton jButton26;
	JButton jButton24;
	JButton jButton25;
	JLabel jLabel7;
	JTabbedPane jTabbedPane1;
	JPanel connectPanel;
	boolean adminIsEnabled = false;
	JTextField jTextField10;
	JTextField jTextField11;
	JTable jTable3;

	/**
	 * Refills the list from the serial ports the system reports and reselects the port stored in
	 * ac.ini, or COM1 if none is stored. When that port is not present, si stays -1 and the
	 * selection is cleared. The box is hidden while the list is empty, and the status line tells
	 * the user whether to plug in the controller or pick a port.
	 */
	public static void ReloadComPorts() {
		commPortComboBox.removeAllItems();
		int si = -1;
		List<String> l = Arrays.asList(SerialPortList.getPortNames());
		for (int i = 0; i < l.size(); i++) {
			commPortComboBox.addItem(l.get(i));
			if (l.get(i).equals(ini.getProperty("port", "COM1"))) si = i;
		}
		commPortComboBox.setSelectedIndex(si);
		commPortComboBox.setVisible(commPortComboBox.getItemCount() > 0);
		if (commPortComboBox.getItemCount() == 0) StatusBar.setText("COM-порты не обнаружены. Подключите контроллер.");
		else StatusBar.setText("Выберите COM-порт");
	}

	/**
	 * Open runs on a thread of its own, so the click handler returns at once instead of waiting
	 * for the connection.
	 */
	public static void ArduinoConnect() {
		Thread t1 = new Thread() {
			public void run() {
				ar.Open();
			}
		};
		t1.start();
	}

	/**
	 * Показывает экран с этим именем: вкладку и, в ней, вложенную вкладку
	 */
	public static void ShowPanel(String pn) {
		// Example: TerminalPanel is row 3, entry 1, so tab 3 is selected and then inner tab 1 of
		// its nested pane. A match on a disabled tab changes nothing.
		for (int i = 0; i < panels.length; i++)
			for (int j = 0; j < panels[i].length; j++)
				if (panels[i][j].equals(pn) && window.jTabbedPane1.isEnabledAt(i)) {
					window.jTabbedPane1.setSelectedIndex(i);
					if (panels[i].length > 1) ((JTabbedPane) window.jTabbedPane1.getComponentAt(i)).setSelectedIndex(j);
				}
	}

	/**
	 * Вкл / выкл режим администрирования: вкладка "Станок" (ключ, отключивший вкладки, не обходится)
	 */
	public static void showAdminMenuItems(boolean f) {
		window.adminIsEnabled = f;
		window.jTabbedPane1.setEnabledAt(3, f && window.jTabbedPane1.isEnabledAt(0));
	}

	// экран показан: отдаём его контроллеру
	private void OnShowPanel() {
		// Descends into a nested tab pane to its selected inner screen, so the controller context
		// follows the screen actually on view rather than the pane holding it.
		Component c = jTabbedPane1.getSelectedComponent();
		if (c instanceof JTabbedPane) c = ((JTabbedPane) c).getSelectedComponent();
		if (c instanceof IPanel) ar.SetContext((IPanel) c);
		if (c instanceof AdminPanel) ((AdminPanel) c).OnActivate();
		// Tab 1 is the cutting tab, and ai.MoveToCut runs every time it is shown.
		if (jTabbedPane1.getSelectedIndex() == 1) ai.MoveToCut();
		connectPanel.setVisible(jTabbedPane1.getSelectedIndex() != 4); // на вкладке "Справка" панель подключения скрыта, как в MDI
	}

	/**
	 * Adds an icon-only button at absolute bounds, since the panels it is used on have a null
	 * layout. The icon is a classpath resource path such as /images/play.png. Focus is off, so a
	 * click leaves keyboard focus where it was.
	 */
	private JButton NewButton(JPanel panel, String icon, String tip, int x, int y, int w, int h) {
		JButton b = new JButton("");
		b.setFocusable(false);
		b.setIcon(new ImageIcon(GoodCut2.class.getResource(icon)));
		b.setToolTipText(tip);
		b.setBounds(x, y, w, h);
		panel.add(b);
		return b;
	}

	/**
	 * Places a 20 px icon label at x and a 60 px field at x + 22, so the pair spans 82 px. For
	 * example, at x = 10 the field runs from 32 to 92, and the next pair starts at 100.
	 */
	private JTextField NewField(JPanel panel, String icon, String text, int x, int y) {
		JLabel label = new JLabel(new ImageIcon(GoodCut2.class.getResource(icon)));
		label.setBounds(x, y, 20, 25);
		panel.add(label);
		JTextField field = new JTextField(text);
		field.setBounds(x + 22, y, 60, 25);
		panel.add(field);
		return field;
	}

	/**
	 * Titles each inner tab with the component's name, so setName must be called before this. The
	 * pane's own change listener runs OnShowPanel, so switching inner tabs updates the controller
	 * context just as switching top tabs does.
	 */
	private JTabbedPane NewTabs(Component... screens) {
		JTabbedPane tabs = new JTabbedPane();
		for (Component c : screens) tabs.addTab(c.getName(), c);
		tabs.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				OnShowPanel();
			}
		});
		return tabs;
	}

	public GoodCut2() {
		// Set before anything else so the static methods can reach this window.
		window = this;
		ini = new Ini();
		// Loaded before any widget is built, because many widgets take their first text or
		// selection from ini.
		ini.Load("ac.ini");

		setTitle("GoodCut2     ver. " + VersionUtility.GetVer());
		setIconImage(new ImageIcon(GoodCut2.class.getResource("/images/logotip_32x32.png")).getImage());
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setBounds(100, 100, 1000, 660);
		getContentPane().setLayout(new BorderLayout());

		// строка состояния
		JPanel statusPanel = new JPanel(new BorderLayout());
		statusPanel.setBorder(new LineBorder(Color.GRAY));
		statusPanel.setPreferredSize(new Dimension(getWidth(), 18));
		JLabel statusLabel = new JLabel(" ");
		statusLabel.setHorizontalAlignment(SwingConstants.LEFT);
		statusPanel.add(statusLabel, BorderLayout.CENTER);
		jLabel7 = new JLabel("");
		statusPanel.add(jLabel7, BorderLayout.EAST);
		getContentPane().add(statusPanel, BorderLayout.SOUTH);
		// From here on StatusBar writes into this label. It must be set up before the first
		// StatusBar.setText.
		StatusBar.init(statusLabel);

		// панель подключения
		connectPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 5));
		connectPanel.setBorder(new LineBorder(Color.GRAY));
		getContentPane().add(connectPanel, BorderLayout.NORTH);

		JButton openButton = new JButton(new ImageIcon(GoodCut2.class.getResource("/images/open.png")));
		openButton.setFocusable(false);
		openButton.setToolTipText("Открыть файл");
		openButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ai.OpenFile();
			}
		});
		connectPanel.add(openButton);

		btnNewButton_2 = new JButton(new ImageIcon(GoodCut2.class.getResource("/images/save.png")));
		btnNewButton_2.setFocusable(false);
		btnNewButton_2.setToolTipText("Сохранить проект");
		btnNewButton_2.setEnabled(false);
		btnNewButton_2.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ai.SaveFile();
			}
		});
		connectPanel.add(btnNewButton_2);

		connTypeComboBox = new JComboBox<String>(new String[] { "USB-COM", "Wi-Fi" });
		// The stored choice is selected before the listener is added, so this selection sends no
		// event to ai, which is still null until the end of the constructor.
		connTypeComboBox.setSelectedItem(ini.getProperty("connect", "USB-COM"));
		connTypeComboBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ai.OnChangeConnType();
			}
		});
		connectPanel.add(connTypeComboBox);

		opencloseButton = new JButton(new ImageIcon(GoodCut2.class.getResource("/icons/connect.png")));
		opencloseButton.setFocusable(false);
		opencloseButton.setToolTipText("Подключиться");
		opencloseButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// If the controller is in any state but CLOSED, the same button closes it and
				// refreshes the port list. Otherwise the IP or the chosen port is saved to ac.ini
				// first and then the connection starts. With no port chosen, a click does nothing.
				if (ar.GetState() != IArduino.STATE.CLOSED) {
					ar.Close();
					ReloadComPorts();
				} else if (ar instanceof FluidNC) {
					ini.setProperty("IP", textFieldIP.getText());
					ini.Save("ac.ini");
					ArduinoConnect();
				} else if (commPortComboBox.getSelectedItem() != null) {
					ini.setProperty("port", commPortComboBox.getSelectedItem().toString());
					ini.Save("ac.ini");
					ArduinoConnect();
				}
			}
		});
		connectPanel.add(opencloseButton);

		refreshButton = new JButton(new ImageIcon(GoodCut2.class.getResource("/images/refresh24.png")));
		refreshButton.setFocusable(false);
		refreshButton.setToolTipText("Обновить порты");
		refreshButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ReloadComPorts();
			}
		});
		connectPanel.add(refreshButton);

		commPortComboBox = new JComboBox<String>();
		connectPanel.add(commPortComboBox);

		textFieldIP = new JTextField(ini.getProperty("IP", "192.168.0.1"), 12);
		connectPanel.add(textFieldIP);

		connectPanel.add(new JLabel("   X:"));
		workPositionXValueLabel = new JLabel("0");
		workPositionXValueLabel.setPreferredSize(new Dimension(60, 14));
		connectPanel.add(workPositionXValueLabel);
		connectPanel.add(new JLabel("Y:"));
		workPositionYValueLabel = new JLabel("0");
		workPositionYValueLabel.setPreferredSize(new Dimension(60, 14));
		connectPanel.add(workPositionYValueLabel);

		// вкладка "Чертеж"
		final JPanel foamTab = new JPanel(null);
		foamTab.setName("Чертеж");
		JButton autoLinkButton = NewButton(foamTab, "/images/vector24.png", "Построить путь резки", 10, 5, 40, 35);
		autoLinkButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ai.AutoLink();
			}
		});
		button_2 = NewButton(foamTab, "/icons/anchor.png", "Добавить мостик", 55, 5, 40, 35);
		button_2.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ai.AddAnchor();
			}
		});
		button_14 = NewButton(foamTab, "/icons/delete-anchor-point.png", "Удалить мостик", 100, 5, 40, 35);
		button_14.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ai.DelAnchor();
			}
		});
		button_13 = NewButton(foamTab, "/icons/rotate.png", "Изменить направление контура", 145, 5, 40, 35);
		button_13.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ai.SetSelectionMode();
			}
		});
		button_6 = new JButton("Назад");
		button_6.setFocusable(false);
		button_6.setEnabled(false);
		button_6.setBounds(200, 10, 90, 25);
		button_6.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ai.BackwardButton();
			}
		});
		foamTab.add(button_6);
		button_5 = new JButton("Вперед");
		button_5.setFocusable(false);
		button_5.setEnabled(false);
		button_5.setBounds(295, 10, 90, 25);
		button_5.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ai.ForwardButton();
			}
		});
		foamTab.add(button_5);
		button = NewButton(foamTab, "/icons/lock.png", "Сохранять пропорции", 400, 5, 40, 35);
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				fp.ChangeRatio();
			}
		});
		button_19 = NewButton(foamTab, "/icons/axis.png", "Система координат", 445, 5, 40, 35);
		button_19.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				fp.ChangeCS();
			}
		});
		textField_9 = NewField(foamTab, "/images/width16.png", "0", 10, 45);
		textField_10 = NewField(foamTab, "/images/height16.png", "0", 100, 45);
		JLabel offsetLabel = new JLabel("Смещение X / Y:");
		offsetLabel.setBounds(190, 45, 110, 25);
		foamTab.add(offsetLabel);
		textField_6 = NewField(foamTab, "/images/caliper.png", ini.getProperty("offest_X", "0"), 300, 45);
		textField_7 = NewField(foamTab, "/images/caliper.png", ini.getProperty("offset_Y", "0"), 390, 45);
		slider = new JSlider(0, 100, 0);
		slider.setToolTipText("Имитация резки");
		slider.setFocusable(false);
		slider.setBounds(490, 45, 300, 25);
		slider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				// fp is created only later in the constructor, so an early slider change must not
				// redraw.
				if (fp != null) fp.ShowPLT(0, 0);
			}
		});
		foamTab.add(slider);
		lblImage = new JLabel();
		lblImage.setVerticalAlignment(SwingConstants.TOP);
		lblImage.setBorder(BorderFactory.createLineBorder(Color.gray, 1));
		lblImage.setBounds(10, 80, 950, 420);
		foamTab.add(lblImage);
		foamTab.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				// Keeps the image 10 px from each side and 80 px below the toolbars, with at least
				// 100 x 100. For example, a 980 x 530 tab gives a 960 x 440 image.
				lblImage.setSize(Math.max(foamTab.getWidth() - 20, 100), Math.max(foamTab.getHeight() - 90, 100));
				if (fp != null) fp.ShowPLT(0, 0);
			}
		});

		// вкладка "Резка"
		final JPanel workTab = new JPanel(null);
		workTab.setName("Резка");
		lblImage1 = new JLabel();
		lblImage1.setVerticalAlignment(SwingConstants.TOP);
		lblImage1.setBorder(BorderFactory.createLineBorder(Color.gray, 1));
		lblImage1.setBounds(10, 10, 600, 490);
		workTab.add(lblImage1);
		jobPanel = new JPanel(null);
		jobPanel.setBorder(BorderFactory.createLineBorder(Color.gray, 1));
		jobPanel.setBounds(620, 10, 340, 490);
		workTab.add(jobPanel);
		// Each tooltip is extended by ini.getTT for the button's own $-key. In the tests these
		// keys hold key codes, for example $8 for heat and $10 for jogging left.
		sendButton = NewButton(jobPanel, "/images/play.png", "Пуск" + ini.getTT("$0"), 10, 10, 45, 35);
		sendButton.setEnabled(false);
		sendButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ai.HStart();
			}
		});
		pauseButton = NewButton(jobPanel, "/images/pause.png", "Пауза" + ini.getTT("$1"), 60, 10, 45, 35);
		pauseButton.setEnabled(false);
		pauseButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ai.HPause();
			}
		});
		cancelButton = NewButton(jobPanel, "/images/stop.png", "Стоп" + ini.getTT("$2"), 110, 10, 45, 35);
		cancelButton.setEnabled(false);
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ai.CancelButton();
			}
		});
		button_12 = NewButton(jobPanel, "/icons/car-heat.png", "Нагрев включить/выключить" + ini.getTT("$8"), 180, 10, 45, 35);
		button_12.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ai.HTurn();
			}
		});
		JLabel speedLabel = new JLabel("Скорость резки, мм/мин:");
		speedLabel.setBounds(10, 60, 160, 25);
		jobPanel.add(speedLabel);
		textField_4 = new JTextField(ini.getProperty("aspeed", "200"));
		textField_4.setBounds(170, 60, 60, 25);
		jobPanel.add(textField_4);
		button_4 = NewButton(jobPanel, "/images/slower24.png", "Медленнее" + ini.getTT("$15"), 235, 55, 45, 35);
		button_4.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ai.HMillSlow();
			}
		});
		button_17 = NewButton(jobPanel, "/images/faster24.png", "Быстрее" + ini.getTT("$14"), 285, 55, 45, 35);
		button_17.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ai.HMillFast();
			}
		});
		button_1 = NewButton(jobPanel, "/images/home.png", "Домой" + ini.getTT("$3"), 10, 110, 45, 35);
		button_1.setEnabled(false);
		button_1.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ai.HHome();
			}
		});
		btnXY = NewButton(jobPanel, "/images/zero.png", "Вернуться в ноль" + ini.getTT("$4"), 60, 110, 45, 35);
		btnXY.setEnabled(false);
		btnXY.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ai.HToZero();
			}
		});
		resetXButton = new JButton("X=0");
		resetXButton.setToolTipText("X=0" + ini.getTT("$5"));
		resetYButton = new JButton("Y=0");
		resetYButton.setToolTipText("Y=0" + ini.getTT("$6"));
		resetCoordinatesButton = new JButton("XY=0");
		resetCoordinatesButton.setToolTipText("XY=0" + ini.getTT("$7"));
		JButton[] resetButtons = { resetXButton, resetYButton, resetCoordinatesButton };
		for (int i = 0; i < resetButtons.length; i++) {
			resetButtons[i].setFocusable(false);
			// Lays out the three buttons in one row at x = 115, 187 and 259, each 70 px wide with
			// a 2 px gap.
			resetButtons[i].setBounds(115 + i * 72, 115, 70, 25);
			jobPanel.add(resetButtons[i]);
		}
		resetXButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ai.HXSetZero();
			}
		});
		resetYButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ai.HYSetZero();
			}
		});
		resetCoordinatesButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ai.HXYSetZero();
			}
		});
		// No action listener is added to the jog buttons here. The tests drive them with mouse
		// press and release events.
		jButton23 = NewButton(jobPanel, "/images/up.png", "Вверх Y+" + ini.getTT("$11"), 145, 170, 45, 35);
		jButton25 = NewButton(jobPanel, "/images/left.png", "Влево X-" + ini.getTT("$10"), 95, 210, 45, 35);
		jButton26 = NewButton(jobPanel, "/images/right.png", "Вправо X+" + ini.getTT("$9"), 195, 210, 45, 35);
		jButton24 = NewButton(jobPanel, "/images/down.png", "Вниз Y-" + ini.getTT("$12"), 145, 250, 45, 35);
		workTab.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				// The job panel is 340 px wide, so the image gets the tab width less 370 px (the
				// panel plus three 10 px gaps), at least 100 px. The panel then moves to 10 px
				// right of the image.
				lblImage1.setSize(Math.max(workTab.getWidth() - 370, 100), Math.max(workTab.getHeight() - 20, 100));
				jobPanel.setLocation(lblImage1.getWidth() + 20, 10);
				if (cp != null) cp.ShowPLT(0, 0);
			}
		});

		// вкладка "Справка"
		JPanel updateTab = new JPanel(null);
		updateTab.setName("Регистрация и обновления");
		JLabel snLabel = new JLabel("Серийный номер:");
		snLabel.setBounds(10, 10, 200, 25);
		updateTab.add(snLabel);
		jTextField10 = new JTextField();
		jTextField10.setEditable(false);
		jTextField10.setBounds(210, 10, 200, 25);
		updateTab.add(jTextField10);
		JLabel keyLabel = new JLabel("Ключ / код активации:");
		keyLabel.setBounds(10, 40, 200, 25);
		updateTab.add(keyLabel);
		jTextField11 = new JTextField();
		jTextField11.setBounds(210, 40, 200, 25);
		updateTab.add(jTextField11);
		JButton serialButton = new JButton("Активировать");
		serialButton.setBounds(420, 40, 150, 25);
		serialButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				up.CheckSerial();
			}
		});
		updateTab.add(serialButton);
		jTable3 = new JTable(new DefaultTableModel(new Object[][] {}, new String[] { "Дата", "Версия", "Описание" }));
		JScrollPane historyPane = new JScrollPane(jTable3);
		historyPane.setBounds(10, 80, 700, 300);
		updateTab.add(historyPane);
		JButton updateButton = new JButton("Обновить программу");
		updateButton.setBounds(10, 390, 200, 25);
		updateButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				up.Update();
			}
		});
		updateTab.add(updateButton);

		jTable2 = new JTable();

		// вкладки
		jTabbedPane1 = new JTabbedPane();
		getContentPane().add(jTabbedPane1, BorderLayout.CENTER);

		// The helpers receive this window and are created only after every widget and jTabbedPane1
		// exist.
		plt = new PLT(this);
		bf = new BackForward(this);
		fp = new FoamPanel(this);
		cp = new CutPanel(this);
		sp = new SettingsPanel();
		// These names become the inner tab titles in NewTabs.
		sp.setName("Настройки прошивки");
		KeysPanel kp = new KeysPanel();
		up = new UpdatePanel(this);
		TerminalPanel tp = new TerminalPanel();
		tp.setName("Терминал");
		FlashPanel flp = new FlashPanel();
		flp.setName("Прошивка");
		AboutPanel abp = new AboutPanel();
		abp.setName("О программе");
		AdminPanel adp = new AdminPanel();
		adp.setName("Администрирование");

		// Tab indexes 0 to 4 must match the rows of panels, because ShowPanel, OnShowPanel and the
		// serial check address tabs by index.
		jTabbedPane1.addTab("Чертеж", foamTab);
		jTabbedPane1.addTab("Резка", workTab);
		jTabbedPane1.addTab("Горячие клавиши", kp);
		jTabbedPane1.addTab("Станок", NewTabs(sp, tp, flp));
		jTabbedPane1.addTab("Справка", NewTabs(updateTab, abp, adp));
		// The machine tab stays disabled until showAdminMenuItems turns it on.
		jTabbedPane1.setEnabledAt(3, false);
		// Added after all tabs, so the automatic selection of the first added tab does not call
		// OnShowPanel while ai is still null.
		jTabbedPane1.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				OnShowPanel();
			}
		});

		// Created last, when every widget it may use already exists.
		ai = new ActionsInterlayer(this);

		// проверка серийного ключа
		String serial = ini.getProperty("serial", "").replace("-", "");
		if (serial.length() == 16 && SerialNumber.CheckSerial(serial)) {
			// The update check runs off the Swing thread. An empty cver after init is treated as
			// no answer from the update server. An outdated version switches to UpdatePanel on the
			// Swing thread.
			Thread t = new Thread() {
				public void run() {
					StatusBar.setText("Проверка обновлений программы");
					VersionUtility.init();
					if (VersionUtility.cver.equals("")) {
						StatusBar.setText(" Ошибка подключения к центру обновлений. Проверьте настройки выхода в Интернет");
					} else if (VersionUtility.CheckVersion(VersionUtility.ver)) {
						StatusBar.setText("");
					} else {
						StatusBar.setText("Рекомендуется обновление программы");
						EventQueue.invokeLater(new Runnable() { // вкладки переключаются в потоке Swing
							public void run() {
								ShowPanel("UpdatePanel");
							}
						});
					}
				}
			};
			t.start();
		} else {
			// Disables tabs 0 to 3, leaving only tab 4, whose first screen holds the activation
			// field.
			for (int i = 0; i < 4; i++) jTabbedPane1.setEnabledAt(i, false);
			ShowPanel("UpdatePanel");
			StatusBar.setText("Неверный серийный ключ");
		}
	}

	public static void main(String[] args) {
		try {
			// If the system look and feel cannot be set, the default one stays.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (UnsupportedLookAndFeelException | ClassNotFoundException | InstantiationException | IllegalAccessException e1) {
		}
		UpdatePanel.removeOldVersions();
		ACShortcut.DownloadIcon();
		try {
			ACShortcut.CreateShortcut();
		} catch (RuntimeException e) { // ярлык .lnk - только для Windows: в других системах mslinks его не сохраняет
			e.printStackTrace();
		}
		// The window is built and shown on the Swing event thread.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				new GoodCut2().setVisible(true);
			}
		});
	}
}
