import java.util.TimerTask;

/**
 * Timer task that drives PipeworksSplash.tick().
 */
class SplashAnimator extends TimerTask
{
  PipeworksSplash pipeworksSplash;

  //When set, the next run plays the tone once instead of
  //advancing the splash screen.
  public static boolean retryPlaying = false;

  public SplashAnimator( PipeworksSplash pipeworksSplash )
  {
    this.pipeworksSplash = pipeworksSplash;
  }

  public void run()
  {
    // A run that plays the tone skips that tick, so the splash timing falls 50 ms behind.
    if( retryPlaying == true )
    {
      retryPlaying = false;
      PipeworksCanvas.playTone( 4, -1 );
    }
    else
    {
      pipeworksSplash.tick();
    }
  }
}
