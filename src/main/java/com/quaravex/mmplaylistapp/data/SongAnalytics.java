package com.quaravex.mmplaylistapp.data;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString
public class SongAnalytics
{
	/**
	 * Identifier of song
	 */
	@Getter
	private long mSongId;

	/**
	 * Trigger for playback
	 */
	@Getter
	@Setter
	private PlaybackTrigger mTrigger;

	/**
	 * Whether the song was played from offline or not
	 */
	@Getter
	private final boolean mOffline;

	/**
	 * Total usage time of song in seconds
	 */
	@Getter
	private int mTotalUsage = 0;

	/**
	 * Longest playtime during song in seconds
	 */
	@Getter
	private int mLongestPlayTime = 0;

	/**
	 * The chunk bounds are stored in whole seconds.
	 */
	@Getter
	private int mChunkStart = 0;

	@Getter
	private int mChunkEnd = 0;

	public SongAnalytics(long songId, PlaybackTrigger trigger, boolean offline)
	{
        mSongId = songId;
        mTrigger = trigger;
		mOffline = offline;
	}

	public void updateTotalUsage()
	{
		// Adds the current chunk to the total; calling this twice for the same chunk counts it
		// twice.
		mTotalUsage += getChunkDuration();
	}

	public void updateLongestPlayTime()
	{
		int chunkDuration = getChunkDuration();
		mLongestPlayTime = Math.max(mLongestPlayTime, chunkDuration);
	}

	private int getChunkDuration()
	{
		// Clamped at zero, so an end before the start adds nothing.
		return Math.max(0, mChunkEnd - mChunkStart);
	}

	public void setChunkStart(int playBackTime)
	{
		// The input is in milliseconds and truncated to seconds, for example 2999 gives 2.
		mChunkStart = playBackTime / 1000;
	}

	public void setChunkEnd(int playBackTime)
	{
		mChunkEnd = playBackTime / 1000;
	}
}
