/*
 * Static holder for one shared status JLabel, which init must set first. While setTextG has set a
 * nonzero state, setText is ignored.
 */
import javax.swing.JLabel;

public class StatusBar {
	private static JLabel statusLabel;
	private static int state = 0;
	
	static public void init(JLabel sl){
		statusLabel = sl;
	}
	static public void setTextG(String s, int state){
		StatusBar.state = state;
		statusLabel.setText(" "+s);
		statusLabel.revalidate();
	}
	static public void setText(String s){
		if(StatusBar.state == 0){
			statusLabel.setText(" "+s);
			statusLabel.revalidate();
		}
	}
	static public String getText(){
		return statusLabel.getText().trim();
	}
	
}
