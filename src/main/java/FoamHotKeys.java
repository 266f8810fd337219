/*
 * Binds keys to buttons through their WHEN_IN_FOCUSED_WINDOW input maps, so the keys work whenever
 * the window has focus. Arrow bindings call CutPanel's StartMove with a direction on key press and
 * StopMove on key release. Plain button bindings click the button.
 */
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JRadioButton;
import javax.swing.KeyStroke;

public class FoamHotKeys {
	CutPanel cp;
	public FoamHotKeys(CutPanel cp)
	{
		this.cp = cp;
	}
	
	/**
	 * The release stroke is registered separately with onKeyRelease set to true, so movement lasts
	 * only while the key is held. The action names "pressed" and "released" are fixed, so a second
	 * call on the same button replaces the earlier keys' actions.
	 */
	public void SetHotKeyArrow(JButton button,int key,final int hm_dir)
	{
		
		Action pressed = new AbstractAction(button.getText()) {
        	public void actionPerformed(ActionEvent evt) {
        		cp.StartMove(hm_dir);
         	}

		};
		
		Action released = new AbstractAction(button.getText()) {
        	public void actionPerformed(ActionEvent evt) {
        		cp.StopMove();
         	}

		};
		
		button.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(key, 0), "pressed");
		button.getActionMap().put("pressed", pressed);
		button.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(key, 0,true), "released");
		button.getActionMap().put("released", released);
	}
	
	/**
	 * Pressing the key runs doClick, which fires the button's own action listeners just as a mouse
	 * click would.
	 */
	public void SetHotKey(JButton button,int key,final int par)
	{
		
		Action pressed = new AbstractAction(button.getText()) {
        	public void actionPerformed(ActionEvent evt) {
        		button.doClick();
         	}

		};
		
		button.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(key, 0), "pressed");
		button.getActionMap().put("pressed", pressed);
	}

	public void SetHotKey(JRadioButton button,int key,final int par)
	{
		
		Action pressed = new AbstractAction(button.getText()) {
        	public void actionPerformed(ActionEvent evt) {
         	}

		};
		
		button.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(key, 0), "pressed");
		button.getActionMap().put("pressed", pressed);
	}
}
