/*
 * Runs an isometric tile puzzle game on a full 176 by 208 canvas. A thread in run repaints about
 * every 150 ms, and paint both advances and draws whichever screen is on top of a small screen
 * stack: splash logos, title, menus, play, map view, switch cutscene, dialogs and game over. A
 * room is a rectangle of a larger world map. loadStage reads a room's tiles and tile images and
 * loadSprites its sprites, with slot 0 always the player; updatePlayerMove and updateObjects then
 * step animations from sequenceTable, move sprites cell by cell and resolve contacts, switches and
 * stacks of pushables. Drawing runs back to front: renderFrame lays all tiles, then sprites sorted
 * by cell, redrawing taller tiles in front of each sprite so they cover it. Key events only store
 * a command code that paint consumes once per frame, and the record store saves and restores the
 * flags array together with the visited-room and marker arrays.
 */
package velveria;

import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Holds all game state in parallel arrays indexed by sprite slot, tile id or room index, so the
 * methods below communicate mostly through shared fields rather than return values.
 */
public final class DetonatorCanvas extends FullCanvas implements Runnable {
  /**
   * Gameplay is drawn into a 128-pixel-high band that renderFrame shifts 40 pixels down, leaving
   * 40-pixel strips above and below for the status bar and the soft-key icons.
   */
  private static final int SCREEN_W = 176;
  private static final int SCREEN_H = 208;
  /**
   * Corners of a rectangle covering the whole canvas, filled by dimScreen with translucent
   * black to dim the play view under menus and the game-over text.
   */
  private final int[] screenPolyX;
  private final int[] screenPolyY;
  /**
   * Only the length of this array is read: it sizes iconImages, so it decides how many /iN.png
   * icons loadAssets loads.
   */
  private final String[] softKeyLabels;
  private final String[] gameMenuItems;
  private final String[] soundOptions;
  private final String[] messages;
  /**
   * Exit cells in world coordinates, appended by collectMarkers on the first visit to
   * each room and outlined yellow on the map view; the arrays hold four cells per room.
   */
  private byte markerCount;
  private byte[] markerCol, markerRow;
  /**
   * World size in cells, grown in loadAssets to the furthest right and bottom edge of any room
   * rectangle.
   */
  private short mapHeight;
  private short mapWidth;
  /**
   * Map view scale: updateTileSize makes each cell 4*zoom by 2*zoom pixels, and zoom cycles 1, 2,
   * 3 on screen 9.
   */
  private byte zoom;
  private byte tileHeight;
  private byte tileWidth;
  /**
   * originX and originY are where world cell (0,0) lands in the map view, set by centerOnTile so
   * that cell (cursorX, cursorY) sits at (104, 84).
   */
  private int originX, originY;
  private int cursorX, cursorY;
  /**
   * Each icon triplet is {index into iconImages, side, command}. drawSoftKey puts the icon at the
   * bottom right when side is 0 and at the bottom left otherwise, and paint compares element 2
   * with pendingCommand, so menuSoftKey, okSoftKey and zoomSoftKey all mean command 5 and
   * backSoftKey means command 6.
   */
  private final byte[] menuSoftKey;
  private final byte[] okSoftKey;
  private final byte[] backSoftKey;
  private final byte[] zoomSoftKey;
  /**
   * Passed as the timer argument of showDialog, so short notices stay up for 8 frames, about 1.2 s
   * at the 150 ms frame pace.
   */
  private byte noticeFrames;
  /**
   * Animation table indexed [sprite kind][animation id]. Each entry lists sprite frame numbers,
   * one per game frame; a negative value draws frame -v mirrored, and -128 draws nothing for that
   * step.
   */
  private final byte[][][] sequenceTable;
  /**
   * Three (dx, dy) pairs at which drawObject stamps extra copies of kinds 2, 6 and 10.
   */
  private final byte[] copyOffsets;
  private final String[] mainMenuTexts;
  /**
   * Set by the cutscene on screen 10 once the camera is back on the player; the next settled frame
   * pops the screen.
   */
  private boolean sequenceDone;
  /**
   * While true, paint draws only the loading bar; setProgressAndRepaint sets it for a single
   * synchronous repaint.
   */
  private boolean showingProgress;
  /**
   * Lets the splash and overlay screens draw their background once instead of every frame.
   */
  private boolean needsRedraw;
  private boolean running;
  /**
   * Set on key release. paint clears pressedKey at the end of the next frame, so a held key keeps
   * moving the player while a short tap still counts for one frame.
   */
  private boolean keyReleasePending;
  /**
   * Set when damage is taken. While it is set, adjustHealth ignores further damage; drawObject
   * clears it on the first blink frame that skips drawing the player.
   */
  private boolean damageFlash;
  /**
   * True once record 1 of the store could be read or written. It greys out main menu entry 1 and
   * decides between addRecord and setRecord in saveGame.
   */
  private boolean hasSave;
  private boolean soundOn;
  private boolean dialogAnimating;
  private Image bloodImage;
  private Image cloudImage;
  private Image cloudImageAlt;
  /**
   * Number of used entries in blockIds (kinds 3 and 4) and spriteSwitchIds (kind 14), reset per
   * room by loadSprites.
   */
  byte blockCount;
  byte switchCount;
  /**
   * Index of the room currently loaded. It selects the room rectangle in roomX/roomY and is
   * saved and restored as the room to reload.
   */
  private byte curRoom;
  /**
   * For each of the 16 tile image slots, the tile type whose pixels were decoded into it.
   */
  private short[] slotTileIds;
  private byte spriteTotal;
  /**
   * Tile ids of the current room in row-major order, allocated at the size of the largest room so
   * that every room fits; 0 is an empty cell.
   */
  private byte[] mapTiles;
  private int mapRows;
  private short tileCount;
  private int mapCols;
  private DirectGraphics directGraphics;
  private Image decorImage;
  /**
   * Queue of sprites that a switch will toggle one by one on cutscene screen 10; activateSwitch
   * fills it and screen 10 consumes it from the end.
   */
  private byte switchQueueCount;
  private byte[] switchQueue;
  private final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  /**
   * Frames left in the switch cutscene, five per queued sprite.
   */
  private byte countdown;
  private Graphics graphics;
  /**
   * Screens below the current one. pushScreen and popScreen keep screenStackSize as the count,
   * with room for 16 levels.
   */
  private byte[] screenStack;
  private Image[] frameImages;
  /**
   * Persistent state that saveGame writes out whole. Each sprite reads and writes the entry at its
   * type id, and entries 1 to 4 hold the items drawn in the status bar, where 2 means shown.
   */
  private short[] flags;
  private byte screenId;
  /**
   * Incremented once per run loop; the splash timing, title animation and blink effects all count
   * from it.
   */
  private int frameCounter;
  private int score;
  private int health;
  /**
   * Command code of the key currently held, 0 when none; it is kept until release so movement
   * continues.
   */
  private int pressedKey;
  /**
   * tileTypeMap maps a tile id to the tile type that owns its pixel data, and tileSlot maps that
   * type to one of 16 decoded image slots, or -1.
   */
  private short[] tileTypeMap;
  /**
   * Decoded ARGB4444 tile images, drawn 48 pixels wide with a scan length of 48, so each slot
   * holds up to 107 rows.
   */
  private short[][] tileImages;
  /**
   * tilePalette colours tiles and spritePalette colours sprites; each holds 16 sub-palettes of 16
   * colours, chosen by palette index times 16.
   */
  private short[] tilePalette;
  private byte tileTypeCount;
  private String dialogText;
  /**
   * Per sprite frame: the stored pixels are spriteWidth by spriteHeight, a trimmed part of a
   * spriteFullWidth by spriteFullHeight cell placed at spriteOffsetX, spriteOffsetY.
   */
  private byte[] spriteFullHeight;
  private byte[] spriteFullWidth;
  private byte[] spriteOffsetX;
  private byte[] spriteOffsetY;
  private short[][] spriteImages;
  private short[] spritePalette;
  private byte[] spriteHeight;
  private byte[] spriteWidth;
  private byte spriteFrameCount;
  /**
   * Command latched from lastKeyCode for one paint and cleared at its end, so menus react once per
   * press.
   */
  private int pendingCommand;
  private Random random;
  /**
   * Frames a dialog remains open. -1 keeps it open until command 5 or 7 sets the timer to 0, and 0
   * closes it.
   */
  private byte dialogTimer;
  private Image[] iconImages;
  /**
   * Room table from /i: size in cells and world position of each room. roomVisited[room]
   * becomes 1 on the first visit.
   */
  private byte[] roomRows;
  private byte[] roomCols;
  private short[] roomX;
  private short[] roomY;
  /**
   * Room and cell where a new game begins.
   */
  private byte startRoom, startCol, startRow;
  private Image hudImage;
  /**
   * Horizontal offsets of the three lightning frames drawn on the title and the main menu.
   */
  private byte[] thunderOffsets;
  private int progressValue;
  /**
   * Static hand-off from keyPressed to paint; a non-zero value means a press not yet consumed.
   */
  public static int lastKeyCode;
  private short[] tileSlot;
  private byte[] roomVisited;
  /**
   * Screen position of the current room's cell (0,0) in the play view. targetX/targetY is where it
   * should end up, and updateCamera slides the former toward the latter.
   */
  private int cameraX, cameraY;
  private Image groundImage;
  /**
   * Highlighted entry of whichever menu is open, shared by screens 5, 14 and 18.
   */
  private byte menuCursor;
  private byte cameraSpeed;
  /**
   * Dialog box geometry; dialogY moves toward dialogTargetY by dialogVelocity each frame.
   */
  private int dialogX, dialogY;
  private byte dialogVelocity;
  private int dialogTargetY;
  private int dialogHeight;
  private int dialogWidth;
  private int targetX, targetY;
  /**
   * Players 0 to 3 are MIDI and 4 to 6 are WAV, loaded once from /s0 to /s6.
   */
  private static Player[] audioPlayers;
  private byte roomCount;
  /**
   * Sprite slots of kinds 3 and 4, the pushable ones, listed per room.
   */
  private byte[] blockIds;
  private byte[] spriteSwitchIds;
  /**
   * Pixels a sprite is lifted when it stands on other pushables: 24 for each one below it.
   */
  private byte[] spriteStackOffset;
  /**
   * An inactive sprite is skipped by updates, collisions and level counts; visibility only affects
   * drawing and contact.
   */
  private boolean[] spriteActive;
  /**
   * Patrol bounds of each sprite in room cells. For kinds 2 and 6, spriteMinCol counts frames of
   * delay and spriteMinRow is its reload value, and spriteMaxRow saves the animation replaced by
   * state 8 in toggleObjectState.
   */
  private byte[] spriteMaxCol;
  private byte[] spriteMaxRow;
  /**
   * Draw order of sprite slots, re-sorted every frame by sortByDepth.
   */
  private byte[] drawOrder;
  private byte[] spriteBehavior;
  /**
   * Screen position of each sprite's cell in the play view, plus in-between offsets while it
   * walks.
   */
  private int[] spriteScreenX, spriteScreenY;
  private byte[] spriteMinCol, spriteMinRow;
  private boolean[] spriteVisible;
  /**
   * Flags index that a sprite copies its state from and that ties it to a switch; isTriggeredBy
   * compares it with the switch's type id.
   */
  private short[] spriteLinkFlag;
  /**
   * Frames a respawning sprite stays hidden before it reappears.
   */
  private byte[] spriteCooldown;
  /**
   * Draw height used instead of tile elevation for kind 5: 33 at level 0 and 63 otherwise.
   */
  private byte[] spriteElevation;
  /**
   * Flags index holding each sprite's persistent state.
   */
  private short[] spriteTypeIds;
  private byte[] spriteAnimFrame;
  private byte[] spriteFacing;
  /**
   * Current animation of each sprite, a row of sequenceTable, with spriteAnimFrame as the position
   * in it.
   */
  private byte[][] spriteAnimSeq;
  private byte[] spriteCol, spriteRow;
  /**
   * Stacking level of each sprite: tile level, plus one for movable kinds, plus the pushables
   * beneath it. It is used for contacts, pushing, passability and occlusion.
   */
  private byte[] spriteDepth;
  private byte[] spriteKinds;
  private byte screenStackSize;
  private Image titleSubImage;
  /**
   * Diagnostics: time spent in repaint, in updatePlayerMove and in drawing the tiles.
   */
  long paintTimeMs, updateTimeMs, drawTimeMs;
  private Image[] thunderImages;
  /**
   * Per tile id: tileWalkable 1 allows entry, tileElevation is how far the image rises above the
   * cell, tileLevel is the height level and tileDrawHeight the image rows. Index 0 is the empty
   * tile.
   */
  private byte[] tileWalkable;
  private short[] tileElevation;
  /**
   * Scratch tile id written by drawTile and by updatePlayerMove; tryLeaveRoom reads the
   * value updatePlayerMove set just before the call.
   */
  private byte curTile;
  private byte[] tileLevel;
  private byte[] tileDrawHeight;
  /**
   * Scratch screen position of the tile being drawn.
   */
  private int tileDrawX, tileDrawY;
  /**
   * Threshold for occlusion: only tiles with a higher tileLevel are redrawn over a sprite.
   */
  private byte occluderDepth;
  private Image titleImage;
  private Image[] titleLightImages;
  /**
   * Random position of the current lightning bolt on the title screens, rerolled every 32 frames.
   */
  private int thunderX, thunderY;
  /**
   * Scratch corners filled by computeTileCorners and read by outlinePolygon and the map overlay.
   */
  private int[] polyX;
  private int[] polyY;

  /**
   * Builds the fixed tables, reads whether a save exists and preloads audio; the heavy assets wait
   * for loadAssets.
   */
  public DetonatorCanvas() {
    // Labels for main menu entries 0 to 5, matched by index to the cases on screen 5.
    mainMenuTexts = new String[] { "\u65b0\u7684\u6e38\u620f", "\u8bfb\u53d6\u8fdb\u5ea6",
        "\u6e38\u620f\u8bbe\u7f6e", "\u6e38\u620f\u5e2e\u52a9", "\u6e38\u620f\u5173\u4e8e",
        "\u9000\u51fa\u6e38\u620f" };
    // Labels for the in-game menu on screen 14, in the order of its cases.
    gameMenuItems = new String[] { "\u67e5\u770b\u5730\u56fe", "\u4fdd\u5b58\u8fdb\u5ea6",
        "\u6e38\u620f\u8bbe\u7f6e", "\u6e38\u620f\u5e2e\u52a9", "\u6e38\u620f\u5173\u4e8e",
        "\u9000\u51fa\u6e38\u620f" };
    // Labels of the sound screen: index 0 turns sound on and index 1 turns it off.
    soundOptions = new String[] { "\u6e38\u620f\u97f3\u6548\uff1a \u5f00",
        "\u6e38\u620f\u97f3\u6548\uff1a \u5173" };
    softKeyLabels = new String[] { "\u786e\u5b9a", "\u53d6\u6d88", "\u8fd4\u56de", "\u83dc\u5355",
        "\u7f29\u653e" };
    okSoftKey = new byte[] { 0, 1, 5 };
    backSoftKey = new byte[] { 2, 0, 6 };
    menuSoftKey = new byte[] { 3, 1, 5 };
    zoomSoftKey = new byte[] { 4, 1, 5 };
    screenStack = new byte[16];
    screenPolyX = new int[] { 0, 0, SCREEN_W, SCREEN_W };
    screenPolyY = new int[] { 0, SCREEN_H, SCREEN_H, 0 };
    noticeFrames = 8;
    // Texts shown by showDialog, by index: 0 after saving; 1 when a kind 17 to 19 sprite is used
    // while its linked flag is 0; 2 and 3 from menu entries 3 and 4; 4 in the ending; 5 after the
    // kind-26 pickup; 6 at the start of a new game. Inside the texts, '^', '$' and '~' switch
    // colour and '\n' breaks a line, as drawWrappedText handles them.
    messages = new String[] {
        "\u6e38\u620f\u5df2\u4fdd\u5b58",
        "\u9700\u8981\u94a5\u5319\u2026\u2026",
        "^\u6e38\u620f\u5e2e\u52a9\uff1a\n"
            + "~\u52a8\u4f5c\u89e3\u8c1c\u6e38\u620f\u3002\u907f\u5f00\u50f5\u5c38\u3001\u7532\u866b\u7684\u653b\u51fb\u548c\u5404\u7c7b\u673a\u5173\u7684\u5a01\u80c1\uff0c\u5229\u7528\u7bb1\u5b50\u548c\u51b0\u5757\u89e3\u5f00\u8c1c\u9898\u627e\u5230\u9ec4\u91d1\u9762\u5177\u3002"
            + "\n"
            + "^1\u952e\u548c\u5bfc\u822a\u4e0a\u952e\uff1a\n"
            + "~\u5411\u5de6\u4e0a\u79fb\u52a8"
            + "\n"
            + "^3\u952e\u548c\u5bfc\u822a\u53f3\u952e\uff1a\n"
            + "~\u5411\u53f3\u4e0a\u79fb\u52a8"
            + "\n"
            + "^7\u952e\u548c\u5bfc\u822a\u5de6\u952e\uff1a\n"
            + "~\u5411\u5de6\u4e0b\u79fb\u52a8"
            + "\n"
            + "^9\u952e\u548c\u5bfc\u822a\u4e0b\u952e\uff1a\n"
            + "~\u5411\u53f3\u4e0b\u79fb\u52a8"
            + "\n"
            + "^5\u53f7\u952e\uff1a\n"
            + "~\u6273\u52a8\u5f00\u5173\uff0c\u63a8\u52a8\u7bb1\u5b50\u3002"
            + "\n"
            + "^#\u53f7\u952e\uff1a\n"
            + "~\u67e5\u770b\u5927\u5730\u56fe"
            + "\n"
            + "^*\u53f7\u952e\uff1a\n"
            + "~\u4fdd\u5b58\u6e38\u620f",
        "^\u5173\u4e8e\u6e38\u620f\uff1a\n"
            + "~\u793a\u4f8b\u516c\u53f8 \u4ee3\u7406\u53d1\u884c"
            + "\n"
            + "^\u53d1\u884c\u5546\u7f51\u7ad9\uff1a\n"
            + "~http://publisher.example"
            + "\n"
            + "^\u5ba2\u670d\u7535\u8bdd\uff1a\n"
            + "~(000)55501234"
            + "\n"
            + "^\u5ba2\u670d\u4fe1\u7bb1\uff1a\n"
            + "~service@publisher.example"
            + "\n"
            + "^\u7248\u6743\u8bf4\u660e\uff1a@2005\n"
            + "~\u6837\u672c\u5de5\u4f5c\u5ba4 \u7248\u6743\u6240\u6709"
            + "\n"
            + "^\u6e38\u620f\u7f51\u7ad9\uff1a\n"
            + "~www.studio.example",
        "\u5f85\u7eed\u2026\u2026",
        "\u2026\u2026\u2026\u2026\n\u9ea6\u514b\u4f3c\u4e4e\u5929\u751f\u5c31\u5177\u5907\u5982\u6b64\u7684\u52c7\u6c14\u548c\u667a\u6167\uff0c\u4ed6\u5f97\u5230\u9762\u5177\u89e3\u5f00\u5c01\u5370\u3002\u98de\u789f\u4e2d\u51fa\u73b0\u4e86\u4e00\u4e2a\u7f8e\u4e3d\u592b\u4eba\u7684\u5149\u5f71\uff0c\u5979\u544a\u8bc9\u9ea6\u514b\u81ea\u5df1\u6765\u81ea\u6cf0\u7279\u661f\uff0c\u662f\u9ea6\u514b\u7684\u751f\u6bcd\u3002\u6cf0\u7279\u661f\u56e0\u906d\u5916\u592a\u7a7a\u9ed1\u6697\u5e1d\u56fd\u7684\u653b\u51fb\u800c\u6bc1\u706d\uff0c\u53ea\u6709\u7cbe\u7075\u9003\u4e86\u51fa\u6765\uff0c\u800c\u81ea\u5df1\u5e26\u7740\u8eab\u5b55\u6765\u5230\u5730\u7403\u4e0a\uff0c\u5e2e\u52a9\u4eba\u7c7b\u5efa\u9020\u4e86\u4e3a\u91d1\u5b57\u5854\uff0c\u5c06\u5b87\u5b99\u7684\u539f\u529b\u85cf\u4e8e\u5176\u4e2d\uff0c\u800c\u9ea6\u514b\u5f97\u5230\u7684\u9ec4\u91d1\u9762\u5177\u5c31\u662f\u539f\u529b\u4e4b\u4e00\u3002\u5e1d\u56fd\u4e3a\u4e86\u593a\u53d6\u66f4\u591a\u80fd\u91cf\u7aa5\u89c6\u5730\u7403\u5df2\u4e45\uff0c\u8fd9\u91cc\u7684\u5b81\u9759\u4e5f\u5c06\u7834\u574f\uff0c\u53ea\u6709\u5b87\u5b99\u7684\u539f\u529b\u624d\u80fd\u62ef\u6551\u94f6\u6cb3\u7cfb\uff01\n\u6bcd\u4eb2\u548c\u98de\u789f\u4e00\u540c\u6d88\u5931\u5728\u4e86\u7a7a\u6c14\u91cc\uff0c\u4e00\u5207\u4eff\u4f5b\u5728\u68a6\u4e2d\uff0c\u9192\u6765\u7684\u9ea6\u514b\u5374\u60ca\u5947\u5730\u53d1\u73b0\u81ea\u5df1\u679c\u7136\u5177\u6709\u4e86\u8d85\u4eba\u7684\u529b\u91cf\u3002\u8981\u77e5\u540e\u7eed\u7cbe\u5f69\u6545\u4e8b\uff0c\u656c\u8bf7\u671f\u5f85\u300a\u6700\u7ec8\u5e7b\u60f3\u5916\u4f20II\u300b\u3002",
        "2015\u5e74\u2026\u2026\n\u5c45\u7136\u771f\u7684\u6709\u8fd9\u6837\u7684\u79bb\u5947\u4e8b\u60c5\uff0c\u5728\u9ea6\u514b\u4e8c\u5341\u5c81\u751f\u65e5\u7684\u90a3\u5929\uff0c\u4ed6\u88ab\u98de\u789f\u52ab\u6301\u4e86\uff01\u66f4\u79bb\u5947\u7684\u662f\u98de\u789f\u4e0a\u6ca1\u6709\u4efb\u4f55\u751f\u7269\uff0c\u4f3c\u4e4e\u4e00\u5207\u90fd\u662f\u5b89\u6392\u597d\u7684\u3002\u8bed\u97f3\u7cfb\u7edf\u544a\u8bc9\u9ea6\u514b\uff0c\u5982\u679c\u60f3\u56de\u5230\u73b0\u5b9e\u4e2d\uff0c\u5c31\u5fc5\u987b\u5e2e\u52a9\u4ed6\u4eec\u89e3\u5f00\u4e00\u4e2a\u53e4\u8001\u5c01\u5370\uff0c\u9ea6\u514b\u65e0\u5948\u53ea\u80fd\u7b54\u5e94\u3002\u98de\u789f\u628a\u9ea6\u514b\u5e26\u5230\u57c3\u53ca\u7684\u5e1d\u738b\u8c37\uff0c\u539f\u6765\u4ed6\u9700\u8981\u524d\u5f80\u5973\u738b\u54c8\u7279\u8c22\u666e\u82cf\u7279\u7684\u795e\u79d8\u5893\u5ba4\uff0c\u53ea\u8981\u80fd\u591f\u5f97\u5230\u6728\u4e43\u4f0a\u4e0a\u7684\u9ec4\u91d1\u9762\u5177\uff0c\u5c31\u80fd\u89e3\u5f00\u5c01\u5370\u3002\u800c\u7b49\u5f85\u9ea6\u514b\u5c06\u662f\u50f5\u5c38\u3001\u673a\u5173\u548c\u79cd\u79cd\u9884\u6599\u4e0d\u5230\u7684\u56f0\u96be\u3002" };
    random = new Random();
    copyOffsets = new byte[] { 12, 6, -12, 9, 0, 12 };
    // Rows are indexed by sprite kind 0 to 26. In the player's row, ids 0 to 3 walk, 4 to 7 stand,
    // 8 to 11 push, 12 to 15 fall and 16 dies, as updatePlayerMove and tryFallIntoTrap use
    // them.
    sequenceTable = new byte[][][] {
        {
            { 1, 2, 1, 3 },
            { -1, -2, -1, -3 },
            { -4, -5, -4, -6 },
            { 4, 5, 4, 6 },
            { 1, 1 },
            { -1, -1 },
            { -4, -4 },
            { 4, 4 },
            { 15, 16, 15, 16 },
            { -15, -16, -15, -16 },
            { -13, -14, -13, -14 },
            { 13, 14, 13, 14 },
            { -61, -62, -61, -62, -63, -64, -65, 71, 72, 73 },
            { -66, -67, -66, -67, -68, -69, -70, 71, 72, 73 },
            { 66, 67, 66, 67, 68, 69, 70, 71, 72, 73 },
            { 61, 62, 61, 62, 63, 64, 65, 71, 72, 73 },
            { 74, 75, 76, 77, 78, -128 } },
        {
            { 46, 47, 46, 48 },
            { -46, -47, -46, -48 },
            { -49, -50, -49, -51 },
            { 49, 50, 49, 51 },
            { 46 },
            { -46 },
            { -49 },
            { 49 },
            {},
            {},
            {},
            {},
            { 60 } },
        {
            { -128, 8, 9, 9, 8, -128 },
            { -128, -128, -128, -128, 8, 9, 9, 8, -128, -128, -128, -128 },
            { -128, -128, -128, 8, 9, 9, 8, -128, -128, -128 },
            { -128, -128, 8, 9, 9, 8, -128, -128 },
            { 9 },
            { 9 },
            { 9 },
            { 9 },
            { -128 } },
        {
            { 35, 35, 35, 35 },
            { 35, 35, 35, 35 },
            { 35, 35, 35, 35 },
            { 35, 35, 35, 35 },
            { 35 },
            { 35 },
            { 35 },
            { 35 },
            {},
            {},
            {},
            {},
            { 60, 60 } },
        {
            { 7, 7, 7, 7 },
            { 7, 7, 7, 7 },
            { 7, 7, 7, 7 },
            { 7, 7, 7, 7 },
            { 7 },
            { 7 },
            { 7 },
            { 7 },
            {},
            {},
            {},
            {},
            { 60, 60 } },
        { { 26 }, { -26 }, { -26 }, { 26 }, { 26 }, { -26 }, { -26 }, { 26 }, { -128 }, { -128 } },
        {
            { -128, 10, 11, 12, 25, -128 },
            { -128, -128, -128, -128, 10, 11, 12, 25, -128, -128, -128, -128 },
            { -128, -128, -128, 10, 11, 12, 25, -128, -128, -128 },
            { -128, -128, 10, 11, 12, 25, -128, -128 },
            { 12 },
            { 12 },
            { 12 },
            { 12 },
            { -128 } },
        { {}, {}, {}, {}, { 17 }, { 18 }, { -18 }, { -17 } },
        { {}, {}, {}, {}, { -19 }, { -20 }, { 20 }, { 19 } },
        { {}, {}, {}, {}, { 21 }, { 22 } },
        {
            { -128, 8, 9, 8, -128 },
            { -128, 8, 9, 8, -128 },
            { -128, 8, 9, 8, -128 },
            { -128, 8, 9, 8, -128 } },
        { { -23, -24, -23, -24 }, { 23, 24, 23, 24 }, { 23, 24, 23, 24 }, { -23, -24, -23, -24 } },
        { { 11 } }, { { 23 } }, { { 27 }, { 28 } }, { { -29, -30, -31 }, { 29, 30, 31 }, { -128 }, { -128 } },
        { { 32, 33, 34 }, { 32, 33, 34 }, { -128 }, { -128 } }, { { 36 }, { 39 }, { -36 }, { -39 } },
        { { 37 }, { 40 }, { -37 }, { -40 } }, { { 38 }, { 41 }, { -38 }, { -41 } }, { { 43 }, { -43 } },
        { { 44 }, { -44 } }, { { 45 }, { -45 } }, { { 42 } },
        {
            { 52, 53, 52, 54 },
            { -52, -53, -52, -54 },
            { -55, -56, -55, -57 },
            { 55, 56, 55, 57 },
            { 52 },
            { -52 },
            { -55 },
            { 55 },
            {},
            {},
            {},
            {},
            { 60, 60 } },
        {
            { 1, 2, 1, 3 },
            { -1, -2, -1, -3 },
            { -4, -5, -4, -6 },
            { 4, 5, 4, 6 },
            { 1, 1 },
            { -1, -1 },
            { -4, -4 },
            { 4, 4 },
            {},
            {},
            {},
            {},
            { 60, 60 } }, { { 58 } } };
    thunderOffsets = new byte[] { 0, 15, 27 };
    zoom = 1;
    polyX = new int[4];
    polyY = new int[4];
    running = true;
    soundOn = true;
    // hasSave is true exactly when the saved record could be read; the sound setting is restored
    // at the same time.
    hasSave = loadSoundSetting();
    // Starts on the first splash logo, and needsRedraw makes paint draw it once.
    screenId = 1;
    needsRedraw = true;
    loadMusic();
    // Turns the backlight on at full level.
    DeviceControl.setLights(0, 100);
  }
  static final InputStream loadResource(String path) {
    // Any class can reach the application's resources. The paths used here are absolute names at
    // the root of the resource archive, and a missing resource gives null.
    return new StringBuffer().append('a').getClass().getResourceAsStream(path);
  }
  private void addScore(int points) {
    score += points;
  }
  /**
   * Clamps health to 0..16. Damage is ignored while damageFlash is set; otherwise it sets the flag
   * and plays track 4, so the player loses at most one point until the blink clears it. Healing is
   * never blocked; for example, 15 + 3 gives 16.
   */
  private void adjustHealth(int delta) {
    if(delta < 0) {
      if(damageFlash) {
        return;
      }
      damageFlash = true;
      playTrack(4);
    }
    health += delta;
    if(health <= 0) {
      health = 0;
    } else if(health >= 16) {
      health = 16;
    }
  }
  // Bubble sort of the draw order by map position, then by depth
  private void sortByDepth(byte[] arr, byte count) {
    byte swapped;
    // After each pass, only the range up to the last swap index can still be out of order, so rem
    // shrinks to that index. The sort stops when a pass swaps nowhere past index 0.
    for(byte rem = (byte)(count - 1); rem > 0; rem = swapped) {
      swapped = 0;
      for(byte ix = 0; ix < rem; ++ix) {
        // The key is the cell's row-major index: with mapCols 10, a sprite at row 2, column 3 has
        // key 23 and is drawn after one with key 19. On equal keys, the lower level is drawn
        // first.
        int val = spriteRow[arr[ix]] * mapCols + spriteCol[arr[ix]];
        int val2 = spriteRow[arr[ix + 1]] * mapCols + spriteCol[arr[ix + 1]];
        if(val > val2 || (val == val2 && spriteDepth[arr[ix]] > spriteDepth[arr[ix + 1]])) {
          byte temp = arr[ix];
          arr[ix] = arr[ix + 1];
          arr[ix + 1] = temp;
          swapped = ix;
        }
      }
    }
  }
  /**
   * Fills polyX/polyY with the screen corners of a cols by rows block of world cells, using the
   * map-view projection. Corners run top, right, bottom, left. Example at zoom 1 (4 by 2 pixels):
   * corner 0 of cell (3, 1) lies 4 pixels right of and 4 pixels below the origin.
   */
  private void computeTileCorners(int col, int row, int cols, int rows) {
    polyX[0] = originX + (tileWidth >> 1) * (col - row);
    polyY[0] = originY + (tileHeight >> 1) * (row + col);
    polyX[1] = originX + (tileWidth >> 1) * (col + cols - row);
    polyY[1] = originY + (tileHeight >> 1) * (row + col + cols);
    polyX[2] = originX + (tileWidth >> 1) * (col + cols - (row + rows));
    polyY[2] = originY + (tileHeight >> 1) * (row + rows + col + cols);
    polyX[3] = originX + (tileWidth >> 1) * (col - (row + rows));
    polyY[3] = originY + (tileHeight >> 1) * (row + rows + col);
  }
  /**
   * Solves the same projection for the origin, so that cell (x, y) lands at screen point (104,
   * 84).
   */
  private void centerOnTile(int x, int y) {
    originX = 104 - (tileWidth >> 1) * (x - y);
    originY = 84 - (tileHeight >> 1) * (y + x);
  }
  private void updateTileSize() {
    tileWidth = (byte)(zoom * 4);
    tileHeight = (byte)(zoom * 2);
  }
  /**
   * Camera offset that puts cell (col, row) at (screenX, screenY), using half-tile steps of 24 by
   * 12 pixels. With immediate false the camera jumps there at once; with true only the target
   * moves, and updateCamera pans over the next frames.
   */
  private void setTargetPosition(int screenX, int screenY, int col, int row, boolean immediate) {
    targetX = screenX - 24 * (col - row);
    targetY = screenY - 12 * (col + row);
    if(!immediate) {
      cameraX = targetX;
      cameraY = targetY;
    }
  }
  /**
   * Cell-to-screen projection of the play view: each column moves 24 right and 12 down, and each
   * row moves 24 left and 12 down.
   */
  private void updateObjectPosition(byte idx) {
    spriteScreenX[idx] = cameraX + 24 * (spriteCol[idx] - spriteRow[idx]);
    spriteScreenY[idx] = cameraY + 12 * (spriteCol[idx] + spriteRow[idx]);
  }
  /**
   * Switches a sprite between its two states by changing its animation id; the pairing depends on
   * its kind. For kinds 2 and 6 the current id is saved in spriteMaxRow when switching to 8 and
   * restored on the way back, so 3 becomes 8 and then 3 again. Kinds 7, 8 and 14 also play a
   * sound.
   */
  private void toggleObjectState(byte idx) {
    byte facing = getObjectFacing(idx);
    switch(spriteKinds[idx]) {
      case 2:
      case 6:
        if(facing < 8) {
          spriteMaxRow[idx] = facing;
          facing = 8;
        } else {
          facing = spriteMaxRow[idx];
        }
        break;
      case 5:
        if(facing == 3) {
          facing = 9;
        } else if(facing == 9) {
          facing = 3;
        } else if(facing == 2) {
          facing = 8;
        } else if(facing == 8) {
          facing = 2;
        }
        break;
      case 7:
        if(facing == 4) {
          facing = 5;
        } else if(facing == 5) {
          facing = 4;
        } else if(facing == 6) {
          facing = 7;
        } else if(facing == 7) {
          facing = 6;
        }
        playTrack(6);
        break;
      case 8:
        if(facing == 5) {
          facing = 4;
        } else if(facing == 4) {
          facing = 5;
        } else if(facing == 6) {
          facing = 7;
        } else if(facing == 7) {
          facing = 6;
        }
        playTrack(5);
        break;
      case 9:
        if(facing == 5) {
          facing = 4;
        } else if(facing == 4) {
          facing = 5;
        }
        break;
      case 14:
        if(facing == 0) {
          facing = 1;
        } else if(facing == 1) {
          facing = 0;
        }
        playTrack(5);
        break;
      case 15:
      case 16:
        if(facing == 0) {
          facing = 2;
        } else if(facing == 2) {
          facing = 0;
        } else if(facing == 1) {
          facing = 3;
        } else if(facing == 3) {
          facing = 1;
        }
        break;
      case 17:
      case 18:
      case 19:
        if(facing == 0) {
          facing = 1;
        } else if(facing == 1) {
          facing = 0;
        } else if(facing == 3) {
          facing = 2;
        } else if(facing == 2) {
          facing = 3;
        }
        break;
      default:
        break;
    }
    setObjectAnim(idx, facing);
  }
  // Leaves the current room through an exit tile, if the player faces it
  private boolean tryLeaveRoom(byte playerCol, byte playerRow, int direction, byte facing) {
    // Turns the player's room cell into a world cell by adding the room origin. The exit works
    // only when the command and the player's facing both point out through that tile, and then the
    // cell one step beyond is looked up. Example: command 4 on tile 8 while facing 0 or 4 checks
    // the world cell one row up.
    int col = roomX[curRoom] + playerCol;
    int row = roomY[curRoom] + playerRow;
    if(direction == 4 && (curTile == 8 || curTile == 59) && (facing == 0 || facing == 4)) {
      --row;
      return enterRoomAt(col, row);
    } else if(direction == 3 && (curTile == 33 || curTile == 77) && (facing == 3 || facing == 7)) {
      ++row;
      return enterRoomAt(col, row);
    } else if(direction == 1 && (curTile == 9 || curTile == 60) && (facing == 1 || facing == 5)) {
      --col;
      return enterRoomAt(col, row);
    } else if(direction == 2 && (curTile == 32 || curTile == 76) && (facing == 2 || facing == 6)) {
      ++col;
      return enterRoomAt(col, row);
    } else {
      return false;
    }
  }
  /**
   * Reads only the first boolean of record 1. Any failure, including a missing store, returns
   * false, which the constructor takes as "no save".
   */
  public final boolean loadSoundSetting() {
    RecordStore rs;
    try {
      rs = RecordStore.openRecordStore("velveria", false);
      byte[] data = rs.getRecord(1);
      ByteArrayInputStream bis = new ByteArrayInputStream(data);
      DataInputStream dis = new DataInputStream(bis);
      soundOn = dis.readBoolean();
      dis.close();
      bis.close();
      rs.closeRecordStore();
      return true;
    } catch(Exception e) {
      return false;
    }
  }
  private void clearPressedKey() {
    pressedKey = 0;
  }
  /**
   * Prepares a new game: clears all persistent flags and visited rooms, and resets zoom, markers
   * and the damage guard.
   */
  private void resetGameState() {
    for(short idx = 0; idx < flags.length; ++idx) {
      flags[idx] = 0;
    }
    for(int i = 0; i < roomVisited.length; ++i) {
      roomVisited[i] = 0;
    }
    zoom = 1;
    markerCount = 0;
    damageFlash = false;
  }
  /**
   * Zeroes all stacking levels, so updateObjectDepth in loadStage counts pushables without
   * leftovers from the previous room.
   */
  private void clearDepths() {
    for(byte ix = 0; ix < spriteDepth.length; ++ix) {
      spriteDepth[ix] = 0;
    }
  }
  /**
   * Opens dialog screen 13 over the current screen. timer is the number of frames to show, or -1
   * to wait for dismissal; wide fixes the width at 160 instead of the text's one-line width.
   */
  private void showDialog(int messageId, int timer, boolean wide) {
    dialogText = messages[messageId];
    dialogTimer = (byte)timer;
    setupDialog(wide);
    pushScreen((byte)13);
  }
  public final void drawSoftKey(byte[] softKey) {
    int destX = 0;
    // The icon sits flush with the bottom edge, placed using the size of icon 0.
    int destY = SCREEN_H - iconImages[0].getHeight();
    if(softKey[1] == 0) {
      destX = SCREEN_W - iconImages[0].getWidth();
    }
    graphics.drawImage(iconImages[softKey[0]], destX, destY, 0);
  }
  /**
   * Draws a border corner, flipped by the given DirectGraphics transform.
   */
  private void drawFrameCorner(int x, int y, int transform) {
    directGraphics.drawImage(frameImages[0], x, y, 0, transform);
  }
  /**
   * Outlines, without filling, the quadrilateral in polyX/polyY in the given ARGB colour.
   */
  private void outlinePolygon(int argb) {
    directGraphics.drawPolygon(polyX, 0, polyY, 0, 4, argb);
  }
  /**
   * Frames a box with 8-pixel edge pieces between 14-pixel corners, after growing it by 8 pixels
   * on each side and 6 above and below. Example: a 100 by 50 box becomes 116 by 62 and gets ((116
   * - 28) >> 3) + 1 = 12 top and bottom pieces and ((62 - 28) >> 3) + 1 = 5 side pieces.
   */
  private void drawFrameBorder(int x, int y, int width, int height) {
    x -= 8;
    y -= 6;
    width += 16;
    height += 12;
    int pad = 14;
    int tileCols = ((width - pad * 2) >> 3) + 1;
    int tileRows = ((height - pad * 2) >> 3) + 1;
    int hx = x + pad;
    int hy = y + pad;
    for(int ix = 0; ix < tileCols; ++ix) {
      drawEdgeH(hx, y, 0);
      drawEdgeH(hx, y + height - 6, DirectGraphics.FLIP_VERTICAL);
      hx += 8;
    }
    for(int ix = 0; ix < tileRows; ++ix) {
      drawEdgeV(x, hy, 0);
      drawEdgeV(x + width - 6, hy, DirectGraphics.FLIP_HORIZONTAL);
      hy += 8;
    }
    drawFrameCorner(x, y, 0);
    drawFrameCorner(x + width - pad, y, DirectGraphics.FLIP_HORIZONTAL);
    drawFrameCorner(x, y + height - pad, DirectGraphics.FLIP_VERTICAL);
    drawFrameCorner(x + width - pad, y + height - pad,
        DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL);
  }
  private void drawEdgeH(int x, int y, int mirror) {
    directGraphics.drawImage(frameImages[2], x, y, 0, mirror);
  }
  private void drawEdgeV(int x, int y, int mirror) {
    directGraphics.drawImage(frameImages[1], x, y, 0, mirror);
  }
  /**
   * Status strip above the play view: the ground art, then a health bar of 3 pixels per point
   * whose colour shifts by 0x000c11 per segment from 0xff0500, then three item boxes, and an item
   * icon in a box whenever its flags entry is 2.
   */
  private void drawStatusBar() {
    drawBackdrop(false);
    graphics.drawImage(bloodImage, 3, 3, 0);
    int color = 0xff0500;
    for(int ix = 0; ix < health; ++ix) {
      graphics.setColor(color);
      graphics.fillRect(15 + ix * 3, 8, 3, 4);
      color += 0x000c11;
    }
    for(int ix = 0; ix < 3; ++ix) {
      graphics.drawImage(hudImage, 106 + ix * 24, 3, 0);
    }
    if(flags[1] == 2) {
      directGraphics.drawPixels(spriteImages[43], true, 0, spriteWidth[43], 109, 5, spriteWidth[43],
          spriteHeight[43], 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
    }
    if(flags[2] == 2) {
      directGraphics.drawPixels(spriteImages[44], true, 0, spriteWidth[44], 133, 5, spriteWidth[44],
          spriteHeight[44], 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
    }
    if(flags[3] == 2) {
      directGraphics.drawPixels(spriteImages[45], true, 0, spriteWidth[45], 157, 5, spriteWidth[45],
          spriteHeight[45], 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
    }
    if(flags[4] == 2) {
      directGraphics.drawPixels(spriteImages[58], true, 0, spriteWidth[58], 109, 0, spriteWidth[58],
          spriteHeight[58], 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
    }
  }
  /**
   * Title background: three cloud copies 160 pixels apart scroll left 5 pixels per frame over a
   * 32-frame cycle. From frame 34 on, the first 3 frames of each cycle use the alternate image, in
   * step with the lightning.
   */
  private void drawClouds() {
    fillScreen(0);
    Image cloud = cloudImage;
    if(frameCounter >= 34 && (frameCounter & 0x1f) < 3) {
      cloud = cloudImageAlt;
    }
    graphics.drawImage(cloud, -5 * (frameCounter & 0x1f), 40, 0);
    graphics.drawImage(cloud, 160 - 5 * (frameCounter & 0x1f), 40, 0);
    graphics.drawImage(cloud, 320 - 5 * (frameCounter & 0x1f), 40, 0);
  }
  /**
   * Map overlay: dims the whole world diamond, outlines visited rooms green, outlines the current
   * room red on two of every four frames, and outlines every marker cell yellow.
   */
  private void drawMapOverlay() {
    computeTileCorners(0, 0, mapWidth, mapHeight);
    directGraphics.fillPolygon(polyX, 0, polyY, 0, 4, 0x6F000000);
    directGraphics.setARGBColor(0x6F00FF00);
    for(int ix = 0; ix < roomVisited.length; ++ix) {
      if(roomVisited[ix] == 1) {
        computeTileCorners(roomX[ix], roomY[ix], roomCols[ix], roomRows[ix]);
        outlinePolygon(0x6F00FF00);
      }
    }
    if((frameCounter & 3) < 2) {
      graphics.setColor(0xff0000);
      computeTileCorners(roomX[curRoom], roomY[curRoom], roomCols[curRoom],
          roomRows[curRoom]);
      outlinePolygon(0xFFFF0000);
    }
    graphics.setColor(0xffff00);
    for(int ix = 0; ix < markerCount; ++ix) {
      computeTileCorners(markerCol[ix], markerRow[ix], 1, 1);
      outlinePolygon(0x6FFFFF00);
    }
  }
  /**
   * Paints the loading bar synchronously with the given percentage, then returns paint to normal
   * drawing.
   */
  private void setProgressAndRepaint(int value) {
    showingProgress = true;
    progressValue = value;
    repaint();
    serviceRepaints();
    showingProgress = false;
  }
  /**
   * Shows /1.png, /2.png or /3.png centred on white according to screenId; a missing image leaves
   * the screen white. Since '-' binds before '>>', the position is (176 - width) / 2.
   */
  public final void drawSplashLogo() {
    fillScreen(0xffffff);
    try {
      Image img = Image.createImage("/" + screenId + ".png");
      graphics.drawImage(img, SCREEN_W - img.getWidth() >> 1, SCREEN_H - img.getHeight() >> 1, 0);
    } catch(IOException e) {
    }
  }
  /**
   * Draws a vertical menu centred on the width of items[0], with rows 19 pixels apart plus an even
   * share of the spare height. Example: 6 items in 128 pixels leave (128 - 114) / 5 = 2, so rows
   * are 21 pixels apart. The highlight follows menuCursor, and entry 1 is grey on the main menu
   * when there is no save.
   */
  public final void drawMenuButtons(int x, int y, int width, int height, String[] items, boolean bg) {
    int textWidth = font.stringWidth(items[0]);
    // Parsed as (x + width - textWidth) >> 1, because '+' and '-' bind before '>>'; with x 0 this
    // is the centred start.
    int drawX = x + (width - textWidth) >> 1;
    int spacing = (height - 19 * items.length) / (items.length - 1);
    if(bg) {
      graphics.setColor(0x000000);
      graphics.fillRect(drawX - 8, y, textWidth + 16, height);
    }
    for(int i = 0; i < items.length; ++i) {
      graphics.setColor(i == menuCursor ? 0xff0000 : 0xcc6600);
      if(!hasSave && screenId == 5 && i == 1) {
        graphics.setColor(0x888888);
      }
      graphics.drawString(items[i], drawX, y + i * (spacing + 19), 0);
    }
    drawFrameBorder(drawX, y, textWidth, height);
  }
  /**
   * Clips to the 128-pixel band at y 40 so that long text cannot spill past it, then restores the
   * full clip.
   */
  final void drawDialog() {
    if(dialogText != null) {
      graphics.setColor(0x000000);
      graphics.fillRect(dialogX - 3, dialogY - 3, dialogWidth + 8, dialogHeight + 6);
      graphics.setClip(0, 40, SCREEN_W, 128);
      drawWrappedText(graphics, dialogX, dialogY, dialogText, dialogWidth, 16, false);
      drawFrameBorder(dialogX, dialogY, dialogWidth, dialogHeight + 2);
      graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
    }
  }
  /**
   * Blacks out the top and bottom 56 pixels; the cutscene screen uses this instead of the status
   * bar.
   */
  private void clearHudBands() {
    graphics.setColor(0x000000);
    graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
    graphics.fillRect(0, 0, SCREEN_W, 56);
    graphics.fillRect(0, 152, SCREEN_W, 56);
  }
  /**
   * Rows and columns ascend, so nearer cells are drawn after farther ones and overlap them.
   */
  private void drawAllTiles() {
    for(byte row = 0; row < mapRows; ++row) {
      for(byte col = 0; col < mapCols; ++col) {
        drawTile(row, col, false);
      }
    }
  }
  /**
   * darkMode paints black 40-pixel bands at the top and bottom. Otherwise the ground image is
   * drawn vertically flipped at the top and unflipped at the bottom, with the decoration image
   * over the top band.
   */
  final void drawBackdrop(boolean darkMode) {
    graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
    if(darkMode) {
      graphics.setColor(0x000000);
      graphics.fillRect(0, 0, SCREEN_W, 40);
      graphics.fillRect(0, 168, SCREEN_W, 40);
    } else {
      directGraphics.drawImage(groundImage, 0, 0, 0, DirectGraphics.FLIP_VERTICAL);
      graphics.drawImage(groundImage, 0, 168, 0);
      graphics.drawImage(decorImage, 59, 24, 0);
    }
  }
  private void drawObject(byte idx) {
    // The current frame number from the sprite's animation and the tile under the sprite both feed
    // the draw position below.
    byte[] seq = getAnimSequence(idx);
    byte frameVal = seq[spriteAnimFrame[idx]];
    byte tileId = getTileAt(spriteRow[idx], spriteCol[idx]);
    if(frameVal == -128) {
      return;
    }
    // blink while hurt
    if(idx == 0 && health != 0 && damageFlash && (frameCounter & 3) < 2) {
      damageFlash = false;
      return;
    }
    // Negative frames are drawn with a horizontal flip, and the trim offset is mirrored to match:
    // full width 48, offset 10 and stored width 20 give an offset of 18 instead of 10.
    int transform = frameVal > 0 ? 0 : DirectGraphics.FLIP_HORIZONTAL;
    int spriteIdx = Math.abs(frameVal);
    int anchorOffset =
        transform == 0 ? spriteOffsetX[spriteIdx]
            : spriteFullWidth[spriteIdx] - spriteOffsetX[spriteIdx] - spriteWidth[spriteIdx];
    int drawX = spriteScreenX[idx] + anchorOffset;
    // Vertical lift: kind 5 uses its own height and other sprites use the tile's elevation, except
    // that exit tiles and doors force 33 and high exit or teleport tiles force 63.
    short heightOffset = spriteKinds[idx] == 5 ? spriteElevation[idx] : tileElevation[tileId];
    boolean onExitOrDoor = false;
    boolean isRaisedTile = false;
    if(!isExitTile(tileId) && !isDoorTile(tileId)) {
      if(isHighExitTile(tileId) || isTeleportTile(tileId)) {
        isRaisedTile = true;
        heightOffset = 63;
      }
    } else {
      onExitOrDoor = true;
      heightOffset = 33;
    }
    // The +12 moves the anchor half of a 24-pixel cell down from the projected cell position.
    int baseY = spriteScreenY[idx] - heightOffset + 12;
    int extraWidth = 0;
    int extraHeight = 0;
    byte backFrame;
    // Kinds 0 and 1 first get sprite frame 0 drawn as a back layer, except while falling or dying
    // (animation 12 and up). Whatever that layer extends beyond the main frame widens the clip
    // used for occlusion.
    if((backFrame = getBackLayerFrame(spriteKinds[idx])) != -1 && getObjectFacing(idx) < 12) {
      int backY = baseY - spriteStackOffset[idx] - spriteFullHeight[backFrame]
          + spriteOffsetY[backFrame];
      if(drawX + spriteWidth[backFrame] > 0 && drawX < SCREEN_W
          && backY + spriteHeight[backFrame] > 0 && backY < 128) {
        directGraphics.drawPixels(spriteImages[backFrame], true, 0,
            spriteWidth[backFrame], drawX, backY, spriteWidth[backFrame],
            spriteHeight[backFrame], transform, DirectGraphics.TYPE_USHORT_4444_ARGB);
        if((extraWidth = drawX + spriteWidth[backFrame] - (drawX + spriteWidth[spriteIdx])) < 0) {
          extraWidth = 0;
        }
        if((extraHeight = backY + spriteHeight[backFrame]
            - (baseY - spriteFullHeight[spriteIdx] + spriteOffsetY[spriteIdx] - spriteStackOffset[idx]
                + spriteHeight[spriteIdx])) < 0) {
          extraHeight = 0;
        }
      }
    }
    int drawY = baseY - spriteFullHeight[spriteIdx] + spriteOffsetY[spriteIdx] - spriteStackOffset[idx];
    // Skips sprites that lie entirely outside the 176 by 128 play area.
    if(drawX + spriteWidth[spriteIdx] > 0 && drawX < SCREEN_W && drawY + spriteHeight[spriteIdx] > 0
        && drawY < 128) {
      directGraphics.drawPixels(spriteImages[spriteIdx], true, 0, spriteWidth[spriteIdx], drawX, drawY,
          spriteWidth[spriteIdx], spriteHeight[spriteIdx], transform,
          DirectGraphics.TYPE_USHORT_4444_ARGB);
      // Kinds 6, 2 and 10 are stamped three more times at copyOffsets, so the occlusion clip is
      // moved 12 pixels left and widened by 24 by 12 to cover the copies.
      if(spriteKinds[idx] == 6 || spriteKinds[idx] == 2 || spriteKinds[idx] == 10) {
        for(byte ix = 0; ix < 6; ix += 2) {
          directGraphics.drawPixels(spriteImages[spriteIdx], true, 0, spriteWidth[spriteIdx],
              drawX + copyOffsets[ix], drawY + copyOffsets[ix + 1],
              spriteWidth[spriteIdx], spriteHeight[spriteIdx], transform,
              DirectGraphics.TYPE_USHORT_4444_ARGB);
        }
        drawX -= 12;
        extraWidth = 24;
        extraHeight = 12;
      }
      // Chooses which tiles may cover the sprite: on exits and doors, every tile above level 0; on
      // high exit or teleport tiles, those above level 1; otherwise those above the sprite's own
      // level, taken one lower for movable kinds because their level includes the +1 from
      // updateObjectDepth.
      if(onExitOrDoor) {
        occluderDepth = 0;
      } else if(isRaisedTile) {
        occluderDepth = 1;
      } else {
        occluderDepth = isMovable(idx) ? (byte)(spriteDepth[idx] - 1) : spriteDepth[idx];
      }
      // redraw the tiles in front of the sprite, clipped to its area
      graphics.setClip(drawX, drawY + 40, spriteWidth[spriteIdx] + extraWidth,
          spriteHeight[spriteIdx] + extraHeight);
      drawOccluders(spriteCol[idx], spriteRow[idx]);
      graphics.setClip(0, 40, SCREEN_W, 128);
    }
  }
  private void drawSprites() {
    // Sorting first makes sprites further back draw before those in front; invisible sprites keep
    // their place in the order but are not drawn.
    sortByDepth(drawOrder, spriteTotal);
    for(byte ix = 0; ix < spriteTotal; ++ix) {
      if(isObjectVisible(drawOrder[ix])) {
        drawObject(drawOrder[ix]);
      }
    }
  }
  /**
   * Draws or measures text with inline colour codes and greedy per-character wrapping. Characters
   * above 255 and spaces count as 12 pixels, and other characters use the font width; a character
   * that would pass maxWidth starts the next line. Only lines whose top lies between 24 and 152
   * are drawn, so scrolled text is cut off at the edges. Returns the height of all lines: three
   * newlines give 4 lines, which is 64 pixels at lineHeight 16.
   */
  final int drawWrappedText(Graphics g, int startX, int startY, String text, int maxWidth,
      int lineHeight, boolean measureOnly) {
    Font font = g.getFont();
    g.setColor(0xcc6600);
    int lineCount = 0;
    int lineX = 0;
    int defaultCharWidth = 12;
    for(short idx = 0; idx < text.length(); ++idx) {
      char ch;
      if((ch = text.charAt(idx)) == '\n') {
        lineX = 0;
        ++lineCount;
      } else if(ch == '^') {
        g.setColor(0xff0000);
      } else if(ch == '$') {
        g.setColor(0x0000ff);
      } else if(ch == '~') {
        g.setColor(0xffffff);
      } else {
        int charWidth = ch > 255 ? defaultCharWidth : font.charWidth(ch);
        if(ch == ' ') {
          charWidth = defaultCharWidth;
        }
        int drawX;
        if(lineX + charWidth > maxWidth) {
          lineX = charWidth;
          drawX = startX;
          ++lineCount;
        } else {
          drawX = startX + lineX;
          lineX += charWidth;
        }
        int drawY = startY + lineCount * lineHeight;
        if(!measureOnly && drawY + 16 <= 168 && drawY >= 24) {
          g.drawChar(ch, drawX, drawY, 0);
        }
      }
    }
    return (lineCount + 1) * lineHeight;
  }
  /**
   * Draws one tile image at its projected position, lifted by its elevation; empty (0) and off-map
   * (-1) cells are skipped. In occluding mode, only tiles taller than occluderDepth are drawn, and
   * after such a tile its right and lower neighbours are redrawn normally so that they stay on top
   * of it.
   */
  private void drawTile(byte row, byte col, boolean occluding) {
    curTile = getTileAt(row, col);
    if(curTile <= 0) {
      return;
    }
    if(occluding && tileLevel[curTile] <= occluderDepth) {
      return;
    }
    tileDrawX = 24 * (col - row) + cameraX;
    if(tileDrawX + 48 > 0 && tileDrawX < SCREEN_W) {
      tileDrawY = 12 * (row + col) + cameraY;
      tileDrawY -= tileElevation[curTile];
      if(tileDrawY + tileElevation[curTile] > 0 && tileDrawY < 128) {
        // The image comes from the slot that loadStage gave the tile's owning type, and the number
        // of rows drawn comes from tileDrawHeight.
        directGraphics.drawPixels(tileImages[tileSlot[tileTypeMap[curTile]]], true, 0, 48, tileDrawX,
            tileDrawY, 48, tileDrawHeight[curTile], 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
        if(occluding) {
          byte rightTile = getTileAt(row, (byte)(col + 1));
          if(rightTile > 0) {
            drawTile(row, (byte)(col + 1), false);
          }
          byte leftTile = getTileAt((byte)(row + 1), col);
          if(leftTile > 0) {
            drawTile((byte)(row + 1), col, false);
          }
        }
      }
    }
  }
  private void drawOccluders(byte col, byte row) {
    renderCell(col, row);
  }
  /**
   * Redraws the three cells in front of (col, row) with occlusion, then moves one cell diagonally
   * forward with the threshold raised by one, until the threshold reaches 5 or the map edge is
   * hit. Example: starting at 1, the walk covers up to four more diagonal cells with thresholds 2
   * to 5.
   */
  private void renderCell(byte col, byte row) {
    drawTile(row, (byte)(col + 1), true);
    drawTile((byte)(row + 1), col, true);
    drawTile((byte)(row + 1), (byte)(col + 1), true);
    if(occluderDepth < 5 && getTileAt((byte)(row + 1), (byte)(col + 1)) != -1) {
      ++occluderDepth;
      renderCell((byte)(col + 1), (byte)(row + 1));
    }
  }
  /**
   * Scroll hints at the bottom centre: a downward triangle when more text lies below, and an
   * upward one (drawUpArrow) when text lies above.
   */
  private void drawDownArrow() {
    directGraphics.fillTriangle(78, 201, 88, 207, 98, 201, 0x8FCC6600);
    directGraphics.drawTriangle(78, 201, 88, 207, 98, 201, 0xFF996600);
  }
  private void drawUpArrow() {
    directGraphics.fillTriangle(78, 199, 88, 193, 98, 199, 0x8FCC6600);
    directGraphics.drawTriangle(78, 199, 88, 193, 98, 199, 0xFF996600);
  }
  private void dimScreen() {
    directGraphics.fillPolygon(screenPolyX, 0, screenPolyY, 0, 4, 0x60000000);
  }
  /**
   * Fills the whole canvas and then restores the previous colour, so callers keep theirs.
   */
  public final void fillScreen(int color) {
    int oldColor = graphics.getColor();
    graphics.setColor(color);
    graphics.fillRect(0, 0, SCREEN_W, SCREEN_H);
    graphics.setColor(oldColor);
  }
  /**
   * One frame of the play view: shifts the origin 40 pixels down so tiles and sprites use
   * play-area coordinates, times the tile pass, then undoes the shift before the HUD is drawn.
   */
  private void renderFrame() {
    fillScreen(0);
    translateView(SCREEN_W, SCREEN_H, SCREEN_W, 128, false);
    long startTime = System.currentTimeMillis();
    graphics.setClip(0, 40, SCREEN_W, 128);
    drawAllTiles();
    drawTimeMs = System.currentTimeMillis() - startTime;
    drawSprites();
    translateView(SCREEN_W, SCREEN_H, SCREEN_W, 128, true);
    if(screenId == 10) {
      clearHudBands();
    } else {
      drawStatusBar();
    }
  }
  private boolean isObjectActive(int idx) {
    return spriteActive[idx];
  }
  private boolean isObjectVisible(int idx) {
    return spriteVisible[idx];
  }
  /**
   * Flags entry at the sprite's type id.
   */
  private short getObjectFlag(byte idx) {
    return flags[spriteTypeIds[idx]];
  }
  private byte getObjectFacing(byte idx) {
    return spriteFacing[idx];
  }
  private byte[] getAnimSequence(byte idx) {
    return spriteAnimSeq[idx];
  }
  private short getFlag(short idx) {
    return flags[idx];
  }
  /**
   * Lays out the dialog: measures its height with drawWrappedText in measure mode, centres it, and
   * starts text taller than the screen allows at y 46 for scrolling. Example: a height of 160
   * gives (208 - 160) >> 1 = 24, which is below 40, so y becomes 46. Setting dialogAnimating makes
   * screen 13 draw the dialog on its first frame.
   */
  final void setupDialog(boolean wide) {
    if(wide) {
      dialogWidth = 160;
    } else {
      dialogWidth = font.stringWidth(dialogText);
    }
    dialogX = SCREEN_W - dialogWidth >> 1;
    dialogHeight = drawWrappedText(graphics, 0, 0, dialogText, dialogWidth, 16, true);
    dialogY = SCREEN_H - dialogHeight >> 1;
    if(dialogY < 40) {
      dialogY = 46;
    }
    dialogTargetY = dialogY;
    dialogAnimating = true;
    dialogVelocity = 0;
  }
  private byte getBehavior(byte idx) {
    return spriteBehavior[idx];
  }
  /**
   * Index of the back-layer frame for a kind, or -1 for none.
   */
  private byte getBackLayerFrame(byte kind) {
    switch(kind) {
      case 0:
      case 1:
        return 0;
      default:
        return -1;
    }
  }
  /**
   * True when the sprite's link equals the type id of the given switch sprite.
   */
  private boolean isTriggeredBy(byte idx, byte source) {
    return spriteLinkFlag[idx] == spriteTypeIds[source];
  }
  /**
   * Returns -1 outside the room; callers treat -1 as impassable and do not draw it.
   */
  private byte getTileAt(byte row, byte col) {
    if(row >= 0 && row < mapRows && col >= 0 && col < mapCols) {
      return mapTiles[row * mapCols + col];
    }
    return -1;
  }
  /**
   * Drops a held key when the canvas is hidden, so movement does not continue afterwards.
   */
  protected void hideNotify() {
    pressedKey = 0;
  }
  /**
   * Allocates all sprite and tile tables and loads data and images while advancing the loading
   * bar; any IOException silently skips the rest. It must run before loadStage or loadGame, which
   * fill these arrays.
   */
  public final void loadAssets() {
    frameImages = new Image[3];
    iconImages = new Image[softKeyLabels.length];
    switchQueue = new byte[16];
    flags = new short[654];
    tilePalette = new short[256];
    spritePalette = new short[256];
    tileImages = new short[16][5136];
    slotTileIds = new short[16];
    spriteTypeIds = new short[16];
    spriteLinkFlag = new short[16];
    spriteElevation = new byte[16];
    spriteCooldown = new byte[16];
    spriteCol = new byte[16];
    spriteRow = new byte[16];
    spriteAnimSeq = new byte[16][];
    spriteAnimFrame = new byte[16];
    spriteFacing = new byte[16];
    spriteActive = new boolean[16];
    spriteVisible = new boolean[16];
    spriteKinds = new byte[16];
    spriteScreenX = new int[16];
    spriteScreenY = new int[16];
    drawOrder = new byte[16];
    spriteBehavior = new byte[16];
    spriteMinCol = new byte[16];
    spriteMinRow = new byte[16];
    spriteMaxCol = new byte[16];
    spriteMaxRow = new byte[16];
    spriteDepth = new byte[16];
    spriteStackOffset = new byte[16];
    // The player is normally drawn at (72, 120) in the play view; walking moves the camera instead
    // of the player.
    spriteScreenX[0] = 72;
    spriteScreenY[0] = 120;
    blockIds = new byte[16];
    spriteSwitchIds = new byte[16];
    setProgressAndRepaint(2);
    try {
      // /i holds the start room, start column, start row and room count, then for each room its
      // columns, rows and big-endian x and y world origin.
      InputStream is = loadResource("/i");
      startRoom = (byte)is.read();
      startCol = (byte)is.read();
      startRow = (byte)is.read();
      roomCount = (byte)is.read();
      int largestRoom = 0;
      roomCols = new byte[roomCount];
      roomRows = new byte[roomCount];
      roomX = new short[roomCount];
      roomY = new short[roomCount];
      roomVisited = new byte[roomCount];
      // Marker space for four cells per room.
      markerCol = new byte[roomCount << 2];
      markerRow = new byte[roomCount << 2];
      for(int ix = 0; ix < roomCount; ++ix) {
        roomCols[ix] = (byte)is.read();
        roomRows[ix] = (byte)is.read();
        roomX[ix] = readShort(is);
        roomY[ix] = readShort(is);
        int size = roomCols[ix] * roomRows[ix];
        if(largestRoom < size) {
          largestRoom = size;
        }
        if(roomX[ix] + roomCols[ix] > mapWidth) {
          mapWidth = (short)(roomX[ix] + roomCols[ix]);
        }
        if(roomY[ix] + roomRows[ix] > mapHeight) {
          mapHeight = (short)(roomY[ix] + roomRows[ix]);
        }
      }
      // One buffer sized for the largest room serves every room.
      mapTiles = new byte[largestRoom];
      is.close();
      setProgressAndRepaint(4);
      InputStream paletteStream = loadResource("/m");
      loadPalette(paletteStream, tilePalette);
      paletteStream.close();
      InputStream paletteStream2 = loadResource("/n");
      loadPalette(paletteStream2, spritePalette);
      paletteStream2.close();
      setProgressAndRepaint(7);
      InputStream tileStream = loadResource("/t");
      loadTileInfo(tileStream);
      tileStream.close();
      InputStream frameStream = loadResource("/o");
      loadSpriteFrames(frameStream);
      frameStream.close();
      setProgressAndRepaint(100);
      for(int ix = 0; ix < frameImages.length; ++ix) {
        frameImages[ix] = Image.createImage("/f" + ix + ".png");
      }
      groundImage = Image.createImage("/md.png");
      for(int ix = 0; ix < iconImages.length; ++ix) {
        iconImages[ix] = Image.createImage("/i" + ix + ".png");
      }
      bloodImage = Image.createImage("/blood.png");
      decorImage = Image.createImage("/zhuangshi.png");
      hudImage = Image.createImage("/bg_item.png");
      System.gc();
    } catch(IOException e) {
    }
  }
  /**
   * Reads the tile table from /t: a count, then for each tile id from 1 a seven-byte record
   * (walkable, height level, width, draw height, elevation, a skipped byte, owner type). Packed
   * pixels follow only when the tile owns its image; they are skipped here and decoded per room by
   * loadTileImages. The arrays have count + 1 entries so that id 0, the empty cell, is valid and
   * walkable.
   */
  private void loadTileInfo(InputStream is) throws IOException {
    tileTypeCount = (byte)is.read();
    tileSlot = new short[tileTypeCount + 1];
    tileTypeMap = new short[tileTypeCount + 1];
    tileLevel = new byte[tileTypeCount + 1];
    tileDrawHeight = new byte[tileTypeCount + 1];
    tileElevation = new short[tileTypeCount + 1];
    tileWalkable = new byte[tileTypeCount + 1];
    tileWalkable[0] = 1;
    for(int ix = 1; ix < tileTypeCount + 1; ++ix) {
      tileWalkable[ix] = (byte)is.read();
      tileLevel[ix] = (byte)is.read();
      byte width = (byte)is.read();
      tileDrawHeight[ix] = (byte)is.read();
      tileElevation[ix] = (short)is.read();
      is.read();
      tileTypeMap[ix] = (short)is.read();
      if(tileTypeMap[ix] == ix) {
        is.skip(width * tileDrawHeight[ix] >> 1);
      }
      // The loading bar advances by one per tile, starting from 7.
      setProgressAndRepaint(7 + ix);
    }
  }
  /**
   * Reads /o: a count, then for each frame a seven-byte header (stored width and height, full
   * width and height, offsets, palette) followed by its packed pixels, decoded with spritePalette.
   */
  private void loadSpriteFrames(InputStream is) throws IOException {
    spriteFrameCount = (byte)is.read();
    spriteWidth = new byte[spriteFrameCount];
    spriteHeight = new byte[spriteFrameCount];
    spriteFullWidth = new byte[spriteFrameCount];
    spriteFullHeight = new byte[spriteFrameCount];
    spriteOffsetX = new byte[spriteFrameCount];
    spriteOffsetY = new byte[spriteFrameCount];
    spriteImages = new short[spriteFrameCount][];
    for(int ix = 0; ix < spriteFrameCount; ++ix) {
      spriteWidth[ix] = (byte)is.read();
      spriteHeight[ix] = (byte)is.read();
      spriteFullWidth[ix] = (byte)is.read();
      spriteFullHeight[ix] = (byte)is.read();
      spriteOffsetX[ix] = (byte)is.read();
      spriteOffsetY[ix] = (byte)is.read();
      byte palette = (byte)is.read();
      spriteImages[ix] = new short[spriteWidth[ix] * spriteHeight[ix]];
      decodePixels(is, spriteWidth[ix], spriteHeight[ix], palette * 16, spriteImages[ix], 0, false);
    }
  }
  /**
   * Creates and prefetches the seven players; an exception ends the loop, so any later players
   * stay unset.
   */
  private void loadMusic() {
    audioPlayers = new Player[7];
    int ix = 0;
    try {
      for(; ix < 7; ++ix) {
        if(ix >= 4) {
          audioPlayers[ix] = Manager.createPlayer(getClass().getResourceAsStream("/s" + ix), "audio/x-wav");
        } else {
          audioPlayers[ix] = Manager.createPlayer(getClass().getResourceAsStream("/s" + ix), "audio/midi");
        }
        audioPlayers[ix].prefetch();
      }
    } catch(Exception e) {
      e.printStackTrace();
    }
  }
  /**
   * Loaded only when the splash sequence reaches the title screen.
   */
  private void loadTitleImages() {
    try {
      titleImage = Image.createImage("/title.png");
      cloudImage = Image.createImage("/cloud.png");
      cloudImageAlt = Image.createImage("/cloud1.png");
      titleSubImage = Image.createImage("/sub_title.png");
      titleLightImages = new Image[3];
      thunderImages = new Image[3];
      for(int ix = 0; ix < titleLightImages.length; ++ix) {
        titleLightImages[ix] = Image.createImage("/title_light" + ix + ".png");
      }
      for(int ix = 0; ix < thunderImages.length; ++ix) {
        thunderImages[ix] = Image.createImage("/thounder" + ix + ".png");
      }
    } catch(IOException e) {
      e.printStackTrace();
    }
  }
  /**
   * Kinds 3 and 4 are the sprites that stack and can be pushed.
   */
  private boolean isPushable(byte idx) {
    byte kind = spriteKinds[idx];
    return kind == 3 || kind == 4;
  }
  /**
   * Tile ids 8, 9, 32 and 33 act, together with the high exit ids, as room exits in tryLeaveRoom
   * and become map markers.
   */
  private boolean isExitTile(int tileId) {
    return tileId == 9 || tileId == 32 || tileId == 33 || tileId == 8;
  }
  /**
   * Tiles 28 and 29 count as level 0 in canMoveTo and lift sprites by 33 pixels.
   */
  private boolean isDoorTile(int tileId) {
    return tileId == 28 || tileId == 29;
  }
  private boolean isTriggerable(byte idx) {
    byte kind = spriteKinds[idx];
    return kind == 0 || kind == 1 || kind == 4 || kind == 3 || kind == 24 || kind == 25;
  }
  /**
   * Same kinds as isTriggerable; these get +1 in their level and can fall into traps.
   */
  private boolean isMovable(byte idx) {
    byte kind = spriteKinds[idx];
    return kind == 1 || kind == 0 || kind == 4 || kind == 3 || kind == 24 || kind == 25;
  }
  /**
   * Tile ids 59, 60, 76 and 77 are also room exits, and sprites standing on them are drawn 63
   * pixels up.
   */
  private boolean isHighExitTile(int tileId) {
    return tileId == 60 || tileId == 76 || tileId == 77 || tileId == 59;
  }
  /**
   * Tiles 72 and 73 count as level 0 in canMoveTo.
   */
  private boolean isTeleportTile(int tileId) {
    return tileId == 72 || tileId == 73;
  }
  /**
   * Trap tiles 34 and 78: a triggerable sprite standing on one starts a falling animation, unless
   * a kind-14 sprite in state 0 covers the same cell. A sprite already falling (12 to 15) is
   * deactivated instead. Both cases return true. The player's fall animation depends on his
   * direction; for example, facing 5 gives 12.
   */
  private boolean tryFallIntoTrap(byte idx, byte col, byte row) {
    boolean falls = false;
    if(!isTriggerable(idx) || (getTileAt(row, col) != 34 && getTileAt(row, col) != 78)) {
      return falls;
    }
    if(getObjectFacing(idx) >= 12 && getObjectFacing(idx) <= 15) {
      setObjectActive(idx, false);
      return true;
    }
    falls = true;
    for(byte ix = 0; ix < switchCount; ++ix) {
      if(samePosition(col, row, spriteCol[spriteSwitchIds[ix]], spriteRow[spriteSwitchIds[ix]])
          && getObjectFacing(spriteSwitchIds[ix]) == 0) {
        falls = false;
      }
    }
    if(falls) {
      if(idx != 0) {
        setObjectAnim(idx, (byte)12);
      } else {
        switch(getObjectFacing(idx)) {
          case 0:
          case 4:
          case 8:
            setObjectAnim(idx, (byte)15);
            break;
          case 1:
          case 5:
          case 9:
            setObjectAnim(idx, (byte)12);
            break;
          case 2:
          case 6:
          case 10:
            setObjectAnim(idx, (byte)13);
            break;
          case 3:
          case 7:
          case 11:
            setObjectAnim(idx, (byte)14);
            break;
          default:
            break;
        }
      }
    }
    return falls;
  }
  /**
   * Recomputes a sprite's level as tile level, plus 1 for movable kinds, plus (for movable kinds)
   * 1 for each other active pushable on the same cell, where a pushable counts only those not
   * above it. The sprite is lifted 24 pixels per counted pushable. Example: a box on a level-1
   * tile with one box under it gets 1 + 1 + 1 = 3 and a 24-pixel lift. isInitial also sets kind
   * 5's draw height.
   */
  private void updateObjectDepth(byte idx, byte col, byte row, boolean isInitial) {
    byte depth = 0;
    if(isMovable(idx)) {
      for(int ix = 0; ix < blockCount; ++ix) {
        if(isObjectActive(blockIds[ix])
            && samePosition(col, row, spriteCol[blockIds[ix]], spriteRow[blockIds[ix]])
            && idx != blockIds[ix]) {
          if(!isPushable(idx)) {
            ++depth;
          } else if(spriteDepth[idx] >= spriteDepth[blockIds[ix]]) {
            ++depth;
          }
        }
      }
    }
    spriteDepth[idx] = (byte)(tileLevel[getTileAt(row, col)] + (isMovable(idx) ? 1 : 0) + depth);
    if(isInitial && spriteKinds[idx] == 5) {
      if(spriteDepth[idx] == 0) {
        spriteElevation[idx] = 33;
      } else {
        spriteElevation[idx] = 63;
      }
    }
    spriteStackOffset[idx] = (byte)(depth * 24);
  }
  /**
   * Turns device key codes into the commands used everywhere. 1 to 4 are the four moves, with 1
   * and 2 also moving menus up and down; each move comes from one negative code and one digit key.
   * 7 acts or selects, 5 and 6 come from codes -6 and -7, 8 saves and 9 opens the map.
   */
  private int mapKeyToCommand(int key) {
    switch(key) {
      case -7:
        return 6;
      case -6:
        return 5;
      case -5:
      case '5':
        return 7;
      case -4:
      case '3':
        return 4;
      case -3:
      case '7':
        return 3;
      case -2:
      case '9':
        return 2;
      case -1:
      case '1':
        return 1;
      case '#':
        return 9;
      case '*':
        return 8;
      default:
        return 0;
    }
  }
  /**
   * Synchronized with paint; the static copy is latched by paint once.
   */
  protected synchronized void keyPressed(int key) {
    pressedKey = mapKeyToCommand(key);
    lastKeyCode = pressedKey;
  }
  /**
   * Only marks the release; the command stays in pressedKey until paint ends the frame.
   */
  protected synchronized void keyReleased(int key) {
    int command = mapKeyToCommand(key);
    if(command != 0) {
      keyReleasePending = true;
    }
  }
  /**
   * Reads record 1 in the order saveGame writes it, then copies records 2 to 4 into the existing
   * visited and marker arrays, so loadAssets must already have sized them. Returns false on any
   * failure, after closing the store.
   */
  private boolean loadGame() {
    RecordStore rs = null;
    try {
      rs = RecordStore.openRecordStore("velveria", false);
      byte[] data = rs.getRecord(1);
      ByteArrayInputStream bis = new ByteArrayInputStream(data);
      DataInputStream dis = new DataInputStream(bis);
      soundOn = dis.readBoolean();
      curRoom = dis.readByte();
      spriteCol[0] = dis.readByte();
      spriteRow[0] = dis.readByte();
      spriteFacing[0] = dis.readByte();
      health = dis.readInt();
      score = dis.readInt();
      markerCount = dis.readByte();
      zoom = dis.readByte();
      for(int ix = 0; ix < flags.length; ++ix) {
        flags[ix] = dis.readShort();
      }
      dis.close();
      bis.close();
      rs.getRecord(2, roomVisited, 0);
      rs.getRecord(3, markerCol, 0);
      rs.getRecord(4, markerRow, 0);
      rs.closeRecordStore();
      return true;
    } catch(Exception e) {
      e.printStackTrace();
      if(rs != null) {
        try {
          rs.closeRecordStore();
        } catch(Exception e2) {
          System.out.println(e2.getMessage());
        }
      }
      return false;
    }
  }
  // Two 4-bit palette indices per byte, 0 is transparent
  private void decodePixels(InputStream is, int width, int height, int paletteOffset, short[] dest,
      int destOffset, boolean useTilePalette) throws IOException {
    // The colour is the sub-palette base paletteOffset plus the nibble value. Example: byte 0x3A
    // at offset 16 gives palette[26] and then palette[19]. Pixels are written in pairs, so each
    // row takes width / 2 bytes.
    short[] palette = useTilePalette ? tilePalette : spritePalette;
    for(int y = 0; y < height; ++y) {
      for(int x = 0; x < width; x += 2) {
        int packed;
        if(((packed = is.read() & 0xff) & 0xf) > 0) {
          dest[destOffset + y * width + x] = palette[(packed & 0xf) + paletteOffset];
        } else {
          dest[destOffset + y * width + x] = 0;
        }
        if((packed >> 4 & 0xf) > 0) {
          dest[destOffset + y * width + x + 1] = palette[(packed >> 4 & 0xf) + paletteOffset];
        } else {
          dest[destOffset + y * width + x + 1] = 0;
        }
      }
    }
  }
  /**
   * Walks /t again and decodes the pixels of each tile type that loadStage gave an image slot;
   * other owners' pixel data is skipped. The header is read as two skipped bytes, width, height, a
   * skipped byte, palette and owner.
   */
  private void loadTileImages(InputStream is, short slotCount) throws IOException {
    tileTypeCount = (byte)is.read();
    for(int tile = 1; tile < tileTypeCount + 1; ++tile) {
      is.read();
      is.read();
      int width = is.read();
      int height = is.read();
      is.read();
      int palette = is.read();
      int owner = is.read();
      boolean loaded = false;
      for(int slot = 0; slot < slotCount; ++slot) {
        if(slotTileIds[slot] == tile) {
          loaded = true;
          decodePixels(is, width, height, palette * 16, tileImages[slot], 0, true);
          break;
        }
      }
      if(!loaded && owner == tile) {
        is.skip(width * height >> 1);
      }
    }
  }
  /**
   * Colours are little-endian 16-bit ARGB4444 values with alpha forced to full: bytes 0x34 then
   * 0x02 give 0xF234.
   */
  public final void loadPalette(InputStream is, short[] palette) throws IOException {
    for(int ix = 0; ix < 256; ++ix) {
      palette[ix] = (short)(is.read() & 0xff | is.read() << 8 & 0xff00 | 0xf000);
    }
  }
  /**
   * Reads the room's sprites from resource number roomCount + room, which comes after the room
   * tile files, into slots from 1. Each record is a type id (short), kind, column, row, behaviour,
   * patrol box, starting animation and link (short).
   */
  private void loadSprites(int room) {
    spriteTotal = 1;
    blockCount = 0;
    switchCount = 0;
    try {
      InputStream is = loadResource("/" + (roomCount + room));
      byte count = (byte)is.read();
      byte limit = count < 15 ? count : (byte)15;
      for(int ix = 0; ix < limit; ++ix) {
        spriteTypeIds[spriteTotal] = readShort(is);
        spriteKinds[spriteTotal] = (byte)is.read();
        setObjectPosition(spriteTotal, (byte)is.read(), (byte)is.read());
        updateObjectPosition(spriteTotal);
        spriteBehavior[spriteTotal] = (byte)is.read();
        spriteMinCol[spriteTotal] = (byte)is.read();
        spriteMinRow[spriteTotal] = (byte)is.read();
        spriteMaxCol[spriteTotal] = (byte)is.read();
        spriteMaxRow[spriteTotal] = (byte)is.read();
        setObjectAnim(spriteTotal, (byte)is.read());
        spriteLinkFlag[spriteTotal] = readShort(is);
        setObjectActive(spriteTotal, true);
        drawOrder[spriteTotal] = spriteTotal;
        switch(spriteKinds[spriteTotal]) {
          case 1:
          case 12:
          case 13:
          case 20:
          case 21:
          case 22:
          case 23:
          case 24:
          case 25:
            // already collected
            if(getObjectFlag(spriteTotal) != 0) {
              // continue skips ++spriteTotal, so the next record reuses this slot.
              continue;
            }
            break;
          case 2:
          case 5:
          case 6:
          case 7:
          case 8:
          case 9:
          case 14:
          case 15:
          case 16:
          case 17:
          case 18:
          case 19:
            // Switchable kinds take their state from the linked flag, then apply toggleObjectState
            // when that state is 1.
            if(spriteLinkFlag[spriteTotal] != -1) {
              setFlag(spriteTotal, getFlag(spriteLinkFlag[spriteTotal]));
            }
            if(getObjectFlag(spriteTotal) == 1) {
              toggleObjectState(spriteTotal);
            }
            if(spriteKinds[spriteTotal] == 14) {
              spriteSwitchIds[switchCount] = spriteTotal;
              ++switchCount;
              break;
            }
            if(spriteKinds[spriteTotal] != 2 && spriteKinds[spriteTotal] != 6) {
              break;
            }
            // Kinds 2 and 6 keep delays in spriteMinCol/spriteMinRow that are counted in frames,
            // so the stored counts are scaled by their animation length.
            spriteMinCol[spriteTotal] *= getAnimSequence(spriteTotal).length;
            spriteMinRow[spriteTotal] *= getAnimSequence(spriteTotal).length;
            break;
          case 3:
          case 4:
            blockIds[blockCount] = spriteTotal;
            ++blockCount;
            // A nonzero flag on a pushable holds the type id of the kind-9 sprite it was left on
            // (set in updateObjects), so it is put back on that sprite's cell when that sprite was
            // read earlier in the file.
            if(getObjectFlag(spriteTotal) != 0) {
              for(byte other = 1; other < spriteTotal; ++other) {
                if(getObjectFlag(spriteTotal) == spriteTypeIds[other]) {
                  setObjectPosition(spriteTotal, spriteCol[other], spriteRow[other]);
                  break;
                }
              }
            }
            break;
          default:
            break;
        }
        ++spriteTotal;
      }
      is.close();
    } catch(Exception e) {
    }
  }
  /**
   * Moves the map-view cursor one cell for commands 1 to 4, clamped to 0..mapWidth and
   * 0..mapHeight, after projecting the world corners around it. pointInRect with zero width and
   * height is an exact point test, so movement stops only when a corner sits exactly on the
   * checked point.
   */
  private void handleCursorMove() {
    centerOnTile(cursorX, cursorY);
    computeTileCorners(0, 0, mapWidth, mapHeight);
    switch(pressedKey) {
      case 1:
        if(!pointInRect(polyX[2], polyY[2], 104, 84, 0, 0) && !pointInRect(polyX[1], polyY[1], 104, 84, 0, 0)) {
          cursorX++;
          if(cursorX > mapWidth) {
            cursorX = mapWidth;
          }
        }
        break;
      case 2:
        if(!pointInRect(polyX[0], polyY[0], 104, 84, 0, 0) && !pointInRect(polyX[3], polyY[3], 104, 84, 0, 0)) {
          cursorX--;
          if(cursorX < 0) {
            cursorX = 0;
          }
        }
        break;
      case 3:
        if(!pointInRect(polyX[0], polyY[0], 104, 84, 0, 0) && !pointInRect(polyX[1], polyY[1], 104, 84, 0, 0)) {
          cursorY--;
          if(cursorY < 0) {
            cursorY = 0;
          }
        }
        break;
      case 4:
        if(!pointInRect(polyX[3], polyY[3], 104, 84, 0, 0) && !pointInRect(polyX[2], polyY[2], 104, 84, 0, 0)) {
          cursorY++;
          if(cursorY > mapHeight) {
            cursorY = mapHeight;
          }
        }
        break;
      default:
        break;
    }
  }
  /**
   * Shifts camera and target together so that updateCamera sees no gap; one unit is a quarter
   * cell, 6 by 3 pixels.
   */
  private void moveCamera(byte deltaX, byte deltaY) {
    cameraX += deltaX * 6;
    targetX = cameraX;
    cameraY += deltaY * 3;
    targetY = cameraY;
  }
  /**
   * Standing ids 4 to 7 become walking ids 0 to 3, so a pushed box starts moving.
   */
  private void startWalking(byte idx, byte newFacing) {
    switch(newFacing) {
      case 4:
        newFacing = 0;
        break;
      case 5:
        newFacing = 1;
        break;
      case 6:
        newFacing = 2;
        break;
      case 7:
        newFacing = 3;
        break;
      default:
        break;
    }
    setObjectAnim(idx, newFacing);
  }
  /**
   * Moves each axis cameraSpeed pixels toward its target without overshooting, then reprojects
   * every sprite including the player. Example: 100 moving toward 130 at speed 16 gives 116, then
   * 130.
   */
  private void updateCamera() {
    if(cameraX < targetX) {
      cameraX += cameraSpeed;
      if(cameraX > targetX) {
        cameraX = targetX;
      }
    } else if(cameraX > targetX) {
      cameraX -= cameraSpeed;
      if(cameraX < targetX) {
        cameraX = targetX;
      }
    }
    if(cameraY < targetY) {
      cameraY += cameraSpeed;
      if(cameraY > targetY) {
        cameraY = targetY;
      }
    } else if(cameraY > targetY) {
      cameraY -= cameraSpeed;
      if(cameraY < targetY) {
        cameraY = targetY;
      }
    }
    for(byte ix = 0; ix < spriteTotal; ++ix) {
      updateObjectPosition(ix);
    }
  }
  /**
   * Stops every started player; used when sound is turned off.
   */
  private void stopAllAudio() {
    try {
      for(int ix = 0; ix < audioPlayers.length; ++ix) {
        if(audioPlayers[ix].getState() == Player.STARTED) {
          audioPlayers[ix].stop();
        }
      }
    } catch(MediaException e) {
    }
  }
  private boolean pointInRect(int pointX, int pointY, int rectX, int rectY, int rectW, int rectH) {
    return pointX >= rectX && pointY >= rectY && pointX <= rectX + rectW && pointY <= rectY + rectH;
  }
  protected synchronized void paint(Graphics g) {
    g.setFont(font);
    graphics = g;
    // Stores the Graphics for the draw helpers and wraps it for ARGB and flipped drawing.
    directGraphics = DirectUtils.getDirectGraphics(graphics);
    // A new press becomes this frame's command.
    if(lastKeyCode != 0) {
      pendingCommand = lastKeyCode;
    }
    // Loading bar: its length is the percentage in pixels, and the red channel grows with it, so
    // 50 gives (50 / 10 + 5) << 20 = 0xA00000. Commands given during loading are discarded.
    if(showingProgress) {
      if(progressValue > 100) {
        progressValue = 100;
      }
      fillScreen(0x000000);
      graphics.setColor(0xb00000);
      graphics.drawRoundRect(36, 200, 104, 6, 4, 4);
      graphics.setColor(progressValue / 10 + 5 << 20);
      graphics.fillRect(38, 202, progressValue, 3);
      pendingCommand = 0;
      lastKeyCode = 0;
      if(keyReleasePending) {
        pressedKey = 0;
        keyReleasePending = false;
      }
      return;
    }
    switch(screenId) {
      case 1:
      case 2:
      case 3:
        // Splash logos 1 to 3 are each drawn once, and after 8 frames the next one follows;
        // reaching screen 4 loads the title art.
        if(needsRedraw) {
          drawSplashLogo();
          needsRedraw = false;
        } else if(frameCounter == 8 && screenId < 4) {
          needsRedraw = true;
          frameCounter = 0;
          ++screenId;
          if(screenId == 4) {
            loadTitleImages();
          }
        }
        break;
      case 4:
        // Command 7 on the title loads all assets under loading screen 7, then replaces it with
        // the main menu, leaving the title beneath it on the stack.
        if(pendingCommand == 7) {
          System.gc();
          pushScreen((byte)7);
          loadAssets();
          popScreen();
          pushScreen((byte)5);
          break;
        }
        // Title timeline in frames: music starts at 1, the title slides down 8 pixels a frame from
        // 5 to 15, the subtitle is uncovered 3 pixels a frame from 27, and from 35 lightning
        // flashes every 32 frames while the start prompt blinks.
        drawClouds();
        if(frameCounter < 5) {
          if(frameCounter == 1) {
            playTrack(0);
          }
          break;
        }
        if(frameCounter <= 15) {
          // At frame 5 this is 57 - 80 = -23, reaching 57 at frame 15.
          graphics.drawImage(titleImage, 13, 57 - (15 - frameCounter << 3), 0);
        } else {
          if(frameCounter <= 35) {
            graphics.drawImage(titleImage, 13, 57, 0);
          }
          if(frameCounter > 26) {
            if(frameCounter < 35) {
              graphics.setClip(53, 118, titleSubImage.getWidth(), (frameCounter - 27) * 3);
              graphics.drawImage(titleSubImage, 53, 118, 0);
              graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
            } else {
              graphics.drawImage(titleSubImage, 53, 118, 0);
              int thunderFrame = frameCounter & 0x1f;
              if(thunderFrame < 3) {
                graphics.drawImage(thunderImages[thunderFrame], thunderX + thunderOffsets[thunderFrame],
                    thunderY, 0);
                graphics.drawImage(titleLightImages[thunderFrame], 13, 57, 0);
              } else {
                graphics.drawImage(titleImage, 13, 57, 0);
                if(thunderFrame == 31) {
                  thunderX = Math.abs(random.nextInt()) % 78;
                  thunderY = Math.abs(random.nextInt()) % 30 + 40;
                }
              }
              if((frameCounter & 0x2a) < 6) {
                graphics.setColor(0x888888);
                graphics.drawString("\u63095\u53f7\u952e\u5f00\u59cb",
                    SCREEN_W - font.stringWidth("\u63095\u53f7\u952e\u5f00\u59cb") >> 1,
                    168 - font.getHeight(), 0);
              }
            }
          }
        }
        drawBackdrop(true);
        break;
      // Main menu: 1 and 2 move the cursor with wrap-around, skipping entry 1 when there is no
      // save; 5 or 7 runs the entry.
      case 5: {
        drawClouds();
        int thunderFrame = frameCounter & 0x1f;
        if(thunderFrame < 3) {
          graphics.drawImage(thunderImages[thunderFrame], thunderX + thunderOffsets[thunderFrame], thunderY, 0);
          graphics.drawImage(titleLightImages[thunderFrame], 13, 57, 0);
        } else {
          graphics.drawImage(titleImage, 13, 57, 0);
          if(thunderFrame == 31) {
            thunderX = Math.abs(random.nextInt()) % 78;
            thunderY = Math.abs(random.nextInt()) % 30 + 40;
          }
        }
        drawMenuButtons(0, 40, SCREEN_W, 128, mainMenuTexts, true);
        drawSoftKey(okSoftKey);
        if(pendingCommand != okSoftKey[2] && pendingCommand != 7) {
          if(pendingCommand == 1) {
            --menuCursor;
            // Moving up onto entry 1 without a save lands on 0; moving down onto it goes on to 2.
            if(!hasSave && menuCursor == 1) {
              --menuCursor;
              break;
            }
            if(menuCursor < 0) {
              menuCursor = 5;
            }
            break;
          }
          if(pendingCommand == 2) {
            ++menuCursor;
            if(!hasSave && menuCursor == 1) {
              ++menuCursor;
              break;
            }
            if(menuCursor == 6) {
              menuCursor = 0;
            }
          }
          break;
        }
        switch(menuCursor) {
          case 0:
            // New game: the loading screen is on the stack while the start room loads, then
            // gameplay screen 6 opens with the intro message on top.
            pushScreen((byte)7);
            resetGameState();
            setObjectAnim((byte)0, (byte)5);
            System.out.println("starting loadStage()");
            loadStage(startRoom, startCol, startRow);
            System.out.println("loadStage() ok!");
            setObjectActive(0, true);
            // Health is never negative, so adding 16 always ends at the cap of 16.
            adjustHealth(16);
            popScreen();
            pushScreen((byte)6);
            showDialog(6, -1, true);
            break;
          case 1:
            // Continue: restores the saved state, then reloads the saved room at the saved cell
            // and facing.
            if(hasSave) {
              loadGame();
              pushScreen((byte)7);
              setObjectAnim((byte)0, spriteFacing[0]);
              loadStage(curRoom, spriteCol[0], spriteRow[0]);
              setObjectActive(0, true);
              popScreen();
              pushScreen((byte)6);
            }
            break;
          case 2:
            // Preselects the current sound setting on screen 18.
            menuCursor = soundOn ? (byte)0 : 1;
            pushScreen((byte)18);
            break;
          case 3:
            showDialog(2, -1, true);
            break;
          case 4:
            showDialog(3, -1, true);
            break;
          case 5:
            // Ends the run loop, which then exits the application.
            running = false;
            break;
          default:
            break;
        }
        break;
      }
      // Gameplay: 9 opens the map on the current room, 8 saves with a short notice, and 5 opens
      // the in-game menu. Otherwise the world updates only while the camera is settled; if it is
      // not, it pans 16 pixels per frame.
      case 6:
        if(pendingCommand == 9) {
          cursorX = roomX[curRoom];
          cursorY = roomY[curRoom];
          pushScreen((byte)9);
          break;
        }
        if(pendingCommand == 8) {
          saveGame();
          showDialog(0, noticeFrames, false);
          break;
        }
        if(pendingCommand == menuSoftKey[2]) {
          needsRedraw = true;
          pushScreen((byte)14);
          break;
        }
        if(cameraX == targetX && cameraY == targetY) {
          long startTime = System.currentTimeMillis();
          updatePlayerMove();
          updateTimeMs = System.currentTimeMillis() - startTime;
          updateObjects();
        } else {
          cameraSpeed = 16;
          updateCamera();
        }
        renderFrame();
        drawSoftKey(menuSoftKey);
        break;
      // Map view over the play frame: 5 cycles zoom from 1 to 3, held moves pan the cursor, and 9
      // or 6 return.
      case 9:
        renderFrame();
        drawSoftKey(zoomSoftKey);
        drawSoftKey(backSoftKey);
        updateTileSize();
        centerOnTile(cursorX, cursorY);
        drawMapOverlay();
        if(pendingCommand != 9 && pendingCommand != backSoftKey[2]) {
          if(pendingCommand == zoomSoftKey[2]) {
            zoom++;
            if(zoom > 3) {
              zoom = 1;
            }
            break;
          }
          if(pressedKey >= 1 && pressedKey <= 4) {
            handleCursorMove();
          }
          break;
        }
        needsRedraw = true;
        popScreen();
        break;
      // Switch cutscene; the countdown runs only while the camera is settled. With two queued
      // sprites it starts at 10: at 8 the camera goes to the second, at 6 it toggles, at 3 the
      // camera goes to the first, at 1 it toggles, and at 0 the camera returns to the player. The
      // next settled frame pops the screen.
      case 10:
        if(cameraX == targetX && cameraY == targetY) {
          if(sequenceDone) {
            sequenceDone = false;
            switchQueueCount = 0;
            popScreen();
            break;
          }
          updateObjects();
          --countdown;
          if(countdown == switchQueueCount * 5 - 2) {
            centerOnObject(switchQueue[switchQueueCount - 1]);
          } else if(countdown == switchQueueCount * 5 - 4) {
            toggleObjectState(switchQueue[switchQueueCount - 1]);
            refreshObjectState(switchQueue[switchQueueCount - 1]);
            --switchQueueCount;
          } else if(countdown == 0) {
            centerOnObject((byte)0);
            sequenceDone = true;
          }
        } else {
          cameraSpeed = 16;
          updateCamera();
        }
        renderFrame();
        break;
      // Game over: the world keeps animating under a dimmed view, and the text rises 5 pixels per
      // frame of the death animation; command 6 returns to the main menu.
      case 11: {
        updatePlayerMove();
        updateObjects();
        renderFrame();
        dimScreen();
        graphics.setColor(0xff0000);
        byte frame = spriteAnimFrame[0];
        byte max = (byte)(getAnimSequence((byte)0).length - 1);
        graphics.drawString("\u6e38\u620f \u7ed3\u675f",
            SCREEN_W - font.stringWidth("\u6e38\u620f \u7ed3\u675f") >> 1,
            (SCREEN_H - font.getHeight() >> 1) + (max - frame) * 5, 0);
        drawSoftKey(backSoftKey);
        if(pendingCommand == backSoftKey[2]) {
          goToScreen(5);
        }
        break;
      }
      // Dialog: 5 or 7 closes it at once. A positive timer counts down and closes the dialog at 0,
      // while -1 waits and lets 1 and 2 scroll long text.
      case 13:
        if(pendingCommand == okSoftKey[2] || pendingCommand == 7) {
          dialogTimer = 0;
        }
        if(dialogTimer > 0) {
          --dialogTimer;
        } else {
          if(dialogTimer == 0) {
            System.gc();
            popScreen();
            break;
          }
          if(dialogTimer == -1) {
            if(!dialogAnimating) {
              if(pendingCommand == 1) {
                // Command 1 moves the text down only while its top is above 46. Steps are 16
                // pixels, or 6 in two edge positions; a velocity of 22 overshoots and is clamped,
                // so each step takes one frame.
                if(dialogY < 46) {
                  if(dialogY + dialogHeight == 162) {
                    dialogTargetY = dialogY + 6;
                  } else if(dialogY == 40) {
                    dialogTargetY = dialogY + 6;
                  } else {
                    dialogTargetY = dialogY + 16;
                  }
                  dialogVelocity = 22;
                  dialogAnimating = true;
                }
              } else if(pendingCommand == 2) {
                // Command 2 moves the text up while it runs past 162; once the end is visible, 2
                // jumps back to the top at 46.
                if(dialogY + dialogHeight > 162) {
                  if(dialogY == 46) {
                    dialogTargetY = dialogY - 6;
                  } else if(dialogY + dialogHeight == 168) {
                    dialogTargetY = dialogY - 6;
                  } else {
                    dialogTargetY = dialogY - 16;
                  }
                  dialogVelocity = -22;
                  dialogAnimating = true;
                } else {
                  dialogTargetY = 46;
                  dialogVelocity = 32;
                  dialogAnimating = true;
                }
              }
            }
            if(dialogAnimating) {
              dialogY += dialogVelocity;
              if(dialogVelocity >= 0 && dialogY >= dialogTargetY) {
                dialogY = dialogTargetY;
              } else if(dialogVelocity <= 0 && dialogY <= dialogTargetY) {
                dialogY = dialogTargetY;
              }
            }
          }
        }
        // Drawn only while it moves, which includes its first frame; the backdrop and icons are
        // drawn over it afterwards.
        if(dialogAnimating) {
          drawDialog();
          drawBackdrop(false);
          drawSoftKey(okSoftKey);
          if(dialogY < 46) {
            drawUpArrow();
          }
          if(dialogY + dialogHeight > 162) {
            drawDownArrow();
          }
          if(dialogY == dialogTargetY) {
            dialogAnimating = false;
          }
        }
        break;
      // In-game menu over the dimmed play frame, whose background is drawn once per needsRedraw.
      // Navigation works as on the main menu, and 6 closes it.
      case 14:
        if(needsRedraw) {
          needsRedraw = false;
          renderFrame();
          dimScreen();
          drawSoftKey(okSoftKey);
          drawSoftKey(backSoftKey);
        }
        drawMenuButtons(0, 56, SCREEN_W, 96, gameMenuItems, true);
        if(pendingCommand != okSoftKey[2] && pendingCommand != 7) {
          if(pendingCommand == backSoftKey[2]) {
            popScreen();
            break;
          }
          if(pendingCommand == 1) {
            --menuCursor;
            if(menuCursor < 0) {
              menuCursor = 5;
            }
            break;
          }
          if(pendingCommand == 2) {
            ++menuCursor;
            if(menuCursor == 6) {
              menuCursor = 0;
            }
          }
          break;
        }
        switch(menuCursor) {
          case 0:
            cursorX = roomX[curRoom];
            cursorY = roomY[curRoom];
            pushScreen((byte)9);
            break;
          case 1:
            saveGame();
            needsRedraw = true;
            showDialog(0, noticeFrames, false);
            break;
          case 2:
            menuCursor = soundOn ? (byte)0 : 1;
            pushScreen((byte)18);
            break;
          case 3:
            needsRedraw = true;
            showDialog(2, -1, true);
            break;
          case 4:
            needsRedraw = true;
            showDialog(3, -1, true);
            break;
          case 5:
            goToScreen(5);
            break;
          default:
            break;
        }
        break;
      // Ending: screen 16 is pushed under the ending message, so closing the message reaches 16,
      // which unwinds to the main menu.
      case 15:
        pushScreen((byte)16);
        renderFrame();
        playTrack(3);
        showDialog(4, -1, false);
        break;
      case 16:
        goToScreen(5);
        break;
      // Sound options: 5 or 7 applies the highlighted choice, and turning sound off also stops any
      // playing audio; 6 leaves the setting unchanged. The cursor of the screen below is put back
      // on its sound entry.
      case 18:
        drawMenuButtons(0, 80, SCREEN_W, 48, soundOptions, true);
        drawSoftKey(okSoftKey);
        drawSoftKey(backSoftKey);
        if(pendingCommand != okSoftKey[2] && pendingCommand != 7 && pendingCommand != backSoftKey[2]) {
          if(pendingCommand == 1) {
            --menuCursor;
            if(menuCursor < 0) {
              menuCursor = 1;
            }
            break;
          }
          if(pendingCommand == 2) {
            ++menuCursor;
            if(menuCursor > 1) {
              menuCursor = 0;
            }
          }
          break;
        }
        if(pendingCommand == okSoftKey[2] || pendingCommand == 7) {
          if(menuCursor == 0) {
            soundOn = true;
          } else {
            soundOn = false;
            stopAllAudio();
          }
        }
        popScreen();
        if(screenId == 5) {
          menuCursor = 2;
          break;
        }
        if(screenId == 14) {
          needsRedraw = true;
          menuCursor = 2;
        }
        break;
      default:
        break;
    }
    // Each command acts for one frame only, and a released key is dropped here after its last
    // frame.
    pendingCommand = 0;
    lastKeyCode = 0;
    if(keyReleasePending) {
      pressedKey = 0;
      keyReleasePending = false;
    }
  }
  /**
   * Does nothing while sound is off.
   */
  public final void playTrack(int track) {
    if(soundOn) {
      try {
        audioPlayers[track].start();
      } catch(MediaException e) {
        e.printStackTrace();
      }
    }
  }
  /**
   * Effect of the player touching a sprite of the given kind. Kinds 1, 2, 5, 6, 10, 11, 24 and 25
   * cost 1 health; 12 and 23 heal 3 and 6; 13 adds 20 points; 20 to 22 mark an item held in flags
   * 1 to 3; 26 marks flags 4 and starts the ending. Collected sprites are deactivated and flagged,
   * so loadSprites skips them later.
   */
  private void handleContact(byte idx, byte kind) {
    switch(kind) {
      case 1:
      case 10:
      case 11:
      case 24:
      case 25:
        adjustHealth(-1);
        return;
      case 2:
      case 6:
        adjustHealth(-1);
        return;
      case 5:
        adjustHealth(-1);
        return;
      case 12:
        adjustHealth(3);
        setObjectActive(idx, false);
        setFlag(idx, 1);
        playTrack(2);
        return;
      case 13:
        addScore(20);
        setObjectActive(idx, false);
        setFlag(idx, 1);
        playTrack(2);
        return;
      case 20:
      case 21:
      case 22:
        setObjectActive(idx, false);
        setFlag(idx, 2);
        if(kind == 20) {
          flags[1] = 2;
        } else if(kind == 21) {
          flags[2] = 2;
        } else if(kind == 22) {
          flags[3] = 2;
        }
        playTrack(2);
        return;
      case 23:
        adjustHealth(6);
        setObjectActive(idx, false);
        setFlag(idx, 1);
        playTrack(2);
        return;
      case 26:
        setObjectActive(idx, false);
        setFlag(idx, 2);
        flags[4] = 2;
        // Screen 15 goes under the message, so the ending runs after the message closes.
        pushScreen((byte)15);
        showDialog(5, -1, true);
        playTrack(2);
        break;
      default:
        break;
    }
  }
  /**
   * Restores the screen saved by the matching pushScreen.
   */
  public final void popScreen() {
    screenStackSize--;
    screenId = screenStack[screenStackSize];
  }
  /**
   * Pops until the given screen is on top.
   */
  private void goToScreen(int screen) {
    while(screenId != screen) {
      popScreen();
    }
  }
  /**
   * Push with command 7: looks for a pushable at the player's level on the cell ahead that can
   * move to the cell beyond it. If one is found, every pushable on that cell at or above the
   * player's level takes its behaviour and starts walking in the facing direction. Returns the
   * push animation 8 to 11, or the unchanged facing when nothing moves, which the caller tests.
   * Example: facing 5 checks column - 1, needs column - 2 to be enterable, and returns 9.
   */
  private byte tryPushBoxes(byte facing) {
    byte col = spriteCol[0];
    byte row = spriteRow[0];
    byte destCol = col;
    byte destRow = row;
    byte result = facing;
    switch(facing) {
      case 4:
        row--;
        destRow -= 2;
        result = 8;
        break;
      case 5:
        col--;
        destCol -= 2;
        result = 9;
        break;
      case 6:
        col++;
        destCol += 2;
        result = 10;
        break;
      case 7:
        row++;
        destRow += 2;
        result = 11;
        break;
      default:
        break;
    }
    byte behavior = -1;
    int ix = 0;
    while(ix < blockCount) {
      if(spriteDepth[0] != spriteDepth[blockIds[ix]]
          || !samePosition(col, row, spriteCol[blockIds[ix]], spriteRow[blockIds[ix]])) {
        ++ix;
        continue;
      }
      if(canMoveTo(blockIds[ix], destCol, destRow)) {
        behavior = spriteBehavior[blockIds[ix]];
      }
      break;
    }
    if(behavior != -1) {
      // push the whole stack standing on the adjacent cell
      for(int other = 0; other < blockCount; ++other) {
        if(spriteDepth[0] <= spriteDepth[blockIds[other]]
            && samePosition(col, row, spriteCol[blockIds[other]], spriteRow[blockIds[other]])) {
          spriteBehavior[blockIds[other]] = behavior;
          startWalking(blockIds[other], facing);
        }
      }
      return result;
    }
    return facing;
  }
  /**
   * Saves the current screen for popScreen; the stack holds 16 entries.
   */
  public final void pushScreen(byte screen) {
    screenStack[screenStackSize] = screenId;
    ++screenStackSize;
    screenId = screen;
  }
  /**
   * Toggles a switch sprite and its flag, then every sprite linked to it. With animated true they
   * are queued for cutscene screen 10, and the method returns true when the cutscene opened;
   * otherwise they toggle at once.
   */
  private boolean activateSwitch(byte idx, boolean animated) {
    toggleObjectState(idx);
    refreshObjectState(idx);
    for(byte other = 1; other < spriteTotal; ++other) {
      if(isTriggeredBy(other, idx)) {
        if(animated) {
          switchQueue[switchQueueCount] = other;
          ++switchQueueCount;
        } else {
          toggleObjectState(other);
          refreshObjectState(other);
        }
      }
    }
    if(animated && switchQueueCount > 0) {
      countdown = (byte)(5 * switchQueueCount);
      pushScreen((byte)10);
      return true;
    }
    return false;
  }
  /**
   * Big-endian 16-bit value from two bytes.
   */
  static final short readShort(InputStream is) throws IOException {
    return (short)(is.read() << 8 & 0xff00 | is.read() & 0xff);
  }
  /**
   * Records the world cell of every exit tile in the room just loaded; loadStage calls
   * it once per room.
   */
  private void collectMarkers() {
    for(int ix = 0; ix < tileCount; ++ix) {
      if(isExitTile(mapTiles[ix]) || isHighExitTile(mapTiles[ix])) {
        markerRow[markerCount] = (byte)(roomY[curRoom] + ix / mapCols);
        markerCol[markerCount] = (byte)(roomX[curRoom] + ix % mapCols);
        ++markerCount;
      }
    }
  }
  /**
   * Patrol end for kind 5 and behaviour 6. While its cooldown is nonzero, the sprite stays hidden
   * and counts down. Then it gets a new cooldown of 4 frames per slot index (slot 3 waits 12),
   * jumps to the far corner of its box for facings 0 and 1 or to the near corner for 2 and 3, and
   * stays hidden if that cell cannot be entered.
   */
  private void respawnSprite(byte idx, byte facing) {
    if(spriteCooldown[idx] != 0) {
      setObjectVisible(idx, false);
      spriteCooldown[idx]--;
      return;
    }
    spriteCooldown[idx] = (byte)(idx << 2);
    if(facing != 2 && facing != 3) {
      if(facing == 1 || facing == 0) {
        setObjectPosition(idx, spriteMaxCol[idx], spriteMaxRow[idx]);
      }
    } else {
      setObjectPosition(idx, spriteMinCol[idx], spriteMinRow[idx]);
    }
    if(!canMoveTo(idx, spriteCol[idx], spriteRow[idx])) {
      setObjectVisible(idx, false);
      return;
    }
    updateObjectPosition(idx);
  }
  /**
   * Frees all tile image slots and cooldowns before a room loads.
   */
  private void resetTileSlots() {
    for(int ix = 0; ix < tileSlot.length; ++ix) {
      tileSlot[ix] = -1;
    }
    for(int ix = 0; ix < spriteCooldown.length; ++ix) {
      spriteCooldown[ix] = 0;
    }
  }
  /**
   * Frame loop: repaint, wait for paint to finish, then yield until 150 ms have passed since the
   * frame began, which is about 6.7 frames per second.
   */
  public void run() {
    while(running) {
      ++frameCounter;
      long startTime = System.currentTimeMillis();
      repaint();
      paintTimeMs = System.currentTimeMillis() - startTime;
      serviceRepaints();
      while(System.currentTimeMillis() - startTime < 150L) {
        Thread.yield();
      }
    }
    DetonatorAPP.exit();
  }
  /**
   * Writes record 1 with the sound setting, room, player cell and facing, health, score, marker
   * count, zoom and all flags, then writes the visited and marker arrays as records 2 to 4. A new
   * store gets them through addRecord in that order, so their ids match what loadGame reads.
   */
  private void saveGame() {
    RecordStore rs = null;
    try {
      if(hasSave) {
        rs = RecordStore.openRecordStore("velveria", false);
      } else {
        rs = RecordStore.openRecordStore("velveria", true);
      }
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(bos);
      dos.writeBoolean(soundOn);
      dos.writeByte(curRoom);
      dos.writeByte(spriteCol[0]);
      dos.writeByte(spriteRow[0]);
      dos.writeByte(getObjectFacing((byte)0));
      dos.writeInt(health);
      dos.writeInt(score);
      dos.writeByte(markerCount);
      dos.writeByte(zoom);
      for(int ix = 0; ix < flags.length; ++ix) {
        dos.writeShort(flags[ix]);
      }
      if(!hasSave) {
        rs.addRecord(bos.toByteArray(), 0, bos.size());
      } else {
        rs.setRecord(1, bos.toByteArray(), 0, bos.size());
      }
      dos.close();
      bos.close();
      if(!hasSave) {
        rs.addRecord(roomVisited, 0, roomVisited.length);
        rs.addRecord(markerCol, 0, markerCol.length);
        rs.addRecord(markerRow, 0, markerRow.length);
      } else {
        rs.setRecord(2, roomVisited, 0, roomVisited.length);
        rs.setRecord(3, markerCol, 0, markerCol.length);
        rs.setRecord(4, markerRow, 0, markerRow.length);
      }
      rs.closeRecordStore();
      rs = null;
      hasSave = true;
    } catch(Exception e) {
      e.printStackTrace();
      if(rs != null) {
        try {
          rs.closeRecordStore();
        } catch(Exception e2) {
          System.out.println(e2.getMessage());
        }
      }
    }
  }
  // Finds the room containing the world cell and enters it
  private boolean enterRoomAt(int col, int row) {
    for(byte room = 0; room < roomX.length; ++room) {
      short left = roomX[room];
      short top = roomY[room];
      if(col >= left && col < left + roomCols[room] && row >= top && row < top + roomRows[room]) {
        // Converts to room-local cells and reloads under the loading screen.
        int localCol = col - roomX[room];
        int localRow = row - roomY[room];
        pushScreen((byte)7);
        loadStage(room, (byte)localCol, (byte)localRow);
        popScreen();
        return true;
      }
    }
    return false;
  }
  /**
   * Activation also sets visibility.
   */
  private void setObjectActive(int idx, boolean active) {
    spriteActive[idx] = active;
    setObjectVisible(idx, active);
  }
  private void setObjectVisible(int idx, boolean visible) {
    spriteVisible[idx] = visible;
  }
  /**
   * Pans to the sprite by moving only the target, then recomputes the player's position from the
   * current camera.
   */
  private void centerOnObject(byte idx) {
    setTargetPosition(72, 120, spriteCol[idx], spriteRow[idx], true);
    updateObjectPosition((byte)0);
  }
  /**
   * The state flips between 0 and 1; any nonzero value becomes 0.
   */
  private void refreshObjectState(byte idx) {
    if(getObjectFlag(idx) == 0) {
      setFlag(idx, 1);
      return;
    }
    setFlag(idx, 0);
  }
  private void setFlag(byte idx, int value) {
    flags[spriteTypeIds[idx]] = (short)value;
  }
  /**
   * Starts the animation from its first frame; the animation id also serves as the facing.
   */
  private void setObjectAnim(byte idx, byte anim) {
    spriteAnimSeq[idx] = sequenceTable[spriteKinds[idx]][anim];
    spriteAnimFrame[idx] = 0;
    spriteFacing[idx] = anim;
  }
  private void setObjectPosition(byte idx, byte col, byte row) {
    spriteCol[idx] = col;
    spriteRow[idx] = row;
  }
  /**
   * Loads the room tiles from resource /room and gives each distinct owning tile type an image
   * slot in order of first use; past 16 types, every extra one shares slot 15 and an error is
   * printed. Then it decodes those images, records markers on the first visit, puts the player at
   * (col, row) with the camera snapped, loads the sprites and recomputes levels.
   */
  private void loadStage(byte room, byte col, byte row) {
    System.gc();
    setProgressAndRepaint(30);
    clearPressedKey();
    curRoom = room;
    mapCols = roomCols[room];
    mapRows = roomRows[room];
    tileCount = (short)(mapCols * mapRows);
    try {
      short tileSlotCount = 0;
      resetTileSlots();
      InputStream is = loadResource("/" + room);
      int overflow = 0;
      for(int ix = 0; ix < tileCount; ++ix) {
        mapTiles[ix] = (byte)is.read();
        if(tileSlot[tileTypeMap[mapTiles[ix]]] == -1) {
          if(tileSlotCount == 16) {
            ++overflow;
            tileSlotCount = 15;
          }
          tileSlot[tileTypeMap[mapTiles[ix]]] = tileSlotCount;
          slotTileIds[tileSlotCount] = tileTypeMap[mapTiles[ix]];
          ++tileSlotCount;
        }
      }
      setProgressAndRepaint(50);
      if(overflow != 0) {
        System.out.println("ERROR loading map" + room + ", only" + 16
            + " TILES permitted in a single Scene,you exceed:" + overflow + " plus");
      }
      is.close();
      System.out.println("starting load tile info");
      InputStream fis = loadResource("/t");
      loadTileImages(fis, tileSlotCount);
      fis.close();
      setProgressAndRepaint(70);
    } catch(IOException e) {
    }
    System.out.println("load current scene's tile info ok!!");
    if(roomVisited[room] == 0) {
      collectMarkers();
      roomVisited[room] = 1;
    }
    setObjectPosition((byte)0, col, row);
    drawOrder[0] = 0;
    setTargetPosition(72, 120, spriteCol[0], spriteRow[0], false);
    updateObjectPosition((byte)0);
    setProgressAndRepaint(90);
    System.out.println("starting loadSprites()");
    loadSprites(room);
    System.out.println("load sprites ok.");
    clearDepths();
    for(byte ix = 0; ix < spriteTotal; ++ix) {
      updateObjectDepth(ix, spriteCol[ix], spriteRow[ix], true);
    }
    setProgressAndRepaint(100);
  }
  /**
   * Returns the walking id opposite to the facing and, with moveTile, steps the sprite one cell in
   * that reverse direction. Example: 0 or 4 (row up) gives 3 (row down).
   */
  private byte reverseStep(byte idx, boolean moveTile) {
    byte facing = getObjectFacing(idx);
    switch(facing) {
      case 0:
      case 4:
        facing = 3;
        if(moveTile) {
          spriteRow[idx]++;
        }
        break;
      case 1:
      case 5:
        facing = 2;
        if(moveTile) {
          spriteCol[idx]++;
        }
        break;
      case 2:
      case 6:
        facing = 1;
        if(moveTile) {
          spriteCol[idx]--;
        }
        break;
      case 3:
      case 7:
        facing = 0;
        if(moveTile) {
          spriteRow[idx]--;
        }
        break;
      default:
        break;
    }
    return facing;
  }
  /**
   * Walking ids 0 to 3 become standing ids 4 to 7 in the same direction.
   */
  private byte toStandingAnim(byte dir) {
    switch(dir) {
      case 0:
        return 4;
      case 1:
        return 5;
      case 2:
        return 6;
      case 3:
        return 7;
      default:
        return dir;
    }
  }
  /**
   * Whether a sprite may enter a cell. Empty and off-map cells never allow it; a kind-7 sprite in
   * state 4 or 7 blocks it outright, except for movers of kind 10; and the player may always enter
   * exits. Otherwise the cell's level plus the pushables on it, minus the mover's
   * level, must be 0 or less, with doors and teleports counting as level 0. Example: the player on
   * the floor has level 1 and may step onto a level-1 tile, but not if a box already stands there.
   */
  private boolean canMoveTo(byte idx, byte col, byte row) {
    byte tile = getTileAt(row, col);
    byte kind = spriteKinds[idx];
    byte depth = spriteDepth[idx];
    if(tile != -1 && tile != 0) {
      if(isMovable(idx) && kind != 0) {
        depth--;
      }
      byte blocks = 0;
      if(kind != 10) {
        for(byte other = 0; other < spriteTotal; ++other) {
          if(isObjectActive(other) && samePosition(col, row, spriteCol[other], spriteRow[other])) {
            byte otherKind = spriteKinds[other];
            if(otherKind != 4 && otherKind != 3) {
              byte otherFacing;
              if(otherKind == 7 && ((otherFacing = getObjectFacing(other)) == 7 || otherFacing == 4)) {
                return false;
              }
            } else {
              ++blocks;
            }
          }
        }
      }
      if(kind == 0 && (isExitTile(tile) || isHighExitTile(tile))) {
        return true;
      }
      byte level = tileLevel[tile];
      if(isDoorTile(tile) || isTeleportTile(tile)) {
        depth = 0;
        level = 0;
      }
      if(level + blocks - depth >= 1) {
        return false;
      }
      return tileWalkable[tile] == 1;
    }
    return false;
  }
  private boolean samePosition(byte col, byte row, byte otherCol, byte otherRow) {
    return col == otherCol && row == otherRow;
  }
  /**
   * Centres a view smaller than the canvas: for 176 by 128 inside 176 by 208 the shift is 0 across
   * and 40 down, and restore undoes it.
   */
  private void translateView(int width, int height, int viewWidth, int viewHeight, boolean restore) {
    if(width != viewWidth || height != viewHeight) {
      if(restore) {
        graphics.translate(-(width - viewWidth) >> 1, -(height - viewHeight) >> 1);
        return;
      }
      graphics.translate(width - viewWidth >> 1, height - viewHeight >> 1);
    }
  }
  /**
   * Player step: advances the current animation one frame while the camera moves under the player,
   * commits the new cell halfway through, and at the end of the animation handles death and traps
   * and then the held command.
   */
  private void updatePlayerMove() {
    byte facing = getObjectFacing((byte)0);
    byte next = facing;
    int dx = 0;
    int dy = 0;
    byte col = spriteCol[0];
    byte row = spriteRow[0];
    // Walking ids (0 to 3) and pushing ids (8 to 11) move one cell. dx and dy move the camera the
    // opposite way, and next is the standing id to fall back to.
    switch(facing) {
      case 0:
      case 8:
        dx = -1;
        dy = 1;
        next = 4;
        row--;
        break;
      case 1:
      case 9:
        dx = 1;
        dy = 1;
        next = 5;
        col--;
        break;
      case 2:
      case 10:
        dx = -1;
        dy = -1;
        next = 6;
        col++;
        break;
      case 3:
      case 11:
        dx = 1;
        dy = -1;
        next = 7;
        row++;
        break;
      default:
        break;
    }
    spriteAnimFrame[0]++;
    // Four frames of 6 by 3 pixels make up one 24 by 12 cell.
    moveCamera((byte)dx, (byte)dy);
    if(spriteAnimFrame[0] < getAnimSequence((byte)0).length) {
      // the player changes cell halfway through the step
      if(spriteAnimFrame[0] == getAnimSequence((byte)0).length >> 1) {
        setObjectPosition((byte)0, col, row);
      }
      return;
    }
    // Death: switches once to animation 16 and game-over screen 11, then holds its last frame.
    if(health == 0) {
      if(facing != 16) {
        setObjectAnim((byte)0, (byte)16);
        pushScreen((byte)11);
        playTrack(1);
        return;
      }
      spriteAnimFrame[0] = (byte)(getAnimSequence((byte)0).length - 1);
      return;
    }
    // Ending a step on an uncovered trap is fatal at the next step end.
    if(tryFallIntoTrap((byte)0, spriteCol[0], spriteRow[0])) {
      health = 0;
      return;
    }
    setObjectAnim((byte)0, next);
    if(pressedKey == 0) {
      return;
    }
    byte curCol = spriteCol[0];
    byte curRow = spriteRow[0];
    curTile = getTileAt(curRow, curCol);
    byte curFacing = getObjectFacing((byte)0);
    // On an exit tile, a matching move leaves the room; otherwise, or when no room lies
    // beyond, the command is handled here.
    if(!isExitTile(curTile) && !isHighExitTile(curTile) || !tryLeaveRoom(curCol, curRow, pressedKey, curFacing)) {
      switch(pressedKey) {
        // A move first turns the player to face that direction while standing; if he already faces
        // it, he walks when canMoveTo allows. Example: standing with id 5 and command 1 checks
        // column - 1 and walks with id 1.
        case 1:
          if(next == 5) {
            if(canMoveTo((byte)0, (byte)(curCol - 1), curRow)) {
              next = 1;
            }
            break;
          }
          next = 5;
          break;
        case 2:
          if(next == 6) {
            if(canMoveTo((byte)0, (byte)(curCol + 1), curRow)) {
              next = 2;
            }
            break;
          }
          next = 6;
          break;
        case 3:
          if(next == 7) {
            if(canMoveTo((byte)0, curCol, (byte)(curRow + 1))) {
              next = 3;
            }
            break;
          }
          next = 7;
          break;
        case 4:
          if(next == 4) {
            if(canMoveTo((byte)0, curCol, (byte)(curRow - 1))) {
              next = 0;
            }
            break;
          }
          next = 4;
          break;
        case 7:
          // When nothing was pushed, the action applies to the sprites on the player's own cell.
          if((next = tryPushBoxes(curFacing)) == curFacing) {
            for(byte other = 0; other < spriteTotal; ++other) {
              if(samePosition(spriteCol[0], spriteRow[0], spriteCol[other], spriteRow[other])) {
                switch(spriteKinds[other]) {
                  case 8:
                    activateSwitch(other, true);
                    break;
                  case 17:
                  case 18:
                  case 19:
                    // Kinds 17 to 19 swap their linked flag between 2 and 1, copy it into item
                    // flag 1 to 3 shown in the status bar, and fire the switch; when the flag is 0
                    // they only show message 1.
                    if(flags[spriteLinkFlag[other]] == 2) {
                      flags[spriteLinkFlag[other]] = 1;
                      if(spriteKinds[other] == 17) {
                        flags[1] = 1;
                      } else if(spriteKinds[other] == 18) {
                        flags[2] = 1;
                      } else if(spriteKinds[other] == 19) {
                        flags[3] = 1;
                      }
                      activateSwitch(other, true);
                      break;
                    }
                    if(flags[spriteLinkFlag[other]] == 1) {
                      flags[spriteLinkFlag[other]] = 2;
                      if(spriteKinds[other] == 17) {
                        flags[1] = 2;
                      } else if(spriteKinds[other] == 18) {
                        flags[2] = 2;
                      } else if(spriteKinds[other] == 19) {
                        flags[3] = 2;
                      }
                      activateSwitch(other, true);
                      break;
                    }
                    if(flags[spriteLinkFlag[other]] == 0) {
                      showDialog(1, noticeFrames, false);
                    }
                    break;
                  default:
                    break;
                }
              }
            }
          }
          break;
        default:
          break;
      }
      setObjectAnim((byte)0, next);
    }
  }
  /**
   * Advances every active non-player sprite by one frame, then recomputes all levels.
   */
  private void updateObjects() {
    for(byte idx = 1; idx < spriteTotal; ++idx) {
      if(isObjectActive(idx)) {
        byte kind = spriteKinds[idx];
        byte seqLength = (byte)getAnimSequence(idx).length;
        byte behavior = getBehavior(idx);
        byte facing = getObjectFacing(idx);
        byte col = spriteCol[idx];
        byte row = spriteRow[idx];
        updateObjectPosition(idx);
        // Contact happens when the sprite is on the player's cell one level below the player, or
        // at the same level for movable kinds, while it is shown and its current frame is not
        // blank.
        if(samePosition(col, row, spriteCol[0], spriteRow[0])
            && (spriteDepth[idx] == spriteDepth[0] - 1 || isMovable(idx) && spriteDepth[idx] == spriteDepth[0])
            && isObjectVisible(idx) && getAnimSequence(idx)[spriteAnimFrame[idx]] != -128) {
          handleContact(idx, kind);
        }
        int step;
        // Pixel offset of a walker along its move, relative to the cell it is registered on. With
        // 4 frames, steps 1, 2, -1 and 0 give 6, 12, 18 and 24 pixels from the old cell, because
        // the registered cell switches at frame 2.
        if((step = spriteAnimFrame[idx] + 1) > seqLength >> 1) {
          step -= seqLength;
        }
        if(behavior == 1 || behavior == 2 || behavior == 4 || behavior == 5) {
          switch(facing) {
            case 0:
              spriteScreenX[idx] += step * 6;
              spriteScreenY[idx] -= step * 3;
              row--;
              break;
            case 1:
              spriteScreenX[idx] -= step * 6;
              spriteScreenY[idx] -= step * 3;
              col--;
              break;
            case 2:
              spriteScreenX[idx] += step * 6;
              spriteScreenY[idx] += step * 3;
              col++;
              break;
            case 3:
              spriteScreenX[idx] -= step * 6;
              spriteScreenY[idx] += step * 3;
              row++;
              break;
            default:
              break;
          }
        }
        if(spriteAnimFrame[idx] < seqLength - 1) {
          // Kinds 2 and 6 advance only when their delay counter is 0, and otherwise count it down.
          if(kind != 2 && kind != 6 || spriteMinCol[idx] == 0) {
            spriteAnimFrame[idx]++;
            if(spriteAnimFrame[idx] == seqLength >> 1) {
              setObjectPosition(idx, col, row);
            }
          } else {
            spriteMinCol[idx]--;
          }
        } else if(!tryFallIntoTrap(idx, spriteCol[idx], spriteRow[idx])) {
          // Behaviour 3 loops its animation. Kind 9 watches its cell: a movable on it marks boxes
          // with this sprite's type id and fires the switch from state 4; an empty cell fires it
          // back from state 5; and boxes elsewhere that carry the mark lose it. Kinds 2 and 6
          // reload their delay.
          if(behavior == 3) {
            setObjectAnim(idx, facing);
            if(kind != 2 && kind != 6) {
              if(kind == 9) {
                boolean occupied = false;
                for(byte other = 0; other < spriteTotal; ++other) {
                  if(isMovable(other) && samePosition(spriteCol[other], spriteRow[other], col, row)
                      && other != idx) {
                    occupied = true;
                    if(isPushable(other)) {
                      setFlag(other, spriteTypeIds[idx]);
                    }
                  } else if(isPushable(other) && getObjectFlag(other) == spriteTypeIds[idx]) {
                    setFlag(other, 0);
                  }
                }
                if(occupied ? facing == 4 : facing == 5) {
                  activateSwitch(idx, false);
                }
              }
            } else {
              spriteMinCol[idx] = spriteMinRow[idx];
            }
          } else if(behavior == 4) {
            setObjectAnim(idx, toStandingAnim(facing));
            if(spriteKinds[idx] == 3) {
              spriteBehavior[idx] = 5;
            }
          } else {
            byte nextCol = spriteCol[idx];
            byte nextRow = spriteRow[idx];
            int roll;
            // Behaviour 1 picks a random walking or standing id on half of its steps.
            if((roll = random.nextInt() & 0xf) < 8 && behavior == 1) {
              setObjectAnim(idx, (byte)roll);
            }
            byte current = getObjectFacing(idx);
            byte nextFacing = current;
            // patrol inside the bounding box, turning at its edges
            switch(current) {
              case 0:
                if(--nextRow < spriteMinRow[idx]) {
                  nextRow++;
                  if(spriteMinCol[idx] == spriteMaxCol[idx]) {
                    nextFacing = 3;
                    break;
                  }
                  if(nextCol == spriteMinCol[idx]) {
                    nextFacing = 2;
                    nextCol++;
                    break;
                  }
                  nextFacing = 1;
                  nextCol--;
                  break;
                }
                nextFacing = 0;
                break;
              case 1:
                if(--nextCol < spriteMinCol[idx]) {
                  nextCol++;
                  if(spriteMinRow[idx] == spriteMaxRow[idx]) {
                    nextFacing = 2;
                    break;
                  }
                  if(nextRow == spriteMinRow[idx]) {
                    nextFacing = 3;
                    nextRow++;
                    break;
                  }
                  nextFacing = 0;
                  nextRow--;
                  break;
                }
                nextFacing = 1;
                break;
              case 2:
                if(++nextCol > spriteMaxCol[idx]) {
                  nextCol--;
                  if(spriteMinRow[idx] == spriteMaxRow[idx]) {
                    nextFacing = 1;
                    break;
                  }
                  if(nextRow == spriteMinRow[idx]) {
                    nextFacing = 3;
                    nextRow++;
                    break;
                  }
                  nextFacing = 0;
                  nextRow--;
                  break;
                }
                nextFacing = 2;
                break;
              case 3:
                if(++nextRow > spriteMaxRow[idx]) {
                  nextRow--;
                  if(spriteMinCol[idx] == spriteMaxCol[idx]) {
                    nextFacing = 0;
                    break;
                  }
                  if(nextCol == spriteMinCol[idx]) {
                    nextFacing = 2;
                    nextCol++;
                    break;
                  }
                  nextFacing = 1;
                  nextCol--;
                  break;
                }
                nextFacing = 3;
                break;
              default:
                break;
            }
            // If the cell can be entered, the sprite keeps going; kind 5 reappears, respawns or
            // advances, and kind 10 moves its registered cell here directly.
            if(canMoveTo(idx, nextCol, nextRow)) {
              setObjectAnim(idx, nextFacing);
              if(kind == 5) {
                boolean canStay = canMoveTo(idx, spriteCol[idx], spriteRow[idx]);
                if(!isObjectVisible(idx) && canStay) {
                  setObjectVisible(idx, true);
                } else if(!canStay) {
                  respawnSprite(idx, nextFacing);
                } else {
                  setObjectPosition(idx, nextCol, nextRow);
                  updateObjectPosition(idx);
                }
              } else if(kind == 10) {
                setObjectPosition(idx, nextCol, nextRow);
                updateObjectPosition(idx);
              } else if((kind == 1 || kind == 24 || kind == 25) && !canMoveTo(idx, spriteCol[idx], spriteRow[idx])) {
                System.out.println("run here");
              }
            } else if(behavior == 1) {
              setObjectAnim(idx, (byte)((roll & 3) + 4));
            } else if(behavior != 2 && behavior != 7) {
              if(behavior == 5) {
                setObjectAnim(idx, toStandingAnim(current));
                if(spriteKinds[idx] == 4) {
                  spriteBehavior[idx] = 4;
                }
              } else if(behavior == 6) {
                respawnSprite(idx, nextFacing);
              }
            } else {
              setObjectAnim(idx, reverseStep(idx, false));
            }
          }
        }
      }
    }
    // Levels include the player's, so contacts and pushing on the next frame see the new stacking.
    for(byte idx = 0; idx < spriteTotal; ++idx) {
      updateObjectDepth(idx, spriteCol[idx], spriteRow[idx], false);
    }
  }
}
