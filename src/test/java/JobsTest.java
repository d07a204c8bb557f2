/*
 * Drives the game end to end through Phone. Each test starts the MIDlet in the headless emulator,
 * sends keys or game actions, and polls the canvas's fields (many private, read by reflection)
 * until the expected state shows. It then asserts on the screen number, the menu index, the game
 * flags and the record stores. Menu indexes run from 1 (CONTINUE) to 7 (EXIT), and a fresh start
 * selects 2. Picking index n from 2 to 7 opens screen n, and 9 is the main menu.
 */
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

// One test for each job of ../shared/JOBS.md, played on the emulated phone.
public class JobsTest
{
   private RunnerCanvas canvas;

   /**
    * Phone.exit does nothing when the MIDlet has already ended, as in the exit and pause-menu
    * tests. Otherwise it sets screen 7 and waits up to 20 seconds, so the next test starts on a
    * fresh MIDlet.
    */
   @After
   public void exit()
   {
      Phone.exit(canvas);
   }

   /**
    * NEW GAME is selected at start, so FIRE opens screen 2. Waiting on gameRunning makes the
    * caller's first inputs act on a run that has begun.
    */
   private void newGame()
   {
      canvas = Phone.startAtMenu();
      Phone.action(canvas, Canvas.FIRE);
      assertEquals(2, canvas.screenState);
      Phone.waitFor("the runner at the ground line", () -> (Boolean) Phone.field(canvas, "gameRunning"));
   }

   /**
    * Phone.field finds the field by name in the class and then in its superclasses.
    */
   private int score()
   {
      return Phone.intField(canvas, "score");
   }

   private int runnerX()
   {
      return ((Sprite) Phone.field(canvas, "playerSprite")).getX();
   }

   @Test
   public void startShowsLogoThenSplashThenTheLabelledMenuWithItsMusic()
   {
      // Cleared first, so the label checks at the end pass only if this start writes the labels.
      Arrays.fill(MainCanvas.texts, null);
      final long started = System.currentTimeMillis();
      canvas = Phone.start();
      final StringBuffer screens = new StringBuffer();
      final long[] splashSeen = {0};
      // Appends each new screen number once per run of equal polls, e.g. 8;10;9;, and notes when
      // screen 10 is first seen.
      Phone.waitFor("the main menu", () -> {
         final int screen = canvas.screenState;
         if (screen == 10 && splashSeen[0] == 0)
            splashSeen[0] = System.currentTimeMillis();
         if (!screens.toString().endsWith(screen + ";"))
            screens.append(screen + ";");
         return screen == Phone.MAIN;
      });
      // Screen 8 is optional because polling every 10 ms from after start() returns may miss it.
      assertTrue(screens.toString(), screens.toString().matches("(8;)?10;9;"));
      assertTrue("the logo for a second", splashSeen[0] - started >= 1000);
      assertTrue("then the splash for a second", System.currentTimeMillis() - started >= 2000);
      Phone.waitFor("the menu music", () -> canvas.musicStarted == 1);
      final String[] labels = {"CONTINUE", "NEW GAME", "HELP", "HIGH SCORE", "SOUND", "ABOUT", "EXIT"};
      for (int i = 0; i < labels.length; i++)
         assertEquals(labels[i], MainCanvas.texts[i]);
   }

   @Test
   public void mainMenuMovesWrapsAndOpens()
   {
      canvas = Phone.startAtMenu();
      // UP from 2 skips CONTINUE because no run is saved and wraps to 7. Two downs then go 7, 2,
      // 3, and NUM5 opens HELP, screen 3.
      assertEquals(2, Phone.intField(canvas, "m_index"));
      Phone.action(canvas, Canvas.UP);
      assertEquals("no CONTINUE without a game", 7, Phone.intField(canvas, "m_index"));
      Phone.press(Canvas.KEY_NUM8, Canvas.KEY_NUM8);
      assertEquals(3, Phone.intField(canvas, "m_index"));
      Phone.press(Canvas.KEY_NUM5);
      assertEquals(3, canvas.screenState);
   }

   @Test
   public void newGameRunsAndTheRunnerChangesLaneJumpsAndSlides()
   {
      newGame();
      assertEquals(2, canvas.lives);
      final int score = score();
      Phone.waitFor("the score to count up", () -> score() > score);
      // The sum of the three lanes' hazard positions becomes positive once any hazard has moved
      // down.
      Phone.waitFor("a hazard coming down", () -> Phone.intField(canvas, "leftHazardY")
            + Phone.intField(canvas, "middleHazardY") + Phone.intField(canvas, "rightHazardY") > 0);
      Phone.action(canvas, Canvas.RIGHT);
      // The x changes at the key press itself: RIGHT gives 79, and NUM4 acts as LEFT and gives
      // back 48. Each lane change must finish before the next key.
      assertEquals(79, runnerX());
      Phone.waitFor("the lane change to end", () -> !canvas.movingRight);
      Phone.press(Canvas.KEY_NUM4);
      assertEquals(48, runnerX());
      Phone.waitFor("the lane change to end", () -> !canvas.movingLeft);
      Phone.action(canvas, Canvas.UP);
      assertTrue(canvas.jumping);
      Phone.waitFor("the jump to end", () -> !canvas.jumping);
      Phone.action(canvas, Canvas.DOWN);
      assertTrue(canvas.sliding);

      final Player music = canvas.effectPlayer;
      // Forces a bike ride to its end at 81 frames. The run's music must return as a new
      // effectPlayer, with the old player no longer started.
      canvas.bikeMode = true;
      canvas.bikeFrames = 81; // the bike's ride ends
      Phone.waitFor("the run's music again", () -> canvas.effectPlayer != music && canvas.musicStarted == 1);
      assertFalse("the old music stopped", music.getState() == Player.STARTED);
   }

   @Test
   public void gameOverSavesTheScoreAndGoesOnWithADiamondOrBackToTheMenu()
   {
      newGame();
      // With no lives left the run stops, and exactly one HighScore record holds highScore.
      canvas.lives = 0; // the last life is lost
      Phone.waitFor("the fall to end", () -> canvas.stopped);
      final Vector scores = Phone.records("HighScore");
      assertEquals(1, scores.size());
      assertEquals(Integer.parseInt((String) scores.elementAt(0)), canvas.highScore);

      // The run holds one diamond, so STAR spends it and brings back two lives. A second game over
      // adds a second record, and NUM5 returns to a menu where CONTINUE is no longer offered.
      Phone.press(Canvas.KEY_STAR); // a diamond is left: go on
      assertEquals(0, canvas.diamonds);
      assertEquals(2, canvas.lives);
      assertFalse(canvas.stopped);

      canvas.lives = 0;
      Phone.waitFor("the fall to end", () -> canvas.stopped);
      assertEquals(2, Phone.records("HighScore").size());
      Phone.press(Canvas.KEY_NUM5);
      assertEquals(Phone.MAIN, canvas.screenState);
      Phone.action(canvas, Canvas.UP);
      assertEquals("no CONTINUE after the run", 7, Phone.intField(canvas, "m_index"));
   }

   @Test
   public void starPausesAndResumesAndThePauseMenuAfterHidingResumesOrExits()
   {
      newGame();
      // STAR toggles the pause, and the timer exists only while the game runs.
      Phone.press(Canvas.KEY_STAR);
      assertTrue(canvas.paused);
      assertNull(canvas.timer);
      Phone.press(Canvas.KEY_STAR);
      assertFalse(canvas.paused);
      assertNotNull(canvas.timer);

      // Called directly as the phone would when hiding the canvas: it opens the pause menu and
      // stops the timer. STAR resumes, and POUND ends the MIDlet.
      canvas.hideNotify();
      assertTrue(canvas.pauseMenu);
      assertNull(canvas.timer);
      Phone.press(Canvas.KEY_STAR);
      assertFalse(canvas.pauseMenu);
      assertNotNull(canvas.timer);

      canvas.hideNotify();
      Phone.press(Canvas.KEY_POUND);
      Phone.waitFor("the MIDlet to end", () -> !Phone.running());
   }

   @Test
   public void poundSavesTheRunAndContinueResumesItAfterARestart()
   {
      newGame();
      Phone.waitFor("some score", () -> score() > 0);
      // POUND leaves the run for the menu and saves it in SampleGame, first the lives and then the
      // score.
      Phone.press(Canvas.KEY_POUND);
      assertEquals(Phone.MAIN, canvas.screenState);
      final Vector saved = Phone.records("SampleGame");
      assertEquals("2", saved.elementAt(0));
      final int score = Integer.parseInt((String) saved.elementAt(1));
      assertTrue(score > 0);

      // A restart keeps the record stores, so UP now stops at CONTINUE (1). FIRE then resumes
      // above the saved score with the saved two lives.
      Phone.exit(canvas);
      canvas = Phone.restart();
      Phone.waitFor("the main menu", () -> canvas.screenState == Phone.MAIN);
      Phone.action(canvas, Canvas.UP);
      assertEquals(1, Phone.intField(canvas, "m_index"));
      Phone.action(canvas, Canvas.FIRE);
      Phone.waitFor("the run to go on", () -> canvas.screenState == 2 && score() > score);
      assertEquals(2, canvas.lives);
   }

   @Test
   public void helpScrollsAndGoesBack()
   {
      canvas = Phone.startAtMenu();
      Phone.press(Canvas.KEY_NUM8, Canvas.KEY_NUM5);
      assertEquals(3, canvas.screenState);
      // Scrolling needs more lines than are visible. DOWN and NUM8 each move one line and UP moves
      // one back, and POUND returns to the menu with scrollT reset to 0.
      Phone.waitFor("the help text", () -> Phone.intField(canvas, "nLineList") > Phone.intField(canvas, "nVisible"));
      Phone.action(canvas, Canvas.DOWN);
      Phone.press(Canvas.KEY_NUM8);
      assertEquals(2, Phone.intField(canvas, "scrollT"));
      Phone.action(canvas, Canvas.UP);
      assertEquals(1, Phone.intField(canvas, "scrollT"));
      Phone.press(Canvas.KEY_POUND);
      assertEquals(Phone.MAIN, canvas.screenState);
      assertEquals(0, Phone.intField(canvas, "scrollT"));
   }

   @Test
   public void highScoreShowsTheBestSavedScore()
   {
      canvas = Phone.startAtMenu();
      // Down twice from 2 reaches index 4, HIGH SCORE, and its list starts empty.
      Phone.press(Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM5);
      assertEquals(4, canvas.screenState);
      Phone.waitFor("the scores", () -> canvas.scoreList != null);
      assertEquals("none yet: 00000 is shown", 0, canvas.scoreList.size());
      Phone.press(Canvas.KEY_NUM5);

      // Writes two scores straight into the store. NUM5 reopens the screen (the index is still 4),
      // which reloads the list with the higher score first.
      final RecordStoreManager scores = new RecordStoreManager();
      scores.openStore("HighScore");
      scores.addRecord("00500");
      scores.addRecord("01200");
      scores.closeStore();
      Phone.press(Canvas.KEY_NUM5);
      Phone.waitFor("the scores", () -> canvas.scoreList.size() == 2);
      assertEquals("01200", canvas.scoreList.elementAt(0));
   }

   @Test
   public void soundSetsTheVolume()
   {
      canvas = Phone.startAtMenu();
      // Index 5 opens SOUND. The volume starts at 5: LEFT or NUM4 lowers it by one, and NUM6
      // raises it.
      Phone.press(Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM5);
      assertEquals(5, canvas.screenState);
      Phone.action(canvas, Canvas.LEFT);
      Phone.press(Canvas.KEY_NUM4);
      assertEquals(3, Phone.intField(canvas, "volume"));
      Phone.press(Canvas.KEY_NUM6);
      assertEquals(4, Phone.intField(canvas, "volume"));
      Phone.action(canvas, Canvas.FIRE);
      assertEquals(Phone.MAIN, canvas.screenState);
   }

   @Test
   public void aboutShowsItsTextAndGoesBack()
   {
      canvas = Phone.startAtMenu();
      // UP twice goes 2, 7, 6, which is ABOUT, screen 6.
      Phone.action(canvas, Canvas.UP);
      Phone.action(canvas, Canvas.UP);
      Phone.press(Canvas.KEY_NUM5);
      assertEquals(6, canvas.screenState);
      Phone.waitFor("the about text", () -> Phone.intField(canvas, "nLineList") > 1);
      Phone.press(Canvas.KEY_NUM5);
      assertEquals(Phone.MAIN, canvas.screenState);
   }

   @Test
   public void exitStopsTheSoundsSavesAndEndsTheMIDlet()
   {
      canvas = Phone.startAtMenu();
      // No run has been saved, yet leaving from the menu writes the four SampleGame values and
      // clears both players.
      assertTrue(Phone.records("SampleGame").isEmpty());
      Phone.action(canvas, Canvas.UP);
      Phone.action(canvas, Canvas.FIRE);
      Phone.waitFor("the MIDlet to end", () -> !Phone.running());
      assertNull(Phone.field(canvas, "musicPlayer"));
      assertNull(canvas.effectPlayer);
      assertEquals(4, Phone.records("SampleGame").size());
   }
}
