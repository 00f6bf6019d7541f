/*
 * Builds the settings form for the player and book screens out of popup and multiple-choice
 * groups. loadSettings copies the current values from ElsaRex.instance.playerScreen and bookScreen
 * into the selections, and OK writes the selections back, turning indexes into seconds or
 * milliseconds where the setters need them. Back throws the edits away, and both commands then
 * return to the main menu. Both directions depend on each group's entry order, so inserting,
 * removing or reordering entries shifts the meaning of every stored value. The constructor sets no
 * selections from stored values, so the form shows the current settings only after loadSettings
 * has run.
 */
package elsarex;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class ConfigForm extends Form implements CommandListener {
   private ChoiceGroup illumination;
   private ChoiceGroup autoRollPage;
   private ChoiceGroup bookBackgroundColor;
   private ChoiceGroup bookSetting;
   private ChoiceGroup bookFont;
   private ChoiceGroup exitTimeout;
   private ChoiceGroup playMode;
   private ChoiceGroup seeingEffect;
   private ChoiceGroup lyricsColor;
   private ChoiceGroup videoSpeed;

   public ConfigForm() {
      super("Config");
      this.setCommandListener(this);
      this.addCommand(new Command("OK", Command.OK, 1));
      this.addCommand(new Command("Back", Command.BACK, 98));
      // The selected index, 0 to 3, is passed straight to setPlayMode as the mode number.
      this.playMode = new ChoiceGroup("Play Mode", Choice.POPUP);
      this.playMode.append("Normal", null);
      this.playMode.append("Cyc", null);
      this.playMode.append("Random", null);
      this.playMode.append("Repeat", null);
      this.append(this.playMode);
      // The nine entries occupy indexes 0 to 8, which setColorIndex receives unchanged and which
      // loadSettings checks against.
      this.lyricsColor = new ChoiceGroup("Lyrics Color", Choice.POPUP);
      this.lyricsColor.append("white", null);
      this.lyricsColor.append("red", null);
      this.lyricsColor.append("orange", null);
      this.lyricsColor.append("yellow", null);
      this.lyricsColor.append("green", null);
      this.lyricsColor.append("blue", null);
      this.lyricsColor.append("indrgo", null);
      this.lyricsColor.append("purple", null);
      this.lyricsColor.append("black", null);
      this.append(this.lyricsColor);
      // The single box has the opposite sense: ticking "No Show" turns the seeing effect off.
      this.seeingEffect = new ChoiceGroup("Seeing Effect", Choice.MULTIPLE);
      this.seeingEffect.append("No Show", null);
      this.append(this.seeingEffect);
      // Index 0 maps to removing newlines, index 1 ("Compact Mode") to character wrapping, and
      // index 2 ("Show Guage") to the scroll bar, both here and in loadSettings.
      this.bookSetting = new ChoiceGroup("Book Setting", Choice.MULTIPLE);
      this.bookSetting.append("DEL Newline Symbol", null);
      this.bookSetting.append("Compact Mode", null);
      this.bookSetting.append("Show Guage", null);
      this.append(this.bookSetting);
      this.bookFont = new ChoiceGroup("Book Font", Choice.POPUP);
      this.bookFont.append("Normal", null);
      this.bookFont.append("Normal&Bold", null);
      this.bookFont.append("Small", null);
      this.bookFont.append("Small&Bold", null);
      this.bookFont.append("Large", null);
      this.bookFont.append("Large&Bold", null);
      this.append(this.bookFont);
      this.bookBackgroundColor = new ChoiceGroup("Book Background Color", Choice.POPUP);
      this.bookBackgroundColor.append("White", null);
      this.bookBackgroundColor.append("Black", null);
      this.bookBackgroundColor.append("Blue", null);
      this.bookBackgroundColor.append("Yellow", null);
      this.bookBackgroundColor.append("Light Blue", null);
      this.bookBackgroundColor.append("Light Green", null);
      this.bookBackgroundColor.append("Light Yellow", null);
      this.append(this.bookBackgroundColor);
      this.autoRollPage = new ChoiceGroup("Auto Roll Page", Choice.POPUP);
      this.autoRollPage.append("No", null);

      // Gives eleven entries: "No" at index 0, then "2S" to "20S" at indexes 1 to 10. This layout
      // lets an index times 2000 give milliseconds, so index 3 ("6S") becomes 6000 and "No"
      // becomes 0.
      for(int i = 2; i <= 20; i += 2) {
         this.autoRollPage.append(i + "S", null);
      }

      this.append(this.autoRollPage);
      // Indexes 0 to 3 stand for seek steps of 10, 15, 30 and 60 seconds. The same table appears
      // twice, once in each direction, in commandAction and loadSettings.
      this.videoSpeed = new ChoiceGroup("Video Speed up/down", Choice.POPUP);
      this.videoSpeed.append("10S", null);
      this.videoSpeed.append("15S", null);
      this.videoSpeed.append("30S", null);
      this.videoSpeed.append("1Min", null);
      this.append(this.videoSpeed);
      // Indexes 0 to 7 stand for 0, 60, 120, 300, 600, 1200, 1800 and 3600 seconds. "NO" maps to
      // 0.
      this.exitTimeout = new ChoiceGroup("Exit when no operate ", Choice.POPUP);
      this.exitTimeout.append("NO", null);
      this.exitTimeout.append("1Min", null);
      this.exitTimeout.append("2Min", null);
      this.exitTimeout.append("5Min", null);
      this.exitTimeout.append("10Min", null);
      this.exitTimeout.append("20Min", null);
      this.exitTimeout.append("30Min", null);
      this.exitTimeout.append("60Min", null);
      this.append(this.exitTimeout);
      this.illumination = new ChoiceGroup("Illumination", Choice.MULTIPLE);
      this.illumination.append("On", null);
      this.append(this.illumination);
   }

   public void commandAction(Command cmd, Displayable displayable) {
      int value;
      // Each group's selection is written to its setter in turn. Only the auto-page, seek-step and
      // exit-timeout groups are converted on the way.
      if(cmd.getCommandType() == Command.OK) {
         value = this.lyricsColor.getSelectedIndex();
         ElsaRex.instance.playerScreen.setColorIndex(value);
         int mode = this.playMode.getSelectedIndex();
         ElsaRex.instance.playerScreen.setPlayMode(mode);
         boolean showEffect = !this.seeingEffect.isSelected(0);
         ElsaRex.instance.playerScreen.setSeeingEffect(showEffect);
         boolean deleteNewline = this.bookSetting.isSelected(0);
         boolean charWrap = this.bookSetting.isSelected(1);
         ElsaRex.instance.bookScreen.setLineOptions(deleteNewline, charWrap);
         boolean showScrollBar = this.bookSetting.isSelected(2);
         ElsaRex.instance.bookScreen.setShowScrollBar(showScrollBar);
         value = this.bookFont.getSelectedIndex();
         ElsaRex.instance.bookScreen.setFontIndex(value);
         value = this.bookBackgroundColor.getSelectedIndex();
         ElsaRex.instance.bookScreen.setColorScheme(value);
         value = this.autoRollPage.getSelectedIndex();
         // Index 5 ("10S") gives 5 × 2000 = 10000 milliseconds.
         ElsaRex.instance.bookScreen.setAutoPageMillis(value * 2000);
         value = this.videoSpeed.getSelectedIndex();
         // Any index other than 1, 2 or 3 falls to the final branch, so the default is a 10-second
         // step.
         value = value == 3?60:(value == 2?30:(value == 1?15:10));
         ElsaRex.instance.playerScreen.setSeekStep(value);
         value = this.exitTimeout.getSelectedIndex();
         // Index 4 ("10Min") gives 600 seconds. Index 0 and any unmatched index give 0.
         value = value == 7?3600:(value == 6?1800:(value == 5?1200:(value == 4?600:(value == 3?300:(value == 2?120:(value == 1?60:0))))));
         ElsaRex.instance.playerScreen.setAutoOffSeconds(value);
         // The book screen receives the same timeout value as the player.
         ElsaRex.instance.bookScreen.setShutOffSeconds(value);
         boolean illuminationOn = this.illumination.isSelected(0);
         ElsaRex.instance.playerScreen.setLight(illuminationOn);
      } else if(cmd.getCommandType() == Command.BACK) {
         // Nothing is applied, so the edits stay only in the form's selections until the next
         // loadSettings overwrites them.
         ;
      }

      ElsaRex.instance.showMainMenu();
   }

   public void loadSettings() {
      int value;
      value = ElsaRex.instance.playerScreen.getColorIndex();
      // The range checks match each group's size. An out-of-range stored value leaves the group's
      // current selection untouched rather than selecting an index that does not exist.
      if(value >= 0 && value <= 8) {
         this.lyricsColor.setSelectedIndex(value, true);
      }

      value = ElsaRex.instance.playerScreen.getPlayMode();
      if(value >= 0 && value <= 3) {
         this.playMode.setSelectedIndex(value, true);
      }

      // The value is negated to match the inverted "No Show" box.
      this.seeingEffect.setSelectedIndex(0, !ElsaRex.instance.playerScreen.isSeeingEffect());
      this.bookSetting.setSelectedIndex(0, ElsaRex.instance.bookScreen.isIgnoreLineBreaks());
      this.bookSetting.setSelectedIndex(1, ElsaRex.instance.bookScreen.isCharWrap());
      this.bookSetting.setSelectedIndex(2, ElsaRex.instance.bookScreen.isShowScrollBar());
      value = ElsaRex.instance.bookScreen.getFontIndex();
      if(value >= 0 && value <= 5) {
         this.bookFont.setSelectedIndex(value, true);
      }

      value = ElsaRex.instance.bookScreen.getColorScheme();
      if(value >= 0 && value <= 6) {
         this.bookBackgroundColor.setSelectedIndex(value, true);
      }

      // Integer division maps milliseconds back to an index. For example, 6000 gives 3 ("6S"),
      // while 7000 also gives 3, because the remainder is dropped. Values of 22000 and above fail
      // the range check.
      value = ElsaRex.instance.bookScreen.getAutoPageMillis() / 2000;
      if(value >= 0 && value <= 10) {
         this.autoRollPage.setSelectedIndex(value, true);
      }

      value = ElsaRex.instance.playerScreen.getSeekStep();
      // Only the exact steps 60, 30 and 15 are recognised. Any other stored step selects index 0
      // ("10S").
      value = value == 60?3:(value == 30?2:(value == 15?1:0));
      this.videoSpeed.setSelectedIndex(value, true);
      value = ElsaRex.instance.playerScreen.getAutoOffSeconds();
      // Only exact matches select a timeout entry. For example, a stored 90 seconds falls through
      // to index 0 ("NO").
      value = value == 3600?7:(value == 1800?6:(value == 1200?5:(value == 600?4:(value == 300?3:(value == 120?2:(value == 60?1:0))))));
      this.exitTimeout.setSelectedIndex(value, true);
      this.illumination.setSelectedIndex(0, ElsaRex.instance.playerScreen.isLightOn());
   }
}
