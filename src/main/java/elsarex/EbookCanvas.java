/*
 * Shows a GB2312 or byte-order-marked UTF-16LE text file as paged text, reading it 256 bytes at a
 * time into a char ring buffer. readNextChunk and readPrevChunk slide a six-block window through
 * the file, tracked by file positions in blockPositions and ring offsets in blockOffsets. The four
 * paging methods measure glyph widths to fill lineStarts and pull in more blocks when they run out
 * of text. paint renders into a square offscreen image and blits it in one of four rotations. A
 * worker thread turns pages automatically and exits after idle time, and a record store keeps
 * settings and position between runs.
 */
package elsarex;

import com.siemens.mp.io.File;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * Also runs as its own worker thread, so the worker's automatic page turns and the key handlers
 * both call the same layout methods on the same shared fields.
 */
public class EbookCanvas extends Canvas implements Runnable
{
    /**
     * Created on first use by showFileSelector and reused afterwards; shutdown stops it and drops
     * the reference.
     */
    private FileSelector fileSelector;

    /**
     * Each read and seek on the open book goes through fileHandle, the handle that open returned
     * in openFile.
     */
    private File file = new File();
    /**
     * Opened and closed again inside each of loadSettings and saveSettings rather than kept open.
     */
    private RecordStore store;
    /**
     * Layout of record 1: bytes 0-1 hold the format version as hundreds and remainder, and bytes
     * 2-5 hold the oldest block's byte position as four base-100 digits. Bytes 6-12 hold the
     * colour scheme, the ignore-line-breaks flag, auto-page seconds, font index, the char-wrap
     * flag, orientation and the scroll-bar flag; the rest stays zero.
     */
    private byte[] settings = new byte[32];

    /**
     * Loop condition of run(); set just before the worker starts and cleared by shutdown.
     */
    private boolean running = false;
    /**
     * Set by hideNotify and showNotify; while true the worker neither turns pages automatically
     * nor counts idle time toward shut-off. It starts true, so nothing happens before the canvas
     * is first shown.
     */
    private boolean hidden = true;
    /**
     * Set by the worker during an auto-page wait so paint draws only the progress bar instead of
     * the whole page; paint clears it again.
     */
    private boolean needsRepaint;

    /**
     * Directory and name of the open book; together they form the path given to openFile and are
     * saved as records 2 and 3.
     */
    private String dirPath = "";
    private String fileName = "";

    /**
     * Handle from file.open; closed again before each new open and on shutdown.
     */
    private int fileHandle = 0;
    // One char more than six full 256-char blocks, so a full ring never has equal first and last
    // offsets, which mean no text loaded.
    public final int bufferSize = 256*6+1;
    /**
     * Equals blockPositions.length; six reads (blockSlots - 1) refill the window after it has been
     * collapsed to one position.
     */
    private final int blockSlots = 7;
    /**
     * 1 for GB2312 text, 2 for UTF-16LE, 0 before any file, and negative after a failed open: -1
     * missing, -2 bad handle, -3 exception, -4 unknown byte order mark. Layout and navigation do
     * nothing unless it is positive, and nudgeForward uses it as the byte width of one step.
     */
    private int fileType = 0;
    /**
     * Length in bytes as reported by file.length; the scroll bar, the page counter, gotoPage and
     * the restore in loadSettings scale or clamp against it.
     */
    private int fileLength = 0;

    /**
     * Byte position in the file of each loaded block boundary; index 0 is the oldest loaded block,
     * the last entry is where the next forward read starts. Seven entries for a 1537-char buffer
     * (1537/256+1).
     */
    private int[] blockPositions = new int[bufferSize/256+1];
    /**
     * Ring index in textBuffer where the text of each boundary in blockPositions starts; the last
     * entry is where the next decoded char goes. Equal first and last entries mean the window
     * holds no text, as right after openFile sets all of them to 0.
     */
    private int[] blockOffsets = new int[bufferSize/256+1];
    // Ring buffer holding the decoded text of the loaded blocks
    private char[] textBuffer = new char[bufferSize];
    /**
     * lineStarts[0] to lineStarts[linesPerPage] are ring offsets bounding the visible lines, with
     * line n running from slot n up to slot n+1. The layout methods copy the page end into every
     * slot after linesPerPage, so slot 14 reads as the page end whatever linesPerPage is.
     */
    private final int lineSlots = 15;
    private int[] lineStarts = new int[lineSlots];

    /**
     * Runs this object's run() method; started once by initialize.
     */
    private Thread worker = new Thread(this);

    /**
     * Number of visible lines, recomputed by applyLayout from the extent and the line height and
     * capped at 13.
     */
    private int linesPerPage = 6;
    /**
     * Pixel distance between text rows; set together with the font in applyLayout rather than
     * taken from the font metrics.
     */
    private int lineHeight = 17;

    /**
     * 0-5, selecting one of the six fonts in applyLayout; saved in settings byte 9.
     */
    private int fontIndex = 0;
    private Font font;
    /**
     * True only while key 1 is held: keyPressed sets it, keyReleased clears it, and meanwhile
     * drawPage shows the status screen instead of the text.
     */
    private boolean showInfo = false;
    /**
     * When set, drawPage draws the position bar and the layout methods narrow the usable line
     * width by 2 px.
     */
    private boolean showScrollBar = false;
    /**
     * Quarter turns of the page, 0-3. It picks the Sprite transform in blitBuffer, the swapped
     * extents in applyLayout, the edge that gets the progress bar, and which physical key maps to
     * which navigation step.
     */
    private int scrollDirection = 0;
    /**
     * Milliseconds passed in the current auto-page wait, which drawProgressBar scales against
     * autoPageMillis.
     */
    private int progress = 0;
    /**
     * Delay between automatic page turns; 0 turns the feature off. It is saved in whole seconds,
     * so 2500 comes back as 2000 after a restart.
     */
    private int autoPageMillis = 0;
    /**
     * Idle time counted by the worker while the canvas is shown; reset by every key press and by
     * hideNotify, and compared with shutOffSeconds.
     */
    private int elapsedMillis = 0;
    /**
     * Key of the latest press, cleared on release; keyReleased finds KEY_POUND here only when no
     * other key was pressed after #.
     */
    private int lastKey = 0;
    /**
     * True from the # press until its release; meanwhile keyPressed routes keys to the media
     * player instead of the reader.
     */
    private boolean audioMode = false;

    /**
     * Index into both colour tables below; the two arrays need the same length, because key 0
     * cycles this value modulo backgroundColors.length.
     */
    private int colorScheme = 0;
    private int[] backgroundColors = { 0xffffff, 0x000000, 0x000066, 0xffff00, 0xccccff, 0x77ff77, 0xffff66 };
    private int[] textColors = { 0x000000, 0xffffff, 0xffffff, 0x000000, 0x000000, 0x000000, 0x000000 };

    /**
     * Overlay countdown after toggling the backlight: 3 after switching on, -3 after switching
     * off. Each worker tick and each paint move it one step toward 0, and its sign picks the ON or
     * OFF text.
     */
    private int lightTimer = 0;
    /**
     * Toggled by key 3; the worker turns pages only while this is set and autoPageMillis is
     * positive.
     */
    private boolean autoPlay = false;
    /**
     * Idle seconds before the application exits; 0 turns the countdown off, and the value is not
     * part of the saved settings.
     */
    private int shutOffSeconds = 0;
    /**
     * When false, a line cut by width breaks after its last space; when true, it is cut at the
     * last char that fits.
     */
    private boolean charWrap = false;
    /**
     * When set, line feeds are dropped during decoding, so changing it needs a reload of the text,
     * which setLineOptions performs.
     */
    private boolean ignoreLineBreaks = false;

    /**
     * Captured once when the object is built; all later layout uses these values.
     */
    private int width = getWidth();
    private int height = getHeight();
    /**
     * primaryExtent is the length across which lines are stacked and secondaryExtent the width a
     * line may fill, both in offscreen-image terms; applyLayout swaps them for orientations 1 and
     * 3.
     */
    private int primaryExtent = height;
    private int secondaryExtent = width;

    /**
     * Square image whose side is height, so the unrotated width-by-height region and the rotated
     * height-by-width region both fit as long as width is at most height.
     */
    private Image offscreen;
    private Graphics bufferGraphics;

    /**
     * Setup errors are printed and swallowed, so construction does not fail on them.
     */
    public EbookCanvas()
    {
        try
        {
            initialize();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    private void initialize() throws Exception
    {
        // Created before the worker starts, since any repaint the worker triggers draws into
        // bufferGraphics.
        offscreen = Image.createImage(height, height);
        bufferGraphics = offscreen.getGraphics();
        // Restores font, orientation, options and the saved book before the worker starts, so the
        // worker's first tick already sees the saved autoPageMillis. The applyLayout call inside
        // it also sets the font that paint and the layout methods need.
        loadSettings();
        running = true;
        worker.start();
    }

    public void setAutoPageMillis(int millis) {
        // The check works on the quotient by 2000, so 21999 (quotient 10) is stored while 22000
        // (quotient 11) is ignored.
        if (millis / 2000 >= 0 && millis / 2000 <= 10) {
            autoPageMillis = millis;
        }
    }

    public int getAutoPageMillis() {
        return autoPageMillis;
    }

    public void setColorScheme(int scheme) {
        // Seven schemes, matching the seven entries in each colour table.
        if (scheme >= 0 && scheme <= 6) {
            colorScheme = scheme;
        }
    }

    public void setShowScrollBar(boolean show) {
        showScrollBar = show;
    }

    public boolean isShowScrollBar() {
        return showScrollBar;
    }

    public int getColorScheme() {
        return colorScheme;
    }

    public String getFilePath() {
        return dirPath + "/" + fileName;
    }

    public boolean isCharWrap() {
        return charWrap;
    }

    public boolean isIgnoreLineBreaks() {
        return ignoreLineBreaks;
    }

    public int getShutOffSeconds() {
        return shutOffSeconds;
    }
    
    /**
     * Stores the shut-off delay in seconds; 0 disables the shut-off countdown.
     */
    public void setShutOffSeconds(int seconds) {
        shutOffSeconds = seconds;
    }

    public void setLineOptions(boolean ignore, boolean wrap) {
        // Nothing happens unless a flag actually changes, which avoids reloading six blocks for
        // nothing.
        if (ignoreLineBreaks != ignore || charWrap != wrap) {
            ignoreLineBreaks = ignore;
            charWrap = wrap;
            // With no open file the flags are only stored; readNextChunk applies them when text is
            // next decoded.
            if (fileType <= 0) {
                return;
            }
            // Converts the first line start into an offset relative to the oldest block, so it
            // stays valid after the buffer is refilled from index 0. Adding bufferSize first keeps
            // the modulo non-negative, e.g. (1537 + 10 - 1500) % 1537 = 47.
            int firstLine = (bufferSize + lineStarts[0] - blockOffsets[0]) % bufferSize;
            for (int idx = 0; idx < lineSlots; ++idx) {
                lineStarts[idx] = firstLine;
            }
            // Collapses the window onto the oldest block's file position with every ring offset at
            // 0. The reload below then rewrites the ring from index 0, which makes the relative
            // firstLine computed above an absolute index again.
            for (int idx = 0; idx < blockPositions.length; ++idx) {
                blockPositions[idx] = blockPositions[0];
                blockOffsets[idx] = 0;
            }
            for (int idx = 0; idx < blockSlots - 1; ++idx) {
                // Six reads refill the window with text decoded under the new flags; nextPage then
                // lays out from slot 14, which now holds firstLine.
                readNextChunk();
            }
            nextPage();
            System.gc();
        }
    }

    public void setFontIndex(int index) {
        if (index >= 0 && index <= 5 && fontIndex != index) {
            // applyLayout receives the new index before fontIndex is updated; it does not read
            // fontIndex itself.
            applyLayout(index, scrollDirection);
            fontIndex = index;
        }
    }

    public void showSearching(String text) {
        // Only logs the text; nothing is searched or drawn.
        System.out.println("Searching " + text);
    }

    /**
     * Saves settings and the reading position through saveSettings(); stopping the loop lets the
     * worker thread exit after its current sleep.
     */
    public void shutdown() {
        if (fileSelector != null) {
            fileSelector.stop();
        }
        fileSelector = null;
        running = false;
        try
        {
            // Close errors are ignored so that the settings are still saved.
            file.close(fileHandle);
        }
        catch(Exception e)
        {
        }
        saveSettings();
    }

    // Thread
    public void run()
    {
        // Starts hidden, so no auto paging or shut-off counting happens before showNotify.
        hidden = true;
        while(running)
        {
            // Any exception in a tick, including an interrupted sleep, is swallowed, and the loop
            // goes on while running stays set.
            try
            {
                // Default tick of one second when idle; the other branches shorten it to 200 ms,
                // and the shut-off block below adds it to elapsedMillis.
                int sleepMs = 1000;
                // Auto-page branch: waits autoPageMillis in one-second steps, redrawing only the
                // progress bar after each step, then turns the page. For autoPageMillis 5000 the
                // bar is drawn at progress 1000, 2000, 3000, 4000 and 5000.
                if (fileType > 0 && !hidden && autoPlay && autoPageMillis > 0) {
                    for (int elapsed = 0; elapsed < autoPageMillis; elapsed += sleepMs) {
                        Thread.sleep(sleepMs);
                        needsRepaint = true;
                        progress = elapsed + sleepMs;
                        repaint();
                        serviceRepaints();
                        // Idle time is also counted inside the wait, because the shut-off block
                        // below runs only once for each turned page.
                        if (!hidden && shutOffSeconds != 0) {
                            elapsedMillis += sleepMs;
                            if (elapsedMillis / 1000 > shutOffSeconds) {
                                ElsaRex.exitApp();
                            }
                        }
                        // Hiding the canvas, or switching auto-play off with key 3, ends the wait
                        // early.
                        if (hidden || !autoPlay) {
                            break;
                        }
                    }
                    // A short pause after the wait; needsRepaint is then cleared so the repaint
                    // after the turn draws the full page.
                    sleepMs = 200;
                    Thread.sleep(sleepMs);
                    needsRepaint = false;
                    // The page is turned in every case except when the canvas is still shown and
                    // auto-play was switched off during the wait.
                    if (!hidden && !autoPlay) {
                    } else {
                        nextPage();
                        repaint();
                    }
                } else if (lightTimer != 0) {
                    // While a backlight overlay is showing, the worker ticks every 200 ms and
                    // moves the counter one step toward 0; paint steps it as well, so the overlay
                    // ends within a few ticks.
                    lightTimer += lightTimer > 0 ? -1 : 1;
                    repaint();
                    sleepMs = 200;
                    Thread.sleep(sleepMs);
                } else {
                    Thread.sleep(1000);
                }
                // Shut-off example: with shutOffSeconds 60, the worker starts repainting for the
                // countdown overlay once 51 s of idle time have passed (60 - 51 < 10). It exits
                // the application when elapsedMillis / 1000 exceeds 60, that is, from 61000 ms on.
                if (!hidden && shutOffSeconds != 0) {
                    elapsedMillis += sleepMs;
                    if (shutOffSeconds != 0 && shutOffSeconds - elapsedMillis / 1000 < 10) {
                        repaint();
                    }
                    if (elapsedMillis / 1000 > shutOffSeconds) {
                        ElsaRex.exitApp();
                    }
                }
            }
            catch(Exception e)
            {
            }
        }
    }

    // File
    private int openFile(String path)
    {
        try
        {
            // Closes the previous book first and ignores any error from that.
            file.close(fileHandle);
        }
        catch(Exception e)
        {
        }
        // Cleared so that a failure below leaves 0 or a negative code, which stops all layout.
        fileType = 0;
        try
        {
            byte[] buff = new byte[2];
            if(file.exists(path) != 1)
            {
                // A missing file still goes on to open, but the negative code skips the header
                // check below.
                fileType = -1;
            }
            fileHandle = file.open(path);
            if(fileHandle < 0)
            {
                fileType = -2;
            }
            if(fileType >= 0)
            {
                // The first two bytes pick the encoding: a first byte other than 0xFF means
                // GB2312, 0xFF followed by 0xFE is the UTF-16LE byte order mark, and 0xFF with
                // anything else is rejected.
                file.read(fileHandle, buff, 0, 2);
                if(buff[0] != -1)
                {
                    // GB2312 text
                    fileType = 1;
                    // GB2312 has no header, so reading restarts at byte 0.
                    file.seek(fileHandle, 0);
                }
                else if (buff[1] == -2)
                {
                    // UTF-16LE with byte order mark
                    fileType = 2;
                    // Start after the two BOM bytes, as the reset below does through textStart().
                    for(int i = 0; i < blockPositions.length; ++i)
                    {
                        blockPositions[i] = 2;
                    }
                }
                else
                {
                    // Unknown header: the file is rejected and its handle closed.
                    fileType = -4;
                    try
                    {
                        file.close(fileHandle);
                    }
                    catch(Exception e)
                    {
                    }
                }
            }
        }
        catch(Exception e)
        {
            // Any exception while opening or probing the file gives -3.
            fileType = -3;
            try
            {
                file.close(fileHandle);
            }
            catch(Exception ex)
            {
            }
        }
        // The length is read even after a failure; errors leave it at 0.
        fileLength = 0;
        try
        {
            fileLength = file.length(fileHandle);
            System.out.println("fileLen====" + fileLength);
        }
        catch(Exception e)
        {
        }
        // Collapses the window to the text start, with every ring offset and every line start at
        // 0, so no text is loaded yet. Callers must read blocks before laying out a page.
        for(int i = 0; i < blockPositions.length; ++i)
        {
            blockPositions[i] = textStart();
            blockOffsets[i] = 0;
        }
        for(int i = 0; i < lineStarts.length; ++i)
        {
            lineStarts[i] = 0;
        }
        return fileType;
    }

    /**
     * Byte position where the text starts: after the two BOM bytes for UTF-16, else 0.
     */
    private int textStart()
    {
        return fileType == 2 ? 2 : 0;
    }

    // Buffer
    private void drawPage()
    {
        // readPos is an estimated byte position of the first visible line; only the status screen
        // and the scroll bar need it.
        int readPos = 0;
        if(showInfo || showScrollBar)
        {
            // Equal ring ends mean nothing is loaded, so the oldest block's position is used as it
            // is.
            if(blockOffsets[blockOffsets.length - 1] == blockOffsets[0])
            {
                readPos = blockPositions[0];
            }
            else
            {
                // Interpolates by the bytes-per-char ratio of the loaded window. With blocks
                // spanning bytes 1000-2536 (1536 bytes) and ring offsets 0-768 (768 chars), a
                // first line at ring offset 384 gives 1000 + 384 * 1536 / 768 = 1768.
                readPos = blockPositions[0] + (bufferSize + lineStarts[0] - blockOffsets[0]) % bufferSize * (blockPositions[blockPositions.length - 1] - blockPositions[0]) / ((bufferSize + blockOffsets[blockOffsets.length - 1] - blockOffsets[0]) % bufferSize);
            }
        }
        bufferGraphics.setFont(this.font);
        bufferGraphics.setColor(backgroundColors[colorScheme]);
        // Clears the whole square buffer, not only the visible region, so no text from another
        // orientation remains.
        bufferGraphics.fillRect(0, 0, height, height);
        bufferGraphics.setColor(textColors[colorScheme]);
        if(showInfo)
        {
            bufferGraphics.drawString("TIME:" + ElsaRex.currentTime(), 0, 1, Graphics.LEFT + Graphics.TOP);
            if (fileType > 0)
            {
                // Pages are 256-byte units counted from 1; for example, readPos 768 in a
                // 10000-byte file shows page 4 of 40.
                bufferGraphics.drawString("PAGE:" + (readPos / 256 + 1) + "/" + (fileLength / 256 + 1), 0, 1 + lineHeight, Graphics.LEFT + Graphics.TOP);
                bufferGraphics.drawString("DIR:" + dirPath, 0, 1 + lineHeight * 2, Graphics.LEFT + Graphics.TOP);
                bufferGraphics.drawString("FILE:" + fileName, 0, 1 + lineHeight * 3, Graphics.LEFT + Graphics.TOP);
            }
            else
            {
                bufferGraphics.drawString("Press\"9\" to add books", 0, 1 + lineHeight * 2, Graphics.LEFT + Graphics.TOP);
            }
            String mediaPath = ElsaRex.instance.playerScreen.getCurrentFileName();
            if(mediaPath != null && !mediaPath.equals(""))
            {
                int state = ElsaRex.instance.playerScreen.getPlayState();
                bufferGraphics.drawString("Media:" + mediaPath, 0, 1 + lineHeight * 4, Graphics.LEFT + Graphics.TOP);
                // Play state 0 reads Stop, 1 reads Play, and any other value reads Pause.
                bufferGraphics.drawString("State:" + (state == 0 ? "Stop" : (state == 1 ? "Play" : "Pause")), 0, 1 + lineHeight * 5, Graphics.LEFT + Graphics.TOP);
                bufferGraphics.drawString("Volume:" + ElsaRex.instance.playerScreen.getVolume() + "%", 0, 1 + lineHeight * 6, Graphics.LEFT + Graphics.TOP);
            }
            else
            {
                bufferGraphics.drawString("No Media in list", 0, 1 + lineHeight * 4, Graphics.LEFT + Graphics.TOP);
            }
            System.gc();
        }
        else
        {
            if(fileType <= 0)
            {
                bufferGraphics.drawString("Book Interface", 0, 2, Graphics.LEFT + Graphics.TOP);
            }
            else
            {
                // Draws line n from lineStarts[n] up to lineStarts[n + 1]. An end below the start
                // means the line wraps past the ring end, so it is joined from its two pieces;
                // equal ends draw nothing.
                for(int line = 0; line < linesPerPage; ++line)
                {
                    if(lineStarts[line + 1] >= lineStarts[line])
                    {
                        bufferGraphics.drawChars(textBuffer, lineStarts[line], lineStarts[line + 1] - lineStarts[line], 0, 1 + lineHeight * line, Graphics.LEFT + Graphics.TOP);
                    }
                    else
                    {
                        StringBuffer strBuf = new StringBuffer().append(textBuffer, lineStarts[line], bufferSize - lineStarts[line]).append(textBuffer, 0, lineStarts[line + 1]);
                        bufferGraphics.drawString(strBuf.toString(), 0, 1 + lineHeight * line, Graphics.LEFT + Graphics.TOP);
                    }
                }
                if(showScrollBar)
                {
                    bufferGraphics.setColor(textColors[colorScheme]);
                    bufferGraphics.setStrokeStyle(Graphics.DOTTED);
                    bufferGraphics.drawLine(secondaryExtent - 2, 0, secondaryExtent - 2, height);
                    bufferGraphics.setStrokeStyle(Graphics.SOLID);
                    // The thumb position scales readPos into primaryExtent - 2 pixels, and the + 1
                    // keeps the divisor positive for an empty file. With readPos 5000, fileLength
                    // 10000 and primaryExtent 160, it sits at y = 5000 * 158 / 10001 = 78.
                    bufferGraphics.fillRect(secondaryExtent - 3, readPos * (primaryExtent - 2) / (fileLength + 1), 3, 5);
                }
            }
        }
    }

    private void blitBuffer(Graphics g)
    {
        // Turns the page into the chosen orientation; values not listed below, including 0, draw
        // unrotated.
        int transform = Sprite.TRANS_NONE;
        switch(scrollDirection)
        {
            case 1:
                transform = Sprite.TRANS_ROT90;
            break;
            case 2:
                transform = Sprite.TRANS_ROT180;
            break;
            case 3:
                transform = Sprite.TRANS_ROT270;
            break;
        };
        // Copies only the secondaryExtent-by-primaryExtent region at the buffer's top-left; after
        // a quarter turn that region covers width by height of the screen.
        g.drawRegion(offscreen, 0, 0, secondaryExtent, primaryExtent, transform, 0, 0, Graphics.LEFT + Graphics.TOP);
    }

    private void applyLayout(int fontSel, int orientation)
    {
        // Each of the six fonts gets a fixed row height; an index outside 0-5 keeps the previous
        // font and height.
        switch(fontSel)
        {
            case 0:
                font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
                lineHeight = 16;
            break;
            case 1:
                font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
                lineHeight = 17;
            break;
            case 2:
                font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                lineHeight = 13;
            break;
            case 3:
                font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
                lineHeight = 15;
            break;
            case 4:
                font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
                lineHeight = 21;
            break;
            case 5:
                font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
                lineHeight = 24;
            break;
        };
        // Odd orientations lie sideways, so lines run along the screen height and stack across its
        // width.
        switch(orientation)
        {
            case 0:
                primaryExtent = height;
                secondaryExtent = width;
            break;
            case 1:
                primaryExtent = width;
                secondaryExtent = height;
            break;
            case 2:
                primaryExtent = height;
                secondaryExtent = width;
            break;
            case 3:
                primaryExtent = width;
                secondaryExtent = height;
            break;
        }
        // For example a height of 160 with the 16-px font gives 10 lines; it is kept below
        // lineSlots - 1 (14) because slot linesPerPage+1 is also used.
        linesPerPage = Math.min(primaryExtent / lineHeight, lineSlots - 2);
        // Before the window is collapsed, the first visible line is kept as an offset from the
        // oldest block; the refill below starts the ring at 0, which turns this offset back into
        // an absolute index.
        int firstLine = (bufferSize + lineStarts[0] - blockOffsets[0]) % bufferSize;
        for(int i = 0; i < lineSlots; ++i)
        {
            lineStarts[i] = firstLine;
        }
        for(int i = 0; i < blockPositions.length; ++i)
        {
            blockPositions[i] = blockPositions[0];
            blockOffsets[i] = 0;
        }
        // The reset above happens even with no book, but nothing is read or laid out; loadSettings
        // calls this before any file is open, when only the font and extents matter.
        if(fileType <= 0)
        {
            return;
        }
        if(fileLength > 0)
        {
            // Six reads refill the window from the oldest block's position, and nextPage then lays
            // the page out again from slot 14 under the new font and width.
            for(int i = 0; i < blockPositions.length - 1; ++i)
            {
                readNextChunk();
            }
        }
        if(fileLength > 0)
        {
            nextPage();
        }
        System.gc();
    }

    public int getFontIndex() {
        return fontIndex;
    }

    // Event
    protected void paint(Graphics g)
    {
        // A worker tick during an auto-page wait draws only the red progress bar, straight onto
        // the screen, and returns. The full redraw still happens when a backlight overlay or a
        // shut-off countdown is showing.
        if(needsRepaint && autoPageMillis != 0)
        {
            drawProgressBar(g);
            needsRepaint = false;
            if(lightTimer == 0 && (shutOffSeconds == 0 || shutOffSeconds - elapsedMillis / 1000 >= 10))
            {
                return;
            }
        }
        drawPage();
        String overlay = "";
        int textWidth = 0;
        int ovlX = 0;
        int ovlY = 0;
        // The backlight overlay shortens on every full paint as well as on every worker tick.
        if(lightTimer != 0)
        {
            overlay = (lightTimer > 0) ? "Illumination ON" : "Illumination OFF";
            lightTimer += (lightTimer > 0) ? -1 : 1;
        }
        // With fewer than 10 s left, the countdown replaces any backlight text; for example, 7 s
        // left shows After7S Shut off.
        if(shutOffSeconds != 0 && shutOffSeconds - elapsedMillis / 1000 < 10)
        {
            overlay = "After" + (shutOffSeconds - elapsedMillis / 1000) + "S Shut off";
        }
        if(lightTimer != 0 || shutOffSeconds != 0 && shutOffSeconds - elapsedMillis / 1000 < 10)
        {
            // The overlay box is centred on the page in buffer coordinates, so it turns with the
            // text; a 60-px text on a 128-px line width starts at x = 34.
            Font overlayFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            int ovlTextW = overlayFont.stringWidth(overlay);
            int ovlBoxX = (secondaryExtent - ovlTextW) / 2;
            int ovlBoxY = (primaryExtent - 14) / 2;
            bufferGraphics.setColor(0xddcc66);
            bufferGraphics.drawRoundRect(ovlBoxX - 1, ovlBoxY, ovlTextW + 4, 17, 4, 4);
            bufferGraphics.setColor(0xbbbbbb);
            bufferGraphics.fillRect(ovlBoxX, ovlBoxY + 1, ovlTextW + 3, 16);
            bufferGraphics.setColor(0x333333);
            bufferGraphics.setFont(overlayFont);
            bufferGraphics.drawString(overlay, ovlBoxX + 1, ovlBoxY + 3, Graphics.LEFT + Graphics.TOP);
            // Restores the page font for the next drawPage.
            bufferGraphics.setFont(font);
        }
        blitBuffer(g);
    }

    protected void keyPressed(int keyCode)
    {
        // Any key press restarts the idle countdown toward shut-off.
        elapsedMillis = 0;
        lastKey = keyCode;
        // # switches to audio mode until keyReleased sees # released.
        if (keyCode == KEY_POUND) {
            audioMode = true;
        }
        if (audioMode) {
            // lastKey was just set to keyCode, so this is key 3: it cycles through the six fonts,
            // and the new index is stored before applyLayout reads it.
            if (lastKey == KEY_NUM3) {
                applyLayout(fontIndex = (fontIndex + 1) % 6, scrollDirection);
                repaint();
            }
            // The direction keys are mapped by orientation, so the same direction on the turned
            // page does the same thing. With orientation 0, keys 2, 8, 4 and 6 are volume up,
            // volume down, previous track and next track; each further quarter turn moves the
            // mapping one key round, so with orientation 1 volume up is key 6.
            if (keyCode == KEY_NUM2 && scrollDirection == 0 || keyCode == KEY_NUM6 && scrollDirection == 1 || keyCode == KEY_NUM8 && scrollDirection == 2 || keyCode == KEY_NUM4 && scrollDirection == 3) {
                ElsaRex.instance.playerScreen.volumeUp();
            }
            if (keyCode == KEY_NUM8 && scrollDirection == 0 || keyCode == KEY_NUM4 && scrollDirection == 1 || keyCode == KEY_NUM2 && scrollDirection == 2 || keyCode == KEY_NUM6 && scrollDirection == 3) {
                ElsaRex.instance.playerScreen.volumeDown();
            }
            if (keyCode == KEY_NUM4 && scrollDirection == 0 || keyCode == KEY_NUM2 && scrollDirection == 1 || keyCode == KEY_NUM6 && scrollDirection == 2 || keyCode == KEY_NUM8 && scrollDirection == 3) {
                ElsaRex.instance.playerScreen.previousTrack();
            }
            if (keyCode == KEY_NUM6 && scrollDirection == 0 || keyCode == KEY_NUM8 && scrollDirection == 1 || keyCode == KEY_NUM4 && scrollDirection == 2 || keyCode == KEY_NUM2 && scrollDirection == 3) {
                ElsaRex.instance.playerScreen.nextTrack();
            }
            if (keyCode == KEY_STAR) {
                toggleIllumination();
                repaint();
            }
            // Audio mode consumes the key, so none of the reader actions below run.
            return;
        }
        if(keyCode == -4)
        {
            ElsaRex.instance.showMainMenu();
        }
        if(keyCode == -1)
        {
            ElsaRex.instance.showJumpForm();
        }
        if(keyCode == KEY_NUM3)
        {
            autoPlay = !autoPlay;
        }
        if(keyCode == -12)
        {
            // Cycles the orientation: scrollDirection is updated inside the argument before
            // applyLayout uses it, and the page is laid out again for the new extents.
            applyLayout(fontIndex, scrollDirection = (scrollDirection + 1) % 4);
        }
        if(keyCode == KEY_NUM9)
        {
            showFileSelector();
        }
        if(keyCode == KEY_NUM5 || keyCode == -26)
        {
            ElsaRex.instance.playerScreen.togglePlay();
        }
        if(keyCode == KEY_NUM7)
        {
            ElsaRex.instance.playerScreen.stopMedia();
        }
        if(keyCode == KEY_STAR)
        {
            ElsaRex.instance.playerScreen.toggleMute();
        }
        if(keyCode == KEY_NUM1)
        {
            showInfo = true;
        }
        if(keyCode == KEY_NUM0)
        {
            colorScheme = (colorScheme + 1) % backgroundColors.length;
        }
        if(keyCode == -11)
        {
            StringBuffer clipboardData = new StringBuffer("");
            // Copies the visible page (line 0 to the page-end slot 14) into the SMS form, joining
            // the two pieces when it wraps; the box keeps what fits its size.
            if(lineStarts[14] >= lineStarts[0])
            {
                // The same copy can also be cut to the text box's maximum size below.
                clipboardData.append(textBuffer, lineStarts[0], lineStarts[14] - lineStarts[0]);
            }
            else
            {
                clipboardData.append(textBuffer, lineStarts[0], bufferSize - lineStarts[0]).append(textBuffer, 0, lineStarts[14]);
            }
            // The form is shown first and then filled, with the text cut to the text box's maximum
            // size.
            ElsaRex.instance.showSmsForm();
            ElsaRex.instance.smsTextBox.setString(clipboardData.toString().substring(0, Math.min(clipboardData.length(), ElsaRex.instance.smsTextBox.getMaxSize())));
        }
        // Navigation: with orientation 0, keys 2 and 8 step one line back and forward, and keys 4
        // and 6 one page back and forward. Each orientation rotates this table, so the keys keep
        // their direction on the turned page.
        if(keyCode == KEY_NUM2 || getGameAction(keyCode) == Canvas.UP || keyCode == -13)
        {
            switch(scrollDirection)
            {
                case 0:
                    prevLine();
                    break;
                case 1:
                    prevPage();
                    break;
                case 2:
                    nextLine();
                    break;
                case 3:
                    nextPage();
                    break;
            }
        }
        if(keyCode == KEY_NUM8 || getGameAction(keyCode) == Canvas.DOWN || keyCode == -14)
        {
            switch(scrollDirection)
            {
                case 0:
                    nextLine();
                    break;
                case 1:
                    nextPage();
                    break;
                case 2:
                    prevLine();
                    break;
                case 3:
                    prevPage();
                    break;
            }
        }
        if(keyCode == KEY_NUM4 || getGameAction(keyCode) == Canvas.LEFT)
        {
            switch(scrollDirection)
            {
                case 0:
                    prevPage();
                    break;
                case 1:
                    nextLine();
                    break;
                case 2:
                    nextPage();
                    break;
                case 3:
                    prevLine();
                    break;
            }
        }
        if(keyCode == KEY_NUM6 || getGameAction(keyCode) == Canvas.RIGHT)
        {
            switch(scrollDirection)
            {
                case 0:
                    nextPage();
                    break;
                case 1:
                    prevLine();
                    break;
                case 2:
                    prevPage();
                    break;
                case 3:
                    nextLine();
                    break;
            }
        }
        // Repaints after every key, even one that had no effect.
        repaint();
    }

    /**
     * File browser that hands the chosen file back to the canvas by writing the canvas's fields
     * directly.
     */
    private static class FileSelector extends FileBrowser {
        private final EbookCanvas owner;

        public FileSelector(EbookCanvas canvas, ElsaRex midlet, Displayable returnScreen, boolean showCurrentDirCommand) {
            super(midlet, returnScreen, showCurrentDirCommand);
            owner = canvas;
        }

        protected void onFileSelected(String dirPath, String fileName) {
            System.out.println("File Name === " + dirPath + "/" + fileName);
            owner.dirPath = dirPath;
            owner.fileName = fileName;
            // openFile leaves an empty window, so one block is read here, and nextPage pulls in
            // more as the first page needs them.
            owner.openFile(owner.dirPath + "/" + owner.fileName);
            if(owner.fileType <= 0)
            {
                return;
            }
            owner.readNextChunk();
            owner.nextPage();
            System.gc();
        }

        protected void onCurrentDirectory(String path) {
            System.out.println("File Path === " + path);
        }
    }
    
    protected void keyReleased(int keyCode)
    {
        // In audio mode every release but that of # is ignored; the # release ends the mode and
        // goes on to the checks below.
        if(audioMode)
        {
            if(keyCode != KEY_POUND)
            {
                return;
            }
            audioMode = false;
        }
        // A quick # press and release with no other key in between nudges the position forward.
        if(lastKey == KEY_POUND)
        {
            nudgeForward();
        }
        if(keyCode == KEY_NUM1)
        {
            // Releasing 1 hides the status screen that was shown while it was held.
            showInfo = false;
        }
        lastKey = 0;
        repaint();
    }

    // Setting
    private void loadSettings()
    {
        try
        {
            // Opening with create set makes a fresh store on first run; the finally block closes
            // it again.
            store = RecordStore.openRecordStore("RS_EBOOKV025", true);
            // A new store gets the all-zero settings array as record 1, so the defaults are scheme
            // 0, font 0, orientation 0, no auto paging and no saved book.
            if(store.getNumRecords() <= 0)
            {
                store.addRecord(settings, 0, settings.length);
            }
            else
            {
                settings = store.getRecord(1);
            }
            // Version from bytes 0-1 as hundreds plus remainder. Records 2 and 3 hold the path
            // from version 3 on, and record 4 holds the line offsets from version 4 on.
            int version = settings[0] * 100 + settings[1];
            colorScheme = settings[6];
            ignoreLineBreaks = settings[7] != 0;
            autoPageMillis = settings[8] * 1000;
            fontIndex = settings[9];
            charWrap = settings[10] != 0;
            scrollDirection = settings[11];
            showScrollBar = settings[12] != 0;
            // Sets the font and extents before any file is open; with fileType still 0 it lays
            // nothing out.
            applyLayout(fontIndex, scrollDirection);
            fileName = "";
            dirPath = "";
            if(version >= 3)
            {
                dirPath = LyricPlayerCanvas.readString(store.getRecord(2));
                fileName = LyricPlayerCanvas.readString(store.getRecord(3));
            }
            if(dirPath.equals("") || fileName.equals(""))
            {
                return;
            }
            // A saved book that no longer exists is forgotten, and the position is cleared.
            if(file.exists(dirPath + "/" + fileName) != 1)
            {
                dirPath = "";
                fileName = "";
                for(int i = 0; i < blockPositions.length; ++i)
                {
                    blockPositions[i] = blockOffsets[i] = 0;
                }
                for(int i = 0; i < lineSlots; ++i)
                {
                    lineStarts[i] = 0;
                }
                return;
            }
            openFile(dirPath + "/" + fileName);
            // Rebuilds the saved position from four base-100 digits, so 0, 12, 34, 56 gives
            // 123456, then clamps it to the file.
            int filePos = settings[2] * 1000000 + settings[3] * 10000 + settings[4] * 100 + settings[5];
            if(filePos < 0)
            {
                filePos = 0;
            }
            if(filePos > fileLength)
            {
                filePos = fileLength;
            }
            // Collapses the window at the saved byte position with ring offsets 0; the six reads
            // then refill it, so the oldest block starts at ring index 0 again.
            for(int i = 0; i < blockPositions.length; ++i)
            {
                blockPositions[i] = filePos;
                blockOffsets[i] = 0;
            }
            for(int i = 0; i < blockSlots - 1; ++i)
            {
                readNextChunk();
            }
            if(version >= 4)
            {
                // Line starts were saved relative to the oldest block, and that block now starts
                // at ring index 0, so the decoded values are absolute ring indexes again. Saved
                // bytes 3 and 47 give 347.
                byte[] lineData = store.getRecord(4);
                for(int idx = 0; idx < lineSlots; ++idx)
                {
                    lineStarts[idx] = lineData[2 * idx] * 100 + lineData[2 * idx + 1];
                }
            }
        }
        catch(Exception e)
        {
        }
        finally
        {
            try
            {
                store.closeRecordStore();
            }
            catch(Exception e)
            {
            }
        }
    }

    private void saveSettings()
    {
        try
        {
            // Each save rewrites records 1 to 4 in place, or appends the ones still missing.
            store = RecordStore.openRecordStore("RS_EBOOKV025", true);
            int numRecords = store.getNumRecords();
            int version = 4;
            settings[0] = (byte)(version / 100);
            settings[1] = (byte)(version % 100);
            // The oldest block's byte position is stored, not the first line's, as four base-100
            // digits: 123456 becomes 0, 12, 34, 56. Record 4 then places the first line inside
            // that block's text.
            settings[2] = (byte)(blockPositions[0] / 1000000);
            settings[3] = (byte)(blockPositions[0] / 10000 % 100);
            settings[4] = (byte)(blockPositions[0] / 100 % 100);
            settings[5] = (byte)(blockPositions[0] % 100);
            settings[6] = (byte)colorScheme;
            settings[7] = (byte)(ignoreLineBreaks ? 1 : 0);
            // Whole seconds only; any fraction of a second is lost.
            settings[8] = (byte)(autoPageMillis / 1000);
            settings[9] = (byte)fontIndex;
            settings[10] = (byte)(charWrap ? 1 : 0);
            settings[11] = (byte)scrollDirection;
            settings[12] = (byte)(showScrollBar ? 1 : 0);
            store.setRecord(1, settings, 0, settings.length);
            // Appending when fewer than three records exist counts on the record store numbering
            // new records one up, so that the path lands in records 2 and 3.
            if(numRecords >= 3)
            {
                byte[] pathData = LyricPlayerCanvas.writeString(dirPath);
                store.setRecord(2, pathData, 0, pathData.length);
                pathData = LyricPlayerCanvas.writeString(fileName);
                store.setRecord(3, pathData, 0, pathData.length);
            }
            else
            {
                byte[] pathData = LyricPlayerCanvas.writeString(dirPath);
                store.addRecord(pathData, 0, pathData.length);
                pathData = LyricPlayerCanvas.writeString(fileName);
                store.addRecord(pathData, 0, pathData.length);
            }
            // Two bytes per line slot, holding the hundreds and the remainder of its offset from
            // the oldest block; a relative offset of 347 is stored as 3 and 47. Offsets stay below
            // 1537, so both parts fit a signed byte.
            byte[] lineData = new byte[lineSlots * 2];
            for(int idx = 0; idx < lineSlots; ++idx)
            {
                lineData[2 * idx] = (byte)((bufferSize + lineStarts[idx] - blockOffsets[0]) % bufferSize / 100);
                lineData[2 * idx + 1] = (byte)((bufferSize + lineStarts[idx] - blockOffsets[0]) % bufferSize % 100);
            }
            if(numRecords >= 4)
            {
                store.setRecord(4, lineData, 0, lineData.length);
            }
            else
            {
                store.addRecord(lineData, 0, lineData.length);
            }
        }
        catch(Exception e)
        {
        }
        finally
        {
            try
            {
                store.closeRecordStore();
            }
            catch(Exception e)
            {
            }
        }
    }

    // Nav
    private int readNextChunk()
    {
        // Returns the bytes consumed, which is 0 at end of file or on a failed read; callers take
        // a positive result to mean more text arrived.
        int bytesRead = 0;
        byte[] buff = new byte[256];
        try
        {
            // Reads on from the newest boundary, where the previous forward read stopped.
            file.seek(fileHandle, blockPositions[blockPositions.length - 1]);
            bytesRead = file.read(fileHandle, buff, 0, buff.length);
            if(bytesRead <= 0)
            {
                return 0;
            }
            int charsWritten = 0;
            if(fileType == 1)
            {
                char[] chars = (new String(buff, 0, bytesRead, "GB2312")).toCharArray();
                charsWritten = 0;
                for(int i = 0; i < chars.length; ++i)
                {
                    // Chars are stored after the newest ring offset and wrap at bufferSize. NUL
                    // and carriage return are dropped, and so is line feed when ignoreLineBreaks
                    // is set.
                    if(chars[i] != 0 && chars[i] != '\r' && (!ignoreLineBreaks || ignoreLineBreaks && chars[i] != '\n'))
                    {
                        textBuffer[(charsWritten + blockOffsets[blockOffsets.length - 1]) % bufferSize] = chars[i];
                        charsWritten++;
                    }
                }
                // A trailing space that was not made from a 0x20 byte is taken as a char cut at
                // the block end; dropping it and one byte makes the next read start on that byte
                // again.
                if(textBuffer[(charsWritten + blockOffsets[blockOffsets.length - 1] - 1) % bufferSize] == ' ' && buff[bytesRead - 1] != 32)
                {
                    charsWritten -= 1;
                    bytesRead -= 1;
                }
            }
            if(fileType == 2)
            {
                charsWritten = 0;
                // UTF-16LE: each byte pair forms one char, low byte first, with signed bytes
                // corrected to 0-255; bytes 0x2D and 0x4E give 45 + 78 * 256 = 20013. CR is
                // dropped, and so is LF when line breaks are ignored.
                for(int i = 0; i < bytesRead - 1; i += 2)
                {
                    if((buff[i] != 13 || buff[i + 1] != 0) && (!ignoreLineBreaks || ignoreLineBreaks && (buff[i] != 10 || buff[i + 1] != 0)))
                    {
                        textBuffer[(charsWritten + blockOffsets[blockOffsets.length - 1]) % bufferSize] = (char)((buff[i] < 0 ? 256 + buff[i] : buff[i]) + (buff[i + 1] < 0 ? 256 + buff[i + 1] : buff[i + 1]) * 256);
                        charsWritten++;
                    }
                }
            }
            // Slides the window forward: the oldest boundary is dropped, because the new text can
            // overwrite its chars in the ring. The newest boundary moves on by the bytes consumed
            // and the chars written.
            for(int i = 0; i < blockPositions.length - 1; ++i)
            {
                blockPositions[i] = blockPositions[i + 1];
                blockOffsets[i] = blockOffsets[i + 1];
            }
            blockPositions[blockPositions.length - 1] += bytesRead;
            blockOffsets[blockOffsets.length - 1] = (blockOffsets[blockOffsets.length - 1] + charsWritten) % bufferSize;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return bytesRead;
    }

    /**
     * Mirror of readNextChunk: reads up to 256 bytes before the oldest block, writes them in front
     * of the ring start and shifts the window back, dropping the newest block.
     */
    private int readPrevChunk()
    {
        int bytesRead = 0;
        byte[] buff = new byte[256];
        try
        {
            int charsWritten = 0;
            if(fileType == 1)
            {
                // GB2312 text starts at byte 0, so there is nothing before a window that already
                // starts there.
                if(blockPositions[0] <= 0)
                {
                    return 0;
                }
                // Near the start, only the bytes before the window are read; an oldest block at
                // byte 100 reads bytes 0-99.
                if(blockPositions[0] < 256)
                {
                    file.seek(fileHandle, 0);
                    bytesRead = file.read(fileHandle, buff, 0, blockPositions[0]);
                }
                else
                {
                    file.seek(fileHandle, blockPositions[0] - 256);
                    bytesRead = file.read(fileHandle, buff, 0, 256);
                }
                char[] chars = (new String(buff, 0, bytesRead, "GB2312")).toCharArray();
                charsWritten = 0;
                // Chars are written backward from just before the oldest ring offset, last char
                // first, with the same filtering as the forward read.
                for(int i = chars.length - 1; i >= 0; --i)
                {
                    if(chars[i] != 0 && chars[i] != '\r' && (!ignoreLineBreaks || ignoreLineBreaks && chars[i] != '\n'))
                    {
                        charsWritten++;
                        textBuffer[(bufferSize - charsWritten + blockOffsets[0]) % bufferSize] = chars[i];
                    }
                }
                // A leading space not from a real 0x20 byte marks a split multibyte character at
                // the start of the read, so one byte is left out for the next backward read. Two
                // bytes that make one character decode to a single char and mark no split.
                char[] head = new String(buff, 0, 2, "GB2312").toCharArray();
                if(head.length > 1 && head[1] == ' ' && buff[1] != 32)
                {
                    charsWritten -= 1;
                    bytesRead -= 1;
                }
            }
            if (fileType == 2)
            {
                // UTF-16 text starts after the two BOM bytes, and neither branch below reads them
                // back as text.
                if(blockPositions[0] <= 2)
                {
                    return 0;
                }
                if(blockPositions[0] < 256 + 2)
                {
                    file.seek(fileHandle, 2);
                    bytesRead = file.read(fileHandle, buff, 0, blockPositions[0] - 2);
                }
                else
                {
                    file.seek(fileHandle, blockPositions[0] - 256);
                    bytesRead = file.read(fileHandle, buff, 0, 256);
                }
                charsWritten = 0;
                for(int i = bytesRead - 2; i >= 0; i -= 2)
                {
                    if((buff[i] != 13 || buff[i + 1] != 0) && (!ignoreLineBreaks || ignoreLineBreaks && (buff[i] != 10 || buff[i + 1] != 0)))
                    {
                        charsWritten++;
                        textBuffer[(bufferSize - charsWritten + blockOffsets[0]) % bufferSize] = (char)((buff[i] < 0 ? 256 + buff[i] : buff[i]) + ((buff[i + 1] < 0 ? 256 + buff[i + 1] : buff[i + 1]) * 256));
                    }
                }
            }
            // Slides the window back: the newest boundary drops off, because the prepended chars
            // can overwrite its text in the ring.
            for(int i = blockPositions.length - 1; i > 0; --i)
            {
                blockPositions[i] = blockPositions[i - 1];
                blockOffsets[i] = blockOffsets[i - 1];
            }
            blockPositions[0] -= bytesRead;
            blockOffsets[0] = (bufferSize + blockOffsets[0] - charsWritten) % bufferSize;
        }
        catch(Exception e)
        {
        }
        return bytesRead;
    }

    private int nextLine()
    {
        if(fileType <= 0)
        {
            return 0;
        }
        // Scrolls forward one line: every visible line moves up one slot, and a single new line is
        // laid out from the old page end.
        for(int i = 0; i < linesPerPage; ++i)
        {
            lineStarts[i] = lineStarts[i + 1];
        }
        int f = lineStarts[linesPerPage];
        int lineWidth = 0;
        int sp = 0;
        int wrapped = 0;
        while(lineWidth < secondaryExtent)
        {
            // The position has reached the newest ring offset (checked for both the wrapped and
            // the unwrapped ring), so one more block is read and the check repeats; at end of file
            // the line stops here.
            if(blockOffsets[blockOffsets.length - 1] > blockOffsets[0] && f >= blockOffsets[blockOffsets.length - 1] && f > blockOffsets[0] || blockOffsets[blockOffsets.length - 1] < blockOffsets[0] && f >= blockOffsets[blockOffsets.length - 1] && f < blockOffsets[0])
            {
                if(readNextChunk() > 0)
                {
                    continue;
                }
                break;
            }
            // A position outside the loaded range between the oldest and newest offsets ends the
            // line without reading.
            if(!(blockOffsets[blockOffsets.length - 1] > blockOffsets[0] && f <= blockOffsets[blockOffsets.length - 1] && f >= blockOffsets[0] || blockOffsets[blockOffsets.length - 1] < blockOffsets[0] && (f >= blockOffsets[blockOffsets.length - 1] && f >= blockOffsets[0] || f <= blockOffsets[blockOffsets.length - 1] && f <= blockOffsets[0])))
            {
                break;
            }
            char ch = textBuffer[f];
            if(ch == ' ')
            {
                sp = f;
            }
            f = (f + 1) % bufferSize;
            // A line feed is consumed and ends the line without adding width.
            if(ch != '\n')
            {
                lineWidth += font.charWidth(ch);
                // Stops when the next char would not fit. With a 128-px line, no scroll bar and
                // 8-px chars, the 16th char brings the width to 128, which is above 128 - 8, so
                // the line holds 16 chars.
                if(lineWidth <= secondaryExtent - (showScrollBar ? 2 : 0) - font.charWidth(textBuffer[f]))
                {
                    continue;
                }
                wrapped = 1;
                break;
            }
            break;
        }
        // Word wrap: a line cut by width ends after its last space. A space at ring index 0 is not
        // recorded, so such a line is cut by char instead.
        if(!charWrap && sp != 0 && wrapped != 0)
        {
            lineStarts[linesPerPage] = (sp + 1) % bufferSize;
        }
        else
        {
            lineStarts[linesPerPage] = f;
        }
        for(int i = linesPerPage + 1; i < lineSlots; ++i)
        {
            lineStarts[i] = lineStarts[linesPerPage];
        }
        // Reaching the end of the file is only logged; both paths return 0.
        if(lineStarts[linesPerPage] != blockOffsets[blockOffsets.length - 1] || blockPositions[blockPositions.length - 1] < fileLength)
        {
            return 0;
        }
        System.out.println("getNextLine,isFileEnd");
        return 0;
    }

    private int nextPage()
    {
        if(fileType <= 0)
        {
            return 0;
        }
        // The new page starts at the previous page end, read from slot 14. After a reset every
        // slot holds the same value, so the page begins where the reset put the first line.
        int i = lineStarts[0] = lineStarts[14];
        // Lays out linesPerPage lines one after another, each slot receiving the start of the next
        // line. The end-of-text, width and word-wrap rules are the same as in nextLine.
        for(int idx = 1; idx < linesPerPage + 1; ++idx)
        {
            int lineWidth = 0;
            int sp = 0;
            int wrapped = 0;
            while(lineWidth < secondaryExtent)
            {
                if(blockOffsets[blockOffsets.length - 1] > blockOffsets[0] && i >= blockOffsets[blockOffsets.length - 1] && i > blockOffsets[0] || blockOffsets[blockOffsets.length - 1] < blockOffsets[0] && i >= blockOffsets[blockOffsets.length - 1] && i < blockOffsets[0])
                {
                    if(readNextChunk() > 0)
                    {
                        continue;
                    }
                    break;
                }
                if(!(blockOffsets[blockOffsets.length - 1] > blockOffsets[0] && i <= blockOffsets[blockOffsets.length - 1] && i >= blockOffsets[0] || blockOffsets[blockOffsets.length - 1] < blockOffsets[0] && (i >= blockOffsets[blockOffsets.length - 1] && i >= blockOffsets[0] || i <= blockOffsets[blockOffsets.length - 1] && i <= blockOffsets[0])))
                {
                    break;
                }
                char ch = textBuffer[i];
                if(ch == ' ')
                {
                    sp = i;
                }
                i = (i + 1) % bufferSize;
                if(ch != '\n')
                {
                    lineWidth += font.charWidth(ch);
                    if(lineWidth <= secondaryExtent - (showScrollBar ? 2 : 0) - font.charWidth(textBuffer[i]))
                    {
                        continue;
                    }
                    wrapped = 1;
                    break;
                }
                break;
            }
            if(!charWrap && sp != 0 && wrapped != 0)
            {
                lineStarts[idx] = (sp + 1) % bufferSize;
                // The scan resumes just after the space, so the next line starts where this one
                // was cut.
                i = (sp + 1) % bufferSize;
            }
            else
            {
                lineStarts[idx] = i;
            }
        }
        for(int idx = linesPerPage + 1; idx < lineSlots; ++idx)
        {
            lineStarts[idx] = lineStarts[linesPerPage];
        }
        if(lineStarts[linesPerPage + 1] != blockOffsets[blockOffsets.length - 1] || blockPositions[blockPositions.length - 1] < fileLength)
        {
            return 0;
        }
        System.out.println("getNextPage,isFileEnd");
        return 0;
    }

    private int prevPage()
    {
        if(fileType <= 0)
        {
            return 0;
        }
        // Pages back: the current first line becomes the new page end, and the lines are built
        // from the bottom up by walking backward through the ring.
        int idx = lineStarts[0];
        int charPos = idx;
        lineStarts[linesPerPage] = idx;
        for(int line = linesPerPage - 1; line >= 0; --line)
        {
            int lineWidth = 0;
            int sp = 0;
            int wrapped = 0;
            while(lineWidth < secondaryExtent)
            {
                // At or before the oldest ring offset, a block before the window is read; when
                // none is left, the line stops at the file head.
                if(blockOffsets[blockOffsets.length - 1] > blockOffsets[0] && charPos < blockOffsets[blockOffsets.length - 1] && charPos <= blockOffsets[0] || blockOffsets[blockOffsets.length - 1] < blockOffsets[0] && charPos > blockOffsets[blockOffsets.length - 1] && charPos <= blockOffsets[0])
                {
                    if(readPrevChunk() > 0)
                    {
                        continue;
                    }
                    break;
                }
                if(!(blockOffsets[blockOffsets.length - 1] > blockOffsets[0] && charPos <= blockOffsets[blockOffsets.length - 1] && charPos > blockOffsets[0] || blockOffsets[blockOffsets.length - 1] < blockOffsets[0] && (charPos >= blockOffsets[blockOffsets.length - 1] && charPos > blockOffsets[0] || charPos <= blockOffsets[blockOffsets.length - 1] && charPos < blockOffsets[0])))
                {
                    break;
                }
                // Steps back one char before looking at it.
                charPos = (bufferSize + charPos - 1) % bufferSize;
                char ch = textBuffer[charPos];
                if(ch == ' ')
                {
                    sp = charPos;
                }
                // A line feed other than the one right before this line's end belongs to the line
                // above, so this line starts just after it.
                if(ch == '\n' && (charPos + 1) % bufferSize != lineStarts[line + 1])
                {
                    charPos = (charPos + 1) % bufferSize;
                    break;
                }
                lineWidth += font.charWidth(ch);
                // Uses the width of the char before as lookahead, mirroring the forward check.
                if(lineWidth <= secondaryExtent - (showScrollBar ? 2 : 0) - font.charWidth(textBuffer[(bufferSize + charPos - 1) % bufferSize]))
                {
                    continue;
                }
                wrapped = 1;
                break;
            }
            // When a line is cut by width, it begins at the last space met going back, so the
            // space stays at its head; the line above is then built back from there.
            if(!charWrap && sp != 0 && wrapped != 0)
            {
                lineStarts[line] = sp % bufferSize;
                charPos = sp % bufferSize;
            }
            else
            {
                lineStarts[line] = charPos;
            }
        }
        for(int line = linesPerPage + 1; line < lineSlots; ++line)
        {
            lineStarts[line] = lineStarts[linesPerPage];
        }
        // If the first line reached the very start of the text, the page is laid out again forward
        // from there, so the first page matches what paging forward from the start would give.
        if(lineStarts[0] != blockOffsets[0] || blockPositions[0] != textStart())
        {
            return 0;
        }
        System.out.println("getLastPage,isFileHead");
        for(int line = 0; line < lineSlots; ++line)
        {
            lineStarts[line] = blockOffsets[0];
        }
        nextPage();
        return 0;
    }

    private int prevLine()
    {
        if(fileType <= 0)
        {
            return 0;
        }
        // Moves every visible line down one slot, dropping the last, and builds one new first line
        // backward from the old first line, using the same rules as prevPage.
        for(int idx = linesPerPage - 1; idx >= 0; --idx)
        {
            lineStarts[idx + 1] = lineStarts[idx];
        }
        int charPos = lineStarts[0];
        int lineWidth = 0;
        int sp = 0;
        int wrapped = 0;
        while(lineWidth < secondaryExtent)
        {
            if(blockOffsets[blockOffsets.length - 1] > blockOffsets[0] && charPos < blockOffsets[blockOffsets.length - 1] && charPos <= blockOffsets[0] || blockOffsets[blockOffsets.length - 1] < blockOffsets[0] && charPos > blockOffsets[blockOffsets.length - 1] && charPos <= blockOffsets[0])
            {
                if(readPrevChunk() > 0)
                {
                    continue;
                }
                System.out.println("break,getLastBlock");
                break;
            }
            if(!(blockOffsets[blockOffsets.length - 1] > blockOffsets[0] && charPos <= blockOffsets[blockOffsets.length - 1] && charPos > blockOffsets[0] || blockOffsets[blockOffsets.length - 1] < blockOffsets[0] && (charPos >= blockOffsets[blockOffsets.length - 1] && charPos > blockOffsets[0] || charPos <= blockOffsets[blockOffsets.length - 1] && charPos < blockOffsets[0])))
            {
                System.out.println("break,else");
                break;
            }
            charPos = (bufferSize + charPos - 1) % bufferSize;
            char ch = textBuffer[charPos];
            if(ch == ' ')
            {
                sp = charPos;
            }
            if(ch == '\n' && (charPos + 1) % bufferSize != lineStarts[1])
            {
                charPos = (charPos + 1) % bufferSize;
                break;
            }
            lineWidth += font.charWidth(ch);
            if(lineWidth <= secondaryExtent - (showScrollBar ? 2 : 0) - font.charWidth(textBuffer[(bufferSize + charPos - 1) % bufferSize]))
            {
                continue;
            }
            wrapped = 1;
            break;
        }
        if(!charWrap && sp != 0 && wrapped != 0)
        {
            lineStarts[0] = sp % bufferSize;
        }
        else
        {
            lineStarts[0] = charPos;
        }
        for(int idx = linesPerPage + 1; idx < lineSlots; ++idx)
        {
            lineStarts[idx] = lineStarts[linesPerPage];
        }
        // At the head of the text, the page is laid out forward again, as in prevPage.
        if(lineStarts[0] != blockOffsets[0] || blockPositions[0] != textStart())
        {
            return 0;
        }
        System.out.println("getLastLine,isFileHead");
        for(int idx = 0; idx < lineSlots; ++idx)
        {
            lineStarts[idx] = blockOffsets[0];
        }
        nextPage();
        return 0;
    }

    private void nudgeForward()
    {
        if(fileType != 1 && fileType != 2)
        {
            System.out.println("fileType===" + fileType);
            return;
        }
        if(fileLength <= 0)
        {
            return;
        }
        // Moves the window start on by one code unit: one byte for GB2312 and two for UTF-16LE.
        // For GB2312 this changes how bytes pair into double-byte chars. Nothing happens if the
        // step would reach the file end.
        int jumpPos = blockPositions[0] + fileType;
        if(jumpPos >= fileLength)
        {
            return;
        }
        // The ring start and the first line's ring index are kept, so the first line stays the
        // same number of chars into the reloaded window; nextPage starts from slot 14, which now
        // equals it.
        for(int i = 0; i < lineSlots; ++i)
        {
            lineStarts[i] = lineStarts[0];
        }
        for(int i = 0; i < blockPositions.length; ++i)
        {
            blockPositions[i] = jumpPos;
            blockOffsets[i] = blockOffsets[0];
        }
        for(int i = 0; i < blockPositions.length - 1; ++i)
        {
            readNextChunk();
        }
        nextPage();
        System.gc();
    }

    public void gotoPage(int page)
    {
        int f = 0;
        // Page numbers here are 256-byte units counted from 0, while drawPage shows readPos / 256
        // + 1, so gotoPage(3) starts at byte 768, which is shown as page 4. -2, or a page past the
        // end, jumps to the last 256 bytes: with fileLength 10000, page 50 gives 9744.
        if(page != -2 && page * 256 < fileLength)
        {
            if(page <= 0)
            {
                f = 0;
            }
            else
            {
                f = page * 256;
            }
        }
        else
        {
            f = fileLength > 256 ? fileLength - 256 : 0;
        }
        // The position is never set before the text start, so UTF-16 reads skip the BOM.
        if(f < textStart())
        {
            f = textStart();
        }
        for(int i = 0; i < blockPositions.length; ++i)
        {
            blockPositions[i] = f;
            blockOffsets[i] = 0;
        }
        if(fileLength > 0)
        {
            for(int i = 0; i < blockPositions.length - 1; ++i)
            {
                readNextChunk();
            }
        }
        // The refilled ring starts at 0, so line starts of 0 begin the page at the chosen
        // position.
        for(int i = 0; i < lineSlots; ++i)
        {
            lineStarts[i] = 0;
        }
        if(fileLength > 0)
        {
            nextPage();
        }
        System.gc();
        System.out.println("page "+page);
    }

    private void toggleIllumination()
    {
        // Switches the player screen's backlight and starts a three-step overlay countdown whose
        // sign picks the ON or OFF text.
        if (ElsaRex.instance.playerScreen.isLightOn())
        {
            ElsaRex.instance.playerScreen.setLight(false);
            lightTimer = -3;
        }
        else
        {
            ElsaRex.instance.playerScreen.setLight(true);
            lightTimer = 3;
        }
    }

    private void drawProgressBar(Graphics g) {
        // Draws on the screen itself, not the buffer, along the edge that follows the page's
        // orientation. With orientation 0, progress 2000 of 5000 and height 160, it draws the
        // right edge from y 0 to 64. paint calls this only when autoPageMillis is nonzero, so the
        // division has a nonzero divisor.
        g.setColor(0xff0000);
        switch(scrollDirection)
        {
            case 1:
                g.drawLine(width - width * progress / autoPageMillis, height - 1, width, height - 1);
                break;
            case 2:
                g.drawLine(width - 1, height - height * progress / autoPageMillis, width - 1, height);
                break;
            case 3:
                g.drawLine(0, height - 1, width * progress / autoPageMillis, height - 1);
                break;
            case 0:
            default:
                g.drawLine(width - 1, 0, width - 1, height * progress / autoPageMillis);
                break;
        };
    }

    private void showFileSelector() {
        // Built once and reused, with the canvas passed as the screen to return to.
        if (fileSelector == null) {
            fileSelector = new FileSelector(this, ElsaRex.instance, this, false);
        }
        Display.getDisplay(ElsaRex.instance).setCurrent(fileSelector);
    }

    protected void hideNotify() {
        // Hiding pauses auto paging and the idle count, and clears the idle time so that counting
        // starts from zero when the canvas is shown again.
        hidden = true;
        elapsedMillis = 0;
        System.out.println("Ebook hideNotify");
    }

    protected void showNotify() {
        hidden = false;
        System.out.println("Ebook showNotify");
    }
}
