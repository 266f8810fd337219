/*
 * Drives the activation and update panel on the GoodCut2 form. The constructor shows the machine
 * serial number in four groups of four, fills the key field from the ini settings, empties the
 * history table and starts a background load of the change history from a downloaded JSON file.
 * CheckSerial accepts either an 18-character one-time code, which is exchanged for a key on a
 * separate thread, or a 16-character key, and on success saves it and enables the first four tabs.
 * Update downloads a new build while a timer polls the shared counters of HttpDownloadUtility to
 * show progress, then launches the new build and exits.
 */
import java.awt.Component;
import java.awt.EventQueue;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class UpdatePanel {
	private GoodCut2 ac;
	/**
	 * One timer thread is shared by every Update call; scheduling the same TimerTask a second time
	 * would throw IllegalStateException, which is why timer_is_running is kept.
	 */
	Timer timer = new Timer("Timer");
	boolean timer_is_running = false;
	DefaultTableModel tm;
	
	public UpdatePanel(GoodCut2 goodCut){
		ac = goodCut;
		String s = SerialNumber.GetSerialNumber(); 
		// The serial string must have at least 16 characters, or substring throws; for example
		// "ABCD1234EFGH5678" is shown as "ABCD-1234-EFGH-5678".
		ac.jTextField10.setText( s.substring(0, 4) + '-' + s.substring(4, 8)+'-'+s.substring(8, 12)+'-'+s.substring(12, 16) );

		// Окно серийного номера
		ac.jTextField11.setText(GoodCut2.ini.getProperty("serial", ""));

		// Окно истории изменений
		tm = (DefaultTableModel)ac.jTable3.getModel();
		// Rows are removed first because LoadHistory only starts its download when the model is
		// empty.
		while(tm.getRowCount() > 0) {
			tm.removeRow(0);
		}

		// Окно обновлений
		LoadHistory();

	}
	
	// Опрос состояния скачивания и отображение в MDI
	TimerTask task = new TimerTask() {
		public void run() {
			// The check avoids dividing by zero before the length is known; for example 512 of
			// 2048 bytes shows 25%, and the cast drops any fraction.
			if (HttpDownloadUtility.contentLength > 0) {
				StatusBar.setText("Загрузка обновлений: " + Long.toString((long) (100.0 * HttpDownloadUtility.downloaded / HttpDownloadUtility.contentLength)) + "%");
			}
		}
	};
		
	// Проверка и установка серийного номера
	public void CheckSerial(){
		String s = ac.jTextField11.getText();
		// Dashes are stripped so grouped and ungrouped input are measured alike:
		// "ABCD-1234-EFGH-5678" counts as 16 characters.
		s = s.replace("-","");

		// Получение серийного номера по одноразовому коду
		if (s.length() == 18){
		    // The code exchange runs on its own thread so the caller is not blocked, and the field
		    // is read again inside that thread.
		    Thread t = new Thread() {
		        public void run() {
		    		StatusBar.setText("Проверка одноразового кода активации");

		    		String s = ac.jTextField11.getText();
					s = s.replace("-","");

					s = SerialNumber.GetSerialKeyByCode(s);
		    		// The two error markers are matched first; only a 16-character reply is
		    		// treated as a key, which is shown grouped in the field and then validated
		    		// like a typed key.
		    		if ("WRONG".equals(s)){
						JOptionPane.showMessageDialog(null, "Вы ввели некорректный одноразовый код активации");
		    		}else if("ISUSED".equals(s)){
		    			JOptionPane.showMessageDialog(null, "Введенный одноразовый код активации уже использован");
		    		}else if (s.length() == 16){
		    			ac.jTextField11.setText( s.substring(0, 4) + '-' + s.substring(4, 8)+'-'+s.substring(8, 12)+'-'+s.substring(12, 16) );
		    			CheckSerial(s);
		    		}else{
		    			JOptionPane.showMessageDialog(null, "Ошибка получения ключа");
		    		}
		        }
		    };
		    t.start();

		    // Проверка серийного ключа
		}else if (s.length() == 16){
			CheckSerial(s);

			// Неизвестный формат
		}else{
			JOptionPane.showMessageDialog(null, "Вы ввели некорректный серийный ключ / одноразовый код активации");
		}

	}


	// Доп. функции проверки серийного номера
	private void CheckSerial(String s){
		// A valid key is stored grouped under "serial" and written to ac.ini before tabs 0 to 3
		// are enabled and the work panel is shown; an invalid key disables those same four tabs.
		if (SerialNumber.CheckSerial(s)){
			GoodCut2.ini.setProperty("serial", s.substring(0, 4) + '-' + s.substring(4, 8)+'-'+s.substring(8, 12)+'-'+s.substring(12, 16) );
			GoodCut2.ini.Save("ac.ini");
			
			JOptionPane.showMessageDialog(null, "Правильный ключ","GoodCut",JOptionPane.INFORMATION_MESSAGE);    		
			StatusBar.setText("Правильный ключ");
			for (int i = 0; i < 4; i++){
				ac.jTabbedPane1.setEnabledAt(i, true);
			}
			ac.ShowPanel("WorkPanel");
		}else{
			for (int i = 0; i < 4; i++){
				ac.jTabbedPane1.setEnabledAt(i, false);
			}
			JOptionPane.showMessageDialog(null, "Вы ввели некорректный ключ","GoodCut",JOptionPane.INFORMATION_MESSAGE);    		
		}
	}
	

	// История изменений
	private void LoadHistory(){
		// Loading only happens when the table is empty, so a second call after a successful load
		// adds no duplicate rows.
		if (tm.getRowCount() == 0) {
			Thread t = new Thread() {				
				public void run() {
					try {
						
						String saveDir = "";
						try {
							saveDir = new File(".").getCanonicalPath();
						} catch (IOException e2) {
							e2.printStackTrace();
						}
						// The cache folder sits under the working directory with backslash
						// separators, and it is created together with any missing parents.
						saveDir += "\\cache";
						File theDir = new File(saveDir);
						
						if (!theDir.exists()) {theDir.mkdirs();}
						
						// скачиваем файлы
				        HttpDownloadUtility.downloadFile("https://soft.vendor.example/files_gc2/hist.json", saveDir);
				        HttpDownloadUtility.Reset();

						JSONParser parser = new JSONParser();
						
				    	try (BufferedReader resReader = new BufferedReader(new InputStreamReader(new FileInputStream( saveDir + "\\" + "hist.json"), "UTF-8")))
				    	{			
				    		// The file must hold a JSON array; each object element becomes one row
				    		// of date, ver and descr, with absent keys giving null cells, and any
				    		// non-object element is skipped. Parse and read errors are only
				    		// printed.
				    		JSONArray jsonArray = (JSONArray) parser.parse(resReader);

				        	for (Object o : jsonArray) {
				        		if (o instanceof JSONObject) {
				        			final Object[] row = { ((JSONObject) o).get("date"), ((JSONObject) o).get("ver"), ((JSONObject) o).get("descr")};
				        			// The row array is final so this Runnable can capture it, and
				        			// each row is queued separately in array order.
				        			EventQueue.invokeLater(new Runnable() { // таблица меняется в потоке Swing
				        				public void run() {
				        					tm.addRow(row);
				        				}
				        			});
				        		}
				        	}
				    	} catch (ParseException e) {
				    		e.printStackTrace();
				    	} catch (IOException e) {
				    		e.printStackTrace();
				    	}					
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
		    };
		    t.start();
		}
	}
	
	// Функция задает размер строки при добавлении данных в JTable с длинным текстом
	private void UpdateRowHeights(JTable table)
    {
        // Each row starts at the table's default height and grows to the tallest preferred
        // renderer height in that row; for example, a default of 16 with cells preferring 16, 48
        // and 32 gives 48.
        for (int row = 0; row < table.getRowCount(); row++)
        {
            int rowHeight = table.getRowHeight();

            for (int column = 0; column < table.getColumnCount(); column++)
            {
                Component comp = table.prepareRenderer(table.getCellRenderer(row, column), row, column);
                rowHeight = Math.max(rowHeight, comp.getPreferredSize().height);
            }
            table.setRowHeight(row, rowHeight);
        }
    }


	// Копирование файла
	public static void copy(String sourcePath, String destinationPath) throws IOException {
	    // Opening the output stream creates or truncates the destination, so an existing file is
	    // overwritten; Files.copy then streams the source into it.
	    try (FileOutputStream fos = new FileOutputStream(destinationPath)) {
	    	Files.copy(Paths.get(sourcePath), fos);
	    }
	}


	// Обновление
	public void Update() {
		// Запускаем Timer для обновления процента обновления (один раз: после неудачной попытки он уже идет)
		if (!timer_is_running) timer.schedule(task, 100l, 100l);
		timer_is_running = true;
		
		// The download, copy and launch run off the caller's thread; on an IOException the
		// counters are reset and the status bar reports the failure, while the timer keeps
		// running.
		Thread t = new Thread() {				
			public void run() {
				try {
		
					// Обработочка скачивания
			        String saveDir = "";
			        try {
		        		saveDir = new File(".").getCanonicalPath();
					} catch (IOException e2) {
						e2.printStackTrace();
					}

			        // скачиваем файлы
			        HttpDownloadUtility.downloadFile("https://soft.vendor.example/files_gc2/GoodCut2.new", saveDir);
			        HttpDownloadUtility.Reset();
			          
					// копируем файл
					String pt = new File(".").getCanonicalPath();
					
					// The downloaded GoodCut2.new is copied to Updater.jar in the working
					// directory and opened through cmd, and this process then exits with status 0
					// without waiting for it.
					UpdatePanel.copy(pt + "\\GoodCut2.new", pt + "\\Updater.jar");
					
					Runtime rt=Runtime.getRuntime();
					rt.exec("cmd /c \"" + pt + "\\Updater.jar\"");
					// закрываем маин 
					System.exit(0);

				} catch (IOException e1) {
					e1.printStackTrace();
					HttpDownloadUtility.Reset();
					StatusBar.setText("Ошибка обновления программы");
				}
			}
	    };
	    t.start();
	}
	
	
	public static void removeOldVersions() {
		
		String[] list = new File(".").list();
		
		for (int i = 0; i < list.length; i++){
			final String fl = list[i];
			// Deletes files in the working directory whose names start with "GoodCut" and end in
			// ".jar" or ".exe", except GoodCut2.jar and GoodCut2.exe, together with the fixed
			// names in the last branch; for example GoodCut2_old.jar is removed. A failed delete
			// is printed and the loop continues.
			if ( fl.length() > "GoodCut".length() && fl.substring(0, "GoodCut".length()).equals("GoodCut") && fl.substring(fl.length()-4, fl.length()).equals(".jar") && fl.equals("GoodCut2.jar") == false){
				try {
					Files.delete(Paths.get(fl));
				} catch (IOException e) {
					e.printStackTrace();
				}
				
			}
			// для windows
			else if ( fl.length() > "GoodCut".length() && fl.substring(0, "GoodCut".length()).equals("GoodCut") && fl.substring(fl.length()-4, fl.length()).equals(".exe") && fl.equals("GoodCut2.exe") == false){
				try {
					Files.delete(Paths.get(fl));
				} catch (IOException e) {
					e.printStackTrace();
				}
				
			}else if ( fl.equals("Updater.jar") || fl.equals("Updater.exe") || fl.equals("GoodCut.new") || fl.equals("update.bat") ){
				try {
					Files.delete(Paths.get(fl));
				} catch (IOException e) {
					e.printStackTrace();
				}
				
			}
		}
		
	}
}
