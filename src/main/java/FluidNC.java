/*
 * Drives a Grbl-compatible CNC controller over Wi-Fi. Commands go out as HTTP GET requests to the
 * controller's /command endpoint, except status queries "?", which go over a websocket on port 81
 * that also carries every reply. Open probes axis settings over HTTP, opens the websocket and
 * sends "$$". The websocket handler then moves state through CHECKED (parse settings) and
 * SET_SKETCH (zero the coordinates with G92) to READY. A 200 ms timer task polls status while
 * connected, and Process turns each "<...>" report into state, UI updates, trace points and job
 * recovery; fields such as readBuffer, state, canGoOn and isWaitingState are touched from the
 * timer thread, the websocket handler and callers.
 */
import common.IArduino;
import common.IPanel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

import jssc.SerialPort;

public class FluidNC implements IArduino {

  /**
   * Created in Open only once all HTTP probes succeed and null until then, which is why the
   * polling task checks it before sending "?".
   */
  WebsocketClient websocketClient = null;

  SerialPort serialPort;
  public String sPort;
  /**
   * Collects reply text from the websocket; during the handshake states it holds the whole reply
   * until "ok", and afterwards only characters outside "<...>" reports.
   */
  String readBuffer;

  IArduino.STATE state = STATE.CLOSED;
  String mbSketch;

  PPanel chPanel;
  boolean canGoOn;
  IPanel iPanel;
  /**
   * Set to 1 between a '<' and the matching '>', so those characters go to readBufferForced
   * instead of readBuffer; the collected text is passed to Process when '>' arrives.
   */
  int is_forced;
  String readBufferForced;
  /**
   * Record the last M3/M5, F and !/~ commands sent through Write; Reset clears all three.
   */
  boolean mIsSent, fIsSent, hIsSent;
  boolean waitSettings;

  /**
   * Re-entry guard for Open: it is 1 while Open runs, so a second call during that time returns at
   * once.
   */
  int isOpening = 0;
  boolean isInitializing=false;
  boolean isHolded=false;

  /**
   * Number of "?" sent through Write whose "ok" has not yet been absorbed; the handler drops one
   * "ok" per count so these acknowledgements do not release the next command through GoOn.
   */
  int ok_state_cnt;


  public void SetState(STATE s) {
    state = s;
  }

  public String GetPort() {
    return sPort;
  }
  
  double x=0,y=0;


  public double getX() {
    return x;
  }

  public double getY() {
    return y;
  }

  @Override
  public boolean IsInitializing() {
    return isInitializing;
  }  
  
  
  @Override
  public boolean IsHolded() {
    
    return isHolded;
  }
  
  public void SetIsHolded(boolean b) {
    
    isHolded = b;
  }  
  
  public void SetCanGoOn(boolean b) {
    canGoOn = b;
  }

  public boolean CanGoOn() {
    return true;
  }

  public boolean MIsSent() {
    return mIsSent;
  }

  public void SetMIsSent(boolean b){
    mIsSent=b;
  }  
  
  public boolean HIsSent() {
    return hIsSent;
  }

  public boolean FIsSent() {
    return fIsSent;
  }

  public IArduino.STATE GetState() {
    return state;
  }

  /**
   * After 2 s on a one-shot timer, reports how far the handshake got. CLOSED or OPENED means no
   * firmware banner, CHECKED means no settings reply, and SET_SKETCH confirms success if the
   * status bar still shows the setup message. It then clears isInitializing in every state, which
   * lets the polling task run again.
   */
  private void TrackState() {
    TimerTask task = new TimerTask() {
      public void run() {
        if (state == STATE.CLOSED) {
          StatusBar.setText("Контроллер не сообщил информацию о прошивке. Попробуйте переподключить контроллер. Возможно потребуется перепрошивка.");
          GoodCut2.opencloseButton.setIcon(new ImageIcon(FoamPanel.class.getResource("/icons/connect.png")));
        } else if (state == STATE.OPENED) {
          StatusBar.setText("Контроллер не сообщил информацию о прошивке. Попробуйте переподключить контроллер. Возможно потребуется перепрошивка.");
          GoodCut2.opencloseButton.setIcon(new ImageIcon(FoamPanel.class.getResource("/icons/connect.png")));
        } else if (state == STATE.CHECKED) {
          StatusBar.setText("Контроллер не вернул значения параметров. Попробуйте переподключить контроллер. Возможно потребуется перепрошивка.");
          GoodCut2.opencloseButton.setIcon(new ImageIcon(FoamPanel.class.getResource("/icons/connect.png")));
        } else if (state == STATE.SET_SKETCH) {
          if ("Отправлены первичные настройки".equals(StatusBar.getText())) {
            StatusBar.setText("Все проверки пройдены успешно");
          }
          GoodCut2.opencloseButton.setIcon(new ImageIcon(FoamPanel.class.getResource("/icons/connect_.png")));
        }
        isInitializing = false;

      }
    }; // timer's task
    Timer timer = new Timer("Timer"); // Instantiate Timer Object
    timer.schedule(task, 2000);

  }
  
  @Override
  public void Write(String s) {
    
    // "?" bypasses HTTP and goes over the websocket, counted in ok_state_cnt so its "ok" is
    // absorbed; every other command clears canGoOn until the handler sees an "ok".
    if (s.equals("?")) {
      ok_state_cnt++;
      websocketClient.sendMessage(s);
    } else {
      canGoOn = false;
      // "$$" moves the handshake to CHECKED, so the websocket handler collects the settings
      // listing until "ok".
      if (s.equals("$$")) {
        StatusBar.setText("Получение значений параметров");
        state = STATE.CHECKED;
        waitSettings = true;
      }

      try {
        // The command is URL-encoded into the query, so "$$" becomes commandText=%24%24; an
        // IOException is only printed, so the flag updates below still run.
        sendGET("http://" + GoodCut2.ini.getProperty("IP", "192.168.0.1") + "/command?commandText=" + URLEncoder.encode(s, "UTF-8") + "&PAGEID=0");
      } catch (IOException e) {
        
        e.printStackTrace();
      }
      
      // Flags change after sending and only on exact text, except F, which matches any command
      // starting with F such as "F300".
      if (s.equals("M3")) mIsSent = true;
      else if (s.substring(0, 1).equals("F")) fIsSent = true;
      else if (s.equals("M5")) mIsSent = false;
      else if (s.equals("!")) hIsSent = true;
      else if (s.equals("~")) hIsSent = false;      
      
    }
  }

  public void SetContext(IPanel ip) {
    iPanel = ip;
  }

  /**
   * Clears the command flags and allows the next command; the connection and state are left as
   * they are.
   */
  public void Reset() {
    hIsSent = false;
    fIsSent = false;
    mIsSent = false;
    canGoOn=true;
  }

  public void Open() {
    boolean ret=true;

    if(isOpening==1) return;    
    isOpening=1;
    sPort = GoodCut2.ini.getProperty("port", "COM1"); // переподключение после резки оставляет COM-порт в ac.ini прежним
    // While true, the polling task returns at once; TrackState or the SET_SKETCH reply clears it.
    isInitializing=true;
    ok_state_cnt = 0;
    waitSettings = false;
    hIsSent = false;
    isWaitingState = false;
    canGoOn = false;
    state = STATE.CLOSED;
    readBuffer="";

    StatusBar.setText("Подключение к контроллеру");

    try {

        System.out.println("controller connect");

        // Each GET asks for an X or Y axis setting (travel, homing position, homing direction) or
        // sends one of two ESP commands; bodies are read and discarded, and only the HTTP status
        // counts.
        for (String s : new String[] {
         //x 
        "http://" + GoodCut2.ini.getProperty("IP", "192.168.0.1") + "/command?commandText=$/axes/x/max_travel_mm&PAGEID=0",
        "http://" + GoodCut2.ini.getProperty("IP", "192.168.0.1") + "/command?commandText=$/axes/x/homing/mpos_mm&PAGEID=0",
        "http://" + GoodCut2.ini.getProperty("IP", "192.168.0.1") + "/command?commandText=$/axes/x/homing/positive_direction&PAGEID=0",
         //y 
        "http://" + GoodCut2.ini.getProperty("IP", "192.168.0.1") + "/command?commandText=$/axes/y/max_travel_mm&PAGEID=0",
        "http://" + GoodCut2.ini.getProperty("IP", "192.168.0.1") + "/command?commandText=$/axes/y/homing/mpos_mm&PAGEID=0",
        "http://" + GoodCut2.ini.getProperty("IP", "192.168.0.1") + "/command?commandText=$/axes/y/homing/positive_direction&PAGEID=0",
                
        "http://" + GoodCut2.ini.getProperty("IP", "192.168.0.1") + "/command?plain=[ESP800]&PAGEID=0",
        "http://" + GoodCut2.ini.getProperty("IP", "192.168.0.1") + "/command?plain=[ESP400]&PAGEID=0",
        
      }) {
        
        // ret stays true only if every request answers 200; a connection failure throws
        // IOException and jumps to the catch block.
        ret &= sendGET(s);        
      }
      
      if (ret) {
                
        // Uses port 81 on the same IP as the HTTP commands.
        websocketClient = new WebsocketClient(new URI("ws://" + GoodCut2.ini.getProperty("IP", "192.168.0.1") + ":81"));
        websocketClient.addMessageHandler(new WebsocketMessageHandler());        
        websocketClient.addOnMessageHandler(new WebsocketMessageHandler());

        // A TimerTask can be scheduled only once, so timer_is_running stops later Opens from
        // scheduling task again, which would throw IllegalStateException.
        if (!timer_is_running) timer.schedule(task, 200, 200);
        timer_is_running=true;
        
        canGoOn = true;
        state = STATE.READY;
        tm_process = new Date();
        StatusBar.setText("Подключение установлено.");
        TrackState();
        // Write("$$") immediately replaces READY with CHECKED, so the handler's handshake
        // branches, not the polling, deal with the next replies.
        Write("$$");
      }
      

    } catch (IOException | URISyntaxException e1) {      
      isInitializing=false;
      StatusBar.setText("Ошибка подключения к контроллеру по Wi-Fi. Проверьте IP, питание контроллера и подключение Wi-Fi.");
      System.out.println(e1);
    }     
    // Cleared after both success and a caught failure, so the next Open can proceed.
    isOpening=0;
    
  }

  public void Close() {
    state = STATE.CLOSED;
    canGoOn = false;
    if (websocketClient != null) websocketClient.close(); // иначе следующий Open откроет второй сокет с тем же выводом
    GoodCut2.opencloseButton.setIcon(new ImageIcon(FoamPanel.class.getResource("/icons/connect.png")));
  }

  /**
   * Returns true only for HTTP 200, after draining the body; any other code marks the connection
   * CLOSED and shows an error. Network failures surface as IOException from getResponseCode.
   */
  public boolean sendGET(String GET_URL) throws IOException {
    URL obj = new URL(GET_URL);
    HttpURLConnection con = (HttpURLConnection) obj.openConnection();
    con.setRequestMethod("GET");
    con.setRequestProperty("User-Agent", USER_AGENT);
    int responseCode = con.getResponseCode();
    System.out.println(GET_URL);
    System.out.println("GET Response Code :: " + responseCode);
    if (responseCode == HttpURLConnection.HTTP_OK ) { // success
      System.out.println("RM: " + con.getResponseMessage());
      BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
      String inputLine;
      StringBuffer response = new StringBuffer();

      while ((inputLine = in.readLine()) != null) {
        response.append(inputLine);
      }
      in.close();

      return true;
    } else {
      state = STATE.CLOSED;
      StatusBar.setText("Контроллер не реагирует на команды. Попробуйте переподключить контроллер. Возможно потребуется перепрошивка.");
      System.out.println("GET request did not work.");
      return false;
    }
  }

  public FluidNC() {
    state = STATE.CLOSED;
    readBuffer = "";
  }
  
  /**
   * Also drops the pending "?" acknowledgements, so the next "ok" in the buffer counts as a
   * command acknowledgement.
   */
  @Override
  public void ClearReadBuffer() {
    ok_state_cnt=0;
    readBuffer="";    
  }

  /**
   * Parses a "$n=value" listing into settings by index, then calls LoadBeans.
   */
  private static void ParseSettings(String s){
    // Line breaks are removed and "$" becomes "#", so one split on "#" or "=" yields alternating
    // index and value: "$0=10\r\n$1=25" gives ["", "0", "10", "1", "25"].
    String b = s.replace("\n", "").replace("\r", "").replace("$", "#");
    Pattern pattern = Pattern.compile("#|=");
    String[] parts = pattern.split(b);
    // The offset 2*i+1 skips the leading empty element. With five parts, 5/2 = 2 pairs, so
    // settings[0]="10" and settings[1]="25"; a non-numeric index throws NumberFormatException.
    for(int i=0;i<parts.length/2;i++) settings[Integer.parseInt(parts[2*i+1])] = parts[2*i+2];
    GoodCut2.sp.LoadBeans();
  }
    
  /**
   * Runs every 200 ms once scheduled and does nothing while the handshake runs.
   */
  TimerTask task = new TimerTask() {
    public void run() {

      if(IsInitializing()) return;
      
      if((state   ==STATE.READY || 
          state   ==STATE.WORK || 
          state   ==STATE.PAUSED)){
        // tm_process is refreshed on each complete "<...>" report, so 10 s without one closes the
        // link and reloads the port list.
        if(new Date().getTime()-tm_process.getTime()>10000) { // нет запросов со стороны
          Close();
          GoodCut2.ReloadComPorts();
        } else {
        
          GoodCut2.opencloseButton.setIcon(new ImageIcon(FoamPanel.class.getResource("/icons/connect_.png")));
          GoodCut2.refreshButton.setEnabled(false);
          GoodCut2.commPortComboBox.setEnabled(false);        
           
          // trying==0 marks the first connected poll, so the read buffer is cleared once; it goes
          // back to 0 when the state leaves the connected states.
          if(GoodCut2.fp.trying==0) {
             ClearReadBuffer();
             GoodCut2.fp.trying=1;
          }          
          // Only one "?" is outstanding at a time. isWaitingState is set here and cleared when
          // Process finishes or returns early, so a lost report stops further queries until the 10
          // s timeout.
          if (websocketClient!=null && !isWaitingState){
            isWaitingState = true;
            websocketClient.sendMessage("?");  
          }            
        }
      } else {
        // OPENED leaves the port controls alone; any other state outside READY/WORK/PAUSED enables
        // refresh, and enables the port list if it has items.
        if(GetState() == STATE.OPENED){
          GoodCut2.opencloseButton.setIcon(new ImageIcon(FoamPanel.class.getResource("/icons/connect.png")));
        } else {
          GoodCut2.fp.trying=0;  
          GoodCut2.opencloseButton.setIcon(new ImageIcon(FoamPanel.class.getResource("/icons/connect.png")));
          GoodCut2.refreshButton.setEnabled(true);
          GoodCut2.commPortComboBox.setEnabled(GoodCut2.commPortComboBox.getItemCount()>0);
        }
      }
      
      
      // These two button icons are reset whenever state is not SET_SKETCH or not CHECKED,
      // respectively.
      if (state != STATE.SET_SKETCH) GoodCut2.button_14.setIcon(new ImageIcon(GoodCut2.class.getResource("/icons/delete-anchor-point.png")));       
      if (state != STATE.CHECKED) GoodCut2.button_2.setIcon(new ImageIcon(GoodCut2.class.getResource("/icons/anchor.png")));
      
      GoodCut2.ai.EnableWorkingButtons();
    }
  };  
  Timer timer = new Timer("Timer");
  
  
  private static final String USER_AGENT = "Mozilla/5.0";
  
  /**
   * Handles each websocket message by handshake state. OPENED, CHECKED and SET_SKETCH collect raw
   * text and return; other states separate status reports from acknowledgements.
   */
  class WebsocketMessageHandler implements WebsocketClient.MessageHandler {
         public void handleMessage(String message) {
            System.out.println("m:"+message);
            final int cnt = message.length();
            
            if (cnt > 0) {
              final byte[] buffer = message.getBytes();            
              
              if (state == STATE.OPENED){
                for (int i = 0; i < cnt; i++) {
                  readBuffer += (char)buffer[i];
                }        
                // In OPENED, the Grbl banner triggers the settings request.
                if(readBuffer.contains("Grbl 1.1h ['$' for help]")){
                  state = STATE.CHECKED;
                  readBuffer = "";
                  StatusBar.setText("Отправлен запрос на получение параметров");
                  Write("$$");
                }
                return;  
              }
              
              if (state == STATE.CHECKED){
                for (int i = 0; i < cnt; i++) {
                  readBuffer += (char)buffer[i];
                }        
                // The listing is complete when "ok" appears; every "ok" is stripped before
                // parsing. Then "G92X0Y0" makes the current position X0 Y0 and the state moves to
                // SET_SKETCH.
                if(readBuffer.contains("ok")) {
                  readBuffer=readBuffer.replace("ok", "");                  
                  StatusBar.setText("Значения параметров получены");
                  ParseSettings(readBuffer);

                  readBuffer = "";
                  canGoOn = false;
                  waitSettings = false;
                  state = STATE.SET_SKETCH;
                  Write("G92X0Y0");
                }
                return;
              }
              
              if (state == STATE.SET_SKETCH){
                for (int i = 0; i < cnt; i++) {
                  readBuffer += (char)buffer[i];
                }        
                // The "ok" for G92 ends the handshake: state becomes READY, tm_process is
                // refreshed so the 10 s timeout starts now, and polling is started if Open had not
                // started it.
                if(readBuffer.contains("ok")) {
                  readBuffer=readBuffer.replace("ok", "");
                  StatusBar.setText("Отправлены первичные настройки");
                  readBuffer = "";
                  canGoOn = true;
                  waitSettings = false;
                  state = STATE.READY;
                  tm_process = new Date();
                  if (!timer_is_running) timer.schedule(task, 200, 200);
                  timer_is_running=true;
                  isInitializing=false;
                }                
                return;  
              }

              // CR and LF are dropped. '<' starts a status report and '>' hands it to Process, so
              // "<Idle|MPos:1,2,0>ok" passes "Idle|MPos:1,2,0" to Process and leaves "ok" in
              // readBuffer.
              for (int i = 0; i < cnt; i++) {
                if (buffer[i] != 13 && buffer[i] != 10) {
                  if (buffer[i] == '<') { // Forced
                    is_forced = 1;
                    readBufferForced = "";
                  } else if (buffer[i] == '>') { // Forced
                    tm_process = new Date();
                    Process(readBufferForced); // Process Forced
                    is_forced = 0;
                  } else if (is_forced == 1) {
                    readBufferForced += (char)buffer[i];
                  } else {
                    readBuffer += (char)buffer[i];        // Непринужденный процесс

                  }
                }
              }
              
              // One "ok" is absorbed per pending "?", and only a remaining "ok" releases the next
              // command. With ok_state_cnt 1 and "okok" buffered, the first is absorbed and the
              // second calls GoOn; further "ok"s wait for later messages.
              if(readBuffer.contains("ok") && ok_state_cnt>0) {
                readBuffer = readBuffer.replaceFirst("ok", "");
                ok_state_cnt--;       
              }
              
              if (readBuffer.contains("ok")) {
                  readBuffer = readBuffer.replaceFirst("ok", "");
                  canGoOn = true;
                  GoodCut2.cp.GoOn();
              }
              
              // Removes the banner so it does not pile up in the buffer.
              if (readBuffer.length() > 0) {
                readBuffer = readBuffer.replace("Grbl 1.1h ['$' for help]", "");
              }
              
            }
         }
  }

  /**
   * True while a "?" from the polling task awaits its report.
   */
  boolean isWaitingState = false;
  
  /**
   * tm_process is the time of the last status report, tm_process_old the time of the last position
   * accepted during a job, and tm_process_err the time of the last deviation reset, which keeps
   * resets at least 1 s apart.
   */
  public Date tm_process=new Date();
  public Date tm_process_old=new Date();
  public Date tm_process_err=new Date();

  /**
   * Set once task is scheduled and never cleared, since the task cannot be scheduled twice.
   */
  boolean timer_is_running=false;
  
  /**
   * Handles one status report body, the text between '<' and '>'.
   */
  public void Process(String s){

    History hist = GoodCut2.cp.hist;
    
    // Splitting on "|", ":" and "," puts the state first and the values at fixed indexes:
    // "Idle|MPos:1.000,2.000,0.000|Bf:15,128" gives parts[2]="1.000", parts[3]="2.000",
    // parts[5]="Bf" and parts[6]="15".
    Pattern pattern = Pattern.compile("\\||:|,");
    String[] parts = pattern.split(s);

    // For "Hold:n", n equal to "1" sets the hold flag; the message then follows GoodCut2.ar's
    // flag.
    if(parts.length>1 && parts[0].equals("Hold")) {
      SetIsHolded(parts[1].equals("1"));
      if(GoodCut2.ar.IsHolded()) {      
        StatusBar.setText("Состояние контроллера - Hold:1. Вход в блокировку.");
      } else {
        StatusBar.setText("Возможно продолжение работы");
      }
    }
    
    // Only Idle, Run and Hold change state; others such as Alarm leave it unchanged.
    if (parts[0].equals("Idle")) {
      state=STATE.READY;
    } else if (parts[0].equals("Run")) {
      state=STATE.WORK;
    } else if (parts[0].equals("Hold")) {
      state=STATE.PAUSED;
    }
    
    // On Alarm, $X is sent and the displayed position is restored with G92. The feed from the text
    // field is re-sent and, if history holds a job position, a G1 move back to it follows; the job
    // counters are then restored from history.
    if (parts[0].equals("Alarm")){
      System.err.println("Контроллер вернул Alarm");
      GoodCut2.ar.Write("$X");
      Write("G92X"+GoodCut2.workPositionXValueLabel.getText()+
        "Y"+GoodCut2.workPositionYValueLabel.getText());
      Write("F"+GoodCut2.textField_4.getText());
      if(GoodCut2.cp.hist.jc >-1 || GoodCut2.cp.hist.njc >-1) Write("G1X"+ GoodCut2.cp.dFmt(GoodCut2.cp.hist.nx) + "Y"+GoodCut2.cp.dFmt(GoodCut2.cp.hist.ny));

      GoodCut2.cp.jc=hist.jc;
      GoodCut2.cp.jp=hist.jp;
      GoodCut2.cp.jState=hist.jState;

      GoodCut2.ar.SetIsHolded(false);
      StatusBar.setText("Состояние контроллера - Alarm. Восстановление...");
      
    } else if (GoodCut2.ar.HIsSent() == false && GoodCut2.ar.IsHolded() == false) {
      // A hold that was not requested with "!" is released with "~".
      if (parts[0].equals("Hold")) {      
        GoodCut2.ar.Write("~");
        StatusBar.setText("Состояние контроллера - Hold. Восстановление...");      
      } else {
       
        if(GoodCut2.cp.makeJob) {
          // проверяем близки ли текущие координаты контроллера к старым координатам контроллера
          if((tm_process.getTime()-tm_process_old.getTime())<500) {
            // Two reports less than 500 ms apart whose positions differ by more than 10 count as a
            // bad reading and are ignored. From a shown 0,0, a report of 8,8 is about 11.3 away
            // and is dropped; unparsable numbers skip the check.
            try {
              double x1=Double.parseDouble(parts[2]);
              double y1=Double.parseDouble(parts[3]);
              double x2=Double.parseDouble( GoodCut2.workPositionXValueLabel.getText());
              double y2=Double.parseDouble( GoodCut2.workPositionYValueLabel.getText());
              double ln=Math.sqrt((x1-x2)*(x1-x2)+(y1-y2)*(y1-y2));
              if(ln>10) {
                System.err.println("Контроллер вернул положение за расчетными пределами");            
                isWaitingState = false;
                return;
              }
            } catch (NumberFormatException nfe) {
              
            }
          }
          tm_process_old=tm_process;
        }

       
        // Each accepted report rewrites the position labels and saves them as aX/aY in ac.ini.
        GoodCut2.workPositionXValueLabel.setText(GoodCut2.cp.dFmt(Double.parseDouble(parts[2])));
        GoodCut2.workPositionYValueLabel.setText(GoodCut2.cp.dFmt(Double.parseDouble(parts[3])));
        GoodCut2.ini.setProperty("aX", GoodCut2.workPositionXValueLabel.getText());
        GoodCut2.ini.setProperty("aY", GoodCut2.workPositionYValueLabel.getText());
        GoodCut2.ini.Save("ac.ini");
        
        if (GoodCut2.cp.makeJob) {
          // During a job, a deviation over 0.1 from history leads to hist.LeaveCurrent and char 24
          // (Ctrl-X). This happens at most once per second, timed through tm_process_err.
          double r = hist.check(Double.parseDouble(parts[2]), Double.parseDouble(parts[3]));
          if (r > 0.1 && ((tm_process.getTime()-tm_process_err.getTime())>1000)) { // если координаты отклонились то пробуем стравить    
            System.err.println("Каретка отклонилась от траектории");
            tm_process_err=tm_process;
            hist.LeaveCurrent();
            GoodCut2.ar.Write(Character.toString((char) 24));      // Reset; 
            isWaitingState = false;
            return;
          }
        }
   
        // A trace point is appended in three cases: the trace is empty and is_working is "0"; the
        // trace is empty and both coordinates are nonzero; or either coordinate differs from the
        // last point. A report that repeats the last point adds nothing.
        if(
           (GoodCut2.cp.xf.size()==0 && GoodCut2.ini.getProperty("is_working", "0").equals("0")) ||
           (GoodCut2.cp.xf.size()==0 && Double.parseDouble(parts[2])!=0 && Double.parseDouble(parts[3])!=0) ||
           (GoodCut2.cp.xf.size()>0 && GoodCut2.cp.xf.get(GoodCut2.cp.xf.size()-1)!=Double.parseDouble(parts[2])) ||
           (GoodCut2.cp.yf.size()>0 && GoodCut2.cp.yf.get(GoodCut2.cp.yf.size()-1)!=Double.parseDouble(parts[3]))) {
          GoodCut2.cp.xf.add(Double.parseDouble(parts[2]));
          GoodCut2.cp.yf.add(Double.parseDouble(parts[3]));
          
          GoodCut2.cp.ShowPLT(0,0);
                    
        }
 
        boolean b = parts[0].equals("Idle");
        

        GoodCut2.cp.EnableArduinoButtons(b, GoodCut2.cp.hm_dir);

      // If the controller is idle with no job, no M3 sent and no pause pending, Stop is called.
      if (b && GoodCut2.cp.makeJob==false && MIsSent()==false && GoodCut2.cp.xPause.equals("")) GoodCut2.cp.Stop();
        
        if(b) StatusBar.setText("Ожидание команд");
        else
          StatusBar.setText("Обмен данными с контроллером");
        
        
        // Compares mbf and bf before this report updates them.
        if (GoodCut2.cp.mbf - GoodCut2.cp.bf < 3) GoodCut2.cp.moveIfNeed();

        // запоминаем наибольшую заполненность буфера контроллера
        if(parts.length>5 && parts[5].equals("Bf")) {   
          // mbf takes the previous bf before bf is replaced, so it trails by one report: with mbf
          // 10, bf 12 and a new "Bf:15", mbf becomes 12 and bf 15.
          if(GoodCut2.cp.mbf < GoodCut2.cp.bf) GoodCut2.cp.mbf=GoodCut2.cp.bf;
          GoodCut2.cp.bf=Integer.parseInt(parts[6]);
        }

        // During a job, a bf above 10 releases the next command.
        if (GoodCut2.cp.bf > 10 && GoodCut2.cp.makeJob) {
          GoodCut2.cp.GoOn();
        }

        
        // выполнен автоматический сброс контроллера (в случае ошибки)
        if(b && GoodCut2.cp.needReconnect && GoodCut2.workPositionXValueLabel.getText().equals("0") && GoodCut2.workPositionYValueLabel.getText().equals("0")) {
          // Reached only when idle, with needReconnect set and both labels reading exactly "0";
          // is_working and history are cleared before reconnecting.
          System.out.println("Reconnect");
          GoodCut2.ini.setProperty("is_working", "0");
          GoodCut2.ini.Save("ac.ini");
          hist.clear();
          GoodCut2.cp.ReconnectToComPort();
        }
        
        
        // A pending pause point counts as reached when idle within 0.1 on both axes. Unparsable
        // labels give -1,-1, which match only a pause point near -1.
        if(b && GoodCut2.cp.xPause.equals("")==false) {
          double x = 0, y = 0;
          try {
            x = Double.parseDouble(GoodCut2.workPositionXValueLabel.getText());
            y = Double.parseDouble(GoodCut2.workPositionYValueLabel.getText());
          } catch (NumberFormatException nfe) {
            x = -1;
            y = -1; 
          }
          if (Math.abs(Double.parseDouble(GoodCut2.cp.xPause)-x)<0.1 &&
              Math.abs(Double.parseDouble(GoodCut2.cp.yPause)-y)<0.1) {
            // The job restarts from its start counters (all -1, jState 0) with makeJob true, and
            // the counters and is_working=1 are saved in ac.ini.
            GoodCut2.ai.HPause();
            GoodCut2.pauseButton.setEnabled(true);
            GoodCut2.cancelButton.setEnabled(true);            
            GoodCut2.cp.xPause = "";
            GoodCut2.cp.yPause = "";
            GoodCut2.cp.ojc = -1;
            GoodCut2.cp.ojp = -1;
            GoodCut2.cp.jc = -1;
            GoodCut2.cp.jp = -1;
            GoodCut2.cp.jState = 0;
            GoodCut2.cp.makeJob = true;
            GoodCut2.cp.isStopped = false;            
            GoodCut2.cp.ShowFig();
            GoodCut2.ini.setProperty("ajc", String.valueOf(GoodCut2.cp.jc));
            GoodCut2.ini.setProperty("ajp", String.valueOf(GoodCut2.cp.jp));
            GoodCut2.ini.setProperty("ajState", String.valueOf(GoodCut2.cp.jState));
            GoodCut2.ini.setProperty("is_working", "1");
            GoodCut2.ini.Save("ac.ini");  
            GoodCut2.cp.ShowPLT(0,0);           
          }
        }
        
        
      }
    }
    // Clearing the flag lets the polling task send the next "?".
    isWaitingState = false;
  }
     
}
