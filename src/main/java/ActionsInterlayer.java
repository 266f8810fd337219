/*
 * Turns clicks, key presses and focus changes in the main window into actions on the drawing
 * panel, the cutting panel, the settings file and the machine controller. The constructor attaches
 * every listener first and then applies the selected connection type, which replaces the
 * controller object. The editing modes for adding links, deleting links and selecting parts share
 * the single state field of the drawing panel. Cutting commands go out as G-code text through the
 * cutting panel. The start, stop, pause and jog actions check whether their button is enabled, so
 * a hot key cannot bypass a disabled button.
 */
import common.IArduino;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

public class ActionsInterlayer
{	private GoodCut2 ac;

	/**
	 * Stores the window, attaches the listeners, then calls OnChangeConnType so the controller in
	 * GoodCut2.ar matches the connection type shown in the combo box at startup.
	 */
	public ActionsInterlayer(GoodCut2 ncp)
	{	ac=ncp;
		SetListeners();
		OnChangeConnType();
	}

	/**
	 * Автоматически создать связки по всем контурам
	 */
	public void AutoLink()
	{	new Thread(){
			// Runs on its own thread so the window stays responsive while links are built; Save
			// runs after AutoVecs so the stored history step includes the new links.
			public void run()
			{	GoodCut2.fp.AutoVecs();
				ac.bf.Save();
			}
		}.start();
	}

	/**
	 * Вкл / выкл режим добавления мостиков
	 */
	public void AddAnchor(){  if (GoodCut2.fp.state==2) // Выкл
								{	GoodCut2.button_2.setIcon(new ImageIcon(FoamPanel.class.getResource("/icons/anchor.png")));
									// The drawing panel uses state 0 for no mode, 2 for adding
									// links, 3 for deleting them and 4 for part selection, so
									// entering one mode replaces any other active mode.
									GoodCut2.fp.state=0;
								   } else                // Вкл
								{	GoodCut2.fp.state=2;
									GoodCut2.button_2.setIcon(new ImageIcon(FoamPanel.class.getResource("/icons/anchor_.png")));	
								}
	}

	/**
	 * Вкл / выкл режим удаления мостиков
	 */
	public void DelAnchor(){  if (GoodCut2.fp.state==3) // Выкл
								{	GoodCut2.button_14.setIcon(new ImageIcon(FoamPanel.class.getResource("/icons/delete-anchor-point.png")));
									// Leaving delete mode returns to state 0, the same neutral
									// state used by the other modes.
									GoodCut2.fp.state=0;
								} else            // Вкл
								{	GoodCut2.fp.state=3;
									GoodCut2.button_14.setIcon(new ImageIcon(FoamPanel.class.getResource("/icons/delete-anchor-point_.png")));
								}
	}

	/**
	 * Вкл / выкл режим выборки деталей
	 */
	public void SetSelectionMode()
	{	if (ac.plt.vecs.size()==0) JOptionPane.showMessageDialog(null, "Добавьте хотябы один мостик", "GoodCut2", JOptionPane.INFORMATION_MESSAGE);
		else if (!ac.plt.vecs.Exists(-1,-1)) JOptionPane.showMessageDialog(null, "Добавьте мостик из начала координат", "GoodCut2", JOptionPane.INFORMATION_MESSAGE);
		else
		{	if (GoodCut2.fp.state==4) // Выкл
			{	ac.button_13.setIcon(new ImageIcon(this.getClass().getResource("/icons/rotate.png")));
				// Selection mode can only be switched on or off once at least one link exists and
				// a link starts from the point (-1,-1); otherwise only a message is shown and the
				// state stays the same.
				GoodCut2.fp.state=0;
				// Redraws at offset 0,0 after the mode ends.
				GoodCut2.fp.ShowPLT(0,0);
			} else           // Вкл
			{	GoodCut2.fp.state=4;
				ac.button_13.setIcon(new ImageIcon(this.getClass().getResource("/icons/rotate_.png")));
			}
		}
	}

	/**
	 * Открываем ПЛТ с диска
	 */
	public void OpenFile() { GoodCut2.fp.OpenPLT(); }

	/**
	 * Сохраняем чертеж на диск
	 */
	public void SaveFile() { GoodCut2.fp.SavePLT(); }

	/**
	 * Перемещение по тесктовым полям A0 с помошью клавиатуры
	 */
	public void CheckOutText(KeyEvent arg0,JTextField jt)
	{	if (arg0.getKeyCode()==KeyEvent.VK_LEFT && jt.getCaretPosition()==0) ac.requestFocus();
		else if (arg0.getKeyCode()==KeyEvent.VK_RIGHT && jt.getCaretPosition()==jt.getText().length()) ac.requestFocus();
		else if (arg0.getKeyCode()==KeyEvent.VK_ENTER) ac.requestFocus();
	}

	/**
	 * Обработчик кнопки "Назад"
	 */
	public void BackwardButton()
	{	ac.bf.Backward();
		// The restored drawing may have different extents, so it is rescaled before it is shown.
		GoodCut2.fp.ScalePLT();
		GoodCut2.fp.ShowPLT(0,0);
	}

	/**
	 * Обработчки кнопки "Вперед"
	 */
	public void ForwardButton()
	{	ac.bf.Forward();
		GoodCut2.fp.ScalePLT();
		GoodCut2.fp.ShowPLT(0,0);
	}

	/**
	 * Реакция на нажатие кнопки Cancel: после подтверждения останавливает резку
	 */
	public void CancelButton()
	{	int n = JOptionPane.showConfirmDialog(null,"Вы действительно хотите остановить резку ?","ApparatusCut", JOptionPane.YES_NO_OPTION);
		// Only the YES answer stops the cut; NO or closing the dialog leaves the job running.
		if (n==JOptionPane.YES_OPTION)
		{
			HStop();
		}
	}

	/**
	 * Сбрасываем обе координаты в ноль
	 */
	public void HXYSetZero()
	{	if (!ac.resetCoordinatesButton.isEnabled()) return;
		// G92 sets the current machine position as the new zero; clearing the trace lists restarts
		// the drawn tool path from the new origin.
		GoodCut2.cp.SendCmd("G92X0Y0");
		GoodCut2.cp.xf.clear();
		GoodCut2.cp.yf.clear();
		GoodCut2.cp.ShowPLT(0,0);
	}

	/**
	 * Сбрасываем X в ноль
	 */
	public void HXSetZero()
	{	if (!ac.resetXButton.isEnabled()) return;
		GoodCut2.cp.SendCmd("G92X0");
		GoodCut2.cp.xf.clear();
		GoodCut2.cp.yf.clear();
		// Rebuilds the trace as two points, the new origin and the current Y; with the Y label at
		// 35.5 the trace becomes (0,0) then (0,35.5).
		GoodCut2.cp.xf.add(0.0);
		GoodCut2.cp.yf.add(0.0);
		
		GoodCut2.cp.xf.add(0.0);
		// Throws NumberFormatException if the position label does not hold a number.
		GoodCut2.cp.yf.add(Double.parseDouble(GoodCut2.workPositionYValueLabel.getText()));
		GoodCut2.cp.ShowPLT(0,0);
	}

	/**
	 * Сбрасываем Y в ноль
	 */
	public void HYSetZero()
	{	if (!ac.resetYButton.isEnabled()) return;
		GoodCut2.cp.SendCmd("G92Y0");
		GoodCut2.cp.xf.clear();
		GoodCut2.cp.yf.clear();
		GoodCut2.cp.xf.add(0.0);
		GoodCut2.cp.yf.add(0.0);
		
		// Mirrors HXSetZero: with the X label at 12 the trace becomes (0,0) then (12,0).
		GoodCut2.cp.xf.add(Double.parseDouble(GoodCut2.workPositionXValueLabel.getText()));
		GoodCut2.cp.yf.add(0.0);
		GoodCut2.cp.ShowPLT(0,0);
	}

	/**
	 * "Ехать" в нулевое положение
	 */
	public void HHome()
	{	if (!ac.button_1.isEnabled()) return;
		// $H asks the controller to run its homing cycle.
		GoodCut2.cp.SendCmd("$H");
	}

	/**
	 * Ехать по нулям
	 */
	public void HToZero()
	{	if (!ac.btnXY.isEnabled()) return;
		// Rapid move (G0) to the working zero of both axes.
		GoodCut2.cp.SendCmd("G0X0Y0");
	}

	/**
	 * Вкл / выкл магнитный пускатель
	 */
	public void HTurn()
	{	if (!ac.button_12.isEnabled()) return;
		// Whether M3 was last sent decides the direction of the toggle; the icon is changed before
		// the command goes out.
		if (GoodCut2.ar.MIsSent()) // Выключить
		{	ac.button_12.setIcon(new ImageIcon(FoamPanel.class.getResource("/icons/car-heat.png")));
			GoodCut2.cp.SendCmd("M5");
		} else
		{	ac.button_12.setIcon(new ImageIcon(FoamPanel.class.getResource("/icons/car-heat_.png")));
			GoodCut2.cp.SendCmd("M3");
		}
	}

	/**
	 * Пауза
	 */
	public void HPause()
	{	if (GoodCut2.ar.GetState() == IArduino.STATE.PAUSED)
		{	GoodCut2.cp.SendCmd("~");
			// After resume (~) the feed rate from the speed field is sent again, so a speed
			// changed during the pause takes effect.
			GoodCut2.cp.SendCmd("F" + GoodCut2.textField_4.getText());
			// The tooltip names the action the next press will perform, followed by the hot key
			// text for key $1.
			GoodCut2.pauseButton.setToolTipText("Пауза" + GoodCut2.ini.getTT("$1"));
		}
		else if (GoodCut2.ar.GetState() == IArduino.STATE.WORK)
		{	GoodCut2.cp.SendCmd("!");
			// ! holds the feed; in any state other than PAUSED or WORK the button does nothing.
			GoodCut2.pauseButton.setToolTipText("Продолжить" + GoodCut2.ini.getTT("$1"));
		}
	}

	/**
	 * Стоп
	 */
	public void HStop()
	{	if (!GoodCut2.cancelButton.isEnabled()) return;
		// The is_working flag is cleared and saved before anything is sent to the machine.
		GoodCut2.ini.setProperty("is_working", "0");
		GoodCut2.ini.Save("ac.ini");

        // Stops the cutting panel's own job before the controller is reset.
        GoodCut2.cp.Stop();
        
		// Writes the character with code 24 and then $X straight to the controller, not through
		// SendCmd.
		GoodCut2.ar.Write(Character.toString((char)24));
		GoodCut2.ar.Write("$X");
		
		// Sets the position from the X and Y labels with G92, so the coordinates shown on screen
		// remain valid after the reset.
		GoodCut2.cp.SendCmd("G92X" + GoodCut2.workPositionXValueLabel.getText() + "Y" + GoodCut2.workPositionYValueLabel.getText());
		GoodCut2.ar.Reset();
	}

	/**
	 * Запуск резки
	 */
	public void HStart()
	{	if (!GoodCut2.sendButton.isEnabled()) return;
		// Imitation, slider and direction are reset before validation, so they change even when a
		// check below rejects the start.
		GoodCut2.cp.showImitation=false;
		GoodCut2.slider.setValue(0);
		GoodCut2.cp.forward = 1;
		// Checks in order: at least one link exists, the first link starts at -1, and the drawing
		// has no cycles; only then does the job start.
		if (GoodCut2.cp.plt.vecs.size()==0) JOptionPane.showMessageDialog(null, "Добавьте хотя бы один мостик", "ApparatusCut", JOptionPane.INFORMATION_MESSAGE);
		else
		if (GoodCut2.cp.plt.vecs.getF1(0)!=-1) JOptionPane.showMessageDialog(null, "Добавьте мостик из начала координат", "ApparatusCut", JOptionPane.INFORMATION_MESSAGE);
		else if (!GoodCut2.cp.plt.hasNoCycle) JOptionPane.showMessageDialog(null,"Имеются циклы","ApparatusCut",JOptionPane.INFORMATION_MESSAGE);
		else
		{
			GoodCut2.cp.SetCoordToZeroAndMakeJob();
		}
	}

	/**
	 * Устанавливаем скоростьч резки
	 */
	private void SetSpeed()
	{	try
		{	int i = Integer.parseInt(GoodCut2.textField_4.getText());
			// Removes ".000" so a limit stored as "1000.000" parses as 1000; any other fraction
			// makes parseInt throw, and the catch then shows the integer message and writes 200.
			int max=Integer.parseInt(GoodCut2.ar.settings[110].replace(".000",""));
			// A value of 1500 against a limit of 1000 is replaced by 1000 in the field.
			if(i > max)
			{	JOptionPane.showMessageDialog(null, "Скорость резки не может превышать " + (GoodCut2.ar.settings[110].replace(".000","")) + " мм / мин", "ApparatusCut", JOptionPane.INFORMATION_MESSAGE);
				GoodCut2.textField_4.setText(GoodCut2.ar.settings[110].replace(".000",""));
			}
		} catch (NumberFormatException e2)
		{	JOptionPane.showMessageDialog(null, "Скорость резки задается целым числом", "ApparatusCut", JOptionPane.INFORMATION_MESSAGE);
			GoodCut2.textField_4.setText("200");
		}
		// The field value, after any correction, is always saved and sent as the F word.
		GoodCut2.ini.setProperty("aspeed", GoodCut2.textField_4.getText());
		GoodCut2.ini.Save("ac.ini");
		GoodCut2.cp.SendCmd("F" + GoodCut2.textField_4.getText());
	}

	/**
	 * Сбавить скорость
	 */
	public void HMillSlow()
	{	if (!ac.button_4.isEnabled()) return;
		try
		{	int i = Integer.parseInt(GoodCut2.textField_4.getText());
			// Steps down by 10 with a floor of 10, so 15 becomes 10 and 10 stays 10.
			i=i-10;
			if(i < 10) i = 10;
			GoodCut2.textField_4.setText(Integer.toString(i));
		} catch (NumberFormatException e2)
		{	JOptionPane.showMessageDialog(null, "Скорость резки задается целым числом", "ApparatusCut", JOptionPane.INFORMATION_MESSAGE);
			GoodCut2.textField_4.setText("200");
		}
		// SetSpeed checks the new value against the maximum, saves it and sends it.
		SetSpeed();
	}

	/**
	 * Добавить скорость
	 */
	public void HMillFast()
	{	if (!ac.button_17.isEnabled()) return;
		try
		{	int i = Integer.parseInt(GoodCut2.textField_4.getText());
			i=i+10;
			// Steps up by 10 but never past the controller limit: 995 with a limit of 1000 becomes
			// 1000.
			if(i > Integer.parseInt(GoodCut2.ar.settings[110].replace(".000",""))) i = Integer.parseInt(GoodCut2.ar.settings[110].replace(".000",""));
			GoodCut2.textField_4.setText(Integer.toString(i));
		} catch (NumberFormatException e2)
		{	JOptionPane.showMessageDialog(null, "Скорость резки задается целым числом", "ApparatusCut", JOptionPane.INFORMATION_MESSAGE);
			GoodCut2.textField_4.setText("200");
		}
		SetSpeed();
	}

	/**
	 * Прослушиваем изменение полей A0 с помошью клавиатуры
	 */
	public void	SetListeners()
	{
		// Both offset fields return focus to the window on edge arrow keys or Enter; leaving them
		// reloads the drawing.
		ac.textField_6.addKeyListener(new KeyAdapter()
		{	public void keyPressed(KeyEvent arg0) { CheckOutText(arg0,ac.textField_6); }
		});
		ac.textField_6.addFocusListener(new FocusAdapter()
		{	public void focusLost(FocusEvent arg0)
			{	GoodCut2.fp.ReloadPLT();
			}
		});

		ac.textField_7.addKeyListener(new KeyAdapter()
		{	public void keyPressed(KeyEvent arg0) { CheckOutText(arg0,ac.textField_7); }
		});
		ac.textField_7.addFocusListener(new FocusAdapter()
		{	public void focusLost(FocusEvent arg0)
			{	GoodCut2.fp.ReloadPLT();
			}
		});

		ac.textField_9.addKeyListener(new KeyAdapter()
		{	public void keyPressed(KeyEvent arg0) { CheckOutText(arg0,ac.textField_9); }
		});
		// Acts only when the text differs from the stored old value, so moving focus without an
		// edit does not rescale.
		ac.textField_9.addFocusListener(new FocusAdapter()
		{	public void focusLost(FocusEvent arg0)
			{	if (!ac.textField_9.getText().equals(GoodCut2.fp.old_textField_9))
				{	GoodCut2.fp.old_textField_9=ac.textField_9.getText();
					// With ratio on, the height follows the width using the drawing extents: width
					// 200 with X from 0 to 100 and Y from 0 to 50 gives height 100.
					if (GoodCut2.fp.ratio)
					{	GoodCut2.fp.old_textField_10=GoodCut2.fp.dFmt(Double.parseDouble(GoodCut2.fp.old_textField_9)*(GoodCut2.fp.plt.smay-GoodCut2.fp.plt.smiy)/(GoodCut2.fp.plt.smax-GoodCut2.fp.plt.smix));
						ac.textField_10.setText(GoodCut2.fp.old_textField_10);
					}
					GoodCut2.fp.ScalePLT();
					GoodCut2.fp.ShowPLT(0,0);
				}
			}
		});

		ac.textField_10.addKeyListener(new KeyAdapter()
		{	public void keyPressed(KeyEvent arg0) { CheckOutText(arg0,ac.textField_10); }
		});
		ac.textField_10.addFocusListener(new FocusAdapter()
		{	public void focusLost(FocusEvent arg0)
			{	if (!ac.textField_10.getText().equals(GoodCut2.fp.old_textField_10))
				{	GoodCut2.fp.old_textField_10=ac.textField_10.getText();
					// Inverse of the width handler: height 100 with the same extents gives width
					// 200.
					if (GoodCut2.fp.ratio)
					{	GoodCut2.fp.old_textField_9=GoodCut2.fp.dFmt(Double.parseDouble(GoodCut2.fp.old_textField_10)*(GoodCut2.fp.plt.smax-GoodCut2.fp.plt.smix)/(GoodCut2.fp.plt.smay-GoodCut2.fp.plt.smiy));
						ac.textField_9.setText(GoodCut2.fp.old_textField_9);
					}
					GoodCut2.fp.ScalePLT();
					GoodCut2.fp.ShowPLT(0,0);
				}
			}
		});

		GoodCut2.textField_4.addKeyListener(new KeyAdapter()
		{	public void keyPressed(KeyEvent arg0) { CheckOutText(arg0,GoodCut2.textField_4); }
		});
		// Leaving the speed field validates and sends the typed speed.
		GoodCut2.textField_4.addFocusListener(new FocusAdapter()
		{	public void focusLost(FocusEvent arg0)
			{	SetSpeed();
			}
		});

		//
		// Горячие клавиши кнопок вкладки резки
		//
		JButton[] keyButtons = { GoodCut2.sendButton, GoodCut2.pauseButton, GoodCut2.cancelButton, ac.button_1, ac.btnXY, ac.resetXButton, ac.resetYButton, ac.resetCoordinatesButton, ac.button_12, ac.button_17, ac.button_4 };
		// Pairs with keyButtons by index: button i gets the key stored under "$" + keyNumbers[i];
		// a stored value of 0 or less leaves the button without a hot key.
		int[] keyNumbers = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 14, 15 };
		for (int i = 0; i < keyButtons.length; i++)
			if (GoodCut2.ini.getIntProperty("$" + keyNumbers[i])>0) GoodCut2.cp.fhk.SetHotKey(keyButtons[i], GoodCut2.ini.getIntProperty("$" + keyNumbers[i]), keyNumbers[i]);

		//
		// Настоим стрелки перемещения Head / Bed отдельно
		//
		if (GoodCut2.ini.getIntProperty("$11")>0) GoodCut2.cp.fhk.SetHotKeyArrow(ac.jButton23, GoodCut2.ini.getIntProperty("$11"), 1);
		// Pressing starts a jog in direction 1; release, or the pointer leaving the button, stops
		// it, so dragging off the button also ends the motion.
		ac.jButton23.addMouseListener(new MouseAdapter ()
		{	public void mousePressed (MouseEvent e)
			{	GoodCut2.cp.StartMove(1);
			}
			public void mouseReleased (MouseEvent e) { GoodCut2.cp.StopMove(); }
			public void mouseExited (MouseEvent e) { GoodCut2.cp.StopMove(); }
		});

		// Same scheme for direction 2, with its hot key stored under $9.
		if (GoodCut2.ini.getIntProperty("$9")>0) GoodCut2.cp.fhk.SetHotKeyArrow(ac.jButton26, GoodCut2.ini.getIntProperty("$9"), 2);
		ac.jButton26.addMouseListener(new MouseAdapter ()
		{	public void mousePressed (MouseEvent e)
			{	GoodCut2.cp.StartMove(2);
			}
			public void mouseReleased (MouseEvent e) { GoodCut2.cp.StopMove(); }
			public void mouseExited (MouseEvent e) { GoodCut2.cp.StopMove(); }
		});

		// Direction 3, hot key under $12.
		if (GoodCut2.ini.getIntProperty("$12")>0) GoodCut2.cp.fhk.SetHotKeyArrow(ac.jButton24, GoodCut2.ini.getIntProperty("$12"), 3);
		ac.jButton24.addMouseListener(new MouseAdapter ()
		{	public void mousePressed (MouseEvent e)
			{	GoodCut2.cp.StartMove(3);
			}
			public void mouseReleased (MouseEvent e) { GoodCut2.cp.StopMove(); }
			public void mouseExited (MouseEvent e) { GoodCut2.cp.StopMove(); }
		});

		// Direction 4, hot key under $10.
		if (GoodCut2.ini.getIntProperty("$10")>0) GoodCut2.cp.fhk.SetHotKeyArrow(ac.jButton25, GoodCut2.ini.getIntProperty("$10"), 4);
		ac.jButton25.addMouseListener(new MouseAdapter ()
		{	public void mousePressed (MouseEvent e)
			{	GoodCut2.cp.StartMove(4);
			}
			public void mouseReleased (MouseEvent e) { GoodCut2.cp.StopMove(); }
			public void mouseExited (MouseEvent e) { GoodCut2.cp.StopMove(); }
		});
	}

	/**
	 * Перемещаемся на вкладку резки
	 */
	public void MoveToCut()
	{	if (GoodCut2.fp!=null && GoodCut2.cp!=null && !GoodCut2.cp.makeJob)
		{	GoodCut2.fp.AutosavePLT();
			// While no job runs, the drawing is autosaved and then loaded into the cutting panel,
			// so the cutting tab shows the latest edits.
			GoodCut2.cp.LoadAS();
		}
	}

	/**
	 * Переключение типа подключения (USB-COM / Wi-Fi)
	 */
	public void OnChangeConnType()
	 {		boolean flg = false;
	 	 	// flg is true only when the selected item reads exactly "USB-COM"; an empty or
	 	 	// unselected combo box means Wi-Fi.
	 	 	if(GoodCut2.connTypeComboBox.getItemCount() > 0 && GoodCut2.connTypeComboBox.getSelectedItem() != null)
	 		{
	 			if("USB-COM".equals(GoodCut2.connTypeComboBox.getSelectedItem().toString())) flg = true;
	 		}

	         // The port list is shown only for USB and only when it has ports.
	         GoodCut2.commPortComboBox.setVisible(flg?GoodCut2.commPortComboBox.getItemCount() > 0:flg);
	         GoodCut2.refreshButton.setVisible(flg);
	         GoodCut2.textFieldIP.setVisible(!flg);
	         // Any open connection is closed before GoodCut2.ar is replaced, so the old object is
	         // not left connected.
	         if (GoodCut2.ar.GetState() != IArduino.STATE.CLOSED) GoodCut2.ar.Close();

	         if(flg)
	         {	ac.jLabel7.setText("USB-COM");
	         	GoodCut2.ini.setProperty("connect", "USB-COM");
	        	GoodCut2.ini.Save("ac.ini");
	         	// A new Arduino object is created for USB, and the port list is refreshed so the
	         	// user can choose a port.
	         	GoodCut2.ar=new Arduino();
	         	GoodCut2.ReloadComPorts();
	         }
	         else
	         {	ac.jLabel7.setText("Wi-Fi");
	         	GoodCut2.ini.setProperty("connect", "Wi-Fi");
	        	GoodCut2.ini.Save("ac.ini");
	        	// For Wi-Fi a FluidNC object is created and connection is attempted at once.
	        	GoodCut2.ar=new FluidNC();
	         	GoodCut2.ArduinoConnect();
	         }
	 }

	 /**
	  * Tabs 0, 2, 3 and 4 are disabled while a job runs; tab 3 also needs admin mode, and tab 1 is
	  * not touched.
	  */
	 public void EnableTabs()
		{	ac.jTabbedPane1.setEnabledAt(0,!GoodCut2.cp.makeJob);
			ac.jTabbedPane1.setEnabledAt(2,!GoodCut2.cp.makeJob);
			ac.jTabbedPane1.setEnabledAt(3,!GoodCut2.cp.makeJob && ac.adminIsEnabled);
			ac.jTabbedPane1.setEnabledAt(4,!GoodCut2.cp.makeJob);
		}

		/**
		 * Start, home and go-to-zero need no running job and a READY controller; pause and cancel
		 * are enabled only while a job runs.
		 */
		public void EnableWorkingButtons()
		{	GoodCut2.sendButton.setEnabled(!GoodCut2.cp.makeJob && GoodCut2.ar.GetState()==IArduino.STATE.READY);
			GoodCut2.pauseButton.setEnabled(GoodCut2.cp.makeJob);
			GoodCut2.cancelButton.setEnabled(GoodCut2.cp.makeJob);
			ac.button_1.setEnabled(!GoodCut2.cp.makeJob && GoodCut2.ar.GetState()==IArduino.STATE.READY);
			ac.btnXY.setEnabled(!GoodCut2.cp.makeJob && GoodCut2.ar.GetState()==IArduino.STATE.READY);
		}
	
}
