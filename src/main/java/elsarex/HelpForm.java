/*
 * Shows a help form whose text is decoded from the /help.txt resource, falling back to fixed text
 * when decoding yields an empty string. Any command on the form returns to the main menu.
 */
package elsarex;

import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class HelpForm extends Form implements CommandListener {

   public HelpForm() {
      super("Help");
      this.setCommandListener(this);
      this.addCommand(new Command("Back", Command.BACK, 98));
      String helpText = this.readHelpText();
      if(helpText == null || helpText.equals("")) {
         // Used when reading fails or decodes to nothing.
         this.append("ElsaRex Player ,Support X65/X75.Developer:Jon Doe\nEmail:jdoe@mail.example");
      } else {
         this.append(helpText);
      }

   }

   public void commandAction(Command cmd, Displayable displayable) {
      ElsaRex.instance.showMainMenu();
   }

   // Decodes /help.txt as little-endian UTF-16, skipping the 2-byte mark and dropping NUL and CR.
   private String readHelpText() {
      // Only one read of up to 4096 bytes is made, giving at most 2047 characters. Any bytes the
      // read does not fill stay zero and are dropped as NUL.
      int len = 4096;
      int x = 0;
      byte[] buf = new byte[len];
      char[] result = new char[len / 2];
      InputStream in = (new String("AAA")).getClass().getResourceAsStream("/help.txt");

      try {
         in.read(buf);

         for(int i = 2; i < len; i += 2) {
            int low = buf[i];
            if(low < 0) {
               low += 256;
            }

            int high = buf[i + 1];
            if(high < 0) {
               high += 256;
            }

            // Each pair of bytes is read low byte first. For example, the bytes 0x41 and 0x00 give
            // 'A', and 0x0D (CR) is then dropped.
            char ch = (char)((high << 8) + low);
            if(ch != 0 && ch != 13) {
               result[x++] = ch;
            }
         }
      } catch (Exception e) {
         // An empty result makes the constructor use its fallback text.
         return "";
      } finally {
         try {
            in.close();
         } catch (Exception e) {
            ;
         }
      }

      return String.valueOf(result, 0, x);
   }
}
