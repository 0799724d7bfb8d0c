/*
 * Turns media-button broadcasts into playback commands for PlaylistMusicPlayerService. The key
 * event carried in the intent is matched by key code, and on key release the service is started
 * with an intent whose action is the matching PlaybackControl value. Play, pause, play/pause and
 * headset-hook keys all map to the same PLAY_PAUSE toggle, while next and previous map to NEXT and
 * PREV. Any other key, any key-down event and any other broadcast action are ignored.
 */
package com.quaravex.mmplaylistapp.multimedia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.alterego.advancedandroidlogger.interfaces.IAndroidLogger;
import com.quaravex.mmplaylistapp.MainApplication;
import com.quaravex.mmplaylistapp.interfaces.IPlaylistMusicPlayer;

/**
 * Handles media key events.
 */
public class RemoteControlReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        IAndroidLogger logger = MainApplication.getSettingsProvider().getSettingsManager().getLogger();

        //Handle only action of media buttons
        if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            final KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            logger.verbose("RemoteControlReceiver Media Key = " + event);
            // A media-button intent without a key event extra has nothing to dispatch, so it is
            // dropped after logging.
            if (event == null) {
                return;
            }

            //Key codes are handled by service
            Intent keyEventIntent = new Intent(context, PlaylistMusicPlayerService.class);

            //Determine which command
            if (KeyEvent.KEYCODE_MEDIA_PLAY == event.getKeyCode() && KeyEvent.ACTION_UP == event.getAction()) {
                logger.verbose("RemoteControlReceiver event = [KEYCODE_MEDIA_PLAY]");
                keyEventIntent.setAction(IPlaylistMusicPlayer.PlaybackControl.PLAY_PAUSE.getValue());
                context.startService(keyEventIntent);
            } else if (KeyEvent.KEYCODE_MEDIA_PAUSE == event.getKeyCode() && KeyEvent.ACTION_UP == event.getAction()) {
                logger.verbose("RemoteControlReceiver event = [KEYCODE_MEDIA_PAUSE]");
                keyEventIntent.setAction(IPlaylistMusicPlayer.PlaybackControl.PLAY_PAUSE.getValue());
                context.startService(keyEventIntent);
            } else if ((KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE == event.getKeyCode() || KeyEvent.KEYCODE_HEADSETHOOK == event.getKeyCode())
                    && KeyEvent.ACTION_UP == event.getAction()) {
                logger.verbose("RemoteControlReceiver event = [KEYCODE_MEDIA_PLAY_PAUSE]");
                keyEventIntent.setAction(IPlaylistMusicPlayer.PlaybackControl.PLAY_PAUSE.getValue());
                context.startService(keyEventIntent);
            } else if (KeyEvent.KEYCODE_MEDIA_NEXT == event.getKeyCode() && KeyEvent.ACTION_UP == event.getAction()) {
                logger.verbose("RemoteControlReceiver event = [KEYCODE_MEDIA_NEXT]");
                keyEventIntent.setAction(IPlaylistMusicPlayer.PlaybackControl.NEXT.getValue());
                context.startService(keyEventIntent);
            } else if (KeyEvent.KEYCODE_MEDIA_PREVIOUS == event.getKeyCode() && KeyEvent.ACTION_UP == event.getAction()) {
                logger.verbose("RemoteControlReceiver event = [KEYCODE_MEDIA_PREV]");
                keyEventIntent.setAction(IPlaylistMusicPlayer.PlaybackControl.PREV.getValue());
                context.startService(keyEventIntent);
            }
        }
    }

}
