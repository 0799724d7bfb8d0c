package com.quaravex.mmplaylistapp.fragments;

import android.support.annotation.IdRes;

/**
 * Declares whether playlist pages show song-preview progress, and which view ids hold the
 * preparing bar and the playing wheel.
 */
public interface FragmentDiscoveryPlaylistFlavor {
    boolean usesSongPreviewProgress();

    @IdRes
    int getSongPreviewPreparingProgressBarId();

    @IdRes
    int getSongPreviewPlayingProgressWheelId();
}
