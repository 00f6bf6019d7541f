/*
 * Runs a skinnable media player screen that plays files from a playlist and shows their LRC
 * lyrics, or a playlist view, with volume, progress and status overlays. The constructor loads
 * saved settings and the active playlist from record stores, then the skin images and skin.dat
 * layout, and starts a worker thread; close ends that loop and saves everything back. Each frame
 * the thread detects the end of a track (the player falling back to PREFETCHED), advances
 * according to playMode, steps lyricIndex against a wall-clock mediaTime, draws into a 176-pixel
 * square offscreen image and calls repaint. paint only copies or rotates that image, so the
 * drawing state is shared between the key callbacks and the worker thread. Lyrics are parsed into
 * time-tagged slots, ordered by time through lyricOrder, and wrapped into at most two display rows
 * per line.
 */
package elsarex;

import com.siemens.mp.game.Light;
import com.siemens.mp.io.File;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.FramePositioningControl;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * 歌词播放器界面类
 */

public class LyricPlayerCanvas
    extends Canvas
    implements Runnable {
  public final int maxLyricLines = 600; //容许的最多歌词行数
  public final int maxPlaylistSize = 60; //容许的列表显示项
  static public final int maxEntries = 60; //支持每个播放列表显示项
  /**
   * Side of the square offscreen image; every drawing method that narrows the clip restores it to
   * this full square afterwards.
   */
  public final int canvasSize = 176;
  private int canvasHeight;
  private int canvasWidth;
  /**
   * colorIndex and mediaTimeColor index this table; setColorIndex and loadBackground clamp them to
   * 0..8, matching its nine entries.
   */
  public int[] palette = {
      0xffffff, 0xff0000, 0xff9900, 0xffff00, 0x00ff00, 0x00ffff,
      0x0000ff, 0xff00ff, 0x000000};
  private int colorIndex;
  /**
   * The coordinate fields from here down to topY are filled by parseSkinEntry from skin.dat; a
   * value written with a leading minus is measured back from the right or bottom edge of the
   * skin's canvas.
   */
  private int preX;
  private int preY;
  private int stopX;
  private int stopY;
  private int pauseX;
  private int pauseY;
  private int forX;
  private int forY;
  private int lrcX;
  private int lrcY;
  private int lockX;
  private int lockY;
  private int smallScreenX;
  private int smallScreenY;
  private int textX;
  private int textY;
  private int textEndX;
  private int textEndY;
  private int titleX;
  private int titleY;
  private int titleLen;
  private int modeX;
  private int modeY;
  private int modeWidth;
  private int mediaTimeX;
  private int mediaTimeY;
  private int clockX;
  private int clockY;
  private int gaugeX;
  private int gaugeY;
  private int gaugeLength;
  private int volumeX;
  private int volumeY;
  private int volumeLen;
  private int silenceX;
  private int silenceY;
  private int silenceWidth;
  private int waveX;
  private int waveY;
  private int waveLen;
  private int bottomX;
  private int bottomY;
  private int topX;
  private int topY;
  /**
   * 0 slides the volume image along volumeLen; 1 reveals the image from the bottom up through a
   * clip, as drawVolume shows.
   */
  private int volumeType;
  /**
   * Seconds per seek step; seekRelative converts it to frames, and it is stored in settings as an
   * offset from 10.
   */
  private int seekStep;
  /**
   * 0 stops after a track ends, 1 advances in order with wrap-around, 2 picks a random other
   * track, 3 repeats the same track; run and nextTrack implement these.
   */
  private int playMode;
  /**
   * Start time in milliseconds of each lyric slot, indexed in file order; one text line with
   * several time tags fills several slots.
   */
  private long[] lyricTimes;
  /**
   * Wrap points of each slot packed as secondRowEnd * 100 + firstRowEnd, both counted in
   * characters; 0 means no text to show.
   */
  private int[] lyricSplits;
  /**
   * Slot numbers sorted by start time; lyricIndex indexes this array, never the slot arrays
   * directly.
   */
  private int[] lyricOrder;
  /**
   * Fixed 60-character buffers reused from file to file, so slots past the current lyricCount keep
   * older text.
   */
  private char[][] lyricLines;
  private int trackIndex;
  private int trackCount;
  private int lyricCount;
  private String[] filePaths;
  private String[] fileNames;
  private int lyricIndex;
  private int lyricHeight;
  /**
   * The constants 0..3 serve both as play states in getPlayState and as play-mode values.
   */
  private final int stateZero;
  private final int stateOne;
  private final int stateTwo;
  private final int stateThree;
  private int mediaTimeColor;
  private int playlistId;
  private boolean seeingEffect;
  private boolean lightOn;
  /**
   * Positive values show the illumination ON hint, negative the OFF hint; drawLightHint moves the
   * value one step toward zero every frame.
   */
  private int lightCountdown;
  private int listLineHeight;
  private int listLineCount;
  private int videoWidth;
  private boolean videoFullscreen;
  private boolean videoMode;
  private int videoHeight;
  /**
   * All frame drawing happens here on the worker thread; paint only transfers this image to the
   * screen.
   */
  private Graphics offscreenGraphics;
  private Image offscreenImage;
  private boolean lyricsVisible;
  private boolean keysLocked; //# 键锁定
  private boolean showClock;
  /**
   * Key code of the last press; drawArrows highlights buttons from it and run suppresses
   * auto-advance while a skip key is held.
   */
  private int lastKey;
  private StringBuffer titleText;
  private StringBuffer artistText;
  private int titleWidth;
  private int titleScroll;
  private int pauseLabelWidth;
  private int stopLabelWidth;
  private int playLabelWidth;
  /**
   * Pixel width used by parseLyricLine when wrapping, set to the skin text area width after each
   * skin load.
   */
  private int wrapWidth;
  /**
   * Target frame length in milliseconds; the idle timer also advances by this amount per frame
   * rather than by measured time.
   */
  private long frameDelay;
  private int waveStep;
  private int modeImageHeight;
  /**
   * Settings record layout: [0..1] format number as hi*100+lo, [2] trackIndex, [3] volume-50, [4]
   * muted, [5] light, [6] colour, [7] skin, [8] 0 = seeingEffect, [9] playMode, [10] seekStep-10,
   * [11] playlistId.
   */
  private byte[] settingsBuffer;
  private Random random;
  private File file;
  /**
   * Shared by loadSettings and saveSettings; the playlist methods use their own local store
   * variable.
   */
  private RecordStore recordStore;
  private Thread thread;
  private boolean running;
  /**
   * True while a player is being closed, so run does not read the closing player's state as the
   * end of a track.
   */
  private boolean closing;
  private FramePositioningControl framePositioner;
  /**
   * Selects which physical keys mean previous, next and volume, and which rotation paint applies
   * to the offscreen image.
   */
  private boolean swapButtons;
  private boolean mediaLoaded;
  private boolean paused;
  /**
   * Wall-clock time of the last pause tick; run uses it to shift mediaStartTime so the clock does
   * not advance while paused.
   */
  private long pauseStartTime;
  private boolean playing;
  /**
   * Track length in milliseconds; starting at 1 keeps the divisions in drawProgressBar and
   * drawTimeBar from dividing by zero before any track plays.
   */
  private long mediaDuration;
  private int screenWidth;
  private int screenHeight;
  /**
   * Playback position in milliseconds, estimated from the system clock rather than read from the
   * player; -1 means nothing is playing.
   */
  private long mediaTime;
  private long mediaStartTime;
  /**
   * Set while the canvas is off screen; run then skips drawing and the auto-off countdown.
   */
  private boolean hidden;
  private String skinPath;
  private int skinIndex;
  private boolean portrait;
  private PlaylistBrowser browser;
  /**
   * Milliseconds counted since the last handled key press; keyPressed and hideNotify reset it.
   */
  private int idleMillis;
  /**
   * Auto shut-off limit in seconds; 0 disables the countdown.
   */
  private int autoOffSeconds;
  private boolean muted;
  private int volumeLevel;
  private VolumeControl volumeControl;
  private VideoControl videoControl;
  private Image gaugeImage;
  private Image volumeImage;
  private Image topImage;
  private Image bottomImage;
  private Image pauseImage;
  private Image stopImage;
  private Image waveImage;
  private Image prevImage;
  private Image forwardImage;
  private Image lrcImage;
  private Image lockImage;
  private Image modeImage;
  private Image backgroundImage;
  private Player player;
  private boolean numberEntry;

  /**
   * 歌词播放器 Canvas 构造函数
   */
  public LyricPlayerCanvas() {
    screenHeight = getHeight();
    screenWidth = getWidth();
    playlistId = 0; // 默认列表号
    skinPath = "/pic0/"; // 默认皮肤路径
    skinIndex = 0;
    portrait = true; // 默认是竖板手机
    swapButtons = true; // 前进/后退 键默认与手机一致
    lastKey = 0; // 默认没有按键
    numberEntry = false; // 默认非数字键输入
    autoOffSeconds = 0; // 默认自动关机的时间
    idleMillis = 0; // 默认初始自动关机时间
    muted = false; // 默认为非静音
    volumeLevel = 50; // 默认音量为 50%
    videoHeight = 0;
    videoWidth = 0;
    videoMode = false;
    videoFullscreen = false;
    seekStep = 10; // 默认快进/快退 10 秒
    filePaths = new String[maxPlaylistSize];
    fileNames = new String[maxPlaylistSize];
    trackIndex = 0;
    trackCount = 0;
    lyricCount = 0;
    lyricIndex = 0;
    // These blank finals must each be assigned exactly once in the constructor, which is why they
    // are set here rather than in their declarations.
    stateZero = 0;
    stateOne = 1;
    stateTwo = 2;
    stateThree = 3;
    playMode = stateZero;
    lyricOrder = new int[maxLyricLines];
    lyricTimes = new long[maxLyricLines];
    lyricSplits = new int[maxLyricLines];
    lyricLines = new char[maxLyricLines][];
    colorIndex = 0;
    wrapWidth = screenWidth;
    titleText = new StringBuffer("");
    artistText = new StringBuffer("");
    titleWidth = 0;
    titleScroll = 0;
    pauseStartTime = 0;
    mediaStartTime = 0;
    mediaTime = -1;
    // Kept at 1 rather than 0 so the progress computations can divide by it before playMedia sets
    // the real length.
    mediaDuration = 1;
    lyricsVisible = false; // 默认不显示歌词
    keysLocked = false; // # 键默认未锁定
    showClock = false;
    seeingEffect = true;
    playing = false;
    paused = false;
    mediaLoaded = false;
    closing = false;
    // Label widths are measured once so drawPlayButton can centre the texts each frame without
    // measuring again.
    stopLabelWidth = Font.getFont(Font.FACE_SYSTEM,
                                  Font.STYLE_PLAIN,
                                  Font.SIZE_SMALL).stringWidth("Stop");
    pauseLabelWidth = Font.getFont(Font.FACE_SYSTEM,
                                   Font.STYLE_PLAIN,
                                   Font.SIZE_SMALL).stringWidth("Pause");
    playLabelWidth = Font.getFont(Font.FACE_SYSTEM,
                                  Font.STYLE_PLAIN,
                                  Font.SIZE_SMALL).stringWidth("Play");
    lightOn = false;
    lightCountdown = 0;
    hidden = false;
    running = false;
    // The thread is only created here; init starts it after settings and skin are loaded.
    thread = new Thread(this);
    frameDelay = 240;
    // Zero-filled, so on first run it is stored as-is and loadSettings decodes the defaults from
    // the offsets (volume 50, seek step 10, seeing effect on).
    settingsBuffer = new byte[32];
    random = new Random(); // 初始化随机数
    file = new File();
    // An exception from init is printed and the constructor still returns, so later settings and
    // drawing depend on how far init got.
    try {
      init();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * 解析皮肤文件中的一项设置 , 负值表示从屏幕右边/底边起算
   */
  private int parseSkinEntry(char[] line, int start, int end) {
    // Each branch first checks the entry length so the character after the key can be read; a key
    // must start exactly at start with no leading spaces. For example "topX:-20" on a 176-wide
    // canvas gives topX = 176 - 20 = 156, while "topX:20" gives 20.
    if ( (end - start >= 6) && (String.valueOf(line, start, 5).equals("topX:"))) {
      if (line[start + 5] == '-') {
        topX = canvasWidth - parseDigits(line, start + 6, end);
      }
      else {
        topX = parseDigits(line, start + 5, end);
      }
    }
    else if ( (end - start >= 6) && (String.valueOf(line, start, 5).equals("topY:"))) {
      if (line[start + 5] == '-') {
        topY = canvasHeight - parseDigits(line, start + 6, end);
      }
      else {
        topY = parseDigits(line, start + 5, end);
      }
    }
    else if ( (end - start >= 9) && (String.valueOf(line, start, 8).equals("bottomX:"))) {
      if (line[start + 8] == '-') {
        bottomX = canvasWidth - parseDigits(line, start + 9, end);
      }
      else {
        bottomX = parseDigits(line, start + 8, end);
      }
    }
    else if ( (end - start >= 9) && (String.valueOf(line, start, 8).equals("bottomY:"))) {
      if (line[start + 8] == '-') {
        bottomY = canvasHeight - parseDigits(line, start + 9, end);
      }
      else {
        bottomY = parseDigits(line, start + 8, end);
      }
    }
    else if ( (end - start >= 14) && (String.valueOf(line, start, 13).equals("litleScreenX:"))) {
      if (line[start + 13] == '-') {
        smallScreenX = canvasWidth - parseDigits(line, start + 14, end);
      }
      else {
        smallScreenX = parseDigits(line, start + 13, end);
      }
      System.out.println("litleScreenX:" + smallScreenX);
    }
    else if ( (end - start >= 14) && (String.valueOf(line, start, 13).equals("litleScreenY:"))) {
      if (line[start + 13] == '-') {
        smallScreenY = canvasHeight - parseDigits(line, start + 14, end);
      }
      else {
        smallScreenY = parseDigits(line, start + 13, end);
      }
      System.out.println("litleScreenY:" + smallScreenY);
    }
    else if ( (end - start >= 6) && (String.valueOf(line, start, 5).equals("forX:"))) {
      if (line[start + 5] == '-') {
        forX = canvasWidth - parseDigits(line, start + 6, end);
      }
      else {
        forX = parseDigits(line, start + 5, end);
      }
    }
    else if ( (end - start >= 6) && (String.valueOf(line, start, 5).equals("forY:"))) {
      if (line[start + 5] == '-') {
        forY = canvasHeight - parseDigits(line, start + 6, end);
      }
      else {
        forY = parseDigits(line, start + 5, end);
      }
    }
    else if ( (end - start >= 6) && (String.valueOf(line, start, 5).equals("preX:"))) {
      if (line[start + 5] == '-') {
        preX = canvasWidth - parseDigits(line, start + 6, end);
      }
      else {
        preX = parseDigits(line, start + 5, end);
      }
    }
    else if ( (end - start >= 6) && (String.valueOf(line, start, 5).equals("preY:"))) {
      if (line[start + 5] == '-') {
        preY = canvasHeight - parseDigits(line, start + 6, end);
      }
      else {
        preY = parseDigits(line, start + 5, end);
      }
    }
    else if ( (end - start >= 7) && (String.valueOf(line, start, 6).equals("stopX:"))) {
      if (line[start + 6] == '-') {
        stopX = canvasWidth - parseDigits(line, start + 7, end);
      }
      else {
        stopX = parseDigits(line, start + 6, end);
      }
    }
    else if ( (end - start >= 7) && (String.valueOf(line, start, 6).equals("stopY:"))) {
      if (line[start + 6] == '-') {
        stopY = canvasHeight - parseDigits(line, start + 7, end);
      }
      else {
        stopY = parseDigits(line, start + 6, end);
      }
    }
    else if ( (end - start >= 8) && (String.valueOf(line, start, 7).equals("pauseX:"))) {
      if (line[start + 7] == '-') {
        pauseX = canvasWidth - parseDigits(line, start + 8, end);
      }
      else {
        pauseX = parseDigits(line, start + 7, end);
      }
    }
    else if ( (end - start >= 8) && (String.valueOf(line, start, 7).equals("pauseY:"))) {
      if (line[start + 7] == '-') {
        pauseY = canvasHeight - parseDigits(line, start + 8, end);
      }
      else {
        pauseY = parseDigits(line, start + 7, end);
      }
    }
    else if ( (end - start >= 6) && (String.valueOf(line, start, 5).equals("lrcX:"))) {
      if (line[start + 5] == '-') {
        lrcX = canvasWidth - parseDigits(line, start + 6, end);
      }
      else {
        lrcX = parseDigits(line, start + 5, end);
      }
    }
    else if ( (end - start >= 6) && (String.valueOf(line, start, 5).equals("lrcY:"))) {
      if (line[start + 5] == '-') {
        lrcY = canvasHeight - parseDigits(line, start + 6, end);
      }
      else {
        lrcY = parseDigits(line, start + 5, end);
      }
    }
    else if ( (end - start >= 7) && (String.valueOf(line, start, 6).equals("lockX:"))) {
      if (line[start + 6] == '-') {
        lockX = canvasWidth - parseDigits(line, start + 7, end);
      }
      else {
        lockX = parseDigits(line, start + 6, end);
      }
    }
    else if ( (end - start >= 7) && (String.valueOf(line, start, 6).equals("lockY:"))) {
      if (line[start + 6] == '-') {
        lockY = canvasHeight - parseDigits(line, start + 7, end);
      }
      else {
        lockY = parseDigits(line, start + 6, end);
      }
    }
    else if ( (end - start >= 12) && (String.valueOf(line, start, 11).equals("mediaTimeX:"))) {
      if (line[start + 11] == '-') {
        mediaTimeX = canvasWidth - parseDigits(line, start + 12, end);
      }
      else {
        mediaTimeX = parseDigits(line, start + 11, end);
      }
    }
    else if ( (end - start >= 12) && (String.valueOf(line, start, 11).equals("mediaTimeY:"))) {
      if (line[start + 11] == '-') {
        mediaTimeY = canvasHeight - parseDigits(line, start + 12, end);
      }
      else {
        mediaTimeY = parseDigits(line, start + 11, end);
      }
    }
    else if ( (end - start >= 9) && (String.valueOf(line, start, 8).equals("MTColor:"))) {
      mediaTimeColor = parseDigits(line, start + 8, end);
    }
    else if ( (end - start >= 12) && (String.valueOf(line, start, 11).equals("worldTimeX:"))) {
      if (line[start + 11] == '-') {
        clockX = canvasWidth - parseDigits(line, start + 12, end);
      }
      else {
        clockX = parseDigits(line, start + 11, end);
      }
    }
    else if ( (end - start >= 12) && (String.valueOf(line, start, 11).equals("worldTimeY:"))) {
      if (line[start + 11] == '-') {
        clockY = canvasHeight - parseDigits(line, start + 12, end);
      }
      else {
        clockY = parseDigits(line, start + 11, end);
      }
    }
    else if ( (end - start >= 8) && (String.valueOf(line, start, 7).equals("guageX:"))) {
      if (line[start + 7] == '-') {
        gaugeX = canvasWidth - parseDigits(line, start + 8, end);
      }
      else {
        gaugeX = parseDigits(line, start + 7, end);
      }
    }
    else if ( (end - start >= 8) && (String.valueOf(line, start, 7).equals("guageY:"))) {
      if (line[start + 7] == '-') {
        gaugeY = canvasHeight - parseDigits(line, start + 8, end);
      }
      else {
        gaugeY = parseDigits(line, start + 7, end);
      }
    }
    else if ( (end - start >= 10) && (String.valueOf(line, start, 9).equals("guageLen:"))) {
      // Horizontal distance the gauge image travels from empty to full in drawProgressBar.
      gaugeLength = parseDigits(line, start + 9, end);
    }
    else if ( (end - start >= 12) && (String.valueOf(line, start, 11).equals("volumeType:"))) {
      volumeType = parseDigits(line, start + 11, end);
    }
    else if ( (end - start >= 9) && (String.valueOf(line, start, 8).equals("volumeX:"))) {
      if (line[start + 8] == '-') {
        volumeX = canvasWidth - parseDigits(line, start + 9, end);
      }
      else {
        volumeX = parseDigits(line, start + 8, end);
      }
    }
    else if ( (end - start >= 9) && (String.valueOf(line, start, 8).equals("volumeY:"))) {
      if (line[start + 8] == '-') {
        volumeY = canvasHeight - parseDigits(line, start + 9, end);
      }
      else {
        volumeY = parseDigits(line, start + 8, end);
      }
    }
    else if ( (end - start >= 11) && (String.valueOf(line, start, 10).equals("volumeLen:"))) {
      volumeLen = parseDigits(line, start + 10, end);
    }
    else if ( (end - start >= 10) && (String.valueOf(line, start, 9).equals("silenceX:"))) {
      if (line[start + 9] == '-') {
        silenceX = canvasWidth - parseDigits(line, start + 10, end);
      }
      else {
        silenceX = parseDigits(line, start + 9, end);
      }
    }
    else if ( (end - start >= 10) && (String.valueOf(line, start, 9).equals("silenceY:"))) {
      if (line[start + 9] == '-') {
        silenceY = canvasHeight - parseDigits(line, start + 10, end);
      }
      else {
        silenceY = parseDigits(line, start + 9, end);
      }
    }
    else if ( (end - start >= 14) && (String.valueOf(line, start, 13).equals("silenceWidth:"))) {
      silenceWidth = parseDigits(line, start + 13, end);
    }
    else if ( (end - start >= 11) && (String.valueOf(line, start, 10).equals("waveRange:"))) {
      // The skin key waveRange feeds waveStep, which drawPlayButton uses as the height step
      // of the animated wave bars.
      waveStep = parseDigits(line, start + 10, end);
    }
    else if ( (end - start >= 7) && (String.valueOf(line, start, 6).equals("waveX:"))) {
      if (line[start + 6] == '-') {
        waveX = canvasWidth - parseDigits(line, start + 7, end);
      }
      else {
        waveX = parseDigits(line, start + 6, end);
      }
    }
    else if ( (end - start >= 7) && (String.valueOf(line, start, 6).equals("waveY:"))) {
      if (line[start + 6] == '-') {
        waveY = canvasHeight - parseDigits(line, start + 7, end);
      }
      else {
        waveY = parseDigits(line, start + 6, end);
      }
    }
    else if ( (end - start >= 9) && (String.valueOf(line, start, 8).equals("waveLen:"))) {
      waveLen = parseDigits(line, start + 8, end);
    }
    else if ( (end - start >= 8) && (String.valueOf(line, start, 7).equals("titleX:"))) {
      if (line[start + 7] == '-') {
        titleX = canvasWidth - parseDigits(line, start + 8, end);
      }
      else {
        titleX = parseDigits(line, start + 7, end);
      }
    }
    else if ( (end - start >= 8) && (String.valueOf(line, start, 7).equals("titleY:"))) {
      if (line[start + 7] == '-') {
        titleY = canvasHeight - parseDigits(line, start + 8, end);
      }
      else {
        titleY = parseDigits(line, start + 7, end);
      }
    }
    else if ( (end - start >= 10) && (String.valueOf(line, start, 9).equals("titleLen:"))) {
      titleLen = parseDigits(line, start + 9, end);
    }
    else if ( (end - start >= 7) && (String.valueOf(line, start, 6).equals("textX:"))) {
      if (line[start + 6] == '-') {
        textX = canvasWidth - parseDigits(line, start + 7, end);
      }
      else {
        textX = parseDigits(line, start + 6, end);
      }
    }
    else if ( (end - start >= 7) && (String.valueOf(line, start, 6).equals("textY:"))) {
      if (line[start + 6] == '-') {
        textY = canvasHeight - parseDigits(line, start + 7, end);
      }
      else {
        textY = parseDigits(line, start + 6, end);
      }
    }
    else if ( (end - start >= 10) && (String.valueOf(line, start, 9).equals("textEndX:"))) {
      if (line[start + 9] == '-') {
        textEndX = canvasWidth - parseDigits(line, start + 10, end);
      }
      else {
        textEndX = parseDigits(line, start + 9, end);
      }
    }
    else if ( (end - start >= 10) && (String.valueOf(line, start, 9).equals("textEndY:"))) {
      if (line[start + 9] == '-') {
        textEndY = canvasHeight - parseDigits(line, start + 10, end);
      }
      else {
        textEndY = parseDigits(line, start + 9, end);
      }
    }
    else if ( (end - start >= 9) && (String.valueOf(line, start, 8).equals("listNum:"))) {
      // Number of rows drawPlaylist shows, with listHeight as the pixel step between rows.
      listLineCount = parseDigits(line, start + 8, end);
    }
    else if ( (end - start >= 12) && (String.valueOf(line, start, 11).equals("listHeight:"))) {
      listLineHeight = parseDigits(line, start + 11, end);
    }
    else if ( (end - start >= 13) && (String.valueOf(line, start, 12).equals("lyricHeight:"))) {
      lyricHeight = parseDigits(line, start + 12, end);
    }
    else if ( (end - start >= 7) && (String.valueOf(line, start, 6).equals("modeX:"))) {
      if (line[start + 6] == '-') {
        modeX = canvasWidth - parseDigits(line, start + 7, end);
      }
      else {
        modeX = parseDigits(line, start + 6, end);
      }
    }
    else if ( (end - start >= 7) && (String.valueOf(line, start, 6).equals("modeY:"))) {
      if (line[start + 6] == '-') {
        modeY = canvasHeight - parseDigits(line, start + 7, end);
      }
      else {
        modeY = parseDigits(line, start + 6, end);
      }
    }
    else if ( (end - start >= 11) && (String.valueOf(line, start, 10).equals("modeWidth:"))) {
      modeWidth = parseDigits(line, start + 10, end);
    }
    else if ( (end - start >= 12) && (String.valueOf(line, start, 11).equals("modeHeight:"))) {
      // Height of one frame in the vertical mode image strip; drawModeButton shifts the strip by
      // playMode times this value.
      modeImageHeight = parseDigits(line, start + 11, end);
    }
    // Always returns 0; an entry with an unknown key matches no branch and is ignored.
    return 0;
  }

  /**
   * 解析一行 LRC 歌词 , 记录时间标签 , 并按屏幕宽度把歌词分成两段
   */
  private int parseLyricLine(int index, char[] line, int start, int end) {
    int i, j;
    int pos = 0;
    Font font = null;
    int tagCount = 0;
    int width = 0;
    int lastSpace = 0;
    int lastPos = 0;
    // End positions in characters of the first and second display rows of the text.
    int[] tempSplits = new int[2];
    // An empty line uses no slots, so the caller's slot counter does not move.
    if (end <= start) {
      return 0;
    }
    for (i = start; i < end; i++) {
      // Text after the tags: it is copied into every slot this line's tags claimed, then the wrap
      // points are worked out once from the first of them.
      if (line[i] != '[') {
        pos = i;
        // "[00:10][00:20]hello" thus fills two slots with the same text and different times; text
        // with no tag before it (tagCount 0) is not stored.
        for (j = 0; j < tagCount; j++) {
          if (lyricLines[index + j] == null) {
            lyricLines[index + j] = new char[60];
          }
          // Copying stops at the end of the line or after 60 characters, the size of each slot
          // buffer; pos ends one past the last copied character.
          for (pos = i; (pos < end) && (pos - i < 60); pos++) {
            lyricLines[index + j][pos -
                i] = line[pos];
          }
        }
        // Two passes over the text, each adding character widths until the total passes wrapWidth.
        // With 6-pixel characters, wrapWidth 100 and 20 characters without spaces, the first pass
        // stops at lastPos 16 (width 102), the second runs to 20, giving split 20 * 100 + 16 =
        // 2016.
        for (font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                                 Font.SIZE_SMALL), lastPos =
             0, j = 0;
             j < 2; j++) {
          for (width = 0, lastSpace = 0; lastPos < pos - i; lastPos++) {
            width += font.charWidth(lyricLines[index][lastPos]);
            if (lyricLines[index][lastPos] == ' ') {
              lastSpace = lastPos;
            }
            if (width <= wrapWidth) {
            }
            else {
              break;
            }
          }
          // With no space seen, or with the text ending inside this row, the row ends at lastPos;
          // otherwise it ends after the last space and the next row starts there, keeping words
          // whole.
          if ( (lastSpace == 0) || (lastPos == pos - i)) {
            tempSplits[j] = lastPos;
          }
          else {
            tempSplits[j] = lastSpace + 1;
            lastPos = lastSpace + 1;
          }
        }
        for (j = 0; j < tagCount; j++) {
          // Both parts stay below 100 because at most 60 characters are copied, so drawLyrics can
          // unpack them with division and modulo by 100.
          lyricSplits[index + j] = tempSplits[1] * 100 + tempSplits[0];
        }
        // Text that reached 60 characters ends parsing of the line; otherwise scanning resumes
        // after the copied text.
        if (pos - i >= 60) {
          break;
        }
        else {
          i = pos;
        }
      }
      else {
        // Skips the opening bracket of a tag.
        i++;
        if (i + 3 < end) {
          // An [ti:...] tag appends its text to titleText up to the closing bracket, and i moves
          // past that bracket.
          if ( (line[i] == 't') && (line[i + 1] == 'i') && (line[i + 2] == ':')) {
            i += 3;
            for (pos = i; pos + 1 < end; pos++) {
              if (line[pos] == ']') {
                break;
              }
              titleText.append(line[pos]);
            }
            i = pos + 1;
          }
          if ( (line[i] == 'a') && (line[i + 1] == 'r') && (line[i + 2] == ':')) {
            i += 3;
            for (pos = i; pos + 1 < end; pos++) {
              if (line[pos] == ']') {
                break;
              }
              artistText.append(line[pos]);
            }
            i = pos + 1;
          }
        }
        // A time tag needs at least six more characters; digits are read at i, i+1, i+3 and i+4 as
        // mm:ss, and the separator at i+2 is not checked. For "[01:23.45]" this gives 60000 +
        // 20000 + 3000 = 83000 ms, then the fraction adds 400 + 50 for 83450 ms.
        if (i + 5 < end) {
          if ( (line[i] >= '0') && (line[i] <= '9')) {
            // The slot is cleared before the digits are summed into it.
            lyricTimes[index + tagCount] = 0;
            if ( (line[i] >= '0') && (line[i] <= '9')) {
              lyricTimes[index + tagCount] += 10 * 60 * 1000 * (line[i] -
                  '0');
            }
            if ( (line[i + 1] >= '0') && (line[i + 1] <= '9')) {
              lyricTimes[index + tagCount] += 60 * 1000 *
                  (line[i + 1] - '0');
            }
            if ( (line[i + 3] >= '0') && (line[i + 3] <= '9')) {
              lyricTimes[index + tagCount] += 10 * 1000 *
                  (line[i + 3] - '0');
            }
            if ( (line[i + 4] >= '0') && (line[i + 4] <= '9')) {
              lyricTimes[index + tagCount] += 1000 *
                  (line[i + 4] - '0');
            }
            pos = i + 5;
            // A fraction is read only when the character after the seconds is not the closing
            // bracket and three more characters follow.
            if ( (i + 8 < end) && (line[i + 5] != ']')) {
              if ( (line[i + 6] >= '0') && (line[i + 6] <= '9')) {
                lyricTimes[index + tagCount] += 100 * (line[i + 6] - '0');
              }
              if ( (line[i + 7] >= '0') && (line[i + 7] <= '9')) {
                lyricTimes[index + tagCount] += 10 * (line[i + 7] - '0');
              }
              pos = i + 8;
            }
            // Skips to the closing bracket; the loop's increment then moves past it.
            for (; pos < end; pos++) {
              if (line[pos] == ']') {
                break;
              }
            }
            i = pos;
            // Each time tag claims the next slot after index.
            tagCount++;
            // Caps the slot count so index + tagCount stays inside the lyric arrays. Near the
            // limit, further tags overwrite the last slot's time.
            if (index + tagCount >= maxLyricLines) {
              tagCount = maxLyricLines - index - 1;
            }
          }
        }
      }
    }
    // The caller adds this count to its slot counter, so the next line starts at the next free
    // slot.
    return tagCount;
  }

  /**
   * 加载播放列表
   */
  public int loadPlaylist(String[] filePaths_, String[] fileNames_,
                          int listIndex) {
    // Stays 1 if the store cannot be read, which makes the method report zero tracks.
    int temp = 1;
    // The playlist store stays local, so a settings store open in the field is not replaced.
    RecordStore recordStore = null;
    // Lists are numbered 0..9, one record store per list, so out-of-range numbers are pulled to
    // the nearest end.
    if (listIndex < 0) {
      listIndex = 0;
    }
    if (listIndex > 9) {
      listIndex = 9;
    }
    try {
      recordStore = RecordStore.openRecordStore("RS_PLV049" + '_' +
                                                listIndex,
                                                true);
      byte[] buf;
      // A new store gets a zeroed 32-byte header, which decodes as one record and therefore zero
      // tracks.
      if (recordStore.getNumRecords() <= 0) {
        buf = new byte[1 * 32];
        recordStore.addRecord(buf, 0, buf.length);
      }
      else {
        buf = recordStore.getRecord(1);
      }
      // The header holds the record count 1 + 2n as hi * 100 + lo; records 2 and 3 are the path
      // and name of track 0, 4 and 5 of track 1, and so on. With 3 tracks temp is 7 and the loop
      // reads records 2 through 7.
      temp = buf[0] * 100 + buf[1];
      for (int i_ = 1; i_ < temp; i_ += 2) {
        buf = recordStore.getRecord(i_ + 1);
        filePaths_[ (i_ - 1) / 2] = readString(buf);
        buf = recordStore.getRecord(i_ + 2);
        fileNames_[ (i_ - 1) / 2] = readString(buf);
        // Only the active list feeds addTrack, which appends to the canvas playlist and drops
        // unsupported or overflowing entries, so trackCount can end below the returned count.
        if (listIndex == playlistId) {
          addTrack(filePaths_[ (i_ - 1) / 2],
                   fileNames_[ (i_ - 1) / 2]);
        }
      }
    }
    catch (Exception e) {}
    finally {
      try {
        // Runs even when opening failed; the resulting exception on a null store is swallowed.
        recordStore.closeRecordStore();
      }
      catch (Exception e) {}
    }
    // For temp 7 this returns 3.
    return (temp - 1) / 2;
  }

  /**
   * 加载播放器设置
   */
  private void loadSettings() {
    int i;
    try {
      recordStore = RecordStore.openRecordStore("RS_LYRICV049",
                                                true);
      // The first run stores the zero-filled buffer as record 1, so every field below decodes to
      // its default through its offset.
      if (recordStore.getNumRecords() <= 0) {
        recordStore.addRecord(settingsBuffer, 0, settingsBuffer.length);
      }
      else {
        settingsBuffer = recordStore.getRecord(1);
      }
      // Format number; the skin path lives in record 2, which saveSettings writes with format 2,
      // so it is read only for formats above 1.
      i = settingsBuffer[0] * 100 + settingsBuffer[1];
      trackIndex = settingsBuffer[2];
      volumeLevel = settingsBuffer[3] + 50;
      muted = settingsBuffer[4] == 1;
      lightOn = settingsBuffer[5] == 1;
      // Applies the stored backlight state immediately.
      setLight(lightOn);
      colorIndex = settingsBuffer[6];
      skinIndex = settingsBuffer[7];
      // Stored inverted: 0 means the seeing effect is on, so the zero-filled first-run record
      // enables it.
      seeingEffect = settingsBuffer[8] == 0;
      playMode = settingsBuffer[9];
      // Stored as an offset from 10, so the zero-filled first-run record keeps the 10-second step.
      seekStep = settingsBuffer[10] + 10;
      playlistId = settingsBuffer[11];
      // Without a stored path the skinPath set in the constructor stays in use.
      if (i > 1) {
        skinPath = readString(recordStore.getRecord(2));
      }
      // Fills the canvas playlist from the saved active list while the settings store is still
      // open.
      loadPlaylist(filePaths, fileNames, playlistId);
    }
    catch (Exception e) {}
    finally {
      try {
        recordStore.closeRecordStore();
      }
      catch (Exception e) {
      }
    }
  }

  /**
   * 存储播放列表到存储中
   */
  public void savePlaylist(String[] filePaths_, String[] fileNames_,
                           int trackCount_, int listIndex) {
    int temp, i_;
    // The playlist store stays local, so a settings store open in the field is not replaced.
    RecordStore recordStore = null;
    if (listIndex < 0) {
      listIndex = 0;
    }
    if (listIndex > 9) {
      listIndex = 9;
    }
    try {
      recordStore = RecordStore.openRecordStore("RS_PLV049" +
                                                '_' +
                                                listIndex,
                                                true);
      temp = recordStore.getNumRecords();
      // Turns the track count into the stored record count: 3 tracks become 7, written as header
      // bytes 0 and 7.
      trackCount_ = 1 + trackCount_ * 2;
      byte[] buffer = new byte[32];
      buffer[0] = (byte) (trackCount_ / 100);
      buffer[1] = (byte) (trackCount_ % 100);
      if (temp <= 0) {
        recordStore.addRecord(buffer, 0, buffer.length);
      }
      else {
        recordStore.setRecord(1, buffer, 0, buffer.length);
      }
      // Record pairs already in the store are overwritten in place, starting with record 2.
      for (i_ = 1; (i_ < temp) && (i_ < trackCount_); i_ += 2) {
        buffer = writeString(filePaths_[ (i_ - 1) / 2]);
        recordStore.setRecord(i_ + 1, buffer, 0, buffer.length);
        buffer = writeString(fileNames_[ (i_ - 1) / 2]);
        recordStore.setRecord(i_ + 2, buffer, 0, buffer.length);
      }
      // Pairs beyond the existing records are appended. When the list shrinks, surplus records
      // stay in the store and the header count keeps loadPlaylist from reading them.
      for (i_ = temp; i_ < trackCount_; i_ += 2) {
        buffer = writeString(filePaths_[ (i_ - 1) / 2]);
        recordStore.addRecord(buffer, 0, buffer.length);
        buffer = writeString(fileNames_[ (i_ - 1) / 2]);
        recordStore.addRecord(buffer, 0, buffer.length);
      }
    }
    catch (Exception e) {
      // On any failure the message is printed and the success message is skipped.
      System.out.println("RecordStore PlayList - " + (listIndex + 1) +
                         " not saved: " + e);
      return;
    }
    finally {
      try {
        if (recordStore != null) {
          recordStore.closeRecordStore();
        }
      }
      catch (Exception e) {}
    }
    System.out.println("RecordStore PlayList - " + (listIndex + 1) +
                       " Saved.");
  }

  /**
   * 存储播放器设置到存储中
   */
  private void saveSettings() {
    int temp;
    try {
      recordStore = RecordStore.openRecordStore("RS_LYRICV049",
                                                true);
      temp = recordStore.getNumRecords();
      // Format 2 becomes bytes 0 and 2, which tells loadSettings that record 2 holds the skin
      // path.
      int appVersion = 2;
      settingsBuffer[0] = (byte) (appVersion / 100);
      settingsBuffer[1] = (byte) (appVersion % 100);
      // Each value is cast to a byte, so it must fit -128..127; volume is stored as level - 50 and
      // seek step as step - 10 to match loadSettings.
      settingsBuffer[2] = (byte) trackIndex;
      settingsBuffer[3] = (byte) (volumeLevel - 50);
      settingsBuffer[4] = (byte) (muted ? 1 : 0);
      settingsBuffer[5] = (byte) (lightOn ? 1 : 0);
      settingsBuffer[6] = (byte) colorIndex;
      settingsBuffer[7] = (byte) skinIndex;
      settingsBuffer[8] = (byte) (seeingEffect ? 0 : 1);
      settingsBuffer[9] = (byte) playMode;
      settingsBuffer[10] = (byte) (seekStep - 10);
      settingsBuffer[11] = (byte) playlistId;
      recordStore.setRecord(1, settingsBuffer, 0, settingsBuffer.length);
      byte[] buffer = writeString(skinPath);
      // When the store has only the settings record, the skin path is appended as record 2;
      // otherwise record 2 is replaced.
      if (temp <= 1) {
        recordStore.addRecord(buffer, 0, buffer.length);
      }
      else {
        recordStore.setRecord(2, buffer, 0, buffer.length);
      }
      // The playlist store is opened while the settings store is still open.
      savePlaylist(filePaths, fileNames, trackCount, playlistId);
    }
    catch (Exception e) {}
    finally {
      try {
        recordStore.closeRecordStore();
      }
      catch (Exception e) {}
    }
  }

  /**
   * 字符串转换到整数
   */
  static public int parseInt(String s) {
    // Every character is taken as a decimal digit without checks or sign handling; "123" builds 1,
    // 12, 123.
    int i, ret;
    ret = 0;
    char[] ss = s.toCharArray();
    for (i = 0; i < ss.length; i++) {
      ret = ret * 10 + ss[i] - '0';
    }
    return ret;
  }

  /**
   * 扫描文件夹中支持播放的文件
   */
  private void scanDirectory(String path) {
    String[] names = null;
    try {
      // If listing fails, names stays null and nothing is added.
      names = File.list(path);
    }
    catch (Exception e) {}
    if (names != null) {
      for (int i = 0; i < names.length; i++) {
        // Each name goes through addTrack, so unsupported types and entries past the playlist
        // limit are dropped.
        addTrack(path, names[i]);
      }
    }
  }

  /**
   * 添加一个文件到播放列表 , 如果播放列表已满或不支持此格式 , 则无效
   */
  private void addTrack(String filePath, String fileName) {
    // Only type codes 1 through 8 from FileBrowser.fileType are accepted, and only while fewer
    // than maxPlaylistSize entries are stored.
    int fileType = FileBrowser.fileType(fileName);
    if (trackCount < maxPlaylistSize) {
      if ( (fileType >= 1) && (fileType <= 8)) {
        filePaths[trackCount] = filePath;
        fileNames[trackCount] = fileName;
        trackCount++;
      }
    }
  }

  /**
   * 播放上一曲
   */
  public void previousTrack() {
    // Nothing happens on an empty list.
    if (trackCount > 0) {
      if (playMode == stateTwo) {
        // Random mode adds 1..count-1, so with more than one track it never lands on the same one:
        // count 5, index 2 and random 3 give (2 + 3 + 1) % 5 = 1. With one track randomInt(0)
        // returns 0 and the index stays 0.
        trackIndex = (trackIndex + randomInt(trackCount - 1) + 1) % trackCount;
      }
      else {
        // Adding trackCount keeps the value non-negative, so index 0 wraps to the last track.
        trackIndex = (trackCount + trackIndex - 1) % trackCount;
      }
      // Lyrics are loaded before playMedia because playMedia uses lyricCount to decide where the
      // video sits.
      loadLyricsFor(lrcPathOf(filePaths[trackIndex] + "/" +
                              fileNames[trackIndex]));
      playMedia("file:///" + filePaths[trackIndex] + "/" +
                fileNames[trackIndex]);
    }
  }

  /**
   * 读取 字节位 转换成字符串
   */
  static public String readString(byte[] data) {
    // Length is stored as hi * 100 + lo, then each character as two bytes high first; negative
    // bytes are lifted by 256. Bytes 0, 2, 0, 65, 0, 66 read as "AB".
    int len = data[0] * 100 + data[1];
    char[] cs = new char[len];
    for (int i = 0; i < len; i++) {
      cs[i] = (char) ( ( (data[2 + i * 2] < 0 ? data[2 + i * 2] + 256 :
                          data[2 + i * 2]) << 8)
                      + (data[2 + i * 2 + 1] < 0 ? data[2 + i * 2 + 1] + 256 :
                         data[2 + i * 2 + 1]));
    }
    return String.valueOf(cs, 0, len);
  }

  /**
   * 更新 当前的歌词索引号
   */
  private void updateLyricIndex() {
    // A stopped player (mediaTime -1) or a track without lyrics leaves the index alone.
    if (mediaTime < 0) {
      return;
    }
    if (lyricCount <= 0) {
      return;
    }
    // Advances at most one line per frame, so after a jump forward the display catches up over
    // several frames.
    if (lyricIndex + 1 < lyricCount) {
      if (mediaTime >= lyricTimes[lyricOrder[lyricIndex + 1]]) {
        lyricIndex++;
      }
    }
  }

  /**
   * 循环改变播放模式
   */
  private void cyclePlayMode() {
    // Cycles 0, 1, 2, 3 and back to 0.
    playMode = (playMode + 1) % 4;
  }

  /**
   * 快进或快退播放 , direction 取值为 1(快进) 或 -1(快退)
   */
  private void seekRelative(int direction) {
    // Any direction other than 1 or -1 is ignored.
    if (! ( (direction == 1) || (direction == -1))) {
      return;
    }
    // Seeking works only for video whose player offers frame positioning; other media ignore the
    // request.
    if (videoMode) {
      if (framePositioner != null) {
        System.out.println("mediaStartTime===" + mediaStartTime);
        System.out.println("mediaTime===" + mediaTime);
        // mediaTime is in milliseconds while the control works in microseconds, hence the factor
        // 1000.
        int frame = framePositioner.mapTimeToFrame(mediaTime * 1000);
        System.out.println("frame===" + frame);
        // The frame step uses the average frames per millisecond so far: at 20000 ms and frame 500
        // with a 10-second step, 10000 * 500 / 20000 = 250 frames forward.
        int newframe = framePositioner.seek(frame +
                                            (int) (direction * seekStep * 1000 * frame /
                                                   mediaTime));
        System.out.println("newframe===" + newframe);
        // Shifts the clock origin by the difference between the old and the reached position, so
        // the wall-clock mediaTime continues from the new point.
        mediaStartTime +=
            mediaTime -
            (framePositioner.mapFrameToTime(newframe) / 1000);
        System.out.println("mediaStartTime===" + mediaStartTime);
        // Moves the lyric index by a rough estimate, then clamps it; a 10-second step gives 0
        // forward and -4 backward, and updateLyricIndex then catches up one line per frame.
        lyricIndex += -2 + direction * (seekStep / 5);
        if (lyricIndex < 0) {
          lyricIndex = 0;
        }
        else {
          if (lyricIndex >= lyricCount) {
            lyricIndex = lyricCount - 1;
          }
        }
      }
    }
  }

  /**
   * 视频全屏播放或原图
   */
  private void toggleVideoFit() {
    // Only video has a display size to change.
    if (!videoMode) {
      return;
    }
    videoHeight = 0;
    videoFullscreen = !videoFullscreen;
    try {
      if (videoControl != null) {
        // Alternates between the source size and a width-fitted size.
        if (videoFullscreen) {
          videoHeight = videoControl.getSourceHeight();
          videoWidth = videoControl.getSourceWidth();
          videoControl.setDisplaySize(videoControl.getSourceWidth(),
                                      videoHeight);
        }
        else {
          videoWidth = videoControl.getSourceWidth();
          if (videoWidth < screenWidth) {
            videoHeight = videoControl.getSourceHeight();
          }
          else {
            // Scales to screen width keeping the aspect ratio: a 320x240 source on a 176-wide
            // screen becomes 240 * 176 / 320 = 132 pixels tall.
            videoHeight = videoControl.getSourceHeight() * screenWidth /
                videoControl.getSourceWidth();
          }
          videoControl.setDisplaySize(screenWidth,
                                      videoHeight);
        }
        // With lyrics, or when the video fills the height, it sits at the top so the lyric strip
        // fits below; otherwise it is centred vertically, as in playMedia.
        if ( (lyricCount > 0) || (screenHeight <= videoHeight)) {
          videoControl.setDisplayLocation(0, 0);
        }
        else {
          videoControl.setDisplayLocation(0,
                                          (screenHeight - videoHeight) / 2);
        }
      }
    }
    catch (Exception e) {
    }
  }

  /**
   * 数字部分转换成整型数
   */
  static public int parseDigits(char[] line, int start, int end) {
    // Every character between start and end is taken as a digit, so skin values must be bare
    // digits: "156" gives 156.
    int i_;
    int value = 0;
    for (i_ = start; i_ < end; i_++) {
      value = value * 10 + line[i_] - '0';
    }
    return value;
  }

  /**
   * 停止播放并清空播放列表
   */
  public void resetPlayback() {
    // The path and name arrays are left as they are; trackCount 0 hides them and addTrack
    // overwrites them from index 0.
    stopMedia();
    trackIndex = 0;
    trackCount = 0;
    titleWidth = 0;
    lyricCount = 0;
  }

  /**
   * 根据皮肤文件,重新调整相关 GUI 对象的大小和位置
   */
  public boolean loadSkin(int width, int height, String skinPath_) {
    InputStream is;
    File fs;
    int i, j, len, count, low, high;
    char ch;
    // parseSkinEntry measures negative offsets from these; loadBackground passes the screen
    // dimensions swapped for landscape skins.
    canvasWidth = width;
    canvasHeight = height;
    // Skin text is limited to 2048 bytes and characters.
    char[] skinBuffer = new char[2048];
    byte[] bs = new byte[2048];
    // The two built-in skins are JAR resources read as little-endian UTF-16 after a two-byte
    // marker.
    if ( (skinPath_.equals("/pic0/")) || (skinPath_.equals("/pic1/"))) {
      try {
        is = "AAA".getClass().getResourceAsStream(
            skinPath_ + "skin.dat");
        is.read(bs);
        is.close();
        i = 0;
        // Bytes are paired low byte first; NUL, CR and LF are dropped, so the zero-filled rest of
        // the buffer vanishes and entries are separated only by their brackets.
        for (j = 2; j < skinBuffer.length; j += 2) {
          low = bs[j];
          high = bs[j + 1];
          if (high < 0) {
            high += 256;
          }
          if (low < 0) {
            low += 256;
          }
          ch = (char) ( (high << 8) + low);
          if ( (ch != '\0') && (ch != '\r') && (ch != '\n')) {
            skinBuffer[i++] = ch;
          }
        }
      }
      catch (Exception e) {
        return false;
      }
    }
    else {
      try {
        fs = new File();
        String skinSysPath;
        if (skinPath_.charAt(skinPath_.length() - 1) == '/') {
          skinSysPath = skinPath_ + "skin.dat";
        }
        else {
          skinSysPath = skinPath_ + "/skin.dat";
        }
        // When the path equals the file the book screen is using, the skin is read from a copy
        // named _skin.dat instead.
        if (skinSysPath.equals(ElsaRex.instance.bookScreen.getFilePath())) {
          if (File.copy(skinSysPath, "_skin.dat") < 0) {
            return false;
          }
          System.out.println(skinSysPath + " copied as _skin.dat");
          skinSysPath = "_skin.dat";
        }
        if (File.exists(skinSysPath) != 1) {
          return false;
        }
        int fh = fs.open(skinSysPath);
        if (fh < 0) {
          return false;
        }
        try {
          len = fs.read(fh, bs, 0, bs.length);
        }
        finally {
          fs.close(fh);
        }
        if (len <= 2) {
          return false;
        }
        // No 0xFF first byte means GB2312 text; 0xFF followed by 0xFE means little-endian UTF-16;
        // 0xFF followed by anything else rejects the file.
        if (bs[0] != (byte) -1) {
          String str = new String(bs, 0, len, "GB2312");
          char[] charStr = str.toCharArray();
          i = 0;
          for (j = 0; j < charStr.length; j++) {
            if ( (charStr[j] != '\0') && (charStr[j] != '\r') &&
                (charStr[j] != '\n')) {
              skinBuffer[i++] = charStr[j];
            }
          }
        }
        else if (bs[1] != (byte) -2) {
          return false;
        }
        else {
          i = 0;
          for (j = 2; j < skinBuffer.length; j += 2) {
            low = bs[j];
            high = bs[j + 1];
            if (high < 0) {
              high += 256;
            }
            if (low < 0) {
              low += 256;
            }
            ch = (char) ( (high << 8) + low);
            if ( (ch != '\0') && (ch != '\r') &&
                (ch != '\n')) {
              skinBuffer[i++] = ch;
            }
          }
        }
      }
      catch (Exception e) {
        return false;
      }
    }
    int brk;
    count = i;
    i = 0;
    // Walks the text and passes each bracketed entry without its brackets to parseSkinEntry, so
    // "[topX:10][topY:-30]" sets two values; characters outside brackets are skipped.
    while (i < count) {
      if ( (skinBuffer[i] == '[')) {
        // Scans to the matching ']'; an entry left open at the end is not parsed.
        for (j = i; (j < count) && (skinBuffer[j++] != ']'); ) {}
        if (skinBuffer[j - 1] != ']') {
          break;
        }
        brk = j;
        parseSkinEntry(skinBuffer, i + 1, brk - 1);
        i = brk;
      }
      else {
        i++;
      }
    }
    System.out.println("Skin Created.");
    // Reports success even when no entry matched a known key.
    return true;
  }

  /**
   * 加载图片文件
   */
  private Image loadImage(String s) {
    Image ret = null;
    InputStream is = null;
    StreamConnection conn = null;
    try {
      conn = (StreamConnection) Connector.open(
          "file:///" + s);
      is = conn.openInputStream();
      ret = Image.createImage(is);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    finally {
      try {
        conn.close();
        is.close();
      }
      catch (Exception e) {}
    }
    // Any failure leaves ret null after printing, so the caller receives null instead of an
    // exception.
    if (ret == null) {
      System.out.println("Fail in Creating Image " + s + ".");
    }
    return ret;
  }

  /**
   * 移除选定的歌曲
   */
  public void removeTrack(int index_) {
    if (trackCount <= 0) {
      trackCount = 0;
      return;
    }
    // Shifts later entries one place left and blanks the freed last slot.
    for (int i_ = index_; i_ < trackCount - 1; i_++) {
      filePaths[i_] = filePaths[i_ + 1];
      fileNames[i_] = fileNames[i_ + 1];
    }
    filePaths[trackCount - 1] = "";
    fileNames[trackCount - 1] = "";
    trackCount--;
    // Keeps trackIndex on the same song when an entry before it is removed.
    if (trackIndex > index_) {
      trackIndex--;
    }
    else if (trackIndex == index_) {
      // Removing the current entry leaves the index on the entry that moved into its place, or
      // wraps to 0 when the last one was removed.
      if (trackCount != 0) {
        trackIndex %= trackCount;
      }
      else {
        trackIndex = 0;
      }
      // While playing or paused, the index steps back one so nextTrack lands on the entry that
      // took the removed place: with A B C playing B, removing B leaves A C, the index goes 1 to 0
      // and nextTrack plays C. In random mode nextTrack picks at random instead.
      if (playing || (!playing && paused)) {
        stopMedia();
        if (trackCount > 0) {
          trackIndex = (trackCount + trackIndex - 1) % trackCount;
        }
        nextTrack();
      }
    }
  }

  /**
   * 绘制按下的 后退/前进/停止 按钮
   */
  private void drawArrows() {
    // No highlights while a '#' chord is being entered.
    if (numberEntry) {
      return;
    }
    // Digit keys and the raw codes are matched per orientation: portrait uses '4' or -61,
    // landscape '2' or -59; swapButtons decides which arrow image lights.
    if ( (lastKey == (portrait ? '4' : '2')) || (lastKey == (portrait ? -61 : -59))) {
      if (swapButtons) {
        offscreenGraphics.drawImage(prevImage, preX, preY,
                                    Graphics.TOP | Graphics.LEFT);
      }
      else {
        offscreenGraphics.drawImage(forwardImage, forX, forY,
                                    Graphics.TOP | Graphics.LEFT);
      }
    }
    if ( (lastKey == (portrait ? '6' : '8')) || (lastKey == (portrait ? -62 : -60))) {
      if (swapButtons) {
        offscreenGraphics.drawImage(forwardImage, forX, forY,
                                    Graphics.TOP | Graphics.LEFT);
      }
      else {
        offscreenGraphics.drawImage(prevImage, preX, preY,
                                    Graphics.TOP | Graphics.LEFT);
      }
    }
    // Key '7' stops playback in keyPressed, and its image stays lit until the key is released.
    if (lastKey == '7') {
      offscreenGraphics.drawImage(stopImage, stopX, stopY,
                                  Graphics.TOP | Graphics.LEFT);
    }
  }

  /**
   * 绘制进度条
   */
  private void drawProgressBar() {
    int x = this.gaugeX;
    int y = this.gaugeY;
    int w = this.gaugeLength;
    int p;
    if (mediaTime < 0) {
      p = 0;
    }
    else {
      // Scales the position onto the gauge: width 100 at 60000 ms of 240000 ms gives 25 pixels.
      p = (int) (w * mediaTime / mediaDuration);
    }
    // The clock-based mediaTime can pass mediaDuration, especially with the 4-minute default for
    // unknown lengths, so the marker is held at the end.
    if (p > w) {
      p = w;
    }
    offscreenGraphics.drawImage(gaugeImage,
                                p + x, y, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * 绘制 autoOff 或灯光提示
   */
  private void drawLightHint() {
    int autoOffLeft = 0;
    int hintWidth = 0;
    int hintX = 0;
    String hintText = "";
    // A countdown of 3 or -3 shows its hint for three frames.
    if (lightCountdown != 0) {
      hintText =
          (lightCountdown > 0 ? "Illumination ON" : "Illumination OFF");
      lightCountdown += (lightCountdown > 0 ? -1 : 1);
    }
    if (autoOffSeconds != 0) {
      // Seconds left before auto shut-off; under 10 the warning replaces the light hint. With 60
      // seconds and 52000 ms idle it shows "After8S Shut off".
      autoOffLeft = (autoOffSeconds - idleMillis / 1000);
      if (autoOffLeft < 10) {
        hintText = "After" + autoOffLeft + "S Shut off";
      }
    }
    if ( (lightCountdown != 0) ||
        ( (autoOffSeconds != 0) && (autoOffLeft < 10))) {
      hintWidth = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                               Font.SIZE_SMALL).stringWidth(hintText);
      // Centred in the logical canvas; in landscape the offscreen image is rotated when painted,
      // so width and height swap.
      hintX = ( (portrait ? screenWidth : screenHeight) -
               hintWidth) / 2;
      int y = ( (portrait ? screenHeight : screenWidth) -
               14) / 2;
      offscreenGraphics.setColor(0xddcc66);
      offscreenGraphics.drawRoundRect(hintX - 1, y,
                                      hintWidth + 4, 17, 4, 4);
      offscreenGraphics.setColor(0xbbbbbb);
      offscreenGraphics.fillRect(hintX, y + 1, hintWidth + 3, 16);
      offscreenGraphics.setColor(0x333333);
      offscreenGraphics.drawString(hintText, hintX + 1, y + 3,
                                   Graphics.TOP | Graphics.LEFT);
    }
  }

  /**
   * 绘制 LRC 按钮
   */
  private void drawLrcButton() {
    if (lyricsVisible) {
      offscreenGraphics.drawImage(lrcImage, lrcX, lrcY,
                                  Graphics.TOP | Graphics.LEFT);
    }
  }

  /**
   * 绘制播放列表
   */
  private void drawPlaylist() {
    // On square screens the list is shifted by the little-screen offsets.
    int startX = textX + (screenWidth != screenHeight ? 0 : smallScreenX);
    int startY = textY + (screenWidth != screenHeight ? 0 : smallScreenY);
    int itemHeight = listLineHeight; //列表中每项的高度
    int listCount = listLineCount;
    offscreenGraphics.setColor(palette[colorIndex]);
    // An empty list shows a message without touching the clip.
    if (trackCount <= 0) {
      offscreenGraphics.drawString("No Media", startX + modeWidth + 2,
                                   startY, Graphics.TOP | Graphics.LEFT);
      return;
    }
    offscreenGraphics.setClip(startX - 1, startY, textEndX - textX,
                              textEndY - textY);
    // The current track comes first, indented by the mode icon width plus 2 so the icon drawn at
    // that row does not cover it.
    String itemText = String.valueOf(trackIndex + 1) + ":" +
        fileNames[trackIndex];
    offscreenGraphics.drawString( (itemText),
                                 startX + modeWidth + 2, startY,
                                 Graphics.TOP | Graphics.LEFT);
    int h = itemHeight;
    int i_ = trackIndex + 1;
    // Following tracks fill the remaining rows, at most listCount rows in all.
    while (i_ < trackCount) {
      if (i_ >= listCount + trackIndex) {
        break;
      }
      offscreenGraphics.drawString(String.valueOf(i_ + 1) + ":" +
                                   fileNames[i_], startX,
                                   startY + (i_ - trackIndex) * h,
                                   Graphics.TOP | Graphics.LEFT);
      i_++;
    }
    int t;
    // When the list ends before the rows are full, it wraps to the start. With 5 tracks, 4 rows
    // and current index 3, tracks 3 and 4 fill two rows and t = 4 - 2 = 2 adds tracks 0 and 1;
    // with 3 tracks, 4 rows and index 1, t = 3 - 2 = 1 adds only track 0, so no track is shown
    // twice.
    if ( (i_ - trackIndex) < listCount) {
      t = (trackCount < listCount ? trackCount : listCount) -
          (trackCount - trackIndex);
    }
    else {
      t = 0;
    }
    for (int j = 0; j < t; j++) {
      offscreenGraphics.drawString(String.valueOf(j + 1) + ":" +
                                   fileNames[j], startX,
                                   startY + (i_ + j - trackIndex) * h,
                                   Graphics.TOP | Graphics.LEFT);
    }
    offscreenGraphics.setClip(0, 0, canvasSize, canvasSize);
  }

  /**
   * 绘制锁定 按钮
   */
  private void drawLockButton() {
    if (keysLocked) {
      offscreenGraphics.drawImage(lockImage, lockX, lockY,
                                  Graphics.TOP | Graphics.LEFT);
    }
  }

  /**
   * 绘制 Mode 按钮
   */
  private void drawModeButton() {
    int x = modeX +
        (screenWidth != screenHeight ? 0 : smallScreenX);
    int y = modeY +
        (screenWidth != screenHeight ? 0 : smallScreenY);
    // The mode image is a vertical strip of frames; clipping to one frame and drawing the strip
    // playMode frames higher shows that mode's frame. With height 12 and mode 2 the strip is drawn
    // 24 pixels up.
    offscreenGraphics.setClip(x, y, modeWidth, modeImageHeight);
    offscreenGraphics.drawImage(modeImage, x, y -
                                modeImageHeight * playMode,
                                Graphics.TOP | Graphics.LEFT);
    offscreenGraphics.setClip(0, 0, canvasSize, canvasSize);
  }

  /**
   * 绘制暂停按钮
   */
  private void drawPauseButton() {
    if (playing) {
      offscreenGraphics.drawImage(pauseImage, pauseX, pauseY,
                                  Graphics.TOP | Graphics.LEFT);
    }
  }

  /**
   * 绘制整个界面
   */
  private void drawFrame() {
    // Later draws cover earlier ones, so the background comes first and the hints last.
    offscreenGraphics.setClip(0, 0, canvasSize, canvasSize);
    offscreenGraphics.drawImage(backgroundImage, 0, 0, 0);
    // Top and bottom images exist only for square screens, where loadBackground loads them.
    if (screenWidth == screenHeight) {
      if (topImage != null) {
        offscreenGraphics.drawImage(topImage, topX, topY,
                                    Graphics.TOP | Graphics.LEFT);
      }
      if (bottomImage != null) {
        offscreenGraphics.drawImage(bottomImage, bottomX,
                                    bottomY, Graphics.TOP | Graphics.LEFT);
      }
    }
    drawPlayButton();
    drawArrows();
    drawPauseButton();
    drawVolume();
    drawElapsedTime();
    drawProgressBar();
    drawTitleScroll();
    // The left soft key alternates between the lyric view and the playlist view with its mode
    // icon.
    if (lyricsVisible) {
      drawLrcButton();
      drawLyrics();
    }
    else {
      drawPlaylist();
      drawModeButton();
    }
    drawLockButton();
    drawClock();
    // Drawn last so the hint box sits on top of everything.
    drawLightHint();
  }

  /**
   * 绘制歌词区域
   */
  private void drawLyrics() {
    if (trackCount <= 0) {
      return;
    }
    int startX = textX + (screenWidth != screenHeight ? 0 : smallScreenX);
    int startY = textY + (screenWidth != screenHeight ? 0 : smallScreenY);
    int itemHeight = lyricHeight; //歌词行之间的高度
    int split;
    int[] subWidths = new int[2];
    offscreenGraphics.setFont(Font.getFont(Font.FACE_SYSTEM,
                                           Font.STYLE_PLAIN,
                                           Font.SIZE_SMALL));
    offscreenGraphics.setColor(palette[colorIndex]);
    offscreenGraphics.setClip(startX - 1, startY, textEndX - textX,
                              textEndY - textY);
    if (lyricCount <= 0) {
      offscreenGraphics.drawString("No Lyrics", startX, startY,
                                   Graphics.TOP | Graphics.LEFT);
      return;
    }
    // The current line uses rows 0 and 1 and the next line rows 2 and 3; a slot with no text
    // (split 0) shows dashes.
    split = lyricSplits[lyricOrder[lyricIndex]];
    if (split <= 0) {
      offscreenGraphics.drawString("---------", startX, startY,
                                   Graphics.TOP | Graphics.LEFT);
      offscreenGraphics.drawString("---------", startX,
                                   startY + itemHeight - 2,
                                   Graphics.TOP | Graphics.LEFT);
    }
    else {
      // Unpacks the wrap points: 2016 gives 20 and 16. Text that fits one row has both parts
      // equal, as "hello" gives 505, so the second row shows dashes.
      subWidths[1] = split / 100 % 100;
      subWidths[0] = split % 100;
      if (subWidths[1] <= subWidths[0]) {
        offscreenGraphics.drawChars(lyricLines[
                                    lyricOrder[lyricIndex]], 0, subWidths[0],
                                    startX, startY, Graphics.TOP | Graphics.LEFT);
        offscreenGraphics.drawString("---------", startX,
                                     startY + itemHeight - 2,
                                     Graphics.TOP | Graphics.LEFT);
      }
      else {
        offscreenGraphics.drawChars(lyricLines[
                                    lyricOrder[lyricIndex]], 0, subWidths[0],
                                    startX, startY, Graphics.TOP | Graphics.LEFT);
        // The second row holds the characters between the two split points; text beyond the second
        // point is not drawn.
        offscreenGraphics.drawChars(lyricLines[
                                    lyricOrder[lyricIndex]], subWidths[0],
                                    subWidths[1] - subWidths[0],
                                    startX, startY + itemHeight - 2,
                                    Graphics.TOP | Graphics.LEFT);
      }
    }
    // Shows the following line as a preview when there is one.
    if (lyricIndex + 1 < lyricCount) {
      split = lyricSplits[lyricOrder[lyricIndex + 1]];
      if (split <= 0) {
        offscreenGraphics.drawString("---------", startX,
                                     startY + 2 * itemHeight + 2,
                                     Graphics.TOP | Graphics.LEFT);
        offscreenGraphics.drawString("---------", startX,
                                     startY + 3 * itemHeight,
                                     Graphics.TOP | Graphics.LEFT);
      }
      else {
        subWidths[1] = split / 100 % 100;
        subWidths[0] = split % 100;
        if (subWidths[1] <= subWidths[0]) {
          offscreenGraphics.drawChars( (lyricLines[
                                        lyricOrder[lyricIndex + 1]]), 0,
                                      subWidths[0],
                                      startX, startY + 2 * itemHeight + 2,
                                      Graphics.TOP | Graphics.LEFT);
          offscreenGraphics.drawString("---------", startX,
                                       startY + 3 * itemHeight,
                                       Graphics.TOP | Graphics.LEFT);

        }
        else {
          offscreenGraphics.drawChars( (lyricLines[
                                        lyricOrder[lyricIndex + 1]]), 0,
                                      subWidths[0],
                                      startX, startY + 2 * itemHeight + 2,
                                      Graphics.TOP | Graphics.LEFT);
          offscreenGraphics.drawChars( (lyricLines[
                                        lyricOrder[lyricIndex + 1]]),
                                      subWidths[0],
                                      subWidths[1] -
                                      subWidths[0], startX,
                                      startY + 3 * itemHeight,
                                      Graphics.TOP | Graphics.LEFT);

        }
      }
    }
    offscreenGraphics.setClip(0, 0, canvasSize, canvasSize);
  }

  /**
   * 绘制已播放的时间
   */
  private void drawElapsedTime() {
    StringBuffer tempTime = new StringBuffer("");
    // Formats whole seconds as mm:ss: 83450 ms becomes 83 seconds, shown as "01:23".
    if (mediaTime <= 0) {
      tempTime.append("00:00");
    }
    else {
      long temp = mediaTime / 1000;
      tempTime.append(temp / 60 / 10);
      tempTime.append(temp / 60 % 10);
      tempTime.append(':');
      tempTime.append(temp % 60 / 10);
      tempTime.append(temp % 60 % 10);
    }
    offscreenGraphics.setColor(palette[mediaTimeColor]);
    offscreenGraphics.drawString(tempTime.toString(), mediaTimeX,
                                 mediaTimeY, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * 绘制滚动标题
   */
  private void drawTitleScroll() {
    int x;
    int y;
    if ( (titleText == null) || (titleText.length() <= 0)) {
      return;
    }
    // stopMedia sets titleWidth to 0, which hides the title.
    if (titleWidth > 0) {
      x = this.titleX;
      y = this.titleY;
      // Moves left 2 pixels per frame and restarts at the right edge once fully out on the left;
      // updateTitle starts at -width - 1, so the very first frame already restarts it from the
      // right.
      titleScroll -= 2;
      if (titleScroll < -titleWidth) {
        titleScroll = titleLen;
      }
      offscreenGraphics.setClip(x, y, titleLen + 1, 13);
      offscreenGraphics.setColor(palette[colorIndex]);
      offscreenGraphics.drawString(titleText.toString(), x + titleScroll, y,
                                   Graphics.TOP | Graphics.LEFT);
      offscreenGraphics.setClip(0, 0, canvasSize, canvasSize);
    }
  }

  /**
   * 绘制视频媒体
   */
  private void drawVideoFrame() {
    // The video control draws the picture itself; this paints only the area below it, in black,
    // with the current lyric and the time bar.
    offscreenGraphics.setColor(0x000000);
    // Matches the video placement: centred without lyrics, at the top otherwise.
    if ( (lyricCount <= 0) && (screenHeight > videoHeight)) {
      offscreenGraphics.setClip(0, videoHeight + (screenHeight - videoHeight) / 2,
                                screenWidth + 1,
                                (screenHeight - videoHeight) / 2);
      offscreenGraphics.fillRect(0, videoHeight + (screenHeight - videoHeight) / 2,
                                 screenWidth + 1,
                                 (screenHeight - videoHeight) / 2);
    }
    else {
      offscreenGraphics.setClip(0,
                                videoHeight,
                                screenWidth + 1,
                                screenHeight - videoHeight);
      offscreenGraphics.fillRect(0,
                                 videoHeight,
                                 screenWidth + 1,
                                 screenHeight - videoHeight);
    }
    drawCurrentLyric();
    drawTimeBar();
    offscreenGraphics.setClip(0, 0, canvasSize, canvasSize);
  }

  /**
   * 绘制当前播放的歌词
   */
  private void drawCurrentLyric() {
    if (trackCount <= 0) {
      return;
    }
    if (lyricCount <= 0) {
      return;
    }
    int[] subWidths = new int[4];
    // Integer scale from screen height, 1 on screens 132 to 263 pixels tall.
    int rowHeight = screenHeight / 132;
    int split = lyricSplits[lyricOrder[lyricIndex]];
    offscreenGraphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL,
                                           Font.STYLE_PLAIN,
                                           Font.SIZE_SMALL));
    offscreenGraphics.setColor(0xffffff);
    if (split <= 0) {
      offscreenGraphics.drawString("---------", 5,
                                   videoHeight + 2 *
                                   rowHeight + 1,
                                   Graphics.TOP | Graphics.LEFT);
    }
    else {
      subWidths[3] = split / 1000000 % 100;
      subWidths[2] = split / 10000 % 100;
      subWidths[1] = split / 100 % 100;
      subWidths[0] = split % 100;
      // Same two-row rule as drawLyrics, drawn at a fixed x of 5 below the video.
      if (subWidths[1] <= subWidths[0]) {
        offscreenGraphics.drawChars(lyricLines[
                                    lyricOrder[lyricIndex]], 0, subWidths[0], 5,
                                    videoHeight + 2 * rowHeight +
                                    1, Graphics.TOP | Graphics.LEFT);
      }
      else {
        offscreenGraphics.drawChars(lyricLines[
                                    lyricOrder[lyricIndex]], 0,
                                    subWidths[0], 5,
                                    videoHeight + 2 * rowHeight + 1,
                                    Graphics.TOP | Graphics.LEFT);
        offscreenGraphics.drawChars(lyricLines[
                                    lyricOrder[lyricIndex]],
                                    subWidths[0],
                                    subWidths[1] -
                                    subWidths[0],
                                    5,
                                    videoHeight + 2 * rowHeight + 17,
                                    Graphics.TOP | Graphics.LEFT);
      }
    }
  }

  /**
   * 绘制时间进度条
   */
  private void drawTimeBar() {
    // showClock is true only while key '1' is held, so the bar appears only then.
    if (!showClock) {
      return;
    }
    StringBuffer progressText = new StringBuffer("");
    if (mediaTime <= 0) {
      progressText.append("00:00");
    }
    else {
      long temp = mediaTime / 1000;
      progressText.append(temp / 60 / 10);
      progressText.append(temp / 60 % 10);
      progressText.append(':');
      progressText.append(temp % 60 / 10);
      progressText.append(temp % 60 % 10);
    }
    progressText.append("/");
    long temp = mediaDuration / 1000;
    progressText.append(temp / 60 / 10);
    progressText.append(temp / 60 % 10);
    progressText.append(':');
    progressText.append(temp % 60 / 10);
    progressText.append(temp % 60 % 10);
    progressText.append(" \u2026 ");
    // Percentage of the assumed length: 60000 of 240000 ms shows 25%.
    progressText.append(mediaTime * 100 / mediaDuration);
    progressText.append('%');
    offscreenGraphics.setColor(0xffff66);
    offscreenGraphics.drawRoundRect(5, screenHeight - 16, 108, 14, 4, 4);
    offscreenGraphics.setColor(0xffffff);
    offscreenGraphics.fillRect(6, screenHeight - 15, 107, 13);
    offscreenGraphics.setColor(0x222266);
    offscreenGraphics.drawString(progressText.toString(), 7, screenHeight - 13,
                                 Graphics.TOP | Graphics.LEFT);
  }

  /**
   * 绘制音量资料
   */
  private void drawVolume() {
    int x, y, w;
    // Type 0 slides the image: length 40 at level 75 puts it 30 pixels right of volumeX.
    if (volumeType == 0) {
      offscreenGraphics.drawImage(volumeImage,
                                  volumeLen * volumeLevel / 100 + volumeX,
                                  volumeY,
                                  Graphics.TOP | Graphics.LEFT);
    }
    else if (volumeType == 1) {
      // Type 1 clips to the bottom share of the image: height 20 at level 50 shows the lower 10
      // pixels.
      offscreenGraphics.setClip(volumeX,
                                volumeY +
                                volumeImage.getHeight() -
                                volumeImage.getHeight() * volumeLevel / 100,
                                volumeImage.getWidth(),
                                volumeImage.getHeight() * volumeLevel / 100);
      offscreenGraphics.drawImage(volumeImage, volumeX, volumeY,
                                  Graphics.TOP | Graphics.LEFT);
      offscreenGraphics.setClip(0, 0, canvasSize, canvasSize);
    }
    // A crossed circle marks mute, shown also when the level itself is 0.
    if (muted || (volumeLevel == 0)) {
      offscreenGraphics.setColor(0xff2020);
      x = this.silenceX;
      y = this.silenceY;
      w = this.silenceWidth;
      offscreenGraphics.drawArc(x, y, w, w, 0, 360);
      offscreenGraphics.drawLine(x + w - 2, y + 2, x + 2, y + w - 2);
    }
  }

  /**
   * 绘制 停止/暂停/播放 状态
   */
  private void drawPlayButton() {
    // A live player that is playing or paused selects the status display; everything else shows
    // "Stop".
    if ( (player != null)
        && (player == null || player.getState() != Player.CLOSED)
        && (playing || paused)) {
      if (paused) {
        offscreenGraphics.setColor(palette[colorIndex]);
        offscreenGraphics.drawString("Pause",
                                     waveX +
                                     (waveLen - pauseLabelWidth) / 2,
                                     waveY +
                                     (waveImage.getHeight() - 13) / 2,
                                     Graphics.TOP | Graphics.LEFT);
      }
      else if (!videoMode && seeingEffect) {
        if (playing) {
          // Each bar is cut from the top at a random multiple of waveStep: image height 20 and
          // step 4 give range 5, cuts of 0..16 and visible heights 20 down to 4. Bars are spaced
          // one pixel apart, so waveLen 60 with a 5-pixel image gives 10 bars.
          int range = waveImage.getHeight() / waveStep;
          int count = waveLen /
              (waveImage.getWidth() + 1);
          int tempTop;
          for (int i = 0; i < count; i++) {
            tempTop = waveStep * randomInt(range);
            offscreenGraphics.setClip(waveX + (waveImage.getWidth() + 1) * i,
                                      waveY +
                                      tempTop,
                                      waveImage.getWidth(),
                                      waveImage.getHeight() - tempTop);
            offscreenGraphics.drawImage(waveImage,
                                        waveX +
                                        (waveImage.getWidth() + 1) * i,
                                        waveY, Graphics.TOP | Graphics.LEFT);
          }
          offscreenGraphics.setClip(0, 0, canvasSize, canvasSize);
        }
      }
      else {
        // Video, or a disabled seeing effect, shows a static "Play" label instead of bars.
        offscreenGraphics.setColor(palette[colorIndex]);
        offscreenGraphics.drawString("Play",
                                     waveX +
                                     (waveLen - playLabelWidth) / 2,
                                     waveY +
                                     (waveImage.getHeight() - 13) / 2,
                                     Graphics.TOP | Graphics.LEFT);
      }
    }
    else {
      offscreenGraphics.setColor(palette[colorIndex]);
      offscreenGraphics.drawString("Stop",
                                   waveX + (waveLen - stopLabelWidth) / 2,
                                   waveY +
                                   (waveImage.getHeight() - 13) / 2,
                                   Graphics.TOP | Graphics.LEFT);
    }
  }

  /**
   * 绘制实时时钟
   */
  private void drawClock() {
    // Like the time bar, visible only while key '1' is held.
    if (!showClock) {
      return;
    }
    String clockText = "";
    int x = this.clockX;
    int y = this.clockY;
    clockText = ElsaRex.currentTime();
    offscreenGraphics.setColor(0xffff66);
    offscreenGraphics.drawRoundRect(x, y, 33, 16, 4, 4);
    offscreenGraphics.setColor(0xffffff);
    offscreenGraphics.fillRect(x + 1, y + 1, 32, 15);
    offscreenGraphics.setColor(0x222266);
    offscreenGraphics.drawString(clockText, x + 2, y + 3,
                                 Graphics.TOP | Graphics.LEFT);
  }

  /**
   * 播放下一首
   */
  public void nextTrack() {
    if (trackCount > 0) {
      // Random mode uses the same offset rule as previousTrack; otherwise the index wraps from the
      // last track to 0.
      if (playMode == stateTwo) {
        trackIndex = (trackIndex + randomInt(trackCount - 1) + 1) % trackCount;
      }
      else {
        trackIndex = (trackIndex + 1) % trackCount;
      }
      loadLyricsFor(lrcPathOf(filePaths[trackIndex] + "/" +
                              fileNames[trackIndex]));
      playMedia("file:///" + filePaths[trackIndex] + "/" +
                fileNames[trackIndex]);
    }
  }

  /**
   * 获取播放列表 ID
   */
  public int getPlaylistId() {
    return playlistId;
  }

  /**
   * 获取 当前播放索引号
   */
  public int getTrackIndex() {
    return trackIndex;
  }

  /**
   * 取得当前播放文件名称
   */
  public String getCurrentFileName() {
    // Returns an empty string when the playlist is empty.
    return (trackCount > 0 ? fileNames[trackIndex] : "");
  }

  /**
   * 加载歌词文件 , 返回歌词行数 , 出错时返回负数
   */
  private int loadLyricFile(String path) {
    int fh = 0;
    int lineCount = 0;
    // Times and splits of all slots are cleared, while the text buffers are kept for reuse.
    for (int i = 0; i < maxLyricLines; i++) {
      lyricTimes[i] = 0;
      lyricSplits[i] = 0;
    }
    // Clearing the title and artist here lets updateTitle rebuild them from the new file's tags.
    titleText.setLength(0);
    artistText.setLength(0);
    try {
      // As in loadSkin, the file the book screen is using is read from a copy, here named
      // _temp.lrc.
      if (path.equals(ElsaRex.instance.bookScreen.getFilePath())) {
        if (File.copy(path, "_temp.lrc") < 0) {
          return -1;
        }
        System.out.println(path + " copied as _temp.lrc");
        path = "_temp.lrc";
      }
      if (File.exists(path) != 1) {
        return -1;
      }
      fh = file.open(path);
      if (fh < 0) {
        return -2;
      }
      // One more than the file length; files of two bytes or fewer are rejected and larger ones
      // are cut to 15360 bytes.
      int available = 1 + file.length(fh);
      if (available <= 3) {
        return -3;
      }
      if (available > (3072 * 5)) {
        available = (3072 * 5);
      }
      byte[] bs;
      char[] cs;
      try {
        bs = new byte[available];
        cs = new char[available];
      }
      catch (OutOfMemoryError e) {
        available = 5120;
        bs = new byte[available];
        cs = new char[available];
      }
      int bytesRead = file.read(fh, bs, 0, available); //读取文件
      if (bytesRead <= 2) {
        return -3;
      }
      int encoding;
      // Same detection rule as skin files: no 0xFF first byte means GB2312, 0xFF 0xFE means
      // little-endian UTF-16, anything else is rejected with -4.
      if (bs[0] != (byte) 0xFF) {
        encoding = 1;
      }
      else {
        if (bs[1] != (byte) 0xFE) {
          return -4;
        }
        encoding = 2;
      }
      System.out.println(path + " Open ok.");
      int i, textStart, offset;
      if (encoding == 1) {
        char[] line = new String(bs, 0, bytesRead, "GB2312").toCharArray();
        // NUL characters are dropped; each '\n' ends a line, passed without the newline. A '\r' is
        // stored without advancing i, so the next character overwrites it.
        for (i = textStart = 0, offset = 0; offset < line.length;
             offset++) {
          if (line[offset] != '\0') { //跳过空字符
            cs[i] = line[offset];
            if (cs[i] == '\n') { //遇到换行则解析一行
              lineCount += parseLyricLine(lineCount, cs, textStart, i);
              textStart = i + 1;
            }
            if (cs[i] != '\r') { //丢弃回车符
              i++;
            }
          }
        }
        // Parses the last line, which may have no trailing newline.
        lineCount += parseLyricLine(lineCount, cs, textStart, i);
      }
      else if (encoding == 2) {
        // Starts after the two-byte marker and joins each pair low byte first: bytes 0x41, 0x00
        // give 'A'.
        for (i = textStart = 0, offset = 2; offset < bytesRead; offset += 2) {
          cs[i] = (char) ( (bs[offset] < 0 ? 256 + bs[offset] :
                            bs[offset]) +
                          (bs[offset + 1] < 0 ?
                           256 + bs[offset + 1] :
                           bs[offset + 1]) * 256);
          if (cs[i] == '\n') {
            lineCount += parseLyricLine(lineCount, cs, textStart, i);
            textStart = i + 1;
          }
          if (cs[i] != '\r') {
            i++;
          }
        }
        lineCount += parseLyricLine(lineCount, cs, textStart, i);
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    finally {
      if (file != null) {
        try {
          file.close(fh);
        }
        catch (Exception e) {}
      }
    }
    // Starts with file order; sortLyrics then reorders lyricOrder by time.
    for (int i = 0; i < lineCount; i++) {
      lyricOrder[i] = i;
    }
    return lineCount;
  }

  /**
   * 获取当前播放状态 , 播放 / 暂停 / 停止
   */
  public int getPlayState() {
    // Playing returns 1, paused 2, stopped 0.
    if (playing) {
      return stateOne;
    }
    if (paused) {
      return stateTwo;
    }
    return stateZero;
  }

  /**
   * 更新滚动显示的标题
   */
  private void updateTitle(int totalLyricLines) {
    if (trackCount <= 0) {
      return;
    }
    // With lyrics and tags the title becomes "title - artist", or the artist alone when there is
    // no title; otherwise the file name is appended.
    if ( (totalLyricLines > 0) &&
        ( (titleText.length() != 0) || (artistText.length() != 0))) {
      if (titleText.length() == 0) {
        titleText.append(artistText);
      }
      else if (artistText.length() != 0) {
        titleText.append(" - ");
        titleText.append(artistText);
      }
    }
    else {
      titleText.append(fileNames[trackIndex]);
    }
    titleWidth = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                              Font.SIZE_SMALL).stringWidth(titleText.toString());
    // Starting one pixel past the left end makes drawTitleScroll restart the text from the right
    // on the first frame.
    titleScroll = -titleWidth - 1;
    System.out.println("Media Title==========" + titleText.toString());
  }

  /**
   * 获取音量值
   */
  public int getVolume() {
    // A muted player reports 0 while volumeLevel keeps the level for unmuting.
    if (muted) {
      return 0;
    }
    else {
      return volumeLevel;
    }
  }

  /**
   * 获取自动关机的时间 , 单位秒
   */
  public int getAutoOffSeconds() {
    return autoOffSeconds;
  }

  /**
   * 获取当前播放模式
   */
  public int getPlayMode() {
    return playMode;
  }

  /**
   * 获取皮肤类别索引号
   */
  public int getSkinIndex() {
    return skinIndex;
  }

  /**
   * 获取文字颜色索引号
   */
  public int getColorIndex() {
    return colorIndex;
  }

  /**
   * 在当前播放列表中获取曲目数
   */
  public int getTrackCount() {
    return trackCount;
  }

  /**
   * 获取默认快进/快退 跳跃时间
   */
  public int getSeekStep() {
    return seekStep;
  }

  /**
   * 获取播放列表的文件名称
   */
  public String[] getFileNames() {
    // Returns the canvas's own array, so changes by the caller change the playlist.
    return fileNames;
  }

  /**
   * 获取播放列表的文件路径
   */
  public String[] getFilePaths() {
    return filePaths;
  }

  /**
   * Called when the canvas leaves the screen; run stops drawing and the auto-off countdown while
   * hidden is set.
   */
  protected void hideNotify() {
    hidden = true;
    if (videoControl != null) {
      videoControl.setVisible(false);
    }
    idleMillis = 0;
    System.out.println("Lyric hideNotify");
  }

  /**
   * 加载内置(0 或 1)或指定路径的皮肤
   */
  private void loadBackground(int skinIndex_, String path) {
    // Skins 0 and 1 come from the JAR under "/pic0/" or "/pic1/"; any other index reads images
    // from the given filesystem folder.
    if ( (skinIndex_ == 0) || (skinIndex_ == 1)) {
      String path_ = "/pic" + skinIndex_ + "/";
      skinPath = path_;
      try {
        backgroundImage = Image.createImage(path_ + "bg.png");
        pauseImage = Image.createImage(path_ + "pause.png");
        stopImage = Image.createImage(path_ + "stop.png");
        waveImage = Image.createImage(path_ + "wave.png");
        prevImage = Image.createImage(path_ + "pre.png");
        forwardImage = Image.createImage(path_ + "for.png");
        lrcImage = Image.createImage(path_ + "LRC.png");
        lockImage = Image.createImage(path_ + "lock.png");
        modeImage = Image.createImage(path_ + "mode.png");
        gaugeImage = Image.createImage(path_ + "guage.png");
        volumeImage = Image.createImage(path_ + "volume.png");
        if (screenWidth == screenHeight) {
          topImage = Image.createImage(path_ + "top.png");
          bottomImage = Image.createImage(path_ + "bottom.png");
        }
      }
      catch (Exception e) {
        e.printStackTrace();
      }
      // Orientation comes from the background: taller than wide is portrait with the screen
      // dimensions as canvas; otherwise landscape with them swapped, and paint rotates the image.
      if (backgroundImage.getHeight() > backgroundImage.getWidth()) {
        portrait = true;
        loadSkin(screenWidth, screenHeight, path_);
        // Set after the skin load, which supplies textX and textEndX.
        wrapWidth = textEndX - textX;
      }
      else {
        portrait = false;
        loadSkin(screenHeight, screenWidth, path_);
        wrapWidth = textEndX - textX;
      }
    }
    else {
      if (path.charAt(path.length() - 1) != '/') {
        path = path + "/";
      }
      try {
        // Without bg.png in the folder, the built-in skin 0 is loaded and skinIndex reset to
        // match.
        if (File.exists(path + "bg.png") != 1) {
          skinIndex = 0;
          loadBackground(0, "");
          return;
        }
      }
      catch (Exception e) {}
      skinPath = path;
      backgroundImage = loadImage(path + "bg.png");
      pauseImage = loadImage(path + "pause.png");
      stopImage = loadImage(path + "stop.png");
      waveImage = loadImage(path + "wave.png");
      prevImage = loadImage(path + "pre.png");
      forwardImage = loadImage(path + "for.png");
      lrcImage = loadImage(path + "LRC.png");
      lockImage = loadImage(path + "lock.png");
      modeImage = loadImage(path + "mode.png");
      gaugeImage = loadImage(path + "guage.png");
      volumeImage = loadImage(path + "volume.png");
      if (screenWidth == screenHeight) {
        topImage = loadImage(path + "top.png");
        bottomImage = loadImage(path + "bottom.png");
      }
      if (backgroundImage.getHeight() > backgroundImage.getWidth()) {
        portrait = true;
        // An unreadable skin.dat also falls back to skin 0; the recursive call loads the built-in
        // images and layout.
        if (!loadSkin(screenWidth, screenHeight, path)) {
          skinIndex = 0;
          loadBackground(0, "");
        }
        wrapWidth = textEndX - textX;
      }
      else {
        portrait = false;
        if (!loadSkin(screenHeight, screenWidth, path)) {
          skinIndex = 0;
          loadBackground(0, "");
        }
        wrapWidth = textEndX - textX;
      }
    }
    // Keeps the skin's time colour inside the nine-entry palette.
    if ( (mediaTimeColor < 0) || (mediaTimeColor > 8)) {
      mediaTimeColor = 0;
    }
  }

  /**
   * 加载指定名称的歌词文件
   */
  private void loadLyricsFor(String lrcPath) {
    // An empty path, as lrcPathOf returns for names under three characters, clears the lyrics.
    if (lrcPath.equals("") || (lrcPath.length() == 0)) {
      lyricCount = 0;
      lyricIndex = 0;
      return;
    }
    // Error codes are treated as zero lines; the title is built before sorting, and the index
    // restarts at the first line.
    lyricCount = loadLyricFile(lrcPath);
    if (lyricCount < 0) {
      lyricCount = 0;
    }
    System.out.println("Lyric Total Line ========== " + lyricCount);
    updateTitle(lyricCount);
    sortLyrics();
    lyricIndex = 0;
  }

  public boolean isLightOn() {
    return lightOn;
  }

  public boolean isSeeingEffect() {
    return seeingEffect;
  }

  /**
   * 初始化
   */
  private void init() throws Exception {
    // The offscreen image is 176 pixels square whatever the screen size, and the small system font
    // is the default for text.
    offscreenImage = Image.createImage(canvasSize, canvasSize);
    offscreenGraphics = offscreenImage.getGraphics();
    offscreenGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                                           Font.SIZE_SMALL));
    // Settings come first because they set skinIndex and skinPath, which loadBackground uses.
    loadSettings();
    loadBackground(skinIndex, skinPath);
    running = true;
    // The thread starts last, after the images it draws are loaded.
    thread.start();
  }

  /**
   * 处理按键事件
   */
  protected void keyPressed(int key) {
    // Stored first so drawArrows can highlight the key during this press.
    lastKey = key;
    // '#' starts a chord: while it is held, '1'..'9' select tracks 0..8 and '0' the last track,
    // '*' toggles the backlight with a three-frame hint, and other keys are ignored. Releasing '#'
    // with no other key in between toggles the key lock in keyReleased.
    if (key == '#') {
      numberEntry = true;
    }
    if (numberEntry) {
      if (lastKey >= '0' && lastKey <= '9') {
        if (lastKey == '0') {
          selectTrack(trackCount - 1);
        }
        else {
          selectTrack(lastKey - '1');
        }
      }
      if (key == '*') {
        if (lightOn) {
          setLight(false);
          lightCountdown = -3;
        }
        else {
          setLight(true);
          lightCountdown = 3;
        }
        repaint();
      }
      return;
    }
    // While locked, only the '#' chord above works.
    if (keysLocked) {
      return;
    }
    // Any key that gets this far restarts the auto-off countdown.
    idleMillis = 0;
    if (key == -11) {
      ElsaRex.instance.showSmsForm();
    }
    //右软键
    if (key == -4) { //返回主菜单
      lastKey = 0;
      ElsaRex.instance.showMainMenu();
    }
    //左软键 歌词显示/播放列表显示 切换
    if (key == -1) {
      lyricsVisible = !lyricsVisible;
      if (videoMode && videoControl != null) {
        videoControl.setVisible(lyricsVisible);
      }
    }
    if (key == '3') {
      removeTrack(trackIndex);
    }
    // lastKey is cleared before switching screens so no arrow stays highlighted.
    if (key == '9') {
      lastKey = 0;
      showBrowser(this);
    }
    if (key == '*') {
      toggleMute();
    }
    if (key == '5' || key == -26) {
      togglePlay();
    }
    if (key == '7') {
      stopMedia();
    }
    if (key == '1') {
      showClock = true;
    }
    // Key '0' changes the video fit in the lyric view and cycles the play mode in the playlist
    // view.
    if (key == '0') { //根据歌词显示状态分别设置 0 键 的功能
      if (lyricsVisible) {
        toggleVideoFit();
      }
      else {
        cyclePlayMode();
      }
    }
    if (key == -12) {
      swapButtons = ! (swapButtons);
    }
  }

  protected void keyReleased(int key) {
    // Releasing '1' hides the clock even when keys are locked.
    if (key == '1') {
      showClock = false;
    }
    // During a '#' chord only the release of '#' itself is processed further.
    if (numberEntry) {
      if (key != '#') {
        return;
      }
      else {
        numberEntry = false;
      }
    }
    boolean processed_ = false;
    // lastKey is still '#' only if no other key was pressed while '#' was held, which makes a
    // single tap toggle the lock.
    if (lastKey == '#') { //Lock
      keysLocked = !keysLocked;
      lastKey = 0;
    }
    if (keysLocked) {
      lastKey = 0;
      return;
    }

    if (key == -13) {
      volumeUp();
    }
    if (key == -14) {
      volumeDown();
    }
    // In the video lyric view these codes seek instead; processed_ keeps the volume branches below
    // from also acting on that key.
    if ( (key == -59) && (playing || (!playing && paused)) &&
        videoMode && lyricsVisible) {
      seekRelative( -1);
      processed_ = true;
    }
    if ( (key == -60) && (playing || (!playing && paused)) &&
        videoMode && lyricsVisible) {
      seekRelative(1);
      processed_ = true;
    }
    // Volume and track keys depend on orientation and swapButtons. Portrait with swap: 2/up raises
    // volume, 8/down lowers, 4/left goes back, 6/right skips. Portrait without swap mirrors this:
    // 8 raises, 2 lowers, 6 back, 4 skip. Landscape with swap: 6 raises, 4 lowers, 2 back, 8 skip;
    // without swap: 4 raises, 6 lowers, 8 back, 2 skip.
    if ( ( ( ( (key == '2') || (getGameAction(key) == Canvas.UP)) &&
           portrait && swapButtons) ||
          ( ( (key == '8') || (getGameAction(key) == Canvas.DOWN)) &&
           portrait && !swapButtons) ||
          ( ( (key == '4') || (getGameAction(key) == Canvas.LEFT)) &&
           !portrait && !swapButtons) ||
          ( ( (key == '6') || (getGameAction(key) == Canvas.RIGHT)) &&
           !portrait && swapButtons)) &&
        (!processed_)) {
      volumeUp();
    }
    if ( ( ( ( (key == '2') || (getGameAction(key) == Canvas.UP)) &&
           portrait && !swapButtons) ||
          ( ( (key == '8') || (getGameAction(key) == Canvas.DOWN)) &&
           portrait && swapButtons) ||
          ( ( (key == '4') || (getGameAction(key) == Canvas.LEFT)) &&
           !portrait && swapButtons) ||
          ( ( (key == '6') || (getGameAction(key) == Canvas.RIGHT)) &&
           !portrait && !swapButtons)) &&
        (!processed_)) {
      volumeDown();
    }
    if ( ( ( (key == '2') || (getGameAction(key) == Canvas.UP)) &&
          !portrait && swapButtons) ||
        ( ( (key == '8') || (getGameAction(key) == Canvas.DOWN)) &&
         !portrait && !swapButtons) ||
        ( ( (key == '4') || (getGameAction(key) == Canvas.LEFT)) &&
         portrait && swapButtons) ||
        ( ( (key == '6') || (getGameAction(key) == Canvas.RIGHT)) &&
         portrait && !swapButtons)) {
      previousTrack();
    }
    if ( ( ( (key == '2') || (getGameAction(key) == Canvas.UP)) &&
          !portrait && !swapButtons) ||
        ( ( (key == '8') || (getGameAction(key) == Canvas.DOWN)) &&
         !portrait && swapButtons) ||
        ( ( (key == '4') || (getGameAction(key) == Canvas.LEFT)) &&
         portrait && !swapButtons) ||
        ( ( (key == '6') || (getGameAction(key) == Canvas.RIGHT)) &&
         portrait && swapButtons)) {
      nextTrack();
    }
    // Clearing lastKey ends the arrow highlight and lets run auto-advance again.
    lastKey = 0;
  }

  /**
   * 切换播放/暂停状态
   */
  public void togglePlay() {
    // Nothing to play on an empty list.
    if (trackCount <= 0) {
      return;
    }
    try {
      // An open player is paused or resumed; paused stays true while stopped, so run does not take
      // the player's PREFETCHED state as the end of the track.
      if ( (player != null)
          && (player == null || player.getState() != Player.CLOSED)) {
        if (playing) {
          player.stop();
          playing = false;
          paused = true;
          pauseStartTime = System.currentTimeMillis();
        }
        else {
          player.start();
          playing = true;
          paused = false;
        }
      }
      else {
        // Without a live player the current track is loaded and started from the beginning.
        loadLyricsFor(lrcPathOf(filePaths[trackIndex] + "/" +
                                fileNames[trackIndex]));
        playMedia("file:///" + filePaths[trackIndex] + "/" +
                  fileNames[trackIndex]);
      }
    }
    catch (Exception e) {}
  }

  /**
   * 停止输出设备
   */
  public void stopMedia() {
    // Only a playing or paused player is closed; the closing flag keeps run from checking the end
    // of track during close.
    if (playing || (!playing && paused)) {
      try {
        closing = true;
        if (player != null) {
          player.close();
        }
        closing = false;
        videoMode = false;
        playing = false;
        paused = false;
        // mediaTime -1 stops the clock, titleWidth 0 hides the title, and the lyric view returns
        // to the first line.
        mediaTime = -1;
        titleWidth = 0;
        lyricIndex = 0;
      }
      catch (Exception e) {}
      System.gc();
    }
  }

  /**
   * 根据音乐文件名称获取对应的字符歌词文件名称
   */
  private String lrcPathOf(String path) {
    // Replaces the last three characters with "lrc": "music/song.mp3" becomes "music/song.lrc";
    // paths under three characters give an empty string.
    if (path.length() < 3) {
      return "";
    }
    else {
      return (String.valueOf(path.toCharArray(), 0, path.length() - 3) + "lrc");
    }
  }

  protected void paint(Graphics g) {
    // In the video lyric view with a video shorter than the screen, the video control draws the
    // picture; paint only blacks out the strip right of a narrow video and copies the offscreen
    // image below it.
    if ( (playing || (!playing && paused)) &&
        videoMode && lyricsVisible && videoHeight < screenHeight) {
      if (videoWidth < screenWidth) {
        g.setColor(0x000000);
        g.setClip(videoWidth,
                  0,
                  screenWidth - videoWidth,
                  videoHeight);
        g.fillRect(videoWidth,
                   0,
                   screenWidth - videoWidth,
                   videoHeight);
      }
      // Without lyrics the video is centred, so a black band goes above it and the image is copied
      // into the band below.
      if ( (lyricCount <= 0) && (screenHeight > videoHeight)) {
        g.setClip(0, 0, screenWidth + 1, (screenHeight - videoHeight) / 2);
        g.fillRect(0, 0, screenWidth + 1, (screenHeight - videoHeight) / 2);
        g.setClip(0,
                  videoHeight + (screenHeight - videoHeight) / 2,
                  screenWidth + 1,
                  (screenHeight - videoHeight) / 2);
        g.drawImage(offscreenImage, 0, 0, 0);
      }
      else {
        g.setClip(0, videoHeight, screenWidth + 1, screenHeight - videoHeight);
        g.drawImage(offscreenImage, 0, 0, 0);
      }
    }
    else {
      // The video surface is hidden whenever the playlist view is shown.
      if (!lyricsVisible && videoControl != null) {
        videoControl.setVisible(false);
      }
      // When the video fills the screen in the lyric view, paint draws nothing over it.
      if ( (playing || (!playing && paused)) &&
          videoMode && lyricsVisible) {}
      else {
        // Landscape rotates the image by 90 or 270 degrees depending on swapButtons; portrait
        // without swap rotates by 180. On square screens the little-screen offsets choose which
        // part of the 176-pixel image lands on screen.
        if (!portrait) {
          if (screenHeight != screenWidth) {
            if (swapButtons) {
              g.drawRegion(offscreenImage, 0, 0,
                           screenHeight, screenWidth,
                           Sprite.TRANS_ROT90, 0, 0, 0);
            }
            else {
              g.drawRegion(offscreenImage, 0, 0,
                           screenHeight, screenWidth,
                           Sprite.TRANS_ROT270, 0, 0, 0);
            }
          }
          else {
            if (swapButtons) {
              g.drawRegion(offscreenImage, 0, 0,
                           canvasSize, screenWidth,
                           Sprite.TRANS_ROT90, smallScreenY, -smallScreenX,
                           0);

            }
            else {
              g.drawRegion(offscreenImage, 0, 0,
                           canvasSize, screenWidth,
                           Sprite.TRANS_ROT270,
                           -smallScreenY, -canvasSize + screenHeight +
                           smallScreenX, 0);
            }
          }
        }
        else {
          if (screenHeight != screenWidth) {
            if (swapButtons) {
              g.drawImage(offscreenImage, 0, 0,
                          Graphics.TOP | Graphics.LEFT);
            }
            else {
              g.drawRegion(offscreenImage, 0, 0, screenWidth,
                           screenHeight, Sprite.TRANS_ROT180, 0, 0,
                           Graphics.TOP | Graphics.LEFT);
            }
          }
          else {
            if (swapButtons) {
              g.drawImage(offscreenImage, -smallScreenX,
                          -smallScreenY, Graphics.TOP | Graphics.LEFT);
            }
            else {
              g.drawRegion(offscreenImage, 0, 0, screenWidth, canvasSize,
                           Sprite.TRANS_ROT180, smallScreenX,
                           -canvasSize + screenHeight + smallScreenY,
                           Graphics.TOP | Graphics.LEFT);
            }
          }
        }
      }
    }
  }

  /**
   * 下移曲目
   */
  public void moveTrackDown(int trackIndex_) {
    String tempPath;
    String tempName;
    // The last entry cannot move down.
    if (trackIndex_ >= trackCount - 1) {
      return;
    }
    tempPath = filePaths[trackIndex_ + 1];
    tempName = fileNames[trackIndex_ + 1];
    filePaths[trackIndex_ + 1] = filePaths[trackIndex_];
    fileNames[trackIndex_ + 1] = fileNames[trackIndex_];
    filePaths[trackIndex_] = tempPath;
    fileNames[trackIndex_] = tempName;
    // trackIndex follows the moved song: if the current track at 2 moves down, the current index
    // becomes 3, and a track that swaps into the current place moves the index the other way.
    if (trackIndex_ == trackIndex) {
      trackIndex++;
    }
    else if (trackIndex_ + 1 == trackIndex) {
      trackIndex--;
    }
  }

  /**
   * 上移曲目
   */
  public void moveTrackUp(int index_) {
    String tempPath;
    String tempName;
    // The first entry cannot move up.
    if (index_ <= 0) {
      return;
    }
    tempPath = filePaths[index_ - 1];
    tempName = fileNames[index_ - 1];
    filePaths[index_ - 1] = filePaths[index_];
    fileNames[index_ - 1] = fileNames[index_];
    filePaths[index_] = tempPath;
    fileNames[index_] = tempName;
    if (index_ == trackIndex) {
      trackIndex--;
    }
    else if (index_ - 1 == trackIndex) {
      trackIndex++;
    }
  }

  /**
   * 播放不同媒体文件
   */
  private void playMedia(String path) {
    // The old player is closed first, with closing set so run ignores its state, then memory is
    // collected before a new player is created.
    mediaLoaded = false;
    videoMode = false;
    try {
      if (player != null) {
        playing = false;
        closing = true;
        player.close();
        closing = false;
      }
    }
    catch (Exception e) {}
    System.gc();
    if (path.equals("") || (path.length() == 0)) {
      return;
    }
    try {
      player = Manager.createPlayer(path);
      if (player != null) {
        // The player is realized and prefetched before its controls are requested.
        player.realize();
        player.prefetch();
        volumeControl = (VolumeControl) player.getControl("VolumeControl");
        videoControl = (VideoControl) player.getControl("VideoControl");
        framePositioner = (FramePositioningControl)
            player.getControl("FramePositioningControl");
        videoHeight = 0;
        if (videoControl != null) {
          // Video is drawn directly on this canvas.
          videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
          videoWidth = videoControl.getSourceWidth();
          // Same height rule as toggleVideoFit: narrower sources keep their height, wider ones are
          // scaled to the screen width.
          if (videoWidth < screenWidth) {
            videoHeight = videoControl.getSourceHeight();
          }
          else {
            videoHeight = videoControl.getSourceHeight() * screenWidth /
                videoControl.getSourceWidth();
          }
          if ( (lyricCount > 0) || (screenHeight <= videoHeight)) {
            videoControl.setDisplayLocation(0, 0);
          }
          else {
            videoControl.setDisplayLocation(0,
                                            (screenHeight - videoHeight) / 2);
          }
          videoControl.setDisplayFullScreen(true);
          videoFullscreen = false;
          videoMode = true;
          // The video surface is visible only in the lyric view.
          if (lyricsVisible) {
            videoControl.setVisible(true);
          }
          else {
            videoControl.setVisible(false);
          }
        }
        // The stored level, or 0 when muted, is applied to the new player.
        if (volumeControl != null) {
          if (muted) {
            volumeControl.setLevel(0);
          }
          else {
            volumeControl.setLevel(volumeLevel);
          }
        }
        player.start();
        // The duration arrives in microseconds and is stored in milliseconds; an unknown length
        // falls back to 4 minutes for the progress display.
        long tempDuration = player.getDuration();
        if (tempDuration <= 0) {
          mediaDuration = 4 * 60 * 1000;
        }
        else {
          mediaDuration = tempDuration / 1000;
        }
        // The clock origin is set 300 ms in the past, so the first tick reads about 300 ms.
        mediaStartTime = System.currentTimeMillis() - 300;
        mediaTime = 0;
        mediaLoaded = true;
        playing = true;
        paused = false;
        lyricIndex = 0;
      }
    }
    catch (Exception e) {}
  }

  /**
   * 释放资源 , 保存当前设置、播放列表
   */
  public void close() {
    // Stops the browser, lets run end after its current frame, and saves settings and the active
    // playlist.
    if (browser != null) {
      browser.stop();
    }
    browser = null;
    running = false;
    saveSettings();
  }

  /**
   * 返回 0 到 p-1 之间的随机整数
   */
  private int randomInt(int p) {
    int temp;
    // Values up to 1 give 0, which also covers the single-track case in nextTrack and
    // previousTrack.
    if (p <= 1) {
      return 0;
    }
    // nextInt can be negative, so a negative remainder is negated to land in 0..p-1.
    if ( ( (temp = random.nextInt() % p) >= 0)) {}
    else {
      return -temp;
    }
    return temp;
  }

  /**
   * 线程运行方法
   */
  public void run() {
    long frameStart = 0;
    while (running) {
      try {
        frameStart = System.currentTimeMillis();
        // A loaded, unpaused player back in the PREFETCHED state has reached the end of its media,
        // and the closing flag rules out a player being closed.
        if ( (!closing)
            && ( (mediaLoaded) && (!paused) && (player != null)
                && (player != null &&
                    player.getState() == Player.PREFETCHED))) {
          stopMedia();
          // Auto-advance is skipped in mode 0 and while a previous or next key is still held,
          // since that key's release performs the skip itself.
          if ( (playMode != stateZero)
              && ( (lastKey != (portrait ? '4' : '2')) &&
                  (lastKey != (portrait ? -61 : -59))) &&
              ( (lastKey != (portrait ? '6' : '8')) &&
               (lastKey != (portrait ? -62 : -60)))) {
            // Repeat mode steps back one so nextTrack's advance lands on the same track.
            if ( (playMode == stateThree) && (trackCount > 0)) {
              trackIndex = (trackCount + trackIndex - 1) % trackCount;
            }
            nextTrack();
          }
        }
        // The lyric index advances every frame, even while hidden.
        updateLyricIndex();
        if (!hidden) {
          // The video lyric view redraws only the strip below the video.
          if ( (playing || (!playing && paused)) &&
              videoMode && lyricsVisible) {
            drawVideoFrame();
          }
          else {
            drawFrame();
          }
          repaint();
        }

        if (!hidden) {
          if (autoOffSeconds != 0) {
            // The idle counter grows by frameDelay per frame, so a 60-second setting exits once it
            // reaches 61000 ms.
            idleMillis += frameDelay;
            if ( (idleMillis / 1000) > autoOffSeconds) {
              ElsaRex.exitApp();
            }
          }
        }
        // Sleeps for the rest of the frame, at least 1 ms.
        long frameDuration = frameDelay -
            (System.currentTimeMillis() - frameStart);
        if (frameDuration < 1) {
          frameDuration = 1;
        }
        Thread.sleep(frameDuration);
        if (mediaTime != -1) {
          // While playing, the position comes from the wall clock; while paused, the origin moves
          // forward by the paused time, so 5 seconds of pause add 5000 to mediaStartTime and the
          // clock resumes where it stopped.
          if (playing) {
            mediaTime = System.currentTimeMillis() - mediaStartTime;
          }
          else {
            if (paused) {
              long now = System.currentTimeMillis();
              mediaStartTime += now - pauseStartTime;
              pauseStartTime = now;
            }
          }
        }
      }
      catch (InterruptedException ex) {}
    }
  }

  /**
   * Switches the handset backlight through the Light API and records the state for saving.
   */
  public void setLight(boolean on) {
    lightOn = on;
    if (lightOn) {
      Light.setLightOn();
    }
    else {
      Light.setLightOff();
    }
  }

  public void setPlaylist(String[] filePaths_, String[] fileNames_,
                          int trackCount_,
                          int playlistId_) {
    // The current list is saved under its old id before the new one replaces it.
    savePlaylist(filePaths, fileNames, trackCount, this.playlistId); //保存当前播放列表
    this.playlistId = playlistId_;
    trackCount = trackCount_;
    trackIndex = 0;
    // Playback stops, and the new entries are copied into the canvas arrays.
    stopMedia();
    for (int i = 0; i < trackCount_; i++) {
      this.filePaths[i] = filePaths_[i];
      this.fileNames[i] = fileNames_[i];
    }
  }

  public void selectTrack(int index_) {
    // The index is clamped into range, lyrics are loaded first, and then the track plays.
    if (trackCount > 0) {
      if (index_ < 0) {
        index_ = 0;
      }
      else if (index_ >= trackCount) {
        index_ = trackCount - 1;
      }
      trackIndex = index_;
      loadLyricsFor(lrcPathOf(filePaths[trackIndex] + "/" + fileNames[trackIndex]));
      playMedia("file:///" + filePaths[trackIndex] + "/" + fileNames[trackIndex]);
    }
  }

  /**
   * 0 disables the shut-off; the idle counter is not reset here.
   */
  public void setAutoOffSeconds(int seconds) {
    autoOffSeconds = seconds;
  }

  public void setPlayMode(int playMode_) {
    // Used as a frame index by drawModeButton and as the mode tested in run and nextTrack.
    playMode = playMode_;
  }

  public void setSeeingEffect(boolean seeingEffect_) {
    seeingEffect = seeingEffect_;
  }

  /**
   * volumeLevel is kept while muted, so unmuting restores the earlier level.
   */
  public void toggleMute() {
    if (muted) {
      muted = false;
      if (volumeControl != null) {
        volumeControl.setLevel(volumeLevel);
      }
    }
    else {
      muted = true;
      if (volumeControl != null) {
        volumeControl.setLevel(0);
      }
    }
  }

  /**
   * Lyrics are reparsed because the wrap width depends on the skin's text area; the saved
   * lyricIndex keeps the display on the same line.
   */
  public void setSkin(int skinIndex_, String skinPath_) {
    loadBackground(skinIndex_, skinPath_);
    int lindex = lyricIndex;
    loadLyricsFor(lrcPathOf(filePaths[trackIndex] + "/" + fileNames[trackIndex]));
    lyricIndex = lindex;
    skinIndex = skinIndex_;
  }

  public void setColorIndex(int colorIndex_) {
    // Values outside the nine palette entries fall back to 0.
    if ( (colorIndex_ >= 0) && (colorIndex_ <= 8)) {
      colorIndex = colorIndex_;
    }
    else {
      colorIndex = 0;
    }
  }

  public void setSeekStep(int seekStep_) {
    seekStep = seekStep_;
  }

  /**
   * 显示播放列表浏览界面
   */
  public void showBrowser(Displayable retForm) {
    // The browser is created once and reused; only its return screen changes per call.
    if (browser == null) {
      browser = new PlaylistBrowser(this, ElsaRex.instance, retForm, true);
    }
    browser.setReturnScreen(retForm);
    Display.getDisplay(ElsaRex.instance).setCurrent(browser);
  }

  /**
   * 回复显示时调用的方法
   */
  protected void showNotify() {
    // Drawing resumes; the video surface is made visible again, and paint hides it again in the
    // playlist view.
    hidden = false;
    if (videoControl != null) {
      videoControl.setVisible(true);
    }
    System.out.println("Lyric showNotify");
  }

  /**
   * 根据时间升序排列歌词
   */
  private void sortLyrics() {
    // Bubble sort on lyricOrder that stops after a pass without swaps; it swaps only strictly
    // later times, so equal times keep file order. Times 20, 10, 30 with order 0, 1, 2 become
    // order 1, 0, 2.
    int i, newOrder, total;
    boolean swap = true;
    for (total = lyricCount - 1; (swap) && (total > 0); total--) {
      swap = false;
      for (i = 0; i < total; i++) {
        if (lyricTimes[lyricOrder[i]] > lyricTimes[lyricOrder[i + 1]]) {
          newOrder = lyricOrder[i];
          lyricOrder[i] = lyricOrder[i + 1];
          lyricOrder[i + 1] = newOrder;
          swap = true;
        }
      }
    }
  }

  /**
   * 将字符串转换成字节流
   *字符串转换为 UCS-2 编码器
   */
  static public byte[] writeString(String s) {
    // Counterpart of readString: length as hi * 100 + lo, then each character high byte first.
    // "AB" becomes 0, 2, 0, 65, 0, 66.
    char[] cs = s.toCharArray();
    int l = cs.length;
    byte[] b = new byte[2 + l * 2];
    b[0] = (byte) (l / 100);
    b[1] = (byte) (l % 100);
    for (int i = 0; i < l; i++) {

      b[2 + i * 2] = (byte) (cs[i] >>> 8);
      b[2 + i * 2 + 1] = (byte) (cs[i] % 256);
    }
    return b;
  }

  /**
   * Steps down by 25 and stops at 0; the level changes even while muted and is applied on
   * unmuting.
   */
  public void volumeDown() {
    volumeLevel -= 25;
    if (volumeLevel < 0) {
      volumeLevel = 0;
    }
    if (!muted) {
      if (volumeControl != null) {
        volumeControl.setLevel(volumeLevel);
      }
    }
  }

  /**
   * Steps up by 25 and stops at 100: 50, 75, 100, 100.
   */
  public void volumeUp() {
    volumeLevel += 25;
    if (volumeLevel > 100) {
      volumeLevel = 100;
    }
    if (!muted) {
      if (volumeControl != null) {
        volumeControl.setLevel(volumeLevel);
      }
    }
  }

  /**
   * 播放列表浏览类
   */
  private static class PlaylistBrowser
      extends FileBrowser {
    /**
     * The canvas whose playlist this browser fills.
     */
    private final LyricPlayerCanvas outer;

    public PlaylistBrowser(LyricPlayerCanvas outer_, ElsaRex midlet,
                           Displayable returnScreen, boolean showCurrentDirCommand) {
      super(midlet, returnScreen, showCurrentDirCommand);
      outer = outer_;
    }

    /**
     * A chosen file joins the canvas playlist when no playlist screen exists or that screen edits
     * the active list; it is also added to the playlist screen when that screen is the return
     * target.
     */
    protected void onFileSelected(String currentPath, String fileName) {
      System.out.println("File Name === " + currentPath + "/" + fileName);
      if ( (ElsaRex.instance.playListScreen == null) ||
          ( (ElsaRex.instance.playListScreen != null) &&
           (ElsaRex.instance.playListScreen.getActiveIndex() ==
            outer.playlistId))) {
        outer.addTrack(currentPath, fileName);
      }
      if (getReturnScreen() == ElsaRex.instance.playListScreen) {
        ElsaRex.instance.playListScreen.addItem(currentPath, fileName);
      }
    }

    /**
     * Adds a whole directory under the same two rules as a single file, through scanDirectory and
     * the playlist screen's addFiles.
     */
    protected void onCurrentDirectory(String currentPath) {
      System.out.println("File Path === " + currentPath);
      if ( (ElsaRex.instance.playListScreen == null) ||
          ( (ElsaRex.instance.playListScreen != null) &&
           (ElsaRex.instance.playListScreen.getActiveIndex() ==
            outer.playlistId))) {
        outer.scanDirectory(currentPath);
      }
      if (getReturnScreen() == ElsaRex.instance.playListScreen) {
        ElsaRex.instance.playListScreen.addFiles(currentPath);
      }
    }
  }
}
