/*
 * Runs two independent jobs against hard-coded network addresses. A background thread opens a
 * WebsocketClient, registers a handler that prints each incoming message, and sends a fixed
 * sequence of text commands with pauses between them. Meanwhile the main thread waits one second,
 * then sends each URL in a fixed list as an HTTP GET through sendGET, 100 ms apart, printing each
 * status code and body. The two threads share no state, so only the sleeps decide how their
 * traffic interleaves, and main never waits for the socket thread to finish.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

public class HttpURLConnectionExample { 
	/**
	 * Sent as the User-Agent header on every request made by sendGET.
	 */
	private final static String USER_AGENT = "Mozilla/5.0";
	private final static String GET_URL = "https://vendor.example";	

	private final static String POST_URL = "https://localhost:9090/SpringMVCExample/home";

	private final static String POST_PARAMS = "userName=jdoe";

	public static void main(String[] args) throws IOException {
		// Anonymous Thread subclass whose run() catches its checked exceptions and prints them, so
		// a failure ends this thread without affecting the GET loop in main.
		Thread t = new Thread() {
		    public void run() {

				try {
				        WebsocketClient clientEndPoint = new WebsocketClient(new URI("ws://192.168.0.1:81"));

				        // add listener
				        clientEndPoint.addMessageHandler(new WebsocketClient.MessageHandler() {
				            public void handleMessage(String message) {
				                System.out.println("here"+message);
				            }
				        });

				        // The first send comes five seconds after the thread starts, then one
				        // message per second in this fixed order.
				        Thread.sleep(5000);
				        // send message to websocket
				        clientEndPoint.sendMessage("$X");
				        Thread.sleep(1000);
				        clientEndPoint.sendMessage("G92X10Y10");	
				        Thread.sleep(1000);
				        clientEndPoint.sendMessage("$$");		
				        Thread.sleep(1000);
				        clientEndPoint.sendMessage("?");	
				        
				        		
				} catch (InterruptedException ex) {
				    System.err.println("InterruptedException exception: " + ex.getMessage());
				} catch (URISyntaxException ex) {
				    System.err.println("URISyntaxException exception: " + ex.getMessage());
				} catch (IOException ex) {
				    System.err.println("IOException exception: " + ex.getMessage());
				} 		
		    }
		};


		// start() returns immediately, so the GET sequence below runs concurrently with the socket
		// messages.
		t.start();
		   
		
		// Requested in array order; each string goes to new URL unchanged, so query text is sent
		// exactly as written.
		String[] s = new String[]{		
				"http://192.168.0.1/command?commandText=$/axes/x/max_travel_mm&PAGEID=",
				"http://192.168.0.1/command?commandText=$/axes/x/homing/mpos_mm&PAGEID=",		
				"http://192.168.0.1/command?commandText=$/axes/x/homing/positive_direction&PAGEID=",
				"http://192.168.0.1/command?commandText=$/axes/y/max_travel_mm&PAGEID=",
				"http://192.168.0.1/command?commandText=$/axes/y/homing/mpos_mm&PAGEID=",		
				"http://192.168.0.1/command?commandText=$/axes/y/homing/positive_direction&PAGEID=",				
				"http://192.168.0.1/command?plain=[ESP800]&PAGEID=",				
				"http://192.168.0.1/command?commandText=$G&PAGEID=",
				"http://192.168.0.1/command?plain=[ESP400]&PAGEID=1",
				"http://192.168.0.1/command?commandText=?&PAGEID=1",		
				"http://192.168.0.1/command?commandText=F200&PAGEID=1",
				"http://192.168.0.1/command?commandText=?&PAGEID=1",				
				"http://192.168.0.1/command?commandText=G1X100&PAGEID=1",
				"http://192.168.0.1/command?commandText=?&PAGEID=1",

		};	

		
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		
		// sendGET is called outside any try, so an IOException from one request leaves main and
		// the remaining URLs are never requested.
		for(String s1 : s){
			sendGET(s1);
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}							
		}
		
		try {
			// Pause before the final message; the socket thread is not joined and may still be
			// running or sleeping.
			Thread.sleep(10000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		System.out.println("GET DONE");		
		

	}

	/**
	 * The parameter shadows the GET_URL constant, so the URL passed by the caller is the one
	 * requested. getResponseCode sends the request, and a connection failure surfaces here as
	 * IOException. Only a 200 status has its body read; any other code just prints a failure line.
	 */
	private static void sendGET(String GET_URL) throws IOException {
		URL obj = new URL(GET_URL);
		HttpURLConnection con = (HttpURLConnection) obj.openConnection();
		con.setRequestMethod("GET");
		con.setRequestProperty("User-Agent", USER_AGENT);
		int responseCode = con.getResponseCode();
		System.out.println(GET_URL);
		System.out.println("GET Response Code :: " + responseCode);
		if (responseCode == HttpURLConnection.HTTP_OK) { // success
			System.out.println("RM: " +con.getResponseMessage());
			String inputLine;
			StringBuffer response = new StringBuffer();
			try (BufferedReader in = new BufferedReader(new InputStreamReader(
					con.getInputStream()))) {
				// readLine strips line terminators, so a multi-line body is printed as one joined
				// line.
				while ((inputLine = in.readLine()) != null) {
					response.append(inputLine);
				}
			}
			System.out.println("KU: "+ response.toString());
		} else {
			System.out.println("GET request did not work.");
		}

	}

}
