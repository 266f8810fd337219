/*
 * Keeps an undo/redo history of up to mp snapshots in files bf0.plv to bf9.plv in the working
 * directory, with bf0 the newest. cp is the index of the snapshot currently loaded. Save writes
 * the current plot as bf0, Backward loads an older file and Forward a newer one. Every public
 * action ends by setting button_6 (back) and button_5 (forward) enabled.
 */
import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BackForward {

    private GoodCut2 ac;
    private int cp;
    private int mp = 10;
    
    public BackForward(GoodCut2 window) {
        ac = window;
    }
    
    public void Save(){
        // After stepping back, snapshots newer than cp are dropped by shifting files down by cp.
        // Example with cp=2: bf2→bf0, bf3→bf1 … bf9→bf7, then bf8 and bf9 are deleted.
        if(cp > 0) {
            for(int i = cp; i < mp; i++){
                File f = new File("bf"+Integer.toString(i)+".plv");
                File f1 = new File("bf"+Integer.toString(i - cp) + ".plv");
                if(f1.exists()) {
                    f1.delete();
                }
                if(f.exists()){
                    f.renameTo(f1);
                }
            }	
            for(int i = mp - cp; i < mp; i++) {
                File f = new File("bf"+Integer.toString(i)+".plv");
                if(f.exists()) {
                    f.delete();
                }	
            }
            cp = 0;
        }
        // Shifts each file up one place, from the top down so none is overwritten before it moves.
        // bf8 replaces bf9, discarding the oldest snapshot and freeing bf0.
        for(int i = mp - 2; i > -1; i--) {
            File f = new File("bf"+Integer.toString(i)+".plv");
            if(f.exists()) {
                File f1 = new File("bf"+Integer.toString(i + 1)+".plv");
                if(f1.exists()) {
                    f1.delete();
                }
                f.renameTo(f1);
            }
        }
        try {
            ac.plt.SavePLT("bf0.plv");
        } catch (IOException ex) {
            Logger.getLogger(BackForward.class.getName()).log(Level.SEVERE, null, ex);
        }
        ac.button_6.setEnabled(BackwardEnabled());
        ac.button_5.setEnabled(ForwardEnabled());
    }
    
    public void Clear() {
        cp = 0;
        for(int i = 0; i < mp; i++) {
            File f = new File("bf"+Integer.toString(i)+".plv");
            if(f.exists()) {
                f.delete();
            }	
        }
        ac.button_6.setEnabled(BackwardEnabled());
        ac.button_5.setEnabled(ForwardEnabled());
    }
    
    public void Backward() {
        // Moves back only while cp+1 is still within the ten slots and that older file exists.
        // Otherwise cp and the plot are left unchanged.
        if(cp < mp - 1) {
            if(new File("bf"+Integer.toString(cp+1)+".plv").exists()) {
                cp++;
                try {
                    ac.plt.LoadPLT("bf"+Integer.toString(cp)+".plv");
                } catch (IOException ex) {
                    Logger.getLogger(BackForward.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
        ac.button_6.setEnabled(BackwardEnabled());
        ac.button_5.setEnabled(ForwardEnabled());
    }
    
    public void Forward() {
        if(cp > 0) {
            cp--;
            try {
                ac.plt.LoadPLT("bf"+Integer.toString(cp)+".plv");
            } catch (IOException ex) {
                Logger.getLogger(BackForward.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        ac.button_6.setEnabled(BackwardEnabled());
        ac.button_5.setEnabled(ForwardEnabled());
    }
    
    public boolean ForwardEnabled() {
        if(cp > 0) {
            return true;
        }
        return false;
    }
        
    public boolean BackwardEnabled() {
        // Back is available exactly when a snapshot older than the current one exists on disk.
        return new File("bf"+Integer.toString(cp+1)+".plv").exists();
    }
}
