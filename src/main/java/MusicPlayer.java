/*
 * Wraps one looping MIDI track loaded from the resource res/JX.mid. The constructor creates the
 * Player, play realizes, prefetches and starts it, stop halts it, and close releases it.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class MusicPlayer
{
    public Player player;

    public MusicPlayer()
    {
        InputStream ins = getClass().getResourceAsStream("res/JX.mid");
        try
        {
            player = Manager.createPlayer(ins, "audio/midi");
        }
        catch (Exception ex)
        {
            System.out.println("Exception in createPlayer");
            ex.printStackTrace();
        }
    }

    public void stop()
    {
        try
        {
            player.stop();
        }
        catch (Exception ex)
        {
        }
    }

    public void play()
    {
        try
        {
            player.realize();
            player.prefetch();
            // -1 repeats the track without end until stopped.
            player.setLoopCount(-1);
            player.start();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public void close()
    {
        player.close();
    }

}
