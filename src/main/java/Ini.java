/*
 * Extends Properties with integer key codes stored as strings. getIntProperty parses a value,
 * getKeyString turns a code into a display label, and getTT wraps that label as a hint suffix.
 * Save and Load write and read the whole set as a properties file, printing I/O errors instead of
 * throwing them.
 */
import java.awt.event.KeyEvent;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class Ini extends Properties{

	public Ini() {
	}
	/**
	 * Codes of zero or less give ""; the arrow keys get Russian labels and numpad add and subtract
	 * get signs; any other code is cast to a char, e.g. 65 gives "A".
	 */
	public String getKeyString(int i){
		String s = "";
		if(i > 0){
			if(i == KeyEvent.VK_LEFT){
				s = "Влево";
			}else if(i == KeyEvent.VK_UP){
				s = "Вверх";
			}else if(i == KeyEvent.VK_RIGHT){
				s = "Вправо";
			}else if(i == KeyEvent.VK_DOWN){
				s = "Вниз";
			}else if(i == KeyEvent.VK_ADD){
				s = "+";
			}else if(i == KeyEvent.VK_SUBTRACT){
				s = "-";					
			}else{
				s+=(char)i;
			}
		}
		return s;
	}
	/**
	 * E.g. a stored 37 (VK_LEFT) gives " (Влево)"; a missing or non-numeric value gives "".
	 */
	public String getTT(String key){
		String s = "";	
		int i = getIntProperty(key);
		if(i > 0){
			s = " ("+getKeyString(i)+")";				
			}
		return s;
	}	
	/**
	 * A missing key makes getProperty return null, and parseInt(null) throws
	 * NumberFormatException, so missing and malformed values both yield 0.
	 */
	public int getIntProperty(String s){
		String s1 = getProperty(s);
		
		int r = 0;

		try{
		r = Integer.parseInt(s1);
		}catch(NumberFormatException e){
			r = 0;
		}
		
		
		return r;	
	}
		
	/**
	 * Errors are only printed, so callers cannot tell whether the file was written.
	 */
	public void Save(String ini){
		try {
			FileOutputStream fr = new FileOutputStream(ini);
			store(fr, "eCNC");
			fr.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * load adds to the existing entries, so keys absent from the file keep their current values.
	 */
	public void Load(String ini){
		try {
			FileInputStream fi = new FileInputStream(ini);
			load(fi);
			fi.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

}
