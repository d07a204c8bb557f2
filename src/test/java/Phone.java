import java.lang.reflect.Field;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

// Test helper: plays the phone. It starts EMidlet in MicroEmulator without a window (record
// stores in memory), presses keys through the emulator's display and waits for the game's state.
final class Phone
{
   static final int MAIN = 9;

   // The system class loader loads the game, so that the test reaches the canvas it made.
   static RunnerCanvas start()
   {
      Headless.main(new String[] {"--usesystemclassloader", "EMidlet"});
      return current();
   }

   // The phone starts the MIDlet again; its record stores stay.
   static RunnerCanvas restart()
   {
      ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
      return current();
   }

   private static RunnerCanvas current()
   {
      // startApp sets the canvas on the emulator's thread, so the test polls for it.
      waitFor("the game on the display", () -> display().getCurrent() instanceof RunnerCanvas);
      return (RunnerCanvas) display().getCurrent();
   }

   static RunnerCanvas startAtMenu()
   {
      final RunnerCanvas canvas = start();
      waitFor("the main menu with its music", () -> canvas.screenState == MAIN && canvas.musicStarted == 1);
      return canvas;
   }

   private static DisplayAccess display()
   {
      return MIDletBridge.getMIDletAccess().getDisplayAccess();
   }

   // Presses and releases keys, and waits until the game has handled them or has ended.
   static void press(int... keyCodes)
   {
      final Display phone = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
      final DisplayAccess keys = display();
      for (int keyCode : keyCodes)
      {
         keys.keyPressed(keyCode);
         keys.keyReleased(keyCode);
      }
      final CountDownLatch handled = new CountDownLatch(1);
      // callSerially runs on the event thread behind the key events queued before it.
      phone.callSerially(handled::countDown);
      // Keys that end the MIDlet may keep the latch from counting down, so ending also counts.
      waitFor("the keys to be handled", () -> handled.getCount() == 0 || !running());
   }

   static boolean running()
   {
      return MIDletBridge.getCurrentMIDlet() instanceof EMidlet;
   }

   static void action(RunnerCanvas canvas, int gameAction)
   {
      press(canvas.getKeyCode(gameAction));
   }

   static void waitFor(String what, BooleanSupplier condition)
   {
      // Polls every 10 ms for up to 20 s, then fails naming what it waited for.
      final long end = System.currentTimeMillis() + 20000;
      while (!condition.getAsBoolean())
      {
         assertTrue("waited for " + what, System.currentTimeMillis() < end);
         try
         {
            Thread.sleep(10);
         }
         catch (InterruptedException e)
         {
            throw new AssertionError(e);
         }
      }
   }

   // Ends the game as the menu's EXIT does (screen 7), so that its thread ends.
   static void exit(RunnerCanvas canvas)
   {
      // A test that already ended the MIDlet leaves nothing to end.
      if (!running())
         return;
      canvas.screenState = 7;
      canvas.repaint();
      waitFor("the MIDlet to end", () -> !running());
   }

   static Vector records(String store)
   {
      final RecordStoreManager manager = new RecordStoreManager();
      manager.openStore(store);
      // The store is opened anew on each call, so it shows what the game has written by then.
      final Vector records = manager.getAllRecords();
      manager.closeStore();
      return records;
   }

   static int intField(Object canvas, String name)
   {
      return ((Integer) field(canvas, name)).intValue();
   }

   static Object field(Object canvas, String name)
   {
      try
      {
         return declared(canvas.getClass(), name).get(canvas);
      }
      catch (IllegalAccessException e)
      {
         throw new AssertionError(e);
      }
   }

   static void setField(Object canvas, String name, Object value)
   {
      try
      {
         declared(canvas.getClass(), name).set(canvas, value);
      }
      catch (IllegalAccessException e)
      {
         throw new AssertionError(e);
      }
   }

   private static Field declared(Class type, String name)
   {
      try
      {
         final Field field = type.getDeclaredField(name);
         field.setAccessible(true);
         return field;
      }
      catch (NoSuchFieldException e)
      {
         // Walks up the superclasses; a name found nowhere ends in a NullPointerException once
         // getSuperclass gives null.
         return declared(type.getSuperclass(), name);
      }
   }
}
