/*
 * Loads a vector drawing or a two-axis G-code file into the shared plotter object, fits it to a
 * Swing label and lets the user edit the links ("vecs") that join the start point to circuits and
 * circuits to one another. ShowPLT is the hub: most mouse events and commands end by calling it.
 * Besides drawing, it recomputes the circuit point nearest the cursor (cn, cp, cx, cy) and, in
 * states 0 and 3, the nearest link endpoint (cur_vect, cur_end), which the mouse handlers then act
 * on. The integer state picks the edit mode: 2 creates a link on press, 1 means a link end is
 * being dragged, 3 removes the hovered link, 4 reverses the clicked circuit's direction, and 0 is
 * idle. The view fields scale, base_x and base_y are refitted only when img is null or the label
 * is resized, so ScalePLT and ChangeCS clear img to force a refit; edits are recorded through
 * ac.bf.Save() and chosen files and options persist in ac.ini.
 */
import common.Circuit;
import common.MPoint;
import common.Trig;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

public class FoamPanel {
    
	/**
	 * Main window.
	 */
    private GoodCut2 ac;

    /** Plotter. */
    PLT plt; 
    /**
     * Rebuilt by OpenPLT on each call with the last opened image path as its start directory;
     * SavePLT uses its own local chooser instead.
     */
    private JFileChooser fileopen;
    /** Logger. */
    private static final Logger logger = Logger.getLogger(GoodCut2.class.getName());    
    /** Property for load PLT file. */
    public String filePL = null;
    /** Property for "move slider". */
    double sliderImitation = 0.0d;
    /** Program control. */
    int file_is_loaded = 0;

    /**
     * Width text set by LoadPLT; ChangeRatio parses it to derive the height when the aspect lock
     * is switched on.
     */
    public String old_textField_9;
    /**
     * Height text, set by LoadPLT and recomputed by ChangeRatio when the aspect lock is switched
     * on.
     */
    public String old_textField_10;

    /**
     * Index into plt.vecs of the link whose end is hovered or being moved, or -1; while it is -1
     * in state 0, a mouse drag pans the view instead of moving a link end.
     */
    int cur_vect;
    /**
     * Which end of cur_vect is meant: 1 for the F1/P1 end, 2 for the F2/P2 end, and -1 when
     * nothing is selected.
     */
    int cur_end;
    /** Program control. */
    public int state;

    /** Rotation parameter. */
    double bex = 0;
    /**
     * ScalePLT resets this to 0 before every call to plt.ScalePLT, so only bex can carry a
     * rotation there.
     */
    double bey = 0;
    /** Ratio between HEIGHT and WIDTH. */
    public boolean ratio = true;

    /** Image for "screen". */
    private BufferedImage img = null;
    /**
     * Drawing context of img; it is recreated together with img whenever ShowPLT rebuilds the
     * image.
     */
    private Graphics2D gr;

    /**
     * While this is true, ShowPLT returns at once; AutoVecs sets it so that redraws triggered
     * during plt.AutoVecs are skipped.
     */
    private boolean waitRender = false;
    /** Semaphore for "ShowPlt function". */
    private int showPltSemaphore = 0;
    /** Coordinates of best circuit point (for anchor point). 
     * {@code cn} - Circuit number (controller image storage "List < Circuit>") 
     * {@code cp} - Circuit point number (circuit storage) 
     * */
    int cn, cp;
    /** Display scale. */
    private double scale;
    /** X & Y offset. */
    private int base_x;
    /**
     * Screen y of the model origin; a model y is drawn at base_y + plt.cs * (int)(y * scale).
     */
    private int base_y;
    /** Cursor position. */
    double cx, cy;
    double cpy;

    /** Property for "progress bar". */
    public boolean makeJob = false;
    /** Data production during the processing. */
    private ArrayList <Double> xf = new ArrayList <Double>();
    /** Data production during the processing. */
    private ArrayList <Double> yf = new ArrayList <Double>();
    
    /** For change "autosave-status". */
    private AutosaveNC asnc = new AutosaveNC(); 
    private String previousCmd = ""; // to save previous command

	/**
	 * Same label as ac.lblImage; the listeners are attached through this field, while ShowPLT
	 * reaches the label through ac.
	 */
	private JLabel lblImage;

    /**
     * Offset from the press point to base_x/base_y, so a drag sets base = cursor + offset and the
     * grabbed spot stays under the cursor.
     */
    int bd_x, bd_y;
    boolean showImitation = false;
    /** Property (Forward/Backward), for *.nc-file (autosave) */
    int forward = 1;
    /** Property (Start/Stop), for *.nc-file (autosave) */
    String xPause = "", yPause = "";
    int hm_dir = 0;
    /**
     * Command counter, decremented for each command sent to the Arduino.
     */
    int bf = 0; 
    int mbf = 0;
    /** Initial G-code commands for Arduino. */
    private String[] start = {"G21", "G17", "G90", "F200", "M3"};
    boolean isStopped = false;
	boolean needReconnect = false;
    /** Additional status-information (*.nc-file). */
    private int sStatus = 0;

    /** Jobs interrupt: current state. */
    private int jState;
    private int jc, jp; // j - circuit, p - point
    private int ojc, ojp;
    public int trying;

    // Конструктор класса: в него подаётся экземпляр главного окна
    public FoamPanel(GoodCut2 window) {
        ac = window;
        plt = ac.plt;
        lblImage = ac.lblImage;
        
        // Coordinate-system sign read from ac.ini; ChangeCS flips it and stores it back.
        plt.cop = GoodCut2.ini.getIntProperty("CS");
        
        // Any value other than -1 or 1 is replaced by -1, so cop can be used directly as a sign
        // factor when drawing the vertical axis arrow.
        if ((plt.cop != -1) && (plt.cop != 1)) {
        	plt.cop = -1;
        }

        if (plt.cop == -1) {
        	ac.button_19.setIcon(new ImageIcon(FoamPanel.class.getResource("/icons/axis.png")));
        } else {
        	ac.button_19.setIcon(new ImageIcon(FoamPanel.class.getResource("/icons/axis1.png")));
        }
        
        // When foam_image is unset, the initial load is skipped; otherwise the last file is
        // loaded, fitted and drawn without a cursor.
        filePL = GoodCut2.ini.getProperty("foam_image", "");

        // Load the last used image file
        if (!"".equals(filePL)) {
            if (LoadPLT()) {
                ScalePLT();
                ShowPLT(0, 0);
            }
        }

        lblImage.addMouseWheelListener(new MouseWheelListener() {
            @Override
            public void mouseWheelMoved(MouseWheelEvent e) {
                // Zooms about the cursor. To keep the model point under pixel ex fixed, the new
                // base must be ex - (ex - base) * k, that is 1.5*base - 0.5*ex when zooming in and
                // 0.67*base + 0.33*ex when zooming out. Example: with base_x 100 and the cursor at
                // 300, zooming in gives base_x 0, and the point 200 px right of the old base now
                // lies 300 px right of the new one.
                if (e.getWheelRotation() < 0) {
                    scale *= 1.5;
                    base_x = (int) (base_x * 1.5 - 0.5 * e.getX());
                    base_y = (int) (base_y * 1.5 - 0.5 * e.getY());
                } else {
                    scale *= 0.67;
                    base_x = (int) (base_x * 0.67 + 0.33 * e.getX());
                    base_y = (int) (base_y * 0.67 + 0.33 * e.getY());
                }
                // ShowPLT keeps the changed scale and base, because it refits only when img is
                // null or the label has been resized.
                ShowPLT(0,0);
            }
        });

        lblImage.addMouseListener(new MouseAdapter() {
            // Redraws with cursor (0,0), which hides the crosshair and the highlight box.
            public void mouseExited(MouseEvent e) {
                ShowPLT(0, 0);
            }

            public void mousePressed(MouseEvent e) {
                // Edits are blocked while a job runs (makeJob); the pan setup below runs either
                // way.
                if (!makeJob) {
                    // cn is the circuit nearest the cursor as found by the last ShowPLT; the
                    // direction is flipped on circuits and copied to scircuits so both lists
                    // agree.
                    if (state == 4) { // Change circuit direction
                        if (cn >= 0) {
                        	plt.circuits.get(cn).setDir(-plt.circuits.get(cn).getDir());
                        	plt.scircuits.get(cn).setDir(plt.circuits.get(cn).getDir());
                            ac.bf.Save();
                            ShowPLT(e.getX(), e.getY());
                        }
                    } else if (state == 3) { // Remove vector            
                        // cur_vect is the link that ShowPLT highlighted within 4 px of the cursor
                        // while in state 3.
                        if (cur_vect >= 0) {
                            state = 0;
                            plt.vecs.Remove(cur_vect);
                            ac.bf.Save();
                            ShowPLT(0, 0);
                        }
                    } else if (state == 2) { // Create vector
                        // no_first stays true only if no link has a -1 end, so the first link
                        // created starts at the origin.
                        boolean no_first = true;
                        for (int i = 0; i < plt.vecs.size(); i++) {
                            if ((plt.vecs.getF1(i) == -1) || (plt.vecs.getF2(i) == -1))
                                no_first = false;
                        }
                        if (no_first) {                
                            // The origin link joins (-1,-1) to the nearest circuit point; its end
                            // 2 is then dragged with cur_vect 0, the index that ShowPLT's chain
                            // walk also treats as the origin link.
                            plt.AddBranch(cn, cp, cx, cy);
                            plt.vecs.Add(-1, -1, cn, cp);
                            cur_vect = 0;
                            cur_end = 2;
                            state = 1;
                            ShowPLT(0, 0);
                        } else {
                            plt.AddBranch(cn, cp, cx, cy);
                            // Later links start at zero length, with both ends at (cn, cp); state
                            // 1 with cur_end 2 lets the following drag move the second end.
                            plt.vecs.Add(cn, cp, cn, cp);
                            cur_vect = plt.vecs.size()-1;
                            cur_end = 2;
                            state = 1;
                        }
                    }
                }                    // True move window
                    // A press is taken as the start of a pan only when idle with no link end under
                    // the cursor.
                    if ((cur_vect == -1) && (state == 0)) {
                        bd_x = base_x - e.getX();
                        bd_y = base_y - e.getY();

                    }
                }

            public void mouseReleased(MouseEvent e) {
                // In direction mode the state stays 4, so several circuits can be flipped in a
                // row.
                if ((state == 4)) ; // Do Nothing
                else {
                    // Any edit mode (state above 0) records its result through ac.bf.Save() once
                    // the button is released.
                    if (state > 0) {
                        ac.bf.Save();
                    }
                    state = 0;
                    cur_vect = -1;
                    // The tool buttons get their normal icons back, since the edit mode has ended.
                    GoodCut2.button_14.setIcon(new ImageIcon(
                    		getClass().getResource("/icons/delete-anchor-point.png")));
                    GoodCut2.button_2.setIcon(new ImageIcon(
                    		getClass().getResource("/icons/anchor.png")));
                    
                }
            }
        });

        lblImage.addMouseMotionListener(new MouseMotionAdapter() {

            @Override
            public void mouseMoved(MouseEvent e) {
                ShowPLT(e.getX(),e.getY());
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                // Dragging changes nothing in direction mode, apart from the redraw at the end.
                if (state == 4) {
                    //does nothing
                } else {
                    //If true - scrolling
                    if (cur_vect==-1)  {
                        base_x = e.getX()+bd_x;
                        base_y = e.getY()+bd_y;
                    } else {    
                        if (!makeJob) {
                            //If there is no point where the vector will be fixed - create endpoint
                            plt.AddBranch(cn, cp, cx, cy);
                            // The dragged end (cur_end) of cur_vect is reattached to the nearest
                            // circuit point from the last ShowPLT, so it snaps to outlines as the
                            // mouse moves.
                            plt.vecs.Set(cur_vect, cur_end, cn, cp);
                            //Remove the detached branch points
                            plt.RemoveBranches(cn, cp);
                            // Setting state 1 makes mouseReleased call ac.bf.Save(), even when the
                            // press began in idle state 0 over an endpoint.
                            state = 1;
                        }
                    }
                }
                ShowPLT(e.getX(),e.getY());
            }
        });
    }

    /**
     * Writes the current drawing to autosave.plv in the working directory, joined with a backslash
     * separator; write errors are only printed, so the caller is not told of a failure.
     */
    public void AutosavePLT() {
    		StatusBar.setText("Автосохранение");
            String pt = new File(".").getPath();
            pt += "\\autosave.plv";
            try {
    	        plt.SavePLT(pt);
            } catch (FileNotFoundException e) {
    			e.printStackTrace();
            } catch (IOException e) {
    			e.printStackTrace();
    		}
    } // AutosavePLT

    /**
     * Each command sent lowers the bf counter by one and is echoed to standard output.
     */
    private void SendCmd(String s) {
        bf--;
        GoodCut2.ar.Write(s);
        System.out.println(s);
    }

    public void SetStartPosition() {

    }

    public void AutoVecs() {
        // Blocks ShowPLT while plt.AutoVecs changes the links, then draws the result once.
        waitRender = true;
        plt.AutoVecs();
        waitRender = false;
        ShowPLT(0,0);
    }

    protected void EnableArduinoButtons(boolean b, int hm_dir) {
    }

   protected void PanelSetEnabled(boolean f) {
    }

    private void moveIfNeed() {
    }

    public void HPause() {
    }

    private void ShowFig() {

    }

    // "Open PLT..."
    public void OpenPLT() {
    	// The chooser opens at the last image path stored in ac.ini.
    	String s = GoodCut2.ini.getProperty("foam_image", "");
        fileopen = new JFileChooser(s);
        fileopen.setFileSelectionMode(JFileChooser.FILES_ONLY);
        FileNameExtensionFilter ffilter = new FileNameExtensionFilter("Векторная графика (*.plt, *.plv), G-code 2 оси (*.nc)", "plt", "plv", "nc");
        fileopen.addChoosableFileFilter(ffilter);
        fileopen.setAcceptAllFileFilterUsed(true);
        int returnVal = fileopen.showOpenDialog(ac);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            try {
                File file = fileopen.getSelectedFile();
                filePL = file.getAbsolutePath();
                // filePL keeps the new path even if loading fails; only a successful load is
                // fitted, drawn and written to ac.ini.
                if (!LoadPLT()) return;
                ac.bf.Clear();
                ac.bf.Save();
                ScalePLT();
                ShowPLT(0, 0);
                s = file.getAbsolutePath();
                GoodCut2.ini.setProperty("foam_image", s);
                // Written to ac.ini so the constructor reloads this file on the next start.
                GoodCut2.ini.Save("ac.ini");
                    
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Problem while browsing.", ex);
            }
        }
    }

    /**
     * Truncates toward zero at two decimals, then strips trailing zeros and a trailing dot.
     * Examples: 12.3456 gives 12.34; 5.0 becomes "5.0" and then "5"; -1.239 gives -1.23. The (int)
     * cast clamps values whose hundredfold exceeds the int range.
     */
    public String dFmt(double d) {
        String s = Double.toString(((int) (d * 100)) / 100d);
        while ((s.length() > 1) && (s.contains(".")) && ((s.substring(s.length() - 1).equals("0")) || (s.substring(s.length() - 1).equals(".")))) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    /**
     * Function: reload *.plt-file.
     */
    public void ReloadPLT() {
        // Stores the offset and speed fields in ac.ini before rescaling; ScalePLT reads the
        // offsets straight from the text fields.
        GoodCut2.ini.setProperty("offest_X", ac.textField_6.getText());
        GoodCut2.ini.setProperty("offset_Y", ac.textField_7.getText());
        GoodCut2.ini.setProperty("aspeed", GoodCut2.textField_4.getText());
        GoodCut2.ini.Save("ac.ini");
        ScalePLT();
        ShowPLT(0,0);
    }

    /**
     * Reads filePL into plt as G-code or as PLT/PLV. A missing file returns false and leaves
     * file_is_loaded as it was, while a read error sets it to 0; btnNewButton_2 is disabled first
     * and re-enabled only after a successful load.
     */
    private boolean LoadPLT() {
    	GoodCut2.btnNewButton_2.setEnabled(false);
        sliderImitation = 0;
        if (!new File(filePL).isFile()) {
            JOptionPane.showMessageDialog(ac, "Файл изображения не найден", "ApparatusCut", JOptionPane.INFORMATION_MESSAGE);
            return false;
        }

        try {
            // A lower-cased path matching (.*).nc, meaning any character followed by nc at the
            // end, goes to LoadNC; every other path goes to LoadPLT.
            if (filePL.toLowerCase().matches("(.*).nc"))
                plt.LoadNC(filePL);
            else 
                plt.LoadPLT(filePL);
        } catch (IOException e) {
            file_is_loaded = 0;
            ac.jobPanel.setVisible(false);
            JOptionPane.showMessageDialog(ac, "Ошибка загрузки изображения", "ApparatusCut", JOptionPane.INFORMATION_MESSAGE);
            return false;
        }
        // ac.bf is cleared and then given the freshly loaded state.
        ac.bf.Clear();
        ac.bf.Save();
        
        GoodCut2.btnNewButton_2.setEnabled(true);

        file_is_loaded = 1;
        // The default size is the source extent times 0.025, cut to three decimals and then by
        // dFmt to two. Example: smax - smix = 4000 gives 100, shown as "100".
        old_textField_9 = dFmt((int) (((plt.smax - plt.smix) * 0.025) * 1000) / 1000d);
        ac.textField_9.setText(old_textField_9);
        old_textField_10 = dFmt((int) (((plt.smay - plt.smiy) * 0.025) * 1000) / 1000d);
        ac.textField_10.setText(old_textField_10);
        // Any edit in progress is cancelled, since link indices referred to the previous drawing.
        state = 0;
        cur_vect = -1;

        return true;
    }

    /**
     * Does nothing until a file is loaded. Width and height come from textField_9/10 and are
     * truncated to whole numbers, and offsets come from textField_6/7; text that cannot be parsed
     * throws NumberFormatException to the caller.
     */
    public void ScalePLT() {
        if (file_is_loaded == 0) {
            return;
        }
        bey = 0;
        plt.ScalePLT((int) (Double.parseDouble(ac.textField_9.getText())),
        		(int) (Double.parseDouble(ac.textField_10.getText())),
        		bex, bey,
        		Double.parseDouble(ac.textField_6.getText()), Double.parseDouble(ac.textField_7.getText()));

        // Clearing img makes the next ShowPLT refit scale and base to the rescaled drawing, which
        // drops any zoom or pan.
        img = null;
    }

    /**
     * Redraws the whole view for a cursor at (x, y) in label pixels; a non-positive coordinate, as
     * in (0, 0), means no cursor. As side effects it updates cn, cp, cx and cy and, in states 0
     * and 3, cur_vect and cur_end, which the mouse handlers read.
     */
    public void ShowPLT(int x, int y) {
        Circuit cir = null;
        int[] p = new int[4];
        double ln = 0;
        int x2 = 0;
        int y2 = 0;
        int cv = 0, ce = 0;

        if (waitRender)
            return;
        if (file_is_loaded == 0) {
            return;
        }
        
        // Guards against reentry: a call made while a redraw is in progress returns without
        // drawing.
        if (showPltSemaphore == 1) {
        	return;
        }
        
        showPltSemaphore = 1;
        // The imitation path is rebuilt for the slider position, and the slider range follows
        // plt.len.
        plt.Imitation(GoodCut2.slider.getValue());
        GoodCut2.slider.setMaximum((int) plt.len);

        // Reset so that, with no circuit segments, the nearest circuit falls back to 0, 0.
        cn = 0;
        cp = 0;

        // выбираем окно со стандартными настройками

        int width = ac.lblImage.getWidth() - 2;
        // Width and height leave 2 px for the label border.
        int height = ac.lblImage.getHeight() - 2;
        // A new image is built on first use, after img is cleared, or on resize; only then is the
        // view refitted.
        if ((img == null) || (width != img.getWidth()) || (height != img.getHeight())) {
            img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            gr = (Graphics2D) img.getGraphics();
            ImageIcon ic = new ImageIcon(img);
            ac.lblImage.setIcon(ic); 
                        
            if (plt.max - plt.mix > 0) { // (Protection for division by 0)
                // Takes the smaller of the horizontal and vertical ratios, so the drawing,
                // including the bbx/bby corner, fits with a 10 px margin on each side. Example: a
                // label of 820×420 with x range 0–400 and y range 0–200 gives 800/400 = 2 and
                // 400/200 = 2, so scale is 2.
                if ((ac.lblImage.getWidth() - 20.0) / (plt.max - Math.min(plt.mix, plt.bbx)) < (ac.lblImage.getHeight() - 20.0) / (plt.may - Math.min(plt.miy, plt.bby))) {
                    scale = (ac.lblImage.getWidth() - 20.0) / (plt.max - Math.min(plt.mix, plt.bbx));
                } else {
                    scale = (ac.lblImage.getHeight() - 20.0) / (plt.may - Math.min(plt.miy, plt.bby));
                }
                base_y = (int) (plt.may * scale) + 10;
            } else {
                scale = 1;                
                base_y = ac.lblImage.getHeight() - 10;
            }    
            // Shifts the origin so that the leftmost of mix and bbx lands 10 px from the left
            // edge.
            base_x = 10 - (int) (Math.min(plt.mix, plt.bbx) * scale);
   	        
            // Origin offset of the coordinate system
            if (plt.cop == -1) {
            	// plt.cpy moves the drawn origin marker: 0 keeps it at base_y, and otherwise it is
            	// raised by the drawing height may * scale.
            	plt.cpy = 0;
            } else {
                plt.cpy = (int) (plt.may * scale);
            }
        }

        gr.setColor(Color.WHITE);
        gr.fillRect(0, 0, width, height);
       // отрисовка системы координат
        gr.setColor(Color.gray);

        // Axis arrows are 50 px long with barbs at 40 px; the vertical one points up the screen
        // when cop is -1 and down when it is 1.
        gr.drawLine(base_x, base_y - plt.cpy, base_x, base_y - plt.cpy + plt.cop * 50);
        gr.drawLine(base_x - 2, base_y - plt.cpy + plt.cop * 40, base_x, base_y - plt.cpy + plt.cop * 50);
        gr.drawLine(base_x + 2, base_y - plt.cpy + plt.cop * 40, base_x, base_y -  plt.cpy + plt.cop * 50);
        gr.drawLine(base_x, base_y - plt.cpy, base_x + 50, base_y - plt.cpy);
        gr.drawLine(base_x + 40, base_y - plt.cpy - 2, base_x + 50, base_y - plt.cpy);
        gr.drawLine(base_x + 40, base_y - plt.cpy + 2, base_x + 50, base_y - plt.cpy);

        gr.setColor(Color.BLACK);
 
        // Draws each circuit as a polyline and, for every segment, asks Trig.GetPos for a point
        // relative to the cursor. The closest such point over all circuits gives cn, cp (the
        // segment's end index), the marker position x2, y2 and the model position cx, cy.
        for (int t = 0; t < plt.circuits.size(); t++) {
            cir = plt.circuits.get(t);
            p[2] = cir.getX(0);
            p[3] = cir.getY(0);
            int x1 = base_x + (int) (p[2] * scale);
            int y1 = base_y + plt.cs * (int) (p[3] * scale);
            // Get the closest points of all circuits
            for (int i = 1; i < cir.size(); i++) {
                p[0] = p[2];
                p[1] = p[3];
                p[2] = cir.getX(i);
                p[3] = cir.getY(i);
                
                gr.drawLine(base_x + (int) (p[0] * scale), base_y + plt.cs * (int) (p[1] * scale),
                		base_x + (int) (p[2] * scale), base_y + plt.cs * (int) (p[3] * scale));

                MPoint d = Trig.GetPos(
                		new MPoint(0,base_x + p[0] * scale, base_y + plt.cs * p[1] * scale),
                		new MPoint(0,base_x + p[2] * scale, base_y + plt.cs * p[3] * scale),
                		new MPoint(0, x, y));
                x1 = (int) d.x;
                y1 = (int) d.y;
                // The first segment of circuit 0 seeds the search; ln starts at 0, so no later
                // distance could replace it otherwise.
                if (((t == 0) && (i == 1)) || (ln > (x - d.x) * (x - d.x) + (y - d.y) * (y - d.y))) {
                    cn = t;
                    cp = i;
                    ln = (x - x1) * (x - x1) + (y - y1) * (y - y1);
                    x2 = x1;
                    y2 = y1;
                    // и запоминаем позицию курсора
                    cx = (d.x - base_x) / scale;
                    // Inverts the screen mapping; dividing by scale*plt.cs also undoes the y sign.
                    cy = (d.y - base_y) /(scale*plt.cs);
                }
            }
        }

        // The crosshair appears only for a real cursor and when no job runs; the blue box marks
        // where a new or dragged link end would attach.
        if ((x > 0) && (y > 0) && (!makeJob)) {
            gr.setColor(Color.lightGray);
            gr.drawLine(0, y, ac.lblImage.getWidth(), y);
            gr.drawLine(x, 0, x, ac.lblImage.getHeight());
            if ((state == 1) && (cur_vect > -1) || (state == 2)) {
                gr.setColor(Color.blue);
                gr.drawRect(x2 - 2, y2 - 2, 5, 5);
            }
        }
        
        // Draw vectors and find the endpoint nearest to the cursor
        ln = -1;
        // From here ln holds the squared pixel distance to the nearest link endpoint, with -1
        // meaning none found yet; endpoints are tracked only in states 0 and 3.
        gr.setColor(Color.blue);
        for (int i = 0; i < plt.vecs.size(); i++) {
            // A negative F1 marks a link from the origin: it is drawn from the origin marker, and
            // only its F2/P2 end can be picked.
            if (plt.vecs.getF1(i) < 0) {
                x2 = base_x + (int) (plt.circuits.get(plt.vecs.getF2(i)).getX(plt.vecs.getP2(i)) * scale);
                y2 = base_y + plt.cs * (int) (plt.circuits.get(plt.vecs.getF2(i)).getY(plt.vecs.getP2(i)) * scale);
                if (((state == 0) || (state == 3)) && ((ln == -1) || (ln > (x2 - x) * (x2 - x) + (y2 - y) * (y2 - y)))) {
                    ln = (x2 - x) * (x2 - x) + (y2 - y) * (y2 - y);
                    cv = i;
                    ce = 2;
                }

                gr.drawLine(base_x, base_y-plt.cpy, x2, y2);
                gr.fillRect(x2 - 3, y2 - 3, 6, 6);
            } else {
                int x1 = base_x + (int) (plt.circuits.get(plt.vecs.getF1(i)).getX(plt.vecs.getP1(i)) * scale);
                int y1 = base_y + plt.cs * (int) (plt.circuits.get(plt.vecs.getF1(i)).getY(plt.vecs.getP1(i)) * scale);

                x2 = base_x + (int) (plt.circuits.get(plt.vecs.getF2(i)).getX(plt.vecs.getP2(i)) * scale);
                y2 = base_y + plt.cs * (int) (plt.circuits.get(plt.vecs.getF2(i)).getY(plt.vecs.getP2(i)) * scale);

                // Save the dot for remove operation
                if (((state == 0) || (state == 3)) && ((ln == -1) || (ln > (x1 - x) * (x1 - x) + (y1 - y) * (y1 - y)))) {
                    ln = (x1 - x) * (x1 - x) + (y1 - y) * (y1 - y);
                    cv = i;
                    ce = 1;
                }
                // Save correct link
                if (((state == 0) || (state == 3)) && ((ln == -1) || (ln > (x2 - x) * (x2 - x) + (y2 - y) * (y2 - y)))) {
                    ln = (x2 - x) * (x2 - x) + (y2 - y) * (y2 - y);
                    cv = i;
                    ce = 2;
                }

                gr.drawLine(x1, y1, x2, y2);
                gr.fillRect(x1 - 3, y1 - 3, 6, 6);
                gr.fillRect(x2 - 3, y2 - 3, 6, 6);
            }
        }
              
        /*
         * Connections between circuits
         * (x1,y1) - start position
         * (x2,y2) - finish position
         */
        
        if (plt.vecs.Exists(-1, -1) && plt.hasNoCycle) {
            // The cut order is traced only when an origin link exists and plt.hasNoCycle is set.
            // The walk starts at the origin and jumps to the target of link 0, then alternately
            // steps one point along the circuit in its direction, wrapping at both ends, and takes
            // the first link touching that point to its other end; it stops when a link leads back
            // to -1. Example: a 4-point circuit with dir 1 and link 0 to point 2 gives origin, 2,
            // 3, 0, 1, 2, after which link 0's F2 end matches and jc becomes -1.
            Arrows arr = new Arrows(gr);
            gr.setColor(new Color(0, 153, 0));
            // The local jState, jc and jp hide the fields of the same names, which this walk
            // leaves untouched.
            int jState = 0;

            boolean mj = true;
            int jc = -1, jp = -1;
            
            int x1 = base_x, y1 = base_y - plt.cpy;
            
            while (mj) {

                if (jc == -1) { // If start
                	jc = plt.vecs.getF2(0);
                	jp = plt.vecs.getP2(0);
                    
                    x2 = base_x + (int) (plt.circuits.get(jc).getX(jp) * scale);
                    y2 = base_y + plt.cs * (int) (plt.circuits.get(jc).getY(jp) * scale);
                    arr.AddLine(x1, y1, x2, y2);
                    x1 = x2;
                    y1 = y2;
                    jState = 1;
                } else if (jState == 1) { // Turn on pivot
                    jp = jp + plt.circuits.get(jc).getDir();
                    // The wrap-around keeps jp inside the circuit for either direction.
                    if (jp < 0) {
                        jp = plt.circuits.get(jc).size() - 1;
                    }
                    if (jp >= plt.circuits.get(jc).size()) {
                        jp = 0;
                    }

                    x2 = base_x + (int) (plt.circuits.get(jc).getX(jp) * scale);
                    y2 = base_y + plt.cs * (int) (plt.circuits.get(jc).getY(jp) * scale);
                    arr.AddLine(x1, y1, x2, y2);
                    x1 = x2;
                    y1 = y2;
                    jState = 2;
                } else if (jState == 2) { // switch chain
                    for (int v = 0; v < plt.vecs.size(); v++) {
                        if ((plt.vecs.getF1(v) == jc) && (plt.vecs.getP1(v) == jp)) {
                            jState = 1;
                        	jc = plt.vecs.getF2(v);
                        	jp = plt.vecs.getP2(v);
                            break;
                        } else if ((plt.vecs.getF2(v) == jc) && (plt.vecs.getP2(v) == jp)) {
                            jState = 1;
                        	jc = plt.vecs.getF1(v);
                        	jp = plt.vecs.getP1(v);
                            break;
                        }
                    }

                    if (jState == 1) {
                        // Reaching a -1 end means the walk has come back to the origin link.
                        if (jc == -1) {
                            mj = false;
                        } else {
                            x2 = base_x + (int) (plt.circuits.get(jc).getX(jp) * scale);
                            y2 = base_y + plt.cs * (int) (plt.circuits.get(jc).getY(jp) * scale);
                            arr.AddLine(x1, y1, x2, y2);
                            x1 = x2;
                            y1 = y2;
                        }
                    } else {
                        // No link touched this point, so the next pass steps on along the same
                        // circuit.
                        jState = 1;
                    }
                }
            }
            // Resets the stroke to 1 px for the drawing that follows.
            gr.setStroke(new BasicStroke(1));
        }
        
        // --  highlight the selected circuit (direction change mode)
        if (state == 4) {
            // Direction mode outlines circuit cn, the one nearest the cursor, in red, so the user
            // sees which outline a click would reverse.
            gr.setColor(Color.RED);
            gr.setStroke(new BasicStroke(2));

            cir = plt.circuits.get(cn);
            p[2] = cir.getX(0);
            p[3] = cir.getY(0);

            for (int i = 1; i < cir.size(); i++) {
                p[0] = p[2];
                p[1] = p[3];
                p[2] = cir.getX(i);
                p[3] = cir.getY(i);
                gr.drawLine(base_x + (int) (p[0] * scale), base_y + plt.cs *  (int) (p[1] * scale),
                		base_x + (int) (p[2] * scale), base_y + plt.cs * (int) (p[3] * scale));
            }
            gr.setStroke(new BasicStroke(1));
        }
        
        // --  Selecting correct point to connect
        if ((state == 0) && plt.vecs.size() > 0 && !makeJob) {
            // ln < 16 squared pixels means within 4 px; the hovered end becomes cur_vect/cur_end,
            // which a following press and drag moves instead of panning.
            if ((ln > -1) && ((ln < 16))) { // select only within 4 px of the cursor                
                cur_vect = cv;
                cur_end = ce;
                // cur_end 1 is picked only for links with a real F1 end, so F1 is a valid circuit
                // index here.
                if (cur_end == 1) {
                    x2 = base_x + (int) (plt.circuits.get(plt.vecs.getF1(cur_vect)).getX(plt.vecs.getP1(cur_vect)) * scale);
                    y2 = base_y + plt.cs * (int) (plt.circuits.get(plt.vecs.getF1(cur_vect)).getY(plt.vecs.getP1(cur_vect)) * scale);
                } else {
                    x2 = base_x + (int) (plt.circuits.get(plt.vecs.getF2(cur_vect)).getX(plt.vecs.getP2(cur_vect)) * scale);
                    y2 = base_y + plt.cs * (int) (plt.circuits.get(plt.vecs.getF2(cur_vect)).getY(plt.vecs.getP2(cur_vect)) * scale);
                }
                gr.setColor(Color.orange);
                gr.fillRect(x2 - 2, y2 - 2, 4, 4);
            } else {
                // Nothing is near, so clearing cur_vect lets a press start a pan.
                cv = 0;
                ce = 0;
                cur_vect = -1;
                cur_end = -1;
            }
        }


        // --  Selecting line to delete
        if ((state == 3) && (plt.vecs.size() > 0)) {
            if ((ln > -1) && ((ln < 16))) { // select only within 4 px of the cursor                
                cur_vect = cv;
                cur_end = ce;
                int x1;
                int y1;

                // An origin end (-1) is drawn at the origin marker, base_x and base_y - cpy.
                if (plt.vecs.getF1(cur_vect) > -1) {
                    x1 = base_x + (int) (plt.circuits.get(plt.vecs.getF1(cur_vect)).getX(plt.vecs.getP1(cur_vect)) * scale);
                    y1 = base_y + plt.cs * (int) (plt.circuits.get(plt.vecs.getF1(cur_vect)).getY(plt.vecs.getP1(cur_vect)) * scale);
                } else {                    
                        x1 = base_x;
                        y1 = base_y - plt.cpy;
                }

                if (plt.vecs.getF2(cur_vect) > -1) {
                    x2 = base_x + (int) (plt.circuits.get(plt.vecs.getF2(cur_vect)).getX(plt.vecs.getP2(cur_vect)) * scale);
                    y2 = base_y + plt.cs * (int) (plt.circuits.get(plt.vecs.getF2(cur_vect)).getY(plt.vecs.getP2(cur_vect)) * scale);
                } else {                    
                        x2 = base_x;
                        y2 = base_y - plt.cpy;
                }

                // The link that a click would remove is drawn thick and red.
                gr.setStroke(new BasicStroke(2));
                gr.setColor(Color.RED);
                gr.drawLine(x1, y1, x2, y2);
                gr.setStroke(new BasicStroke(1));
            } else {
                cv = 0;
                ce = 0;
                cur_vect = -1;
                cur_end = -1;
            }
        }
        
        // Render the imitation path

        if (plt.xi.size() > 1) {
            gr.setStroke(new BasicStroke(2));
            gr.setColor(Color.green);

            int x1 = base_x + (int) Math.round(plt.xi.get(0) * scale * 1000);
            int y1 = base_y + plt.cs * (int) Math.round(plt.yi.get(0) * scale * 1000);
            for (int i = 1; i < plt.xi.size(); i++) {

                x2 = base_x + (int) Math.round(plt.xi.get(i) * scale * 1000);
                y2 = base_y + plt.cs * (int) Math.round(plt.yi.get(i) * scale * 1000);

                gr.drawLine(x1, y1, x2, y2);
                x1 = x2;
                y1 = y2;
            }

            gr.setStroke(new BasicStroke(1));

        }
        // Repaint the screen        
        ac.lblImage.repaint();
        // Released so the next event can redraw.
        showPltSemaphore = 0;
    }
   
    /** 
     * Function: save PLT/PLV-file
     */
    
    public void SavePLT() {	
	    // Opens in the working directory, not at the last image path.
	    JFileChooser fileopen = new JFileChooser(Paths.get("").toAbsolutePath().toString());
	    fileopen.setFileSelectionMode(JFileChooser.FILES_ONLY);
	    FileNameExtensionFilter ffilter = new FileNameExtensionFilter("Векторная графика (*.plv)", "plv");
	    fileopen.addChoosableFileFilter(ffilter);
	    fileopen.setAcceptAllFileFilterUsed(true);

	    int ret = fileopen.showDialog(null, "Сохранить файл");                
	    if (ret == JFileChooser.APPROVE_OPTION) {
    		File file = fileopen.getSelectedFile();
    		// Appends .plv when the name lacks it anywhere; a name such as a.plv.bak is kept as
    		// typed.
    		if(!file.getName().contains(".plv")){  
    			file  = new File(file.toString()+".plv");  
    		}  
    		filePL = file.getAbsolutePath();                
            try {
    	        plt.SavePLT(filePL);
    	        JOptionPane.showMessageDialog(null, "Файл сохранен", "GoodCut", JOptionPane.INFORMATION_MESSAGE);
            } catch (IOException e) {
    			e.printStackTrace();
    			JOptionPane.showMessageDialog(null, "Ошибка сохранения файла", "GoodCut", JOptionPane.INFORMATION_MESSAGE);
    			// On failure ac.ini still points at the previous file, while filePL already names
    			// the new one.
    			return;
    		}
    	    // Stored so the next start reloads this file.
    	    GoodCut2.ini.setProperty("foam_image", filePL);
    	    GoodCut2.ini.Save("ac.ini");                
	    }
    } // SavePLT

    public void ChangeRatio() {
        ratio = !ratio;
        // Locking recomputes the height from old_textField_9 (the width set at load time, not the
        // current field text) using the source aspect; for example, width 100 with an extent of
        // 4000 × 2000 gives height 50, and the drawing is then rescaled. Unlocking only swaps the
        // icon.
        if (ratio) {
            ac.button.setIcon(new ImageIcon(FoamPanel.class.getResource("/icons/lock.png")));
            old_textField_10 = dFmt(Double.parseDouble(old_textField_9) * (plt.smay - plt.smiy) / (plt.smax - plt.smix));
            ac.textField_10.setText(old_textField_10);
            ScalePLT();
            ShowPLT(0, 0);
        } else {
            ac.button.setIcon(new ImageIcon(FoamPanel.class.getResource("/icons/unlock.png")));
        }
    }

    /**
     * Flips plt.cop, stores it as CS, and clears img so that ShowPLT refits the view and
     * recomputes plt.cpy for the new axis direction.
     */
    public void ChangeCS() {//как изменить поменять систему координат праовая левая
    	//если -1 то левая система
    	//если 1 это правая система
        plt.cop *= -1;
        GoodCut2.ini.setProperty("CS", Integer.toString(plt.cop));
        GoodCut2.ini.Save("ac.ini");
        img = null;
        if (plt.cop == -1) {
            ac.button_19.setIcon(new ImageIcon(FoamPanel.class.getResource("/icons/axis.png")));
        } else {
            ac.button_19.setIcon(new ImageIcon(FoamPanel.class.getResource("/icons/axis1.png")));
        }
        ScalePLT();
        ShowPLT(0, 0);
    }

    public void StartMove(int hm_dir) { // пустая
    }

    public void StopMove() { // пустая
    }

}
