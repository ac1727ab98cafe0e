/*
 * Plays one clip at a time and runs timed vibrations. play starts a clip only when none is active,
 * and stop closes the clip or keeps a PREFETCHED one for reuse by the next play. The end-of-media
 * callback either closes the finished clip or starts the first queued one. While a vibration is
 * timed, end events are ignored, and tickVibration replays the active clip's end once the timer
 * runs out.
 */
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class SoundManager implements PlayerListener
{

    /**
     * The one clip allowed to play; play refuses new clips while this is set.
     */
    private AmrPlayer activePlayer;
    private Vector queue;
    private int vibrateTimer;
    private boolean paused;
    /**
     * Clip that stop kept open because it was PREFETCHED; play reuses it when asked for the same
     * clip and closes it otherwise.
     */
    private AmrPlayer pendingPlayer;

    public SoundManager()
    {
        queue = new Vector(5);
        paused = false;
    }

    public final boolean vibrate2(final int duration)
    {
        // The device call is capped at 500, while the timer keeps the full duration; for example,
        // 800 vibrates for at most 500 but is timed as 800.
        boolean vibrated = Display.getDisplay(AppNHL2007.instance).vibrate(AppNHL2007.min(duration, 500));
        if(vibrated)
        {
            vibrateTimer = duration;
        }
        return vibrated;
    }

    public final void play(AmrPlayer amrPlayer)
    {
        if((activePlayer != null) || (amrPlayer == null)) {
            return;
        }
        activePlayer = amrPlayer;
        if(pendingPlayer != null)
        {
            if(pendingPlayer != amrPlayer)
            {
                pendingPlayer.player.close();
                pendingPlayer.player = null;
            }
            pendingPlayer = null;
        }
        // A clip without a Player, whether new or closed earlier, is loaded from its resource
        // first.
        if(activePlayer.player == null) {
            activePlayer.loadPlayer(activePlayer.resourceId);
        }
        if(activePlayer.player != null)
        {
            try
            {
                activePlayer.player.addPlayerListener(this);
                activePlayer.player.start();
            }
            catch(Exception _ex)
            {
                // Any failure to start closes the Player and leaves nothing active, so the next
                // play call is not refused.
                if(activePlayer.player != null)
                {
                    activePlayer.player.close();
                    activePlayer.player = null;
                }
                activePlayer = null;
            }
        } else
        {
            activePlayer = null;
        }
    }

    public final void stop()
    {
        if(activePlayer != null)
        {
            try
            {
                // A PREFETCHED Player is parked instead of closed; errors are ignored and the
                // active clip is cleared either way.
                if(activePlayer.player.getState() == Player.PREFETCHED)
                {
                    pendingPlayer = activePlayer;
                } else
                {
                    activePlayer.player.close();
                    activePlayer.player = null;
                }
            }
            catch(Exception _ex) { }
            activePlayer = null;
        }
    }

    public final void tickVibration(int timeDelta)
    {
        if(vibrateTimer > 0)
        {
            vibrateTimer -= timeDelta;
            if(vibrateTimer <= 0) {
                // vibrate(0) stops the device vibration.
                vibrate2(0);
                // A clip that ended during the vibration is back in PREFETCHED; its ignored end is
                // handled now.
                if((activePlayer != null) && (activePlayer.player != null) && (activePlayer.player.getState() == Player.PREFETCHED)) {
                    playerUpdate(activePlayer.player, PlayerListener.END_OF_MEDIA, null);
                }
            }
        }
    }

    public void playerUpdate(Player player, String event, Object eventData)
    {
        if(event == PlayerListener.END_OF_MEDIA)
        {
            // Clip endings are ignored while a vibration is running; tickVibration handles the
            // active clip's end when the vibration stops.
            if(vibrateTimer > 0) {
                return;
            }
            if(queue.isEmpty())
            {
                // With an empty queue the active clip is closed; an end event from any other
                // Player stops and closes that Player.
                if((activePlayer != null) && (activePlayer.player == player))
                {
                    try
                    {
                        player.close();
                        activePlayer.player = null;
                    }
                    catch(Exception _ex) { }
                    activePlayer = null;
                } else
                {
                    try
                    {
                        player.stop();
                    }
                    catch(Exception _ex) { }
                    player.close();
                }
            } else
            {
                // activePlayer is cleared before play so that play does not refuse the queued
                // clip; the clip leaves the queue only after play has run.
                player.close();
                if(activePlayer != null) {
                    activePlayer.player = null;
                }
                activePlayer = null;
                play((AmrPlayer)queue.firstElement());
                queue.removeElementAt(0);
            }
        }
    }
}
