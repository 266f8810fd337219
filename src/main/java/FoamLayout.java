/*
 * Builds a Swing control panel for a foam-cutting machine out of absolutely positioned widgets,
 * and switches those widgets on or off to match controller settings and state. The constructor
 * lays out three areas: a file path field, a parameter panel (offsets, cut size, path tools,
 * simulation slider), a preview label, and a hidden job panel with run controls, speed, zeroing
 * and jog arrows. Widget references are kept in fields, so code that shares the package or
 * subclasses this one can attach listeners and read values. EnableArduinoButtons gates run and
 * motion controls on IArduino.settings and MDI.ar state. PanelSetEnabled locks or unlocks the
 * parameter panel together with two buttons held on MDI.
 */
import common.IArduino;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;

/**
 * Holds only widget references and no model state, so every value shown here (offsets, speed,
 * sizes) must be read back from the text fields by whatever code uses this panel.
 */
public class FoamLayout extends PPanel{
	/**
	 * button_8 to button_11 are the left, up, down and right jog arrows in jobPanel; button_12
	 * toggles heating; button_13, button_3, button_2 and button_14 are the path and bridge tools
	 * in the parameter panel.
	 */
	JButton button_8;
	JButton button_9;
	JButton button_10;
	JButton button_11;
	JButton button_12;
	JButton button_13;
	JButton button_14;
	JButton btnXY_1;
	JButton button_1;
	JButton button_2;
	JButton button_5;
	JButton btnXY;
	JButton btnX;
	JButton btnY;
	JButton button_6;
	JButton button_7;
	JButton btnNewButton_2;
	JButton button_4;
	JButton button_17;
	JButton button_15;
	JButton button_3;
	JButton button;
	JButton button_19;

	JLabel lblX;
	JLabel lblY;
	JPanel panel;

	JPanel panel_2;
	JPanel panel_3;
	JPanel panel_4;
	/**
	 * Assigned in the constructor with minimum, maximum and value all 0, so it has no usable range
	 * until other code widens it.
	 */
	JSlider slider;
	JTextField textField;
	JLabel lblImage;
	/**
	 * Built over a DefaultListModel, so callers can cast getModel() to DefaultListModel to append
	 * command lines.
	 */
	JList<String> list;
	JScrollPane scrollPane;
	JPanel jobPanel;
	JTextField textField_4;
	JTextField textField_6;
	JTextField textField_7;
	JTextField textField_8;
	JTextField textField_9;
	JTextField textField_10;
	protected JButton button_16;
	protected JLabel label_8;
	protected JButton button_18;
	/**
	 * Reads MDI.ini while it builds, so MDI.ini must already be initialised or construction fails
	 * with a NullPointerException.
	 */
	public FoamLayout() {
		// With a null layout nothing is sized automatically: any child added here or to jobPanel,
		// panel, panel_3 or panel_4 without setBounds gets zero size and does not appear.
		setLayout(null);
		lblImage = new JLabel();
		lblImage.setBackground(Color.WHITE);
		// One border instance is shared by lblImage, jobPanel and panel, so changing it changes
		// all three outlines.
		Border border = BorderFactory.createLineBorder(Color.gray,1);
		lblImage.setBorder(border);
		jobPanel = new JPanel();
		// The job panel starts hidden and this constructor never shows it.
		jobPanel.setVisible(false);
		jobPanel.setBounds(506, 11, 333, 503);
		jobPanel.setBorder(border);
		add(jobPanel);
		jobPanel.setLayout(null);
		panel_2 = new JPanel();
		// A plain JPanel's default layout is FlowLayout, which is why the cast works; children of
		// panel_2 are flowed left and need no bounds.
		FlowLayout flowLayout_2 = (FlowLayout) panel_2.getLayout();
		flowLayout_2.setAlignment(FlowLayout.LEFT);
		panel_2.setBounds(1, 1, 331, 43);
		jobPanel.add(panel_2);
		
		JLabel lbln = new JLabel("Задержка, мкс:");
		lbln.setToolTipText("Задержка между шагами, мкс:");
		lbln.setBounds(6, 140, 79, -23);
		jobPanel.add(lbln);
		
		list = new JList<String>(new DefaultListModel<String>());
	    list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	    list.setFocusable(false);
	    scrollPane = new JScrollPane();
		scrollPane.setViewportView(list);
	    list.setLayoutOrientation(JList.VERTICAL);
		scrollPane.setBounds(10, 381, 313, 110);
		jobPanel.add(scrollPane);
		
		JSeparator separator_3 = new JSeparator();
		separator_3.setBounds(6, 345, 317, 2);
		jobPanel.add(separator_3);
		
		JLabel label_3 = new JLabel("Команды");
		label_3.setFont(new Font("Tahoma", Font.PLAIN, 11));
		label_3.setBounds(10, 356, 141, 14);
		jobPanel.add(label_3);
		button_8 = new JButton("");
		// getResource with a leading slash resolves from the classpath root; if the image is
		// absent it returns null and the ImageIcon constructor throws, so every icon path here
		// must exist at runtime.
		button_8.setIcon(new ImageIcon(FoamPanel.class.getResource("/images/left.png")));
		// Tooltip text is the fixed label followed by whatever MDI.ini.getTT returns for the given
		// key.
		button_8.setToolTipText("Влево X-"+MDI.ini.getTT("$10"));
		button_8.setBounds(97, 260, 45, 35);
		jobPanel.add(button_8);
		button_9 = new JButton("");
		button_9.setIcon(new ImageIcon(FoamPanel.class.getResource("/images/up.png")));
		button_9.setToolTipText("Вверх Y+"+MDI.ini.getTT("$11"));
		button_9.setBounds(146, 221, 45, 35);
		jobPanel.add(button_9);
		button_10 = new JButton("");
		button_10.setIcon(new ImageIcon(FoamPanel.class.getResource("/images/down.png")));
		button_10.setToolTipText("Вниз Y-"+MDI.ini.getTT("$12"));
		button_10.setBounds(146, 299, 45, 35);
		jobPanel.add(button_10);
		button_11 = new JButton("");
		button_11.setIcon(new ImageIcon(FoamPanel.class.getResource("/images/right.png")));
		button_11.setToolTipText("Вправо X+"+MDI.ini.getTT("$9"));
		button_11.setBounds(195, 260, 45, 35);
		jobPanel.add(button_11);
		lblImage.setVerticalAlignment(SwingConstants.TOP);
		lblImage.setAlignmentY(Component.TOP_ALIGNMENT);
		// Sits below the parameter panel (59 + 198 = 257) and to the left of jobPanel, which
		// starts at x = 506.
		lblImage.setBounds(10, 268, 486, 246);
		add(lblImage);
        JLabel label = new JLabel("Выбор файла");
        label.setFont(new Font("Tahoma", Font.PLAIN, 11));
        label.setBounds(10, 11, 72, 14);
        add(label);
		textField = new JTextField();
	    textField.setEditable(false);
		textField.setBounds(10, 28, 486, 20);
		add(textField);
		textField.setColumns(10);
        // Falls back to the bundled path when the property is missing; the doubled backslash in
        // the Java literal is a single backslash separator.
        textField.setText(MDI.ini.getProperty("foam_image","images\\lotus.plt"));
		panel = new JPanel();
		panel.setBounds(10, 59, 486, 198);
		panel.setBorder(border);
		add(panel);
		panel.setLayout(null);
		
		button_14 = new JButton("");
		button_14.setIcon(new ImageIcon(FoamPanel.class.getResource("/images/eraser24.png")));
		button_14.setToolTipText("Удалить мостик");
		button_14.setBounds(428, 87, 35, 33);
		panel.add(button_14);
		
		JLabel label_7 = new JLabel("Смещение начала резки");
		label_7.setBounds(13, 69, 130, 14);
		panel.add(label_7);
		
		JLabel label_9 = new JLabel("");
		label_9.setHorizontalAlignment(SwingConstants.CENTER);
		label_9.setIcon(new ImageIcon(FoamPanel.class.getResource("/images/width16.png")));
		label_9.setBounds(12, 84, 26, 26);
		panel.add(label_9);
		
		textField_6 = new JTextField();
		// Offsets start from saved properties with "0" as the default, but only as text; nothing
		// here parses or validates them.
		textField_6.setText(MDI.ini.getProperty("offest_X","0"));
		textField_6.setColumns(10);
		textField_6.setBounds(43, 87, 86, 20);
		panel.add(textField_6);
		
		textField_7 = new JTextField();
		textField_7.setText(MDI.ini.getProperty("offset_Y","0"));
		textField_7.setColumns(10);
		textField_7.setBounds(44, 112, 86, 20);
		panel.add(textField_7);
		
		JLabel label_10 = new JLabel("");
		label_10.setHorizontalAlignment(SwingConstants.CENTER);
		label_10.setIcon(new ImageIcon(FoamPanel.class.getResource("/images/height16.png")));
		label_10.setBounds(12, 108, 26, 26);
		panel.add(label_10);
		
		JLabel label_11 = new JLabel("Толщина реза, мм");
		label_11.setBounds(204, 7, 120, 14);
		panel.add(label_11);
		
		textField_8 = new JTextField();
		// Read-only and set to "0", so only code can change the cut thickness shown.
		textField_8.setEditable(false);
		textField_8.setText("0");
		textField_8.setColumns(10);
		textField_8.setBounds(223, 25, 86, 20);
		panel.add(textField_8);
		
		JLabel label_12 = new JLabel("Размер раскроя");
		label_12.setBounds(204, 69, 86, 14);
		panel.add(label_12);
		
		JLabel label_13 = new JLabel("");
		label_13.setHorizontalAlignment(SwingConstants.CENTER);
		label_13.setIcon(new ImageIcon(FoamPanel.class.getResource("/images/width16.png")));
		label_13.setBounds(190, 84, 26, 26);
		panel.add(label_13);
		
		textField_9 = new JTextField();
		textField_9.setText("0");
		textField_9.setColumns(10);
		textField_9.setBounds(223, 87, 86, 20);
		panel.add(textField_9);
		
		JLabel label_14 = new JLabel("");
		label_14.setHorizontalAlignment(SwingConstants.CENTER);
		label_14.setIcon(new ImageIcon(FoamPanel.class.getResource("/images/height16.png")));
		label_14.setBounds(190, 108, 26, 26);
		panel.add(label_14);
		
		textField_10 = new JTextField();
		textField_10.setText("0");
		textField_10.setColumns(10);
		textField_10.setBounds(223, 112, 86, 20);
		panel.add(textField_10);
		
		button_2 = new JButton("");
		button_2.setIcon(new ImageIcon(FoamPanel.class.getResource("/images/writer24.png")));
        button_2.setToolTipText("Добавить мостик");
		button_2.setBounds(371, 87, 35, 33);
		panel.add(button_2);
		
		button_3 = new JButton("");
		button_3.setIcon(new ImageIcon(FoamPanel.class.getResource("/images/vector24.png")));
		button_3.setToolTipText("Построить путь");
		button_3.setBounds(371, 25, 35, 33);
		panel.add(button_3);
		button_13 = new JButton("");
		button_13.setIcon(new ImageIcon(FoamPanel.class.getResource("/images/path24.png")));
		button_13.setToolTipText("Изменить путь (Подведите курсор у фигуре и нажмите левую кнопку мыши для изменения направления обхода)");
		button_13.setBounds(428, 25, 35, 33);
		panel.add(button_13);
		
		button_15 = new JButton("");
		button_15.setIcon(new ImageIcon(FoamPanel.class.getResource("/images/camera24.png")));
		button_15.setToolTipText("Имитация резки");
		button_15.setBounds(12, 154, 35, 33);
		panel.add(button_15);
		
		JLabel label_4 = new JLabel("Единицы измерения");
		label_4.setBounds(13, 7, 120, 14);
		panel.add(label_4);
		
		// Disabled, with millimetres as its only entry, so the unit cannot be changed from the UI.
		JComboBox comboBox = new JComboBox();
		comboBox.setEnabled(false);
		comboBox.setBounds(43, 24, 86, 22);
		comboBox.addItem("мм");
		((JLabel) comboBox.getRenderer()).setHorizontalAlignment(SwingConstants.CENTER);
		panel.add(comboBox);
		
		button = new JButton("");
		button.setFocusable(false);
		button.setBorderPainted(false);
		button.setIcon(new ImageIcon(FoamPanel.class.getResource("/images/padlock16.png")));
		button.setToolTipText("Пропорции");
		button.setBounds(315, 93, 35, 33);
		panel.add(button);
		slider = new JSlider(0,0,0);
		slider.setBounds(60, 158, 416, 24);
		panel.add(slider);
		
		button_19 = new JButton("");
		button_19.setIcon(new ImageIcon(FoamPanel.class.getResource("/images/axis24.png")));
		button_19.setToolTipText("Пропорции");
		button_19.setFocusable(false);
		button_19.setBorderPainted(false);
		button_19.setBounds(136, 93, 35, 33);
		panel.add(button_19);
		
		JLabel label_5 = new JLabel("");
		label_5.setIcon(new ImageIcon(FoamPanel.class.getResource("/images/caliper.png")));
		label_5.setHorizontalAlignment(SwingConstants.CENTER);
		label_5.setBounds(12, 22, 26, 26);
		panel.add(label_5);
		
		JLabel label_15 = new JLabel("");
		label_15.setIcon(new ImageIcon(FoamPanel.class.getResource("/images/vector-curve-line.png")));
		label_15.setHorizontalAlignment(SwingConstants.CENTER);
		label_15.setBounds(192, 22, 26, 26);
		panel.add(label_15);
		// Gets no tooltip here; EnableArduinoButtons sets it each time it runs.
		button_5 = new JButton("");
		button_5.setMargin(new Insets(2, 4, 2, 2));
		panel_2.add(button_5);
		button_5.setIcon(new ImageIcon(FoamPanel.class.getResource("/images/play.png")));

		
		button_6 = new JButton("");
		button_6.setMargin(new Insets(2, 2, 2, 2));
		panel_2.add(button_6);
		button_6.setIcon(new ImageIcon(FoamPanel.class.getResource("/images/pause.png")));
		button_6.setToolTipText("Пауза"+MDI.ini.getTT("$1"));
		button_6.setFont(new Font("Tahoma", Font.PLAIN, 10));
		// Pause, stop and reverse start disabled, and nothing shown here enables them.
		button_6.setEnabled(false);
		
		button_7 = new JButton("");
		button_7.setMargin(new Insets(2, 2, 2, 2));
		panel_2.add(button_7);
		button_7.setToolTipText("Стоп"+MDI.ini.getTT("$2"));
		button_7.setIcon(new ImageIcon(FoamPanel.class.getResource("/images/stop.png")));
		button_7.setEnabled(false);

		button_16 = new JButton("");
		button_16.setIcon(new ImageIcon(FoamPanel.class.getResource("/images/reverse24.png")));
		button_16.setToolTipText("Реверс"+MDI.ini.getTT("$16"));
		button_16.setMargin(new Insets(2, 2, 2, 2));
		button_16.setEnabled(false);
		panel_2.add(button_16);
		
		// A run of spaces used as a spacer, pushing the home and zero buttons right in the flow
		// layout.
		JLabel label_1 = new JLabel("                          ");
		panel_2.add(label_1);
		
		button_1 = new JButton("");
		button_1.setEnabled(false);
		button_1.setMargin(new Insets(2, 2, 2, 2));
		button_1.setIcon(new ImageIcon(FoamPanel.class.getResource("/images/home.png")));
		button_1.setToolTipText("Домой"+MDI.ini.getTT("$3"));
		panel_2.add(button_1);
		
		btnXY = new JButton("");
		btnXY.setMargin(new Insets(2, 2, 2, 2));
		panel_2.add(btnXY);
		btnXY.setIcon(new ImageIcon(FoamPanel.class.getResource("/images/zero.png")));
		btnXY.setToolTipText("Вернуться в ноль"+MDI.ini.getTT("$4"));
	    
		panel_3 = new JPanel();
		panel_3.setBorder(new LineBorder(Color.GRAY));
		panel_3.setBounds(6, 48, 321, 66);
		jobPanel.add(panel_3);
		panel_3.setLayout(null);
		
		JLabel label_6 = new JLabel("Скорость резки, мм/мин");
		label_6.setBounds(159, 6, 128, 14);
		panel_3.add(label_6);
		label_6.setToolTipText("");
		
		textField_4 = new JTextField();
		textField_4.setFont(new Font("Tahoma", Font.BOLD, 15));
		textField_4.setHorizontalAlignment(SwingConstants.CENTER);
		textField_4.setBounds(182, 25, 73, 33);
		panel_3.add(textField_4);
		textField_4.setText(MDI.ini.getProperty("aspeed","200"));
		textField_4.setColumns(10);
		
		button_12 = new JButton("");
		button_12.setIcon(new ImageIcon(FoamPanel.class.getResource("/images/resistor48.png")));
		button_12.setBounds(11, 25, 91, 33);
		panel_3.add(button_12);
		button_12.setToolTipText("Нагрев включить/выключить"+MDI.ini.getTT("$8"));
		
		button_4 = new JButton("");
		button_4.setToolTipText("Медленнее"+MDI.ini.getTT("$15"));
		button_4.setIcon(new ImageIcon(FoamPanel.class.getResource("/images/slower24.png")));
		button_4.setMargin(new Insets(2, 2, 2, 2));
		button_4.setEnabled(false);
		button_4.setBounds(137, 25, 35, 33);
		panel_3.add(button_4);
		
		button_17 = new JButton("");
		button_17.setToolTipText("Быстрее"+MDI.ini.getTT("$14"));
		button_17.setIcon(new ImageIcon(FoamPanel.class.getResource("/images/faster24.png")));
		button_17.setMargin(new Insets(2, 2, 2, 2));
		button_17.setEnabled(false);
		button_17.setBounds(265, 25, 35, 33);
		panel_3.add(button_17);
		
		JLabel label_2 = new JLabel("Нагрев");
		label_2.setToolTipText("");
		label_2.setBounds(36, 6, 43, 14);
		panel_3.add(label_2);
		
		panel_4 = new JPanel();
		panel_4.setBorder(new LineBorder(Color.GRAY));
		panel_4.setBounds(6, 124, 321, 89);
		jobPanel.add(panel_4);
		panel_4.setLayout(null);
		
		// The button texts double as tooltip prefixes in EnableArduinoButtons, so renaming them
		// changes those tooltips too.
		btnX = new JButton("X=0");
		btnX.setBounds(33, 28, 55, 23);
		panel_4.add(btnX);
		
		btnXY_1 = new JButton("XY=0");
		btnXY_1.setBounds(223, 39, 61, 23);
		panel_4.add(btnXY_1);
		btnXY_1.setIcon(null);
		btnY = new JButton("Y=0");
		btnY.setBounds(33, 58, 55, 23);
		panel_4.add(btnY);
		
		lblX = new JLabel("Коорд. X");
		lblX.setBounds(132, 32, 46, 14);
		panel_4.add(lblX);
		
		lblY = new JLabel("Коорд. Y");
		lblY.setBounds(132, 62, 46, 14);
		panel_4.add(lblY);
		
		label_8 = new JLabel("Координаты перемещения");
		label_8.setToolTipText("");
		label_8.setBounds(87, 6, 152, 14);
		panel_4.add(label_8);
		
		button_18 = new JButton("");
		button_18.setIcon(new ImageIcon(FoamPanel.class.getResource("/images/fast24.png")));
		button_18.setToolTipText("Быстро/Медленно"+MDI.ini.getTT("$13"));
		button_18.setEnabled(false);
		// Placed at the centre of the jog cross, between button_8 at x 97 and button_11 at x 195,
		// and level with them at y 260.
		button_18.setBounds(146, 260, 45, 35);
		jobPanel.add(button_18);
		
	}
	
	/**
	 * Recomputes enabled state and tooltips for the run, zero, home, heat, jog and speed controls.
	 * b is the overall permission and hm_dir > 0 keeps the jog controls usable even when b is
	 * false. Requires IArduino.settings to have at least 23 entries, since indexes 10 and 22 are
	 * read.
	 */
	protected void EnableArduinoButtons(boolean b, int hm_dir) {
		String ttt="";
		// Calling equals on the literal means a null settings entry simply counts as no match
		// instead of throwing.
		if("2".equals(IArduino.settings[10])||"3".equals(IArduino.settings[10])  )
			ttt="Пуск"+MDI.ini.getTT("$0");
		else 
			ttt="Чтобы включить, установите параметр $10=2 или 3";
		// Start needs b and entry 10 equal to "2" or "3". With b true and entry 10 = "3", start is
		// enabled but the zeroing buttons below stay disabled.
		button_5.setEnabled(b&&("2".equals(IArduino.settings[10])||"3".equals(IArduino.settings[10])));
		button_5.setToolTipText(ttt);
		// The X, Y and XY zeroing buttons need entry 10 to be exactly "2"; otherwise their
		// tooltips are replaced with a hint naming that setting.
		btnXY_1.setEnabled(b&&("2".equals(IArduino.settings[10])));
		btnX.setEnabled(b&&("2".equals(IArduino.settings[10])));
		btnY.setEnabled(b&&("2".equals(IArduino.settings[10])));
		if("2".equals(IArduino.settings[10])){
			btnX.setToolTipText(btnX.getText()+MDI.ini.getTT("$5"));
			btnY.setToolTipText(btnY.getText()+MDI.ini.getTT("$6"));
			btnXY_1.setToolTipText(btnXY_1.getText()+MDI.ini.getTT("$7"));
		}
		else{
			ttt="Чтобы включить, установите параметр $10=2";
			btnX.setToolTipText(ttt);
			btnY.setToolTipText(ttt);
			btnXY_1.setToolTipText(ttt);
			
		}

		// Home needs b and entry 22 equal to "1"; the tooltip gives the reason whenever that entry
		// differs.
		button_1.setEnabled(b&&"1".equals(IArduino.settings[22]));
		if("1".equals(IArduino.settings[22]))
			ttt="Домой";
		else ttt="Чтобы включить, проверьте концевики и установите параметр $22=1";
		button_1.setToolTipText(ttt);
	
		// The zero-return and heating buttons depend on b alone, with no settings check.
		btnXY.setEnabled(b);
		button_12.setEnabled(b);
		// Jog arrows and the fast/slow toggle stay enabled during a move in some direction.
		// Example: b = false and hm_dir = 1 enables all five while start, home and zeroing are
		// disabled.
		button_8.setEnabled((b||(hm_dir)>0));
		button_9.setEnabled(b||(hm_dir)>0);
		button_10.setEnabled(b||(hm_dir)>0);
		button_11.setEnabled(b||(hm_dir)>0);
		button_18.setEnabled(b||(hm_dir)>0);
		
		// The speed field and the slower and faster buttons ignore b and hm_dir and follow only
		// whether the controller state is READY; GetState is queried separately for each of the
		// three.
		textField_4.setEnabled(MDI.ar.GetState()==IArduino.STATE.READY);
		button_4.setEnabled(MDI.ar.GetState()==IArduino.STATE.READY);
		button_17.setEnabled(MDI.ar.GetState()==IArduino.STATE.READY);
	}


    /**
     * Sets the enabled flag on every direct child of the parameter panel. It does not descend into
     * nested containers, so components inside a child container keep their own state.
     */
    protected void PanelSetEnabled(boolean enable) {
		Component[] com = panel.getComponents();
    	for (int i =0;i<com.length;i++){
			com[i].setEnabled(enable);
		}
		// Also toggles two buttons held on MDI, so those must exist before this is called or a
		// NullPointerException results.
		MDI.button.setEnabled(enable);
		MDI.btnNewButton_2.setEnabled(enable);
	}

}
