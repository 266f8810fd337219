/*
 * Holds two version strings as shared static state: ver, the installed version taken from the
 * first entry of the bundled json/hist.json, and cver, the latest version reported by the version
 * server as the last line of its reply. init and GetVer each fill their value once and keep it
 * afterwards. CheckVersion compares a given version with cver and treats an unknown latest version
 * as up to date. upd sends a request with u=1.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class VersionUtility {
    public static String ver = "";
    public static String cver = "";
    
    // Получение номера последней версии с сервера
    public static void init(){
		// The reference test is true for the initial literal; once a line has been read, cver is a
		// different object and the request is not repeated.
		if (cver == ""){
			try {
				URL v = new URL("https://soft.vendor.example/ver_gc2.php?sn=" + SerialNumber.serial_number);

			    URLConnection yc = v.openConnection();
			    try (BufferedReader in = new BufferedReader(
			                            new InputStreamReader(
			                            yc.getInputStream()))) {
			    	String inputLine;
			    	// Only the last line of the reply is kept; an empty reply leaves cver as "",
			    	// so the next init call asks again.
			    	while ((inputLine = in.readLine()) != null) 
			    		cver = inputLine;
			    }
			    
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

    
    // Возвращаем версию
    public static String GetVer(){
		if (ver == ""){
			JSONParser parser = new JSONParser();
		    InputStream is;

			try {
				is = ClassLoader.getSystemClassLoader().getResourceAsStream("json/hist.json");
				if(is != null)
				{
		    		try (BufferedReader resReader = new BufferedReader(new InputStreamReader(is))) {

		    			JSONArray jsonArray = (JSONArray) parser.parse(resReader);

		    			// The first array element is taken as the current version; if the resource
		    			// is absent, ver stays "" and the lookup is retried on the next call.
		    			JSONObject jsonObject = (JSONObject) jsonArray.get(0);
		    		
		    			ver = (String) jsonObject.get("ver");
		    		}
				}
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return ver;
	}

    // Запрос к серверу версий с параметром u=1
    public static void upd(){
		try {
			String s = "";
			URL v = new URL("http://soft.vendor.example/ver_gc2.php?sn=" + SerialNumber.serial_number + "&u=1");

		    URLConnection yc = v.openConnection();
		    // The reply is read to its end before the reader is closed.
		    try (BufferedReader in = new BufferedReader(
		                            new InputStreamReader(
		                            yc.getInputStream()))) {
		    	String inputLine;
		    	while ((inputLine = in.readLine()) != null) 
		    		s = inputLine;
		    }
		    
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

    
    // Проверяет совпадает ли текущая версия с последней доступной версией
    public static boolean CheckVersion(String ver){
    	boolean ret = false;
    	
    	// For example, cver "2.1" with ver "2.1" gives true and with "2.0" gives false; an empty
    	// cver, left when the server was never reached, also gives true.
    	if (cver.equals("") || cver.equals(ver))
    		ret = true;
    	
    	return ret;
    }
}
