/*
 * Lists two built-in skins followed by each subfolder of "0:/Misc/elsarex/skins/" as an extra
 * skin. Selecting an entry passes its list index and a path to the player screen's setSkin, then
 * returns to the main menu. The built-in entries get an empty path. If listing the skins folder
 * throws, only the two built-ins appear.
 */
package elsarex;

import com.siemens.mp.io.File;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class SkinList extends List implements CommandListener {
   private String[] skinNames;

   public SkinList() {
      super("Skins List", Choice.IMPLICIT);
      this.setCommandListener(this);
      this.addCommand(new Command("Back", Command.BACK, 1));
      this.append("skin1(vertical)", null);
      this.append("skin2(across)", null);

      try {
         // After the loop, skinNames holds folder names at its front and leftover entries behind
         // them, which commandAction never reaches.
         this.skinNames = File.list("0:/Misc/elsarex/skins/");
         if(this.skinNames != null && this.skinNames.length > 0) {
            int folders = 0;
            for(int i = 0; i < this.skinNames.length; ++i) {
               // Only subfolders are listed, each taken as a skin folder, and kept at the front of
               // skinNames in list order.
               if(File.isDirectory("0:/Misc/elsarex/skins/" + this.skinNames[i])) {
                  this.append(this.skinNames[i], null);
                  this.skinNames[folders++] = this.skinNames[i];
               }
            }

            return;
         }
      } catch (Exception e) {
         ;
      }

   }

   public void commandAction(Command cmd, Displayable displayable) {
      // Back applies no skin and only returns to the main menu.
      if(cmd.getCommandType() == Command.SCREEN) {
         int index = this.getSelectedIndex();
         if(index != 0 && index != 1) {
            // Index minus 2 maps back into the skin folders at the front of skinNames.
            ElsaRex.instance.playerScreen.setSkin(index, "0:/Misc/elsarex/skins/" + this.skinNames[index - 2]);
         } else {
            ElsaRex.instance.playerScreen.setSkin(index, "");
         }
      }

      ElsaRex.instance.showMainMenu();
   }
}
