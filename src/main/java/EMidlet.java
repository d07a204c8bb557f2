import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet the phone starts: it shows the game canvas.
public final class EMidlet extends MIDlet
{
   private RunnerCanvas canvas;

   protected void startApp()
   {
      // startApp runs again after a pause; the canvas is made only once.
      if (canvas == null)
         canvas = new RunnerCanvas(this);
      Display.getDisplay(this).setCurrent(canvas);
   }

   protected void pauseApp()
   {
   }

   public void destroyApp(boolean unconditional)
   {
   }
}
