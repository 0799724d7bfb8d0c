/*
 * Turns song-preview progress on and supplies the layout ids for the discovery playlist's
 * preview-preparing progress bar and preview-playing progress wheel, so code using the interface
 * can find those views.
 */
package com.quaravex.mmplaylistapp.fragments;

import android.support.annotation.IdRes;

import com.quaravex.mmplaylistapp.R;

public class FragmentDiscoveryPlaylistFlavorImpl implements FragmentDiscoveryPlaylistFlavor {
    @Override
    public boolean usesSongPreviewProgress() {
        // Returns a constant true, so with this implementation the preview progress views are
        // always in use.
        return true;
    }

    @Override
    @IdRes
    public int getSongPreviewPreparingProgressBarId() {
        return R.id.discovery_playlist_song_previewPreparingProgressBar;
    }

    @Override
    @IdRes
    public int getSongPreviewPlayingProgressWheelId() {
        return R.id.discovery_playlist_song_previewPlayingProgressWheel;
    }
}
