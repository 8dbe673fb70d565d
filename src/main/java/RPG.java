import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// This is the main class of the RPG game. It extends MIDlet, which is the base class
// for Java ME applications. This class is responsible for managing the app lifecycle,
// such as pausing and resuming the app. It also holds a reference to the GameCanvas.

// The MIDlet class is the base class for Java ME applications
public class RPG extends MIDlet
{
  // Declare variables for the game canvas and pending music value
    /** Class GameCanvas implements the rendering of the Game. */
    public GameCanvas game;
    /** Stores the music that was playing when the app was paused, or -1. */
    public int pausedMidi = -1;

      // This is the constructor for the RPG class. It creates a new GameCanvas object,
  // starts a new thread for it and sets it as the current canvas for display.
    public RPG()
    {
        //create a new canvas and display it
        game = new GameCanvas(this);
        // GameCanvas must be Runnable; its loop runs on this separate thread.
        Thread t = new Thread(game);
        t.start();
        Display.getDisplay(this).setCurrent(game);
    }

      // This method is called when the app is started or resumed. It sets the pendingRedraw
  // flag and plays any music that was interrupted by a pause.
    public void startApp()
    {
        // startApp runs on first launch and on every resume, so a redraw is requested each time.
        game.pendingRedraw = true;
        if(pausedMidi != -1)
        {
          game.playMusic(pausedMidi);
          // Cleared so a later startApp without an intervening pause does not replay the track.
          pausedMidi = -1;
        }
    }

      // This method is called when the app is paused. It remembers the current
  // background music and stops it from playing.
    public void pauseApp()
    {
        //stop the music if any is playing
        System.out.println("pauseApp");
        if(game.currentMidi != -1)
        {
          // Recorded before stopping so that startApp can restart the same track; -1 means nothing
          // was playing.
          pausedMidi = game.currentMidi;
          game.stopMusic();
        }
    }

    // This method is called when the app is destroyed. It is empty because
  // no specific action is needed.
    public void destroyApp(boolean unconditional)
    {
    }
}
