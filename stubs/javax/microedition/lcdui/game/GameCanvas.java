// Stand-in for MicroEmulator 2.0.4's GameCanvas, which implements flushGraphics() as
// repaint() + serviceRepaints() and so calls the canvas's paint() instead of showing the
// off-screen buffer, as MIDP 2.0 says it must. This one copies the buffer to the emulator's
// screen image itself and has the window show it, without calling paint().
// It stands ahead of the emulator jar on the classpath (it is built into target/classes).
package javax.microedition.lcdui.game;

import java.awt.Component;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.GameCanvasKeyAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;
import org.microemu.device.impl.DeviceImpl;

public abstract class GameCanvas extends Canvas
{
   private final boolean suppressKeyEvents;
   /**
    * Key states are only kept here; this stub has no getKeyStates(), which MIDP's GameCanvas
    * offers for reading them.
    */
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
      final MutableImage screen = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
      // No screen before the first paint; and within a paint (the emulator paints holding the
      // screen's lock) what that paint draws is shown, so the buffer is not copied over it.
      if (screen == null || Thread.holdsLock(screen))
         return;
      synchronized (screen)
      {
         screen.getGraphics().drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
      }
      // The window shows the screen image again; without a window there is nothing to show.
      final Object window = DeviceImpl.getEmulatorContext().getDisplayComponent();
      if (window instanceof Component)
         ((Component) window).repaint();
   }
}
