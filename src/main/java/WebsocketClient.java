/*
 * Opens a WebSocket with the JDK HTTP client and passes incoming messages to two callbacks. Text
 * frames go to the message handler one frame at a time. Binary messages are collected until their
 * last frame and passed on as UTF-8 text. The constructor blocks until the socket is open, and
 * sendMessage blocks until a frame is sent.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;

/**
 * Клиент WebSocket (порт 81 контроллера FluidNC): текстовые кадры идут в addMessageHandler,
 * двоичные (вывод контроллера) - текстом в addOnMessageHandler
 */
public class WebsocketClient {
	public interface MessageHandler {
		public void handleMessage(String message);
	}

	private HttpClient client = HttpClient.newHttpClient(); // без ссылки на HttpClient сокет закрывается при сборке мусора
	private WebSocket webSocket;
	private MessageHandler messageHandler;
	private MessageHandler onMessageHandler;
	private ByteArrayOutputStream parts = new ByteArrayOutputStream(); // части двоичного сообщения до последней

	public WebsocketClient(URI endpointURI) throws IOException {
		try {
			webSocket = client.newWebSocketBuilder().buildAsync(endpointURI, new WebSocket.Listener() {
				public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
					if (messageHandler != null) messageHandler.handleMessage(data.toString());
					// Requests the next message, without which the listener receives nothing more.
					// Text parts are not joined, so a split text message reaches the handler in
					// pieces.
					ws.request(1);
					return null;
				}

				public CompletionStage<?> onBinary(WebSocket ws, ByteBuffer data, boolean last) {
					byte[] part = new byte[data.remaining()];
					data.get(part);
					parts.write(part, 0, part.length);
					if (last) {
						// Decoding only after the last part keeps multi-byte characters intact
						// when they are split across frames.
						if (onMessageHandler != null) onMessageHandler.handleMessage(new String(parts.toByteArray(), StandardCharsets.UTF_8));
						parts.reset();
					}
					ws.request(1);
					return null;
				}
			}).join();
		} catch (CompletionException e) {
			// The cause is taken out of the CompletionException, so callers see the real
			// connection failure as an IOException.
			throw new IOException("WebSocket " + endpointURI + ": " + e.getCause(), e.getCause());
		}
	}

	/**
	 * Replaces any earlier handler, so only one handler of each kind is ever held.
	 */
	public void addMessageHandler(MessageHandler msgHandler) {
		messageHandler = msgHandler;
	}

	public void addOnMessageHandler(MessageHandler msgHandler) {
		onMessageHandler = msgHandler;
	}

	public void close() {
		// abort drops the connection at once, without a closing handshake.
		if (webSocket != null) webSocket.abort();
	}

	public void sendMessage(String message) {
		try {
			if (webSocket != null) webSocket.sendText(message, true).join();
		} catch (CompletionException e) {
			// Send failures are only printed and are not thrown to the caller.
			System.err.println("WebSocket: " + e.getCause());
		}
	}
}
