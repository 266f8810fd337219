/*
 * Builds a machine code from identifiers printed by the Windows wmic tool and hashes it to at most
 * 16 characters from a 36-symbol alphabet. The GetSerialNumber methods store their result in
 * serial_number, and GetSerialKeyByCode sends that value to a web service, so one of them must run
 * first. CheckSerial recomputes both machine codes and accepts a key that matches either hash.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Scanner;

public class SerialNumber {
	private static final String sym = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0987654321";
	public static String serial_number;
	/**
	 * Builds a base-9 polynomial hash from seed 7, then emits base-36 digits, lowest first. When
	 * the value runs out, it restarts with seed 9, 11 and so on. Example: input A (65) gives
	 * 7*9+65=128, which emits U (128 mod 36 = 20) and then D (3). The loop also stops if the hash
	 * is not positive.
	 */
	private static String GetHash(String Input) {
		String s = Input;
		String alphabet = sym;
		String result = "";
		int seed = 7;
		long hash = seed;
		for (int i=0; i<s.length(); i++) {
			hash = hash * 9 + s.charAt(i);
		}
		while (hash>0 && result.length()<16) {
			result = result+alphabet.charAt((int)(hash % alphabet.length()));
			hash = hash / alphabet.length();
			if (hash==0) {
				// restart from the next odd seed to get more characters
				seed = seed + 2;
				hash = seed;
				for (int i=0; i<s.length(); i++) {
					hash = hash * 9 + s.charAt(i);
				}
			}
		}
		return result;
	}
	private static String GetHash1(String Input) {
		String s = Input;
		String alphabet = sym;
		String result = "";
		int seed = 7;
		long hash = seed;
		for (int i=0; i<s.length(); i++) {
			hash = hash * 9 + s.charAt(i);
		}
		while (hash>0 && result.length()<16) {
			result = result+alphabet.charAt((int)(hash % alphabet.length()));
			// Only the first division rounds instead of truncating, so 128/36 = 3.56 becomes 4
			// rather than 3.
			if (result.length()==1) hash = Math.round(1.0*hash / alphabet.length());
			else hash = hash / alphabet.length();
			if (hash==0) {
				seed = seed + 2;
				hash = seed;
				for (int i=0; i<s.length(); i++) {
					hash = hash * 9 + s.charAt(i);
				}
			}
		}
		return result;
	}
	private static String GetHash2(String Input) {
		String s = Input;
		String alphabet = sym;
		String result = "";
		int seed = 7;
		long hash, hash1 = 0;
		hash = seed;
		// the hash is kept as two parts: hash1 * 10^10 + hash
		for (int i=0; i<s.length(); i++) {
			hash = hash * 9 + s.charAt(i);
			hash1 = hash1 * 9 + hash / 10000000000L;
			hash = hash % 10000000000L;
		}
		while ((hash1>0||hash>0) && result.length()<16) {
			// The full value mod 36 is rebuilt from hash1 mod 36 times 10^10 plus hash. The
			// quotient of that sum is below 10^10 again, which makes this a long division by 36.
			result = result+alphabet.charAt((int)((hash1 % alphabet.length() * 10000000000L + hash) % alphabet.length()));
			hash = (hash1 % alphabet.length() * 10000000000L + hash) / alphabet.length();
			hash1 = hash1 / alphabet.length();
			if (hash1 == 0 && hash==0) {
				seed = seed + 2;
				hash = seed;
				for (int i=0; i<s.length(); i++) {
					hash = hash * 9 + s.charAt(i);
					hash1 = hash1 * 9 + hash / 10000000000L;
					hash = hash % 10000000000L;
				}
			}
		}
		return result;
	}
	private static String GetHash3(String Input) {
		String s = Input;
		String alphabet = sym;
		String result = "";
		int seed = 7;
		long hash = seed;
		for (int i=0; i<s.length(); i++) {
			hash = hash * 9 + s.charAt(i);
			// Keeping hash below 10^17 means that hash*9 plus one char stays under the long limit,
			// so input of any length is folded without overflow.
			hash = hash % 100000000000000000L;
		}
		while (hash>0 && result.length()<16) {
			result = result+alphabet.charAt((int)(hash % alphabet.length()));
			hash = hash / alphabet.length();
			if (hash==0) {
				seed = seed + 2;
				hash = seed;
				for (int i=0; i<s.length(); i++) {
					hash = hash * 9 + s.charAt(i);
					hash = hash % 100000000000000000L;
				}
			}
		}
		return result;
	}
	public static String GetSerialNumberOld() {
		String serial="";
		try {
			Process process = Runtime.getRuntime().exec(new String[]{"wmic","cpu", "get", "ProcessorId"});
			process.getOutputStream().close();
			Scanner sc = new Scanner(process.getInputStream());
			// Output is read as whitespace-separated tokens. On an IOException, the empty string
			// is returned and serial_number is left unchanged.
			sc.next(); // skip the header
			serial=sc.next();
			serial = GetHash(serial);
			serial_number = serial;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return serial;
	}
	public static String GetSerialNumberP() {
		String sn = "";
		String c = "";

		for (int source=0; source<3; source++) {

			String serial="";
			try {
				Process process;
				if (source==0) process = Runtime.getRuntime().exec(new String[]{"wmic","csproduct", "get", "UUID"});
				else if (source==1) process = Runtime.getRuntime().exec(new String[]{"wmic","DISKDRIVE", "get", "serialnumber"});
				else process = Runtime.getRuntime().exec(new String[]{"wmic","cpu", "get", "ProcessorId"});
				process.getOutputStream().close();
				Scanner sc = new Scanner(process.getInputStream());
				sc.next(); // skip the header
				serial=sc.next();
				sc.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Keeps only uppercase letters and digits that differ from the last kept character,
			// and that last character carries across sources. Because c holds one character, only
			// runs of the same character are collapsed. Example: AAB1-1 gives AB1. A failed source
			// leaves serial empty and adds nothing.
			for (int i=0; i<serial.length(); i++) {
				String ch = serial.substring(i,i+1);
				if (SerialNumber.sym.contains(ch) && !c.contains(ch)) {
					c = ch;
					sn = sn+c;
				}
			}
		}
		if (sn.length()>16) sn = sn.substring(0,16);
		sn = GetHash(sn);
		serial_number = sn;
		return sn;
	}
	public static String GetSerialNumber() {
		String sn = "";
		String c = "";

		for (int source=0; source<3; source++) {

			String serial="";
			try {
				Process process;
				if (source==0) process = Runtime.getRuntime().exec(new String[]{"wmic","csproduct", "get", "UUID"});
				else if (source==1) process = Runtime.getRuntime().exec(new String[]{"wmic","DISKDRIVE", "get", "serialnumber"});
				else process = Runtime.getRuntime().exec(new String[]{"wmic","cpu", "get", "ProcessorId"});
				process.getOutputStream().close();
				Scanner sc = new Scanner(process.getInputStream());
				sc.next(); // skip the header
				serial=sc.next();
				sc.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			for (int i=0; i<serial.length(); i++) {
				String ch = serial.substring(i,i+1);
				if (SerialNumber.sym.contains(ch) && !c.contains(ch)) {
					c = ch;
					sn = sn+c;
				}
			}
		}
		// No truncation is done here, because the modulus in GetHash3 handles input of any length.
		sn = GetHash3(sn);
		serial_number = sn;
		return sn;
	}
	public static String GetSerialKeyByCode(String code) {
		// code is passed as "GET" parameter!!!
		String s = "";
		try {
			URL url = new URL("https://soft.vendor.example/ver_ac.php?sn="+
					serial_number+"&cn="+URLEncoder.encode(String.valueOf(code), "UTF-8"));
			URLConnection connection = url.openConnection();
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			// Only the last line of the response is kept; an IOException returns the empty string.
			for(String inputLine; (inputLine = reader.readLine()) != null;){
				s = inputLine;
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return s;
	}
	public static boolean CheckSerial(String key) {
		// Tries the GetHash3 of GetSerialNumber first, then the GetHash2 of GetSerialNumberP.
		// serial_number ends up holding the value from whichever code was computed last.
		String h = GetHash3(GetSerialNumber());
		if (!key.equals(h)) {
			h = GetHash2(GetSerialNumberP());
		}
		return key.equals(h);
	}
}
