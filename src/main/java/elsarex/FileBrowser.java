/*
 * Turns a List into a folder browser over the Siemens File API, with subclasses receiving the
 * chosen file or folder through the two abstract callbacks. Navigation commands set nextPath and
 * newDepth, show the DirectoryLoader canvas and put it in state 2. Its doWork then calls
 * loadDirectory and switches the display back to the list. pathHistory and savedSelections,
 * indexed by depth, keep each level's path and highlighted row, so Back reopens the parent folder
 * at its earlier row. File icons are picked by extension and cached in a static array that every
 * instance shares.
 */
package elsarex;

import com.siemens.mp.io.File;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

public abstract class FileBrowser extends List implements CommandListener {
   /**
    * Created only when the constructor's flag asks for it, so it stays null otherwise and the
    * identity comparison in commandAction never matches.
    */
   private Command currentDirCommand;
   private Command mmcCommand;
   private Command myStuffCommand;
   private String[] fileNames;
   private String currentPath;
   /**
    * A self-reference that lets the inner loader switch the display back to this list.
    */
   private FileBrowser browser;
   private Image folderIcon;
   public static Image[] icons = new Image[11];
   private Displayable returnScreen;
   private int[] savedSelections;
   /**
    * depth is the index into pathHistory and savedSelections for the folder being shown. newDepth
    * and nextPath hold the target of a pending load until loadDirectory copies them in.
    */
   private int depth;
   private String[] pathHistory;
   private MIDlet midlet;
   private int newDepth;
   private String nextPath;
   private boolean showCurrentDirCommand;
   private DirectoryLoader loader;

   protected abstract void onFileSelected(String directory, String fileName);

   protected abstract void onCurrentDirectory(String directory);

   // Maps a file extension to an icon type: -1 if the name is too short, 0 if unknown.
   public static int fileType(String fileName) {
      char[] end = fileName.toCharArray();
      int len = end.length;
      if(len < 4) {
         return -1;
      } else {
         // The last three characters are compared case-insensitively after a '.' check at the
         // fourth-from-last position. Each condition repeats the same test in both halves. The
         // results are wav 1, mid 2, amr 3, imy 4, aac 5, mp3 6, mp4 7, 3gp 8, lrc 9 and txt 10.
         // For example, "Song.MP3" gives 6, "readme" gives 0 and "a.b" gives -1.
         char c1 = end[len - 3];
         char c2 = end[len - 2];
         char c3 = end[len - 1];
         if(end[len - 4] != '.') {
            return 0;
         } else if((c1 != 'w' && c1 != 'W' || c2 != 'a' && c2 != 'A' || c3 != 'v' && c3 != 'V') && (c1 != 'W' && c1 != 'w' || c2 != 'A' && c2 != 'a' || c3 != 'V' && c3 != 'v')) {
            if((c1 != 'm' && c1 != 'M' || c2 != 'i' && c2 != 'I' || c3 != 'd' && c3 != 'D') && (c1 != 'M' && c1 != 'm' || c2 != 'I' && c2 != 'i' || c3 != 'D' && c3 != 'd')) {
               if((c1 != 'a' && c1 != 'A' || c2 != 'm' && c2 != 'M' || c3 != 'r' && c3 != 'R') && (c1 != 'A' && c1 != 'a' || c2 != 'M' && c2 != 'm' || c3 != 'R' && c3 != 'r')) {
                  if((c1 != 'i' && c1 != 'I' || c2 != 'm' && c2 != 'M' || c3 != 'y' && c3 != 'Y') && (c1 != 'I' && c1 != 'i' || c2 != 'M' && c2 != 'm' || c3 != 'Y' && c3 != 'y')) {
                     if((c1 != 'a' && c1 != 'A' || c2 != 'a' && c2 != 'A' || c3 != 'c' && c3 != 'C') && (c1 != 'A' && c1 != 'a' || c2 != 'A' && c2 != 'a' || c3 != 'C' && c3 != 'c')) {
                        if((c1 != 'm' && c1 != 'M' || c2 != 'p' && c2 != 'P' || c3 != '3') && (c1 != 'M' && c1 != 'm' || c2 != 'P' && c2 != 'p' || c3 != '3')) {
                           if((c1 != 'l' && c1 != 'L' || c2 != 'R' && c2 != 'r' || c3 != 'C' && c3 != 'c') && (c1 != 'L' && c1 != 'l' || c2 != 'r' && c2 != 'R' || c3 != 'c' && c3 != 'C')) {
                              if((c1 != 'm' && c1 != 'M' || c2 != 'P' && c2 != 'p' || c3 != '4') && (c1 != 'M' && c1 != 'm' || c2 != 'P' && c2 != 'p' || c3 != '4')) {
                                 if((c1 != '3' || c2 != 'G' && c2 != 'g' || c3 != 'P' && c3 != 'p') && (c1 != '3' || c2 != 'g' && c2 != 'G' || c3 != 'P' && c3 != 'p')) {
                                    return (c1 != 't' && c1 != 'T' || c2 != 'x' && c2 != 'X' || c3 != 't' && c3 != 'T') && (c1 != 'T' && c1 != 't' || c2 != 'X' && c2 != 'x' || c3 != 'T' && c3 != 't')?0:10;
                                 } else {
                                    return 8;
                                 }
                              } else {
                                 return 7;
                              }
                           } else {
                              return 9;
                           }
                        } else {
                           return 6;
                        }
                     } else {
                        return 5;
                     }
                  } else {
                     return 4;
                  }
               } else {
                  return 3;
               }
            } else {
               return 2;
            }
         } else {
            return 1;
         }
      }
   }

   /**
    * The constructor already lists "0:/" through initCommands. If initCommands throws, the trace
    * is printed and the list may stay empty.
    */
   public FileBrowser(MIDlet midlet, Displayable returnScreen, boolean showCurrentDirCommand) {
      super("", Choice.IMPLICIT);
      this.browser = this;
      this.fileNames = null;
      // Folder nesting is capped by these 10-slot arrays, which depth indexes, so the browser
      // goes no deeper than nine levels below the drive.
      this.pathHistory = new String[10];
      this.savedSelections = new int[10];
      this.loader = new DirectoryLoader();
      this.midlet = midlet;
      this.returnScreen = returnScreen;
      this.showCurrentDirCommand = showCurrentDirCommand;

      try {
         this.initCommands();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public void commandAction(Command cmd, Displayable displayable) {
      // CANCEL is the "Return" command: leave the browser at any depth without reporting a
      // choice.
      if(cmd.getCommandType() == Command.CANCEL) {
         Display.getDisplay(this.midlet).setCurrent(this.returnScreen);
      } else if(cmd == this.currentDirCommand) {
         // Reports the folder being shown, not the highlighted entry.
         StringBuffer path = new StringBuffer(this.currentPath);
         // The trailing slash is trimmed so callbacks get "0:/Misc" rather than "0:/Misc/".
         if(path.charAt(path.length() - 1) == '/') {
            path.deleteCharAt(path.length() - 1);
         }

         this.onCurrentDirectory(path.toString());
         Display.getDisplay(this.midlet).setCurrent(this.returnScreen);
      } else if(cmd == this.myStuffCommand) {
         // Switching drives resets to the root; loading is deferred through the loader canvas,
         // which calls loadDirectory from doWork.
         this.depth = 0;
         this.nextPath = "0:/";
         this.newDepth = 0;
         Display.getDisplay(this.midlet).setCurrent(this.loader);
         this.loader.setState(2);
      } else if(cmd == this.mmcCommand) {
         this.depth = 0;
         this.nextPath = "4:/";
         this.newDepth = 0;
         Display.getDisplay(this.midlet).setCurrent(this.loader);
         this.loader.setState(2);
      } else if(cmd.getCommandType() == Command.SCREEN) {
         int selectedIndex = this.getSelectedIndex();
         // An empty folder has no selected entry.
         if(selectedIndex < 0) {
            return;
         }

         // Stores the row at the current level before descending, so Back can restore it later.
         this.savedSelections[this.depth] = selectedIndex;
         StringBuffer path1 = new StringBuffer(this.currentPath);
         if(path1.charAt(path1.length() - 1) != '/') {
            path1.append('/');
         }

         // Builds the candidate path from the current folder and the entry's displayed name. It
         // always ends with '/' when isDirectory is tested.
         path1.append(this.getString(selectedIndex));
         if(path1.charAt(path1.length() - 1) != '/') {
            path1.append('/');
         }

         System.out.println(path1);
         boolean isDirectory = false;

         // If the check throws, the entry is treated as a file and reported through
         // onFileSelected.
         try {
            isDirectory = File.isDirectory(path1.toString());
         } catch (Exception e) {
            ;
         }

         // A folder below the deepest level that the history arrays hold is not entered.
         if(isDirectory && this.depth < this.pathHistory.length - 1) {
            ++this.depth;
            this.nextPath = path1.toString();
            this.newDepth = this.depth;
            Display.getDisplay(this.midlet).setCurrent(this.loader);
            this.loader.setState(2);
         } else if(!isDirectory) {
            // Reports the folder and the name separately. For example, "0:/Misc/" with entry
            // "a.mp3" calls onFileSelected("0:/Misc", "a.mp3").
            path1.setLength(0);
            path1.append(this.currentPath);
            if(path1.charAt(path1.length() - 1) == '/') {
               path1.deleteCharAt(path1.length() - 1);
            }

            this.onFileSelected(path1.toString(), this.getString(selectedIndex));
            Display.getDisplay(this.midlet).setCurrent(this.returnScreen);
         }
      } else if(cmd.getCommandType() == Command.BACK) {
         // At the root, Back leaves the browser. Below the root, it reloads the parent path saved
         // in pathHistory.
         if(this.depth == 0) {
            Display.getDisplay(this.midlet).setCurrent(this.returnScreen);
         } else {
            --this.depth;
            this.nextPath = this.pathHistory[this.depth];
            this.newDepth = this.depth;
            Display.getDisplay(this.midlet).setCurrent(this.loader);
            this.loader.setState(2);
         }
      }

   }

   public static Image iconFor(String fileName) {
      return iconForType(fileType(fileName));
   }

   // Icons are loaded lazily and cached; out-of-range types use the unknown icon.
   public static Image iconForType(int type) {
      if(type >= 0 && type <= 10) {
         try {
            switch(type) {
               case 0:
                  if(icons[0] == null) {
                     icons[0] = Image.createImage("/icons/unknow.png");
                  }
                  break;
               case 1:
                  if(icons[1] == null) {
                     icons[1] = Image.createImage("/icons/wav.png");
                  }
                  break;
               case 2:
                  if(icons[2] == null) {
                     icons[2] = Image.createImage("/icons/mid.png");
                  }
                  break;
               case 3:
                  if(icons[3] == null) {
                     icons[3] = Image.createImage("/icons/amr.png");
                  }
                  break;
               case 4:
                  if(icons[4] == null) {
                     icons[4] = Image.createImage("/icons/imy.png");
                  }
                  break;
               case 5:
                  if(icons[5] == null) {
                     icons[5] = Image.createImage("/icons/aac.png");
                  }
                  break;
               case 6:
                  if(icons[6] == null) {
                     icons[6] = Image.createImage("/icons/mp3.png");
                  }
                  break;
               case 7:
                  if(icons[7] == null) {
                     icons[7] = Image.createImage("/icons/mp4.png");
                  }
                  break;
               case 8:
                  if(icons[8] == null) {
                     icons[8] = Image.createImage("/icons/3gp.png");
                  }
                  break;
               case 9:
                  if(icons[9] == null) {
                     icons[9] = Image.createImage("/icons/lrc.png");
                  }
                  break;
               case 10:
                  if(icons[10] == null) {
                     icons[10] = Image.createImage("/icons/txt.png");
                  }
            }
         } catch (Exception e) {
            ;
         }

         return icons[type];
      } else {
         return iconForType(0);
      }
   }

   public Displayable getReturnScreen() {
      return this.returnScreen;
   }

   private void initCommands() throws Exception {
      this.setCommandListener(this);
      this.addCommand(new Command("Select", Command.SCREEN, 1));
      if(this.showCurrentDirCommand) {
         this.currentDirCommand = new Command("Current Directory", Command.ITEM, 2);
         this.addCommand(this.currentDirCommand);
      }

      // The My Stuff and MMC commands appear only when their drive roots exist. If both are
      // missing, the user can never switch away from the initial "0:/" listing.
      if(File.isDirectory("0:/")) {
         this.myStuffCommand = new Command("My Stuff", Command.ITEM, 3);
         this.addCommand(this.myStuffCommand);
      }

      if(File.isDirectory("4:/")) {
         this.mmcCommand = new Command("MMC", Command.ITEM, 4);
         this.addCommand(this.mmcCommand);
      }

      this.addCommand(new Command("Back", Command.BACK, 90));
      this.addCommand(new Command("Return", Command.CANCEL, 92));
      this.folderIcon = Image.createImage("/icons/floder.png");
      this.depth = 0;
      this.nextPath = "0:/";
      this.newDepth = 0;
      // The first listing runs directly here instead of through the loader canvas.
      this.loadDirectory();
   }

   public void stop() {
      // Stopping the loader canvas halts any pending deferred load.
      this.loader.stop();
   }

   public void setReturnScreen(Displayable returnScreen) {
      this.returnScreen = returnScreen;
   }

   // Lists nextPath, reusing existing list entries before appending new ones.
   public void loadDirectory() {
      Display.getDisplay(this.midlet).setCurrent(this.loader);
      int previousNum = 0;
      int currentNum = 0;
      // Adopts the pending path and depth and records the path in pathHistory. A later Back reads
      // that entry to reopen this level.
      this.currentPath = this.nextPath;
      this.pathHistory[this.depth] = this.nextPath;
      this.depth = this.newDepth;
      if(this.fileNames != null) {
         previousNum = this.fileNames.length;
      }

      try {
         // A null listing is handled like an empty folder.
         this.fileNames = File.list(this.currentPath);
         if(this.fileNames != null) {
            currentNum = this.fileNames.length;
         } else {
            currentNum = 0;
         }

         int i;
         // Surplus rows are removed from the end so lower indexes stay valid. For example, going
         // from 5 entries to 3 deletes rows 4 and 3, then overwrites rows 0 to 2.
         for(i = previousNum - 1; i >= currentNum; --i) {
            this.delete(i);
         }

         for(i = 0; i < previousNum && i < currentNum; ++i) {
            // Inserts '/' only when currentPath does not already end with one, so names join
            // cleanly onto both "0:/" and "0:/Misc".
            if(File.isDirectory(this.currentPath.charAt(this.currentPath.length() - 1) != '/'?this.currentPath + "/" + this.fileNames[i]:this.currentPath + this.fileNames[i])) {
               this.set(i, this.fileNames[i], this.folderIcon);
            } else {
               this.set(i, this.fileNames[i], iconFor(this.fileNames[i]));
            }
         }

         for(i = previousNum; i < currentNum; ++i) {
            if(File.isDirectory(this.currentPath.charAt(this.currentPath.length() - 1) != '/'?this.currentPath + "/" + this.fileNames[i]:this.currentPath + this.fileNames[i])) {
               this.append(this.fileNames[i], this.folderIcon);
            } else {
               this.append(this.fileNames[i], iconFor(this.fileNames[i]));
            }
         }
      } catch (Exception e) {
         // A folder that cannot be listed shows empty rather than the last folder's entries.
         this.fileNames = null;
         this.deleteAll();
         currentNum = 0;
      }

      // Re-highlights the row saved for this depth, but only if that index still exists in the new
      // listing.
      if(currentNum > 0 && currentNum > this.savedSelections[this.depth]) {
         this.setSelectedIndex(this.savedSelections[this.depth], true);
      }

      this.setTitle(this.currentPath);
   }

   /**
    * State 2 marks a pending load. doWork resets the state to 0 before loading, so each request is
    * handled once.
    */
   private class DirectoryLoader extends RefreshCanvas {
      private DirectoryLoader() {
      }

      public void doWork() {
         if(this.getState() == 2) {
            this.setState(0);
            FileBrowser.this.loadDirectory();
            Display.getDisplay(FileBrowser.this.midlet).setCurrent(FileBrowser.this.browser);
         }

      }
   }
}
