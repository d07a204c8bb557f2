import java.util.TimerTask;

// Timer task that advances the game's frame counters while the game screen is active.
final class TickTask extends TimerTask
{
   private final RunnerCanvas canvas;

   TickTask(RunnerCanvas runnerCanvas)
   {
      this.canvas = runnerCanvas;
   }

   @Override
	  public final void run()
   {
      // Nothing advances while stopped or off the game screen, so every counter resumes from its
      // paused value.
      if (canvas.stopped || canvas.screenState != MainCanvas.SCREEN_GAME)
         return;
      canvas.redraw++;
      // Advance the frame counter of each active movement or vehicle mode
      if (canvas.movingLeft)
         canvas.leftMoveFrames++;
      if (canvas.movingRight)
         canvas.rightMoveFrames++;
      if (canvas.jumping)
         canvas.jumpFrames++;
      if (canvas.sliding)
         canvas.slideFrames++;
      if (canvas.carMode)
         canvas.carFrames++;
      if (canvas.bikeMode)
         canvas.bikeFrames++;
      // These two advance on every active tick, whatever the movement state.
      canvas.levelTimer++;
      canvas.hitTimer++;
   }
}
