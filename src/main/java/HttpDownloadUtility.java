/*
 * Downloads one URL into a local folder with a blocking read loop. Total and received byte counts
 * are exposed through static fields that another thread can poll for progress, and Reset sets both
 * back to 0.
 */
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Скачивание файла по HTTP(S) в папку saveDir; contentLength и downloaded показывают ход загрузки
 */
public class HttpDownloadUtility {
	public static int contentLength = 0;
	public static int downloaded = 0;

	public static void downloadFile(String fileURL, String saveDir) throws IOException {
		// Any status other than 200 closes the connection and throws an IOException naming the
		// code and the URL.
		HttpURLConnection con = (HttpURLConnection) new URL(fileURL).openConnection();
		int code = con.getResponseCode();
		if (code != HttpURLConnection.HTTP_OK) {
			con.disconnect();
			throw new IOException("HTTP " + code + ": " + fileURL);
		}
		// Saves the file under the last path segment of the URL: a URL ending in /files/app.jar is
		// saved as app.jar.
		String fileName = fileURL.substring(fileURL.lastIndexOf("/") + 1);
		downloaded = 0;
		// getContentLength gives -1 when the server sends no length.
		contentLength = con.getContentLength();
		try (InputStream in = con.getInputStream(); FileOutputStream out = new FileOutputStream(saveDir + "\\" + fileName)) {
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
				downloaded += n;
			}
		} finally {
			con.disconnect();
		}
	}

	public static void Reset() {
		contentLength = 0;
		downloaded = 0;
	}
}
