/*
 * Reads the /dialogs resource into groups of text lines. The format is an int group count, then
 * per group a byte line count, then per line a short byte length followed by that many UTF-8
 * bytes, so a 5-byte line takes 7 bytes. On IOException it returns null or the partly filled
 * array.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class DialogLoader {
  public String[][] loadDialogs(){
        GraphicsUtil.logMessage("*****loadDialog start*******");
        DataInputStream dialogDis = null;
        String[][] dialogText = null;
        try{
        dialogDis =  new DataInputStream(this.getClass().getResourceAsStream("/dialogs"));
            int count = dialogDis.readInt();
            dialogText = new String[count][];
            for (int i = 0; i < count; i++) {
                byte num = dialogDis.readByte();
                dialogText[i] = new String[num];
                for (int j = 0; j < num; j++) {
                     short len = dialogDis.readShort();
                     byte[] bb = new byte[len];
                     dialogDis.readFully(bb, 0, bb.length);
                     dialogText[i][j]=new String(bb, "UTF-8");
                }
            }
            if(dialogDis!=null){
           dialogDis.close(); 
        }
    } catch (IOException dev) {
        }

     return dialogText;
    }
  }
