/*
 * Writes lines to autosave.nc. Open truncates the file and keeps an appending buffered writer, and
 * Append adds a line followed by a newline. Close flushes the buffer. Append and Close need a
 * prior successful Open.
 */
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

public class AutosaveNC {

	BufferedWriter writer;
	
	public void Open() {
		try {
			new FileWriter("autosave.nc", false).close();
			writer = new BufferedWriter(new FileWriter("autosave.nc", true));
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	public void Append(String s) {
		try {
			writer.append(s);
			writer.append("\n");
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	public void Close() {
		try {
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
