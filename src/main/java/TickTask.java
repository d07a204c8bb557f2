import java.util.TimerTask;

// Timer task that advances the game's frame counters while the game screen is active.
final class TickTask extends TimerTask
{
   private final RunnerCanvas counters;

   TickTask(RunnerCanvas runnerCanvas)
   {
      this.counters = runnerCanvas;
   }

   @Override
	  public final void run()
   {
      if (((MainCanvas) counters).inGame || ((MainCanvas) counters).screenState != 2)
         return;
      ((MainCanvas) counters).redraw++;
      // Advance the frame counter of each active movement or vehicle mode
      if (counters.movingLeft)
         counters.leftJumpFrames++;
      if (counters.movingRight)
         counters.rightJumpFrames++;
      if (counters.jumping)
         counters.jumpFrames++;
      if (counters.sliding)
         counters.slideFrames++;
      if (counters.carMode)
         counters.carFrames++;
      if (counters.bikeMode)
         counters.bikeFrames++;
      counters.levelTimer++;
      counters.hitTimer++;
   }
}
