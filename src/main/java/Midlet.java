/*
 * MIDlet entry point tying the display to the GameCanvas singleton. The first startApp loads image
 * group 5 and starts the game thread; later starts only play or stop sound by the sound flag.
 * Pause and destroy clear the running flags shared with the canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet
{
    private Display display;
    private GameCanvas game;
    private boolean firstStart = true;
    public Thread thread;
    public Midlet()
    {
        this.display = Display.getDisplay(this);
        this.game = GameCanvas.getInstance(this);
    }
    protected void startApp()
    {
        if (firstStart)
        {
            ImageBank.unloadAll();
            ImageBank.loadGroup(5);
            thread = new Thread(this.game);
            this.game.m_bRunning = true;            
            thread.start();
            firstStart = false;
        }
        else if (this.game.m_bSoundOn)
        {
            this.game.sound.play();
        }
        else
        {
            this.game.sound.stop();
        }
        // Set on every start and cleared by pauseApp.
        GameCanvas.isRunning = true;
        this.display.setCurrent(this.game);
    }
    protected void pauseApp()
    {
        GameCanvas.isRunning = false;
    }
    protected void destroyApp(boolean unconditional)
    {
        this.game.m_bRunning = false;
    }
}
