// Stand-in for MicroEmulator 2.0.4's GameCanvas, which implements flushGraphics() as
// repaint() + serviceRepaints() and so calls the canvas's paint() instead of showing the
// off-screen buffer, as MIDP 2.0 says it must. This one copies the buffer to the display itself.
// It stands ahead of the emulator jar on the classpath (it is built into target/classes).
package javax.microedition.lcdui.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.GameCanvasKeyAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;

public abstract class GameCanvas extends Canvas
{
   private final boolean suppressKeyEvents;
   private int keyStates;
   private Image buffer;

   protected GameCanvas(boolean suppressKeyEvents)
   {
      this.suppressKeyEvents = suppressKeyEvents;
      // The emulator's Canvas and Display reach the key states and the buffer through this
      MIDletBridge.registerGameCanvasKeyAccess(this, new GameCanvasKeyAccess()
      {
         public boolean suppressedKeyEvents(GameCanvas canvas)
         {
            return canvas.suppressKeyEvents;
         }

         public void recordKeyPressed(GameCanvas canvas, int gameAction)
         {
            canvas.keyStates |= 1 << gameAction;
         }

         public void recordKeyReleased(GameCanvas canvas, int gameAction)
         {
            canvas.keyStates &= ~(1 << gameAction);
         }

         public void setActualKeyState(GameCanvas canvas, int keyStates)
         {
            canvas.keyStates = keyStates;
         }

         public void initBuffer()
         {
            buffer = Image.createImage(getWidth(), getHeight());
         }
      });
      buffer = Image.createImage(getWidth(), getHeight());
   }

   protected Graphics getGraphics()
   {
      return buffer.getGraphics();
   }

   public void paint(Graphics g)
   {
      g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
   }

   public void flushGraphics()
   {
      final DeviceDisplay display = DeviceFactory.getDevice().getDeviceDisplay();
      final MutableImage screen = display.getDisplayImage();
      if (screen == null)
         return; // headless: nothing to show the buffer on
      screen.getGraphics().drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
      display.repaint(0, 0, getWidth(), getHeight());
   }
}
