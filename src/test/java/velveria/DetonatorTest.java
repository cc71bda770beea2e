/*
 * End-to-end JUnit tests that play the shipped game in a headless emulated phone. Phone sends key
 * taps, and the results are read back from the game canvas's fields by reflection. The tests run
 * in name order over one shared Phone, which boot starts once. j01 relies on running first, while
 * the splash screens are still up. The other j tests first return to the main menu with toMenu or
 * start afresh with newGame. The r tests call the canvas's private methods directly through
 * invoke, to check single rules in isolation.
 */
package velveria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static velveria.Phone.DOWN;
import static velveria.Phone.FIRE;
import static velveria.Phone.LEFT;
import static velveria.Phone.MAP;
import static velveria.Phone.RIGHT;
import static velveria.Phone.SAVE;
import static velveria.Phone.SOFT_LEFT;
import static velveria.Phone.SOFT_RIGHT;
import static velveria.Phone.UP;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One test a job of the game, then the rules they rest on, all on the shipped world: the start room
 * (9 by 9, start cell 4,4) and the room east of it. Type ids: plate 10, trap cover 11, box 12, ice
 * 13, stack 14 and 15, lever 16, gate 17, score 18, key 19, socket 20, hazard 21, enemy 22, heal
 * 23; big heal 30 and ending item 31 in the second room.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DetonatorTest {
  /**
   * Shared by every test. toMenu replaces it once the application has ended, as it has after the
   * Exit entry in j13 and j18.
   */
  private static Phone p;

  @BeforeClass
  public static void boot() throws Exception {
    p = Phone.start();
  }

  /**
   * Gives the running MIDlet, or null once the application has ended. DetonatorAPP is looked up
   * through the class loader that loaded the canvas, so the instance field read is the one the
   * game itself sets.
   */
  private static Object app() throws Exception {
    return p.canvas.getClass().getClassLoader().loadClass("velveria.DetonatorAPP")
        .getField("instance").get(null);
  }

  /** Brings the game back to its main menu from wherever it is, restarting it if it has ended. */
  private static void toMenu() throws Exception {
    // A MIDlet restarted in the same emulator comes up at the splash screens, and the loop below
    // taps its way through them to the menu.
    if(app() == null) {
      p = Phone.start();
    }
    // Runs at most 60 rounds of one tap or one frame each, so a screen that never leads to 5 fails
    // the assertion below instead of hanging. Each case taps the key that leaves that screen: FIRE
    // on the title (4) and on dialogs (13), SOFT_LEFT in play (6), the Exit entry of the in-game
    // menu (14, which j14 shows goes to 5), MAP in the map view (9), and SOFT_RIGHT on 11 and 18.
    for(int i = 0; i < 60 && p.num("screenId") != 5; ++i) {
      switch(p.num("screenId")) {
        case 4:
          p.tap(FIRE);
          break;
        case 6:
          p.tap(SOFT_LEFT);
          break;
        case 14:
          cursor(5);
          p.tap(FIRE);
          break;
        case 13:
          p.tap(FIRE);
          break;
        case 9:
          p.tap(MAP);
          break;
        case 11:
        case 18:
          p.tap(SOFT_RIGHT);
          break;
        default:
          p.frames(1);
      }
    }
    assertEquals(5, p.num("screenId"));
  }

  /** Moves the menu highlight up to the given entry. */
  private static void cursor(int entry) throws Exception {
    // Only UP is pressed. The menu wraps (j02 goes from 0 up to 5), so eight taps are enough to
    // reach any of the entries 0 to 5. Without a save, UP skips entry 1, so asking for it then
    // fails the assertion.
    for(int i = 0; i < 8 && p.num("menuCursor") != entry; ++i) {
      p.tap(UP);
    }
    assertEquals(entry, p.num("menuCursor"));
  }

  /**
   * Leaves the player in play (screen 6) at the start cell, after closing the story dialog (screen
   * 13) that a new game opens with.
   */
  private static void newGame() throws Exception {
    toMenu();
    cursor(0);
    p.tap(FIRE);
    assertTrue(p.waitScreen(13, 20));
    p.tap(FIRE);
    assertTrue(p.waitScreen(6, 20));
  }

  /** Sprite slot of a type id in the loaded room, or -1. */
  private static int slot(int typeId) throws Exception {
    // Slot 0 is the player, since cell(0) is compared with the player's cell everywhere, so the
    // search starts at 1 and returns the first slot that matches.
    for(int i = 1; i < p.num("spriteTotal"); ++i) {
      if(p.at("spriteTypeIds", i) == typeId) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Gives the position as "col,row", the form every position assertion in the tests compares
   * against.
   */
  private static String cell(int idx) throws Exception {
    return p.at("spriteCol", idx) + "," + p.at("spriteRow", idx);
  }

  private static String spriteCell(int typeId) throws Exception {
    return cell(slot(typeId));
  }

  private static int facing(int typeId) throws Exception {
    return p.at("spriteFacing", slot(typeId));
  }

  private static boolean active(int typeId) throws Exception {
    // Read by hand because Array.getInt, which at uses, throws on a boolean array. A type id that
    // is missing gives slot -1 and an ArrayIndexOutOfBoundsException here.
    return ((boolean[])p.get("spriteActive"))[slot(typeId)];
  }

  /**
   * The parameter types must match the declaration exactly, such as byte for canMoveTo, or
   * getDeclaredMethod throws NoSuchMethodException.
   */
  private static Object invoke(String name, Class<?>[] types, Object... args) throws Exception {
    Method m = p.canvas.getClass().getDeclaredMethod(name, types);
    m.setAccessible(true);
    return m.invoke(p.canvas, args);
  }

  private static boolean canMoveTo(int idx, int col, int row) throws Exception {
    return (Boolean)invoke("canMoveTo", new Class<?>[] { byte.class, byte.class, byte.class },
        (byte)idx, (byte)col, (byte)row);
  }

  /**
   * Gives the state of the game's Player for one track, such as Player.STARTED while it plays.
   * Track 0 is the one that plays on the title (j01).
   */
  private static int playerState(int track) throws Exception {
    return ((Player[])p.get("audioPlayers"))[track].getState();
  }

  /**
   * Fails with the given label when the check does not hold within about the given frames;
   * Phone.until turns that frame count into time.
   */
  private static void waitFor(String what, int frames, Phone.Check check) throws Exception {
    assertTrue(what, p.until(frames, check));
  }

  @Test
  public void j01_startShowsSplashesTitleWithMusicThenLoadsToMainMenu() throws Exception {
    List<Integer> screens = new ArrayList<Integer>();
    // Notes each screen id only when it changes, until the title (4) appears, so the list gives
    // the order in which the splash screens came.
    for(int i = 0; i < 60 && p.num("screenId") < 4; ++i) {
      if(screens.isEmpty() || screens.get(screens.size() - 1) != p.num("screenId")) {
        screens.add(p.num("screenId"));
      }
      p.frames(1);
    }
    assertEquals("[1, 2, 3]", screens.toString());
    assertEquals(4, p.num("screenId"));
    // Gives the title up to 60 frames to get past frame 36 before its images and music are
    // checked.
    waitFor("lightning", 60, () -> p.num("frameCounter") > 36);
    assertNotNull(p.get("titleImage"));
    assertNotNull(p.get("thunderImages"));
    assertEquals(Player.STARTED, playerState(0));
    p.tap(FIRE);
    assertTrue(p.waitScreen(5, 20));
    // Once the menu shows, loading is complete: progress reads 100, and the sprite frames and both
    // rooms of the world are in memory.
    assertEquals(100, p.num("progressValue"));
    assertEquals(79, p.num("spriteFrameCount"));
    assertEquals(2, p.num("roomCount"));
  }

  @Test
  public void j02_mainMenuWrapsAndSkipsContinueWithoutSave() throws Exception {
    toMenu();
    // With no save, DOWN from New game (0) skips Continue (1) and lands on 2, and UP and DOWN wrap
    // between 0 and 5.
    assertFalse(p.is("hasSave"));
    cursor(0);
    p.tap(DOWN);
    assertEquals(2, p.num("menuCursor"));
    p.tap(UP);
    assertEquals(0, p.num("menuCursor"));
    p.tap(UP);
    assertEquals(5, p.num("menuCursor"));
    p.tap(DOWN);
    assertEquals(0, p.num("menuCursor"));
  }

  @Test
  public void j03_newGameLoadsStartRoomAndStoryScrollsAndCloses() throws Exception {
    toMenu();
    cursor(0);
    p.tap(FIRE);
    assertTrue(p.waitScreen(13, 20));
    assertEquals(0, p.num("curRoom"));
    assertEquals("4,4", cell(0));
    assertEquals(16, p.num("health"));
    // The story is message 6. DOWN scrolls it by lowering dialogY, and FIRE closes it into play.
    assertEquals(((String[])p.get("messages"))[6], p.get("dialogText"));
    int y = p.num("dialogY");
    p.tap(DOWN);
    assertTrue(p.num("dialogY") < y);
    p.tap(FIRE);
    assertTrue(p.waitScreen(6, 10));
  }

  @Test
  public void j04_walkingTurnsThenWalksClimbsOneLevelAndWallsBlock() throws Exception {
    newGame();
    int cameraX = p.num("targetX");
    // The first LEFT only turns the player to facing 7. The second moves it onto 4,5, one level up
    // (depth 2), and the camera target follows. The fourth LEFT is refused: step gives up after 12
    // unchanged taps, and the player stays on 4,6.
    p.step(LEFT);
    assertEquals("4,4", cell(0));
    assertEquals(7, p.at("spriteFacing", 0));
    p.step(LEFT);
    assertEquals("4,5", cell(0));
    assertEquals(2, p.at("spriteDepth", 0));
    assertTrue(p.num("targetX") != cameraX);
    p.step(LEFT);
    assertEquals("4,6", cell(0));
    p.step(LEFT);
    assertEquals("4,6", cell(0));
  }

  @Test
  public void j05_pushingMovesBoxOneCellIceSlidesStackMovesTogetherBlockedDoesNothing()
      throws Exception {
    newGame();
    // The box (12) starts on 3,4. FIRE pushes it to 2,4 and the player follows into 3,4; frames(4)
    // lets the push finish before the cells are read.
    p.step(FIRE);
    p.frames(4);
    assertEquals("2,4", spriteCell(12));
    assertEquals("3,4", cell(0));

    newGame();
    // RIGHT turns the player toward the ice (13), and the push sends it sliding until it comes to
    // rest on 4,0, which the wait detects by its facing reaching 4 or more. A second push cannot
    // move it, so the player ends up beside it on 4,1.
    p.step(RIGHT);
    p.step(FIRE);
    waitFor("the ice stops", 40, () -> facing(13) >= 4);
    assertEquals("4,0", spriteCell(13));
    p.walk(RIGHT, RIGHT, FIRE);
    p.frames(4);
    assertEquals("4,0", spriteCell(13));
    assertEquals("4,1", cell(0));

    newGame();
    // Both pieces of the stack (14 and 15) move together from 5,3 onto 5,2. The depth sum shows
    // they are still piled on one another, not split apart.
    p.walk(DOWN, DOWN, RIGHT, FIRE);
    p.frames(4);
    assertEquals("5,2", spriteCell(14));
    assertEquals("5,2", spriteCell(15));
    assertEquals(3, p.at("spriteDepth", slot(14)) + p.at("spriteDepth", slot(15)));
  }

  @Test
  public void j06_leverTogglesGateInCutsceneAndOnlyOpenGateLetsPlayerPass() throws Exception {
    newGame();
    // This route leads to the lever on 5,4. FIRE there opens the cutscene (screen 10), whose
    // camera travels to the gate before play resumes. Afterwards the gate (17) faces 5, flags 16
    // and 17 both read 1, and walking through to 8,8 leaves the score item (18) no longer active.
    p.walk(DOWN, DOWN, DOWN, DOWN, DOWN, LEFT, LEFT, LEFT, LEFT);
    assertEquals("8,6", cell(0));
    p.walk(RIGHT, RIGHT, RIGHT, UP, UP, UP, UP);
    assertEquals("5,4", cell(0));
    // FIRE is held until screen 10 appears, which the test allows up to 6 frames for.
    p.press(FIRE);
    waitFor("the cutscene", 6, () -> p.num("screenId") == 10);
    p.release(FIRE);
    waitFor("camera on the gate", 30, () -> p.num("targetX") == 48 && p.num("targetY") == -60);
    assertTrue(p.waitScreen(6, 60));
    assertEquals(5, facing(17));
    assertEquals(1, p.at("flags", 16));
    assertEquals(1, p.at("flags", 17));
    p.walk(DOWN, DOWN, DOWN, DOWN, LEFT, LEFT, LEFT, LEFT, LEFT);
    assertEquals("8,8", cell(0));
    assertFalse(active(18));
  }

  @Test
  public void j07_boxOnPressurePlateTogglesLinkedSpriteAndOffTogglesBack() throws Exception {
    newGame();
    // Two pushes take the box from 3,4 onto the plate (10) on 1,4. The plate then faces 5, its
    // trap cover (11) faces 1, and flag 12 reads 10. One more push, to 0,4, clears flag 12 and
    // returns the two facings to 4 and 0.
    p.walk(FIRE, FIRE);
    p.frames(3);
    assertEquals("1,4", spriteCell(12));
    assertEquals(5, facing(10));
    assertEquals(1, facing(11));
    assertEquals(10, p.at("flags", 12));
    p.step(FIRE);
    p.walk(RIGHT, RIGHT);
    p.frames(3);
    assertEquals("0,4", spriteCell(12));
    assertEquals(0, p.at("flags", 12));
    assertEquals(4, facing(10));
    assertEquals(0, facing(11));
    p.step(RIGHT);
    assertEquals("1,2", cell(0));
    // The stack pieces are placed on 1,3 by hand, and updateObjectPosition applies each new cell.
    // Pushed onto the plate together, they toggle it only once, so it ends at 5 and 1 instead of
    // toggling back.
    for(int box : new int[] { slot(14), slot(15) }) {
      p.setAt("spriteCol", box, 1);
      p.setAt("spriteRow", box, 3);
      invoke("updateObjectPosition", new Class<?>[] { byte.class }, (byte)box);
    }
    p.walk(LEFT, FIRE);
    p.frames(3);
    assertEquals("a stack of two fires the plate once", "1,4 1,4 5 1",
        spriteCell(14) + " " + spriteCell(15) + " " + facing(10) + " " + facing(11));
  }

  @Test
  public void j08_keyGoesIntoItsSocketAndComesBack() throws Exception {
    newGame();
    String[] messages = (String[])p.get("messages");
    // Picking up the key (19) shows message 1, and afterwards flag 1 reads 2. FIRE at the socket
    // (20) puts the key in: flags 19 and 1 become 1, and the socket and the hazard (21) change
    // facing. FIRE again takes the key back, which restores flag 1 to 2 and the hazard to 0.
    p.walk(DOWN, DOWN, DOWN, LEFT, LEFT, FIRE);
    assertEquals(13, p.num("screenId"));
    assertEquals(messages[1], p.get("dialogText"));
    assertTrue(p.waitScreen(6, 20));
    p.walk(UP, UP);
    assertEquals(2, p.at("flags", 1));
    assertFalse(active(19));
    p.walk(DOWN, DOWN, FIRE);
    assertTrue(p.waitScreen(6, 60));
    assertEquals(1, p.at("flags", 19));
    assertEquals(1, p.at("flags", 1));
    assertEquals(1, facing(20));
    assertEquals(8, facing(21));
    p.step(FIRE);
    assertTrue(p.waitScreen(6, 60));
    assertEquals(2, p.at("flags", 19));
    assertEquals(2, p.at("flags", 1));
    assertEquals(0, facing(21));
  }

  @Test
  public void j09_hazardHurtsOneAtATimeHealRestoresAndZeroHealthIsGameOver() throws Exception {
    newGame();
    // On 6,3 the hazard takes exactly one point; the blink that follows keeps further hits from
    // counting. The heal (23) on 7,3 raises health and is used up (inactive, flag 23 at 1). Back
    // on the hazard, health drains to 0 within 400 frames, which brings up screen 11, and
    // SOFT_RIGHT from there returns to the menu.
    p.walk(DOWN, DOWN, DOWN, RIGHT, RIGHT);
    assertEquals("6,3", cell(0));
    int health = p.num("health");
    waitFor("a hit", 40, () -> p.num("health") < health);
    assertEquals(health - 1, p.num("health"));
    p.step(DOWN);
    int hurt = p.num("health");
    p.step(DOWN);
    assertEquals("7,3", cell(0));
    assertFalse(active(23));
    assertEquals(1, p.at("flags", 23));
    assertTrue(p.num("health") > hurt);
    p.walk(UP, UP);
    assertTrue(p.waitScreen(11, 400));
    assertEquals(0, p.num("health"));
    p.tap(SOFT_RIGHT);
    assertEquals(5, p.num("screenId"));
  }

  @Test
  public void j10_openTrapSwallowsBoxesAndKillsPlayerCoveredTrapIsSafe() throws Exception {
    newGame();
    // Two pushes drop the stack into the open trap on 5,1, after which both pieces are inactive
    // and the player stands on 5,2. Stepping RIGHT into that trap ends the game (screen 11, health
    // 0). In the second game the player reaches 3,5 and stays in play, standing at facing 5.
    p.walk(DOWN, DOWN, RIGHT, FIRE, FIRE);
    waitFor("the stack falls", 20, () -> !active(14) && !active(15));
    assertEquals("5,2", cell(0));
    p.step(RIGHT);
    assertTrue(p.waitScreen(11, 30));
    assertEquals(0, p.num("health"));

    newGame();
    p.walk(LEFT, LEFT, UP, UP);
    p.frames(6);
    assertEquals("3,5", cell(0));
    assertEquals(6, p.num("screenId"));
    assertEquals(5, p.at("spriteFacing", 0));
  }

  @Test
  public void j11_exitTileLeadsToNeighbourRoomAndBack() throws Exception {
    newGame();
    // Five DOWN taps reach the exit tile on 8,4, since the first only turns. The sixth enters room
    // 1 at 0,4, marks it visited, and adds a second map marker, 9,4, after 8,4. Two UP taps go
    // back through the same exit.
    p.walk(DOWN, DOWN, DOWN, DOWN, DOWN);
    assertEquals("8,4", cell(0));
    p.step(DOWN);
    assertEquals(1, p.num("curRoom"));
    assertEquals("0,4", cell(0));
    assertEquals(1, p.at("roomVisited", 1));
    assertEquals(2, p.num("markerCount"));
    assertEquals("8,4 9,4", p.at("markerCol", 0) + "," + p.at("markerRow", 0) + " "
        + p.at("markerCol", 1) + "," + p.at("markerRow", 1));
    p.walk(UP, UP);
    assertEquals(0, p.num("curRoom"));
    assertEquals("8,4", cell(0));
    // Tile 1 draws one row but stands two high; tile 2, which has the slot, follows its pixels.
    ((short[])p.get("slotTileIds"))[0] = 2;
    invoke("loadTileImages", new Class<?>[] { InputStream.class, short.class },
        new ByteArrayInputStream(new byte[] { 2, 1, 0, 2, 1, 2, 0, 1, 0x11, 1, 0, 2, 1, 1, 0, 2,
            0x22 }), (short)1);
    assertEquals(((short[])p.get("tilePalette"))[2], ((short[][])p.get("tileImages"))[0][1]);
  }

  @Test
  public void j12_mapViewZoomsPansAndReturns() throws Exception {
    newGame();
    // MAP opens the map view (9) with the cursor at 0. SOFT_LEFT changes the zoom, to 2 and then,
    // after two more taps, to 1, and UP pans the cursor. Entry 0 of the in-game menu also opens
    // the map, and SOFT_RIGHT from there goes back to that menu (14).
    p.tap(MAP);
    assertEquals(9, p.num("screenId"));
    assertEquals(0, p.num("cursorX"));
    p.tap(SOFT_LEFT);
    assertEquals(2, p.num("zoom"));
    p.tap(SOFT_LEFT);
    p.tap(SOFT_LEFT);
    assertEquals(1, p.num("zoom"));
    p.tap(UP);
    assertTrue(p.num("cursorX") > 0);
    p.tap(MAP);
    assertEquals(6, p.num("screenId"));
    p.tap(SOFT_LEFT);
    cursor(0);
    p.tap(FIRE);
    assertEquals(9, p.num("screenId"));
    p.tap(SOFT_RIGHT);
    assertEquals(14, p.num("screenId"));
  }

  @Test
  public void j13_saveThenContinueAfterRestartRestoresTheGame() throws Exception {
    newGame();
    // FIRE on 5,4 throws the lever, as in j06. The route then passes the hazard and the heal on
    // 6,3 and 7,3 before going out through the exit into room 1.
    p.walk(DOWN, DOWN, FIRE);
    assertTrue(p.waitScreen(6, 60));
    p.walk(DOWN, RIGHT, RIGHT, DOWN, DOWN, LEFT, LEFT, DOWN, DOWN, DOWN);
    assertEquals(1, p.num("curRoom"));
    int health = p.num("health");
    // SAVE writes the game and shows a dialog (13). After Exit and a restart, hasSave still reads
    // true, because the emulator's in-memory record store keeps the record. Continue (1) then
    // restores the room, cell, facing, health, lever flag and markers. Back in room 0 the used
    // heal is gone and the gate stays open.
    p.tap(SAVE);
    assertEquals(13, p.num("screenId"));
    assertTrue(p.is("hasSave"));
    toMenu();
    cursor(5);
    p.tap(FIRE);
    waitFor("the application ends", 20, () -> app() == null);
    toMenu();
    assertTrue(p.is("hasSave"));
    cursor(0);
    p.tap(DOWN);
    assertEquals(1, p.num("menuCursor"));
    p.tap(FIRE);
    assertTrue(p.waitScreen(6, 20));
    assertEquals(1, p.num("curRoom"));
    assertEquals("0,4", cell(0));
    assertEquals(6, p.at("spriteFacing", 0));
    assertEquals(health, p.num("health"));
    assertEquals(1, p.at("flags", 16));
    assertEquals(1, p.at("roomVisited", 1));
    assertEquals(2, p.num("markerCount"));
    assertEquals(9, p.at("markerCol", 1));
    p.walk(UP, UP);
    assertEquals(0, p.num("curRoom"));
    assertEquals(-1, slot(23));
    assertEquals(5, facing(17));
  }

  @Test
  public void j14_inGameMenuOpensHelpAboutSaveAndMainMenu() throws Exception {
    newGame();
    String[] messages = (String[])p.get("messages");
    // SOFT_LEFT opens the in-game menu (14) and SOFT_RIGHT closes it. Entries 3 and 4 show Help
    // and About (messages 2 and 3). Entry 1 saves, showing message 0, and then returns to the
    // menu. Entry 5 leaves for the main menu.
    p.tap(SOFT_LEFT);
    assertEquals(14, p.num("screenId"));
    p.tap(SOFT_RIGHT);
    assertEquals(6, p.num("screenId"));
    p.tap(SOFT_LEFT);
    cursor(3);
    p.tap(FIRE);
    assertEquals(messages[2], p.get("dialogText"));
    p.tap(FIRE);
    cursor(4);
    p.tap(FIRE);
    assertEquals(messages[3], p.get("dialogText"));
    p.tap(FIRE);
    cursor(1);
    p.tap(FIRE);
    assertEquals(messages[0], p.get("dialogText"));
    assertTrue(p.waitScreen(14, 20));
    cursor(5);
    p.tap(FIRE);
    assertEquals(5, p.num("screenId"));
  }

  @Test
  public void j15_soundOffStopsWhatPlaysAndSilencesLaterSoundsFromEitherMenu() throws Exception {
    newGame();
    // Taking the key (flag 1 at 2) starts track 2. Entry 2 of the in-game menu opens the sound
    // menu (18) at entry 0. Its entry 1 turns sound off, stops the track, and returns to the
    // in-game menu at entry 2. In a new game the same pickup stays silent. From the main menu, the
    // sound menu opens on entry 1 while sound is off, and entry 0 turns it back on.
    p.walk(DOWN, DOWN, LEFT, LEFT);
    assertEquals(2, p.at("flags", 1));
    assertEquals(Player.STARTED, playerState(2));
    p.tap(SOFT_LEFT);
    cursor(2);
    p.tap(FIRE);
    assertEquals(18, p.num("screenId"));
    assertEquals(0, p.num("menuCursor"));
    p.tap(DOWN);
    p.tap(FIRE);
    assertFalse(p.is("soundOn"));
    assertEquals(14, p.num("screenId"));
    assertEquals(2, p.num("menuCursor"));
    assertTrue(playerState(2) != Player.STARTED);
    newGame();
    p.walk(DOWN, DOWN, LEFT, LEFT);
    assertEquals(2, p.at("flags", 1));
    assertTrue(playerState(2) != Player.STARTED);
    toMenu();
    cursor(2);
    p.tap(FIRE);
    assertEquals(1, p.num("menuCursor"));
    p.tap(UP);
    p.tap(FIRE);
    assertTrue(p.is("soundOn"));
    assertEquals(5, p.num("screenId"));
  }

  @Test
  public void j16_helpAndAboutScrollAndClose() throws Exception {
    toMenu();
    String[] messages = (String[])p.get("messages");
    cursor(3);
    p.tap(FIRE);
    assertEquals(messages[2], p.get("dialogText"));
    // The scroll steps differ by direction: two DOWN taps go from 46 to 24, and one UP tap goes
    // back up to 40.
    assertEquals(46, p.num("dialogY"));
    p.tap(DOWN);
    p.tap(DOWN);
    assertEquals(24, p.num("dialogY"));
    p.tap(UP);
    assertEquals(40, p.num("dialogY"));
    p.tap(FIRE);
    assertEquals(5, p.num("screenId"));
    cursor(4);
    p.tap(FIRE);
    assertEquals(messages[3], p.get("dialogText"));
    p.tap(FIRE);
    assertEquals(5, p.num("screenId"));
  }

  @Test
  public void j17_endingItemShowsItsMessageThenClosingMessageThenMainMenu() throws Exception {
    newGame();
    String[] messages = (String[])p.get("messages");
    // Six DOWN taps reach room 1 at 0,4. Four more reach the ending item (31), which shows message
    // 5 and sets flag 4 to 2. Closing that dialog shows message 4, and FIRE then returns to the
    // main menu.
    p.walk(DOWN, DOWN, DOWN, DOWN, DOWN, DOWN);
    assertEquals(1, p.num("curRoom"));
    p.walk(DOWN, DOWN, DOWN, DOWN);
    assertTrue(p.waitScreen(13, 10));
    assertEquals(messages[5], p.get("dialogText"));
    assertEquals(2, p.at("flags", 4));
    p.tap(FIRE);
    assertTrue(p.waitScreen(13, 10));
    assertEquals(messages[4], p.get("dialogText"));
    p.tap(FIRE);
    assertTrue(p.waitScreen(5, 10));
  }

  @Test
  public void j18_exitEntryEndsTheApplication() throws Exception {
    toMenu();
    // The MIDlet is read before Exit, so the test can show that the instance existed and was
    // cleared, and that the game loop stopped running.
    Object midlet = app();
    cursor(5);
    p.tap(FIRE);
    waitFor("the application ends", 20, () -> app() == null);
    assertFalse(p.is("running"));
    assertNotNull(midlet);
  }

  @Test
  public void r01_enterableCellsFollowLevelsBoxesGatesExitsAndEdges() throws Exception {
    newGame();
    // All cells are checked from the start cell without moving. The player can enter a single box,
    // a step one level up and the exit tile on 8,4, but not a stack of two, a step two levels up,
    // the closed gate or column -1. The box can enter bare floor, but not a step or another box.
    assertTrue("onto a single box", canMoveTo(0, 3, 4));
    assertFalse("onto a stack of two", canMoveTo(0, 5, 3));
    assertTrue("one level up", canMoveTo(0, 4, 5));
    assertFalse("two levels up", canMoveTo(0, 4, 7));
    assertFalse("closed gate", canMoveTo(0, 8, 7));
    assertTrue("exit tile", canMoveTo(0, 8, 4));
    assertFalse("room edge", canMoveTo(0, -1, 4));
    int box = slot(12);
    assertTrue("box onto floor", canMoveTo(box, 2, 4));
    assertFalse("box onto a step", canMoveTo(box, 4, 5));
    assertFalse("box onto a box", canMoveTo(box, 5, 3));
    // From 4,5, at depth 2, the cell 4,7 is only one level up and becomes enterable, so the check
    // depends on the mover's current level.
    p.walk(LEFT, LEFT);
    assertTrue("from the step the wall is one level up", canMoveTo(0, 4, 7));
  }

  @Test
  public void r02_damageGuardAndHealthClamp() throws Exception {
    toMenu();
    Class<?>[] intArg = { int.class };
    // Clearing damageFlash lets the first hit count: it takes health from 16 to 15, and the second
    // hit is then ignored. Healing by 3 still applies, but health stops at 16, and a hit of 5 from
    // 1 stops at 0.
    p.set("damageFlash", false);
    p.set("health", 16);
    invoke("adjustHealth", intArg, -1);
    invoke("adjustHealth", intArg, -1);
    assertEquals("guarded while blinking", 15, p.num("health"));
    invoke("adjustHealth", intArg, 3);
    assertEquals("clamped at 16", 16, p.num("health"));
    p.set("damageFlash", false);
    p.set("health", 1);
    invoke("adjustHealth", intArg, -5);
    assertEquals("clamped at 0", 0, p.num("health"));
  }

  @Test
  public void r03_saveRecordReadsBackAsWrittenAndMissingStoreFails() throws Exception {
    toMenu();
    Class<?>[] none = {};
    // Deleting the store first makes loadGame return false before anything has been saved.
    // RecordStoreNotFoundException only means there was no store to delete.
    try {
      RecordStore.deleteRecordStore("velveria");
    } catch(RecordStoreNotFoundException e) {
    }
    assertFalse((Boolean)invoke("loadGame", none));
    p.set("hasSave", false);
    // Distinct values are saved and then overwritten before loading, so each value compared at the
    // end must come from the record. They are listed in setSavedState's order.
    setSavedState(1, 3, 2, 6, 9, 40, 2, 3, 7, 5);
    invoke("saveGame", none);
    assertTrue(p.is("hasSave"));
    setSavedState(0, 0, 0, 0, 0, 0, 0, 1, 0, 0);
    assertTrue((Boolean)invoke("loadGame", none));
    assertEquals("1 3,2 6 9 40 2 3 7 5", p.num("curRoom") + " " + cell(0) + " "
        + p.at("spriteFacing", 0) + " " + p.num("health") + " " + p.num("score") + " "
        + p.num("markerCount") + " " + p.num("zoom") + " " + p.at("flags", 653) + " "
        + p.at("markerRow", 7));
  }

  /** Room, player cell and facing, health, score, marker count, zoom, last flag, last marker row. */
  private static void setSavedState(int... v) throws Exception {
    // Phone.set needs the field's exact boxed type, because Field.set does not narrow an Integer,
    // hence the byte casts for curRoom, markerCount and zoom. setAt narrows to byte or short
    // itself.
    p.set("curRoom", (byte)v[0]);
    p.setAt("spriteCol", 0, v[1]);
    p.setAt("spriteRow", 0, v[2]);
    p.setAt("spriteFacing", 0, v[3]);
    p.set("health", v[4]);
    p.set("score", v[5]);
    p.set("markerCount", (byte)v[6]);
    p.set("zoom", (byte)v[7]);
    p.setAt("flags", 653, v[8]);
    p.setAt("markerRow", 7, v[9]);
  }

  @Test
  public void r04_longDialogScrollsToItsEndThenBackToTheTop() throws Exception {
    toMenu();
    cursor(3);
    p.tap(FIRE);
    p.tap(UP);
    assertEquals("no scrolling above the top", 46, p.num("dialogY"));
    // DOWN is tapped until the dialog's bottom, dialogY plus dialogHeight, is no lower than 162.
    // Each tap moves one whole step, so the bottom lands somewhere in 147 to 162, which the next
    // assertion allows.
    for(int i = 0; i < 40 && p.num("dialogY") + p.num("dialogHeight") > 162; ++i) {
      p.tap(DOWN);
    }
    int end = p.num("dialogY") + p.num("dialogHeight");
    assertTrue("the end shows, at most one step past it", end <= 162 && end > 146);
    p.tap(DOWN);
    // Past the end, DOWN takes the text back to its top instead of stopping.
    waitFor("back to the top", 20, () -> p.num("dialogY") == 46);
    p.tap(FIRE);
  }
}
