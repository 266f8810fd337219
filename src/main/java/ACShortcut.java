/*
 * Downloads an icon into the process's current working directory when it is absent, and creates a
 * Windows shell link there that targets a jar in the same folder and uses that icon. Each method
 * skips its work when its output file already exists, so repeated calls do nothing. The icon
 * should be fetched before the link is created, because the link refers to its path.
 */
import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import mslinks.ShellLink;

public class ACShortcut {

    public static void DownloadIcon(){
        String pt="";

        // An empty path resolves to the current working directory (for example C:\app), and the
        // paths below join it with a backslash.
        pt=new File("").getAbsolutePath();

        File file;
        file=new File(pt+"\\logo.ico");
        if(file.exists()==false){
            try {
                HttpDownloadUtility.downloadFile("http://downloads.example/files/logo.ico", pt);
                HttpDownloadUtility.Reset();
            } catch (IOException ex) {
                Logger.getLogger(ACShortcut.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

    }

    public static void CreateShortcut(){
        String pt="";

        pt=new File("").getAbsolutePath();

        File file;
        file=new File(pt+"\\GoodCut-WiFi.lnk");
        // An existing shortcut is never replaced, so changes to the target or the icon only take
        // effect after the file is deleted.
        if(file.exists()==false){
            ShellLink sl = ShellLink.createLink(pt+"\\GoodCut2.jar")
                    .setWorkingDir(pt)
                    .setIconLocation(pt+"\\logo.ico");
            try {
                sl.saveTo(pt+"\\GoodCut-WiFi.lnk");
            } catch (IOException ex) {
                // A failed save is only logged, and the prints below still run.
                Logger.getLogger(ACShortcut.class.getName()).log(Level.SEVERE, null, ex);
            }
            System.out.println(sl.getWorkingDir());
            System.out.println(sl.resolveTarget());
        }
    }
}
