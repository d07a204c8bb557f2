/*
 * Checks the rules beneath the jobs directly. Each test starts at the main menu, then calls
 * RecordStoreManager or the canvas's save and restore methods, or sends menu keys. It reads the
 * results back from fields and record stores, and the @After hook ends the MIDlet so each test
 * gets a fresh start.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

// The rules that the jobs rest on: the record stores, the saved run, the menu and the volume.
public class RulesTest
{
   private RunnerCanvas canvas;

   @Before
   public void start()
   {
      canvas = Phone.startAtMenu();
   }

   @After
   public void exit()
   {
      Phone.exit(canvas);
   }

   @Test
   public void topRecordsAreTheFiveHighestInDescendingOrder()
   {
      final RecordStoreManager scores = new RecordStoreManager();
      scores.openStore("HighScore");
      // Adds seven scores, one of them six digits long. The top five come back by numeric value,
      // so 123456 leads 20000, an order plain string comparison would reverse.
      final String[] added = {"00300", "01200", "00050", "20000", "123456", "00700", "00001"};
      for (int i = 0; i < added.length; i++)
         assertTrue(scores.addRecord(added[i]));
      final Vector top = scores.getTopRecords();
      scores.closeStore();
      assertEquals("[123456, 20000, 01200, 00700, 00300]", top.toString());
      assertFalse("a closed store takes nothing", scores.addRecord("00002"));
   }

   @Test
   public void leavingWritesTheScoreWithFiveDigits()
   {
      // Each call adds one record padded to five digits, e.g. 7 becomes 00007, while 12345 already
      // has five.
      final int[] scores = {7, 42, 512, 9680, 12345};
      for (int i = 0; i < scores.length; i++)
      {
         Phone.setField(canvas, "score", scores[i]);
         canvas.saveHighScore();
      }
      assertEquals("[00007, 00042, 00512, 09680, 12345]", Phone.records("HighScore").toString());
   }

   @Test
   public void aSavedRunReplacesTheLastAndIsRestored()
   {
      canvas.lives = 1;
      canvas.diamonds = 3;
      Phone.setField(canvas, "score", 4321);
      Phone.setField(canvas, "baseSpeed", 4);
      // Saving twice still leaves four records, so each save replaces the last: lives, score,
      // diamonds, baseSpeed. After restoring, leftSpeed equals the restored baseSpeed.
      canvas.saveGame();
      canvas.saveGame();
      assertEquals("[1, 4321, 3, 4]", Phone.records("SampleGame").toString());

      canvas.lives = 2;
      canvas.diamonds = 0;
      Phone.setField(canvas, "score", 0);
      Phone.setField(canvas, "baseSpeed", 1);
      canvas.restoreGame();
      assertEquals(1, canvas.lives);
      assertEquals(3, canvas.diamonds);
      assertEquals(4321, Phone.intField(canvas, "score"));
      assertEquals(4, Phone.intField(canvas, "baseSpeed"));
      assertEquals(4, Phone.intField(canvas, "leftSpeed"));
   }

   @Test
   public void theMenuWrapsThroughContinueWhileARunCanGoOn()
   {
      // FIRE starts a run and POUND saves it, so CONTINUE (1) joins the wrap. UP goes 2, 1, 7, and
      // DOWN goes from 7 back to 1.
      Phone.action(canvas, Canvas.FIRE);
      Phone.press(Canvas.KEY_POUND);
      assertEquals(Phone.MAIN, canvas.screenState);
      Phone.action(canvas, Canvas.UP);
      assertEquals(1, Phone.intField(canvas, "m_index"));
      Phone.action(canvas, Canvas.UP);
      assertEquals(7, Phone.intField(canvas, "m_index"));
      Phone.action(canvas, Canvas.DOWN);
      assertEquals(1, Phone.intField(canvas, "m_index"));
   }

   @Test
   public void theVolumeStaysWithinZeroAndFiveAndZeroTurnsTheSoundOff()
   {
      // Three downs from 2 reach SOUND. RIGHT at 5 stays at 5, six LEFTs stop at 0 and clear snd,
      // and one RIGHT sets it again.
      Phone.press(Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM5);
      Phone.action(canvas, Canvas.RIGHT);
      assertEquals(5, Phone.intField(canvas, "volume"));
      for (int i = 0; i < 6; i++)
         Phone.action(canvas, Canvas.LEFT);
      assertEquals(0, Phone.intField(canvas, "volume"));
      assertFalse(canvas.snd);
      Phone.action(canvas, Canvas.RIGHT);
      assertEquals(1, Phone.intField(canvas, "volume"));
      assertTrue(canvas.snd);
   }
}
