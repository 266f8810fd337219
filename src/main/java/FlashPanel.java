/*
 * Swing panel that downloads and unpacks a firmware package and flashes a controller, logging
 * every step into a list. The download button starts a background thread that fetches the archiver
 * if it is missing, fetches tools.zip, extracts it through InstallTools and rechecks the tools
 * folder. The flash button starts a thread that calls Close, runs the flashing tool, scans its
 * error stream and calls Open again. Both jobs share the isWorking flag so a second job cannot
 * start while one runs, and both append log lines through AddLine on the Swing thread. A timer
 * task every 100 ms copies HttpDownloadUtility progress into the bar and repaints the log while
 * needToUpdate counts down.
 */
import common.IPanel;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.border.LineBorder;

/**
 * Implements the IPanel callbacks: the sketch and image callbacks only pop up message dialogs, and
 * Process turns the text passed to it into log lines.
 */
public class FlashPanel extends PPanel implements IPanel{
	JList<String> list;
	JScrollPane scrollPane;
	JButton button;
	JButton button_1;
	/**
	 * Bordered box holding the download label and progress bar; it is made visible when a download
	 * starts and hidden when it ends or fails.
	 */
	JPanel panel;
	JProgressBar progressBar;
	
	@Override
	public void rightSketch()
	{
		JOptionPane.showMessageDialog(null,"Right sketch1");
	}
	
	@Override
	public void wrongSketch()
	{
		JOptionPane.showMessageDialog(null,"Wrong sketch1");				
	}
	
	@Override
	public void setRGB(int x,int y,int rgb)
	{
		JOptionPane.showMessageDialog(null,"Wrong sketch1");				
	}
	
	@Override
	public void RepaintImage()
	{
		JOptionPane.showMessageDialog(null,"Wrong sketch1");				
	}
	
	@Override
	public void GoOn()
	{
		JOptionPane.showMessageDialog(null,"Wrong sketch1");				
	}

	@Override
	public void JobIsFinished()
	{
		JOptionPane.showMessageDialog(this, "Готово", "GoodCut2", JOptionPane.INFORMATION_MESSAGE);		
	}
	
	@Override
	public int SelfProcess()
	{
		return 1;
	}
	
	/**
	 * Characters of the current unfinished log line, kept across Process calls until a newline
	 * arrives.
	 */
	private String s1 = "";
	/**
	 * Countdown of 100 ms timer ticks during which the log is still revalidated and repainted;
	 * setting it to 3 keeps the refresh going for about 300 ms after new output.
	 */
	private int needToUpdate = 0;
	/**
	 * Volatile because the worker threads clear it while the button listeners read it on the Swing
	 * thread.
	 */
	private volatile boolean isWorking = false;

	// строка журнала добавляется в потоке Swing: ее пишут потоки загрузки и прошивки и порт контроллера
	private void AddLine(final String s) {
		// Each new line is inserted at index 0, so the newest entry appears at the top of the
		// list.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				((DefaultListModel<String>)list.getModel()).add(0, s);
			}
		});
	}
	@Override
	public void Process(String s)
	{
		// Splits the incoming chunk on newlines: characters collect in s1 and each completed line
		// goes to AddLine, so "ok\nA" logs "ok" and leaves "A" pending. A newline that arrives
		// while nothing is buffered is not treated as a separator and is kept in s1.
		for(int i=0;i<s.length();i++)
		{
			if(s.charAt(i) == '\n' && s1!="")
			{
				AddLine(s1);
				s1 = "";
			}		
			else
			{
				s1 += s.charAt(i);
				list.revalidate();
				list.repaint();
				scrollPane.revalidate();
				scrollPane.repaint();
			}
		}
		// The raw chunk is also echoed unchanged to standard output.
		System.out.print(s);
	}

	/**
	 * Enables the flash button only when a tools directory exists in the working directory, and in
	 * that case relabels the download button with the update wording. Paths are joined with
	 * backslashes, so the layout expects Windows-style paths.
	 */
	private void CheckTools()
	{
		try {
			String pt = new File(".").getCanonicalPath();
			File f = new File(pt+"\\tools");
			button.setEnabled(f.exists() && f.isDirectory());
			if (f.exists() && f.isDirectory()) button_1.setText("Обновить пакет для прошивки");
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}
	
	/**
	 * Runs 7za from the working directory to extract tools.zip there, overwriting existing files
	 * (-aoa), and copies each line of its standard output into the log. It blocks until that
	 * output stream closes, which is why it is called only from the download worker thread.
	 */
	private void InstallTools()
	{
		String s;
		Process process;
		try {
			String pt = new File(".").getCanonicalPath();
	        process = Runtime.getRuntime().exec(pt+"\\7za -aoa x "+pt+"\\tools.zip");
	        BufferedReader bufferedReader = 
	           new BufferedReader(new InputStreamReader(process.getInputStream()));
	      
	        // read the output from the command
	        while ((s = bufferedReader.readLine()) != null) {
	        	AddLine(s);
	        	needToUpdate = 3;
	    		list.revalidate();
	    		list.repaint();
	    		scrollPane.revalidate();
	    		scrollPane.repaint();
	        }
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
	}
	
	TimerTask task = new TimerTask() {
	    @Override
	    public void run() {
	    	// Runs on the Timer's own thread, so progress-bar changes are handed to the Swing
	    	// thread. Nothing is updated until a positive content length is known, and the maximum
	    	// is reset only when that length changes.
	    	if(progressBar.isVisible() && HttpDownloadUtility.contentLength>0)
	    	{
	    		EventQueue.invokeLater(new Runnable() { // полоса загрузки меняется в потоке Swing
	    			public void run() {
	    				if(HttpDownloadUtility.contentLength!=progressBar.getMaximum())
	    					progressBar.setMaximum(HttpDownloadUtility.contentLength);
	    				progressBar.setValue(HttpDownloadUtility.downloaded);
	    			}
	    		});
	    	}
	    	// keep refreshing the log for a few ticks after new lines were added
	    	if(needToUpdate>0)
	    	{
	    		needToUpdate--;
		    	list.revalidate();
				list.repaint();
				scrollPane.revalidate();
				scrollPane.repaint();
	    	}
	    }
	};
	/**
	 * Timer thread driving the task above; the constructor schedules it with a 100 ms period.
	 */
	Timer timer = new Timer("Timer1");

	/**
	 * Builds an absolute-positioned layout: the log list at the top, the hidden progress box below
	 * it and the two buttons along the bottom. The flash button starts disabled until CheckTools
	 * finds the tools folder.
	 */
	public FlashPanel() {
		setLayout(null);
		
		panel = new JPanel();
		panel.setVisible(false);
		panel.setBorder(new LineBorder(Color.GRAY));
		panel.setBounds(10, 260, 459, 66);
		add(panel);
		panel.setLayout(null);
		
		progressBar = new JProgressBar();
		progressBar.setStringPainted(true);
		progressBar.setBounds(10, 39, 439, 16);
		panel.add(progressBar);
		
		JLabel label_1 = new JLabel("Загрузка пакета прошивки");
		label_1.setFont(new Font("Tahoma", Font.BOLD, 11));
		label_1.setBounds(10, 11, 169, 14);
		panel.add(label_1);
		add(panel);
		
		// AddLine and both button handlers cast the list's model to DefaultListModel when they add
		// or clear lines.
		list = new JList<String>(new DefaultListModel<String>());
		
		scrollPane = new JScrollPane();
		scrollPane.setViewportView(list);
		list.setLayoutOrientation(JList.VERTICAL);
		scrollPane.setBounds(10, 40, 459, 210);
		add(scrollPane);
		
		button = new JButton("Прошить");
		button.setEnabled(false);
		button.setBounds(378, 337, 91, 23);
		add(button);
		
		JLabel lblNewLabel = new JLabel("Ход прошивки");
		lblNewLabel.setFont(new Font("Tahoma", Font.BOLD, 11));
		lblNewLabel.setBounds(10, 11, 108, 14);
		add(lblNewLabel);
		
		button_1 = new JButton("Загрузить пакет для прошивки");
		button_1.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				// The flag is checked and set on the Swing thread, so a click while either job
				// runs is ignored.
				if(isWorking)
					return;
				isWorking = true;
				((DefaultListModel<String>)list.getModel()).removeAllElements();
				panel.setVisible(true);
				Thread t = new Thread()
				{
					public void run()
					{
						try {
							
							AddLine("Получение путей для загрузки пакета прошивки");
							needToUpdate = 3;
							String saveDir = "";
							try {
								saveDir = new File(".").getCanonicalPath();
							} catch (IOException e2) {
								e2.printStackTrace();
							}
							// The archiver is fetched only when 7za.exe is missing. It is
							// downloaded as 7za.new and then renamed; a failed rename aborts the
							// job and clears isWorking before returning.
							if(!(new File(saveDir+"\\7za.exe").exists()))
							{
								AddLine("Загрузка архивтора");
								needToUpdate = 3;
								String fileURL = "https://downloads.example/files/7za.new";
					            HttpDownloadUtility.downloadFile(fileURL, saveDir);
					            if(!(new File("7za.new").renameTo(new File("7za.exe"))))
					        	{
					        		AddLine("Ошибка загрузки архиватора");
					        		needToUpdate = 3;
					        		isWorking = false;
					        		return;
					        	}
							}
				    		AddLine("Загрузка пакета для прошивки контроллера");
				    		needToUpdate = 3;
							String fileURL = "https://downloads.example/files/tools.zip";
							
							// downloadFile blocks this thread while the timer polls its static
							// progress fields; once it returns, the progress box is hidden on the
							// Swing thread.
							HttpDownloadUtility.downloadFile(fileURL, saveDir);
					        EventQueue.invokeLater(new Runnable() {
					        	public void run() {
					        		panel.setVisible(false);
					        	}
					        });
					        AddLine("Диагностика архиватора");
				    		needToUpdate = 3;
				    		// Extraction runs synchronously, so tools.zip is deleted only after
				    		// 7za's output stream has closed.
				    		InstallTools();
				    		(new File(saveDir+"\\tools.zip")).delete();
				    		// CheckTools changes buttons, so it is queued to the Swing thread; it
				    		// enables flashing once the tools folder exists.
				    		EventQueue.invokeLater(new Runnable() {
				    			public void run() {
				    				CheckTools();
				    			}
				    		});
					        AddLine("Пакет для прошивки контроллера установлен");
				    		needToUpdate = 3;
				            // The dialog is shown from the worker thread, which waits until it is
				            // dismissed, and isWorking stays set during that time.
				            JOptionPane.showMessageDialog(null,"Пакет для прошивки контроллера установлен", "GoodCut2", JOptionPane.INFORMATION_MESSAGE);
						} catch (IOException e1) {
							e1.printStackTrace();
							// On a download error the log gets a failure line and the progress box
							// is hidden; isWorking is then cleared after the catch block.
							AddLine("Ошибка загрузки пакета для прошивки");
							EventQueue.invokeLater(new Runnable() {
								public void run() {
									panel.setVisible(false);
								}
							});
						}
			            isWorking = false;
					}
				};
				t.start();
			}
		});
		button_1.setBounds(10, 337, 202, 23);
		add(button_1);

		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if(isWorking)
					return;
				isWorking = true;
				GoodCut2.ar.ClearReadBuffer();
				((DefaultListModel<String>)list.getModel()).removeAllElements();
				Thread t = new Thread()
				{
					public void run()
					{
						Process process;
						String s;
						try {
				    		AddLine("Закрытие соединения с контроллером, если открыто");
				    		needToUpdate = 3;
							// Close is called before flashing, and Open is called afterwards on
							// both the normal path and the exception path.
							GoodCut2.ar.Close();
							String path = new File(".").getCanonicalPath();	
				    		AddLine("Начало прошивки");
				    		needToUpdate = 3;
					        // Runs the tool from tools\avr\bin with its own config file and writes
					        // tools\grblUpload.ino.hex to an ATmega328P through the arduino
					        // programmer at 115200 baud. The port comes from the "port" setting
					        // and defaults to COM1; -D skips the chip erase.
					        process = Runtime.getRuntime().exec(path+"\\tools\\avr\\bin\\avrdude -C"+
					        		path+"\\tools\\avr\\etc\\avrdude.conf -v -patmega328p -carduino -P"+
					        		GoodCut2.ini.getProperty("port","COM1")+" -b115200 -D -Uflash:w:"+path+"\\tools\\grblUpload.ino.hex:i");
					        // The tool's progress and error messages are read from its error
					        // stream and logged line by line until the stream closes.
					        BufferedReader bufferedReader = 
							           new BufferedReader(new InputStreamReader(process.getErrorStream()));
							      
					        // read the output from the command
					        
					        boolean isFlashed = true;
					        while ((s = bufferedReader.readLine()) != null) {
					        	AddLine(s);
					        	needToUpdate = 3;
					        	// Flashing counts as failed when any output line reports that the
					        	// device cannot be opened, or when the exit code checked below is
					        	// non-zero; either case shows the failure dialog.
					        	if(s.contains("can't open device"))
					        		isFlashed = false;
					        	list.revalidate();
								list.repaint();
								scrollPane.revalidate();
								scrollPane.repaint();
					        }
					        if(process.waitFor() != 0) // avrdude завершился с ошибкой (например, при проверке)
					        	isFlashed = false;
					        if(isFlashed)
					        {
					        	AddLine("Контроллер прошит");
					    		needToUpdate = 3;
					            JOptionPane.showMessageDialog(null,"Контроллер прошит", "GoodCut2", JOptionPane.INFORMATION_MESSAGE);
					        }
					        else
					        {
					        	AddLine("Системе не удалось прошить контроллер");
					    		needToUpdate = 3;
							    JOptionPane.showMessageDialog(null,"Системе не удалось прошить контроллер", "GoodCut2", JOptionPane.INFORMATION_MESSAGE);
					        }
				    		AddLine("Установка соединения с контроллером");
				    		needToUpdate = 3;
							GoodCut2.ar.Open();
				    		list.revalidate();
							list.repaint();
							scrollPane.revalidate();
							scrollPane.repaint();
						} catch (IOException | InterruptedException e1) {
							e1.printStackTrace();
							GoodCut2.ar.Open(); // соединение было закрыто перед прошивкой
						}
				        isWorking = false;
					}
				};
				t.start();
			}
		});
		addComponentListener(new ComponentAdapter()
		{  
	        public void componentResized(ComponentEvent e)
	        {  
	        	// Layout is recomputed only above 400×200, and smaller sizes keep the previous
	        	// bounds. At 600×400 with 23-pixel buttons, the log becomes 580×237, the progress
	        	// box starts at y=287, the flash button sits at x=499, y=367 and the download
	        	// button at x=287.
	        	if(getSize().width>400 && getSize().height>200)
	        	{
	        		scrollPane.setBounds(10,40, getSize().width-20, getSize().height-button.getHeight()-140);
		        	panel.setBounds(10,50+scrollPane.getSize().height, panel.getWidth(), panel.getHeight());
		        	button.setBounds(getSize().width-button.getWidth()-10, getSize().height-button.getHeight()-10, button.getWidth(), button.getHeight());
		        	button_1.setBounds(getSize().width-button.getWidth()-button_1.getWidth()-20, getSize().height-button.getHeight()-10, button_1.getWidth(), button_1.getHeight());
	        	}
	        }    
	    });
		CheckTools();
		// The first tick comes after 100 ms, then one every 100 ms.
		timer.schedule(task, 100,100);
	}
}
