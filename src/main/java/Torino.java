import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class Torino extends MIDlet
{

  private Display display;
  private GameCanvas gameScreen;
  
  /** If true, destroyApp also calls showMemoryError on the game screen. */
  public boolean memoryErrorOnExit=false;

  /**
   * Creates the game screen on the first call and resumes it on every call.
   */
  public void startApp()
  {
    // display is null only on the first call, so the screen and game thread are created once;
    // later calls after pauseApp only resume.
    if (display==null)
    {
      display=Display.getDisplay(this);

      gameScreen=new GameCanvas(this, display);
      gameScreen.startGameThread();
      
      display.setCurrent(gameScreen);
    }

    if (gameScreen!=null)
    {
      // pauseApp detaches the listener, so it has to be reattached on every resume.
      gameScreen.setCommandListener(gameScreen);
      gameScreen.resume();
    }
  }

  /**
   * Pauses the game, saves it and detaches the command listener.
   */
  public void pauseApp()
  {
    if (gameScreen!=null)
    {
      gameScreen.pause();
      try
      {
        // A failed save is ignored, so the listener is still detached below.
        gameScreen.saveGame(false);
      }
      catch (IOException e)
      {
      }
      gameScreen.setCommandListener(null);
    }
  }

  /**
   * Leaves the current scene, saves the game and notifies the device that the
   * MIDlet is destroyed.
   */
  public void destroyApp(boolean unconditional)
  {
    if (gameScreen!=null)
    {
      try
      {
        gameScreen.setScene(-1);
        gameScreen.saveGame(false);
        if (memoryErrorOnExit) gameScreen.showMemoryError();
      }
      catch (IOException e)
      {
      }
    }
    
    // Reached even when there is no game screen or the save throws.
    notifyDestroyed();
  }
  
  /**
   * Shuts the MIDlet down.
   */
  public void quit()
  {
    destroyApp(false);
  }

}
