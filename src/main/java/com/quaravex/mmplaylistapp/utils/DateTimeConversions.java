/*
 * Turns counts of songs and seconds into display strings built from app string and plural
 * resources, and formats dates. A duration in seconds becomes a Joda DateTime at that many
 * milliseconds after the epoch, read in UTC so its hour and minute fields equal the elapsed hours
 * and minutes. The short and long duration helpers are shared by both public duration methods, and
 * the long one picks wording by which fields are zero.
 */
package com.quaravex.mmplaylistapp.utils;

import android.content.Context;

import com.quaravex.mmplaylistapp.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;

public class DateTimeConversions
{
    // Should be in the format of "m:ss"
    public static String secondsToTime(Context context, int durationInSeconds)
    {
        // Subtracting whole hours times 60 keeps minutes below 60. For 3725 seconds, toMinutes
        // gives 62 and toHours gives 1, so mins is 2.
        long mins = TimeUnit.SECONDS.toMinutes(durationInSeconds)
                - TimeUnit.SECONDS.toHours(durationInSeconds) * 60;
        // Same idea one level down: 3725 minus 62 times 60 gives secs 5, so only minutes within
        // the hour and seconds within the minute reach the format.
        long secs = TimeUnit.SECONDS.toSeconds(durationInSeconds)
                - TimeUnit.SECONDS.toMinutes(durationInSeconds) * 60;

        return context.getString(R.string.song_duration_format, mins, secs);
    }

    // Should be in the format of "NN song(s)"    
    public static String getPlaylistSizeString(Context context, int arraySize) {

        // The plural word is chosen by the count, for example one form for 1 and another for 5,
        // and the count is passed beside it.
        String pluralStr = context.getResources().getQuantityString(R.plurals.songPlurals, arraySize);

        return context.getString(R.string.playlist_size_format, arraySize, pluralStr);
    }

    // Get the Playlist duration and return it as a string.
    public static String getPlaylistDurationString(Context context, int seconds, boolean useLongFormat) {

        // Seconds become milliseconds from the epoch. For 5400 seconds the UTC time is 01:30,
        // which the helpers read as 1 hour and 30 minutes.
        DateTime pDuration = new DateTime(seconds * 1000);

        return useLongFormat ?
                getLongDuration(context, pDuration) :
                getShortDuration(context, pDuration);
    }

    // Get the Playlist size AND duration and return in the output format below as a string        .
    // NN song(s) | (H hours |) M minute(s)
    public static String getPlaylistSizeAndDurationString(Context context, int playListSize, int seconds, boolean useLongFormat) {

        // Same seconds-to-instant conversion as the duration-only method, so both give the same
        // duration text.
        DateTime dateTime = new DateTime(seconds * 1000);

        String pluralStr = context.getResources().getQuantityString(R.plurals.songPlurals, playListSize);

        String formattedSizeAndDuration = useLongFormat ?
                getLongDuration(context, dateTime) :
                getShortDuration(context, dateTime);

        // The format of this string does NOT work for Arabic when the number of songs is 2
        // In this case, we need to use a format without %1$d..
        // Arabic is an exception as when the plural is dual, it's merged into one number
        boolean isLanguageArabic = context.getResources().getConfiguration().locale.getLanguage().equals("ar");
        // Digits come from String.format with the default locale, so they follow that locale's
        // digit style.
        String playlistSizeAndDurationStr =
                isLanguageArabic && (playListSize == 2) ?
                context.getString(R.string.playlist_sizeAndDuration_format, "", pluralStr, formattedSizeAndDuration) :
                context.getString(R.string.playlist_sizeAndDuration_format, String.format(Locale.getDefault(), "%1$d", playListSize), pluralStr, formattedSizeAndDuration);

        return playlistSizeAndDurationStr;
    }

    private static String getShortDuration(Context context, DateTime pDuration) {

        // toDate reads these local fields in the default zone and SimpleDateFormat formats in the
        // default zone as well, so "H" and "m" print the UTC hour and minute unchanged.
        LocalDateTime localDateTime = pDuration.withZone(DateTimeZone.UTC).toLocalDateTime();
        SimpleDateFormat hourFormat = new SimpleDateFormat("H", Locale.getDefault());
        SimpleDateFormat minuteFormat = new SimpleDateFormat("m", Locale.getDefault());

        return context.getString(R.string.playlist_duration_short_format,
                hourFormat.format(localDateTime.toDate()),
                minuteFormat.format(localDateTime.toDate()));
    }

    /**
     * Picks one of three long formats with plurals. An hour of 0 gives minutes only, so 0 seconds
     * prints 0 minutes. A minute of 0 with a nonzero hour gives hours only, so 3600 prints 1 hour.
     * Anything else gives both, so 3660 prints 1 hour and 1 minute.
     */
    private static String getLongDuration(Context context, DateTime pDuration) {

        String formattedDuration;
        LocalDateTime localDateTime = pDuration.withZone(DateTimeZone.UTC).toLocalDateTime();
        SimpleDateFormat hourFormat = new SimpleDateFormat("H", Locale.getDefault());
        SimpleDateFormat minuteFormat = new SimpleDateFormat("m", Locale.getDefault());

        // Checked first, so a zero hour always takes the minutes-only wording even when minutes
        // are also zero.
        if (localDateTime.getHourOfDay() == 0) {
            formattedDuration = context.getString(
                    R.string.playlist_duration_long_formatMinuteOnly,
                    minuteFormat.format(localDateTime.toDate()),
                    context.getResources().getQuantityString(R.plurals.minutePlurals, localDateTime.getMinuteOfHour()));
        }
        else if (localDateTime.getMinuteOfHour() == 0) {
            formattedDuration = context.getString(
                    R.string.playlist_duration_long_formatHourOnly,
                    hourFormat.format(localDateTime.toDate()),
                    context.getResources().getQuantityString(R.plurals.hourPlurals, localDateTime.getHourOfDay()));
        }
        else {
            formattedDuration = context.getString(
                    R.string.playlist_duration_long_formatHourAndMinute,
                    hourFormat.format(localDateTime.toDate()),
                    context.getResources().getQuantityString(R.plurals.hourPlurals, localDateTime.getHourOfDay()),
                    minuteFormat.format(localDateTime.toDate()),
                    context.getResources().getQuantityString(R.plurals.minutePlurals,localDateTime.getMinuteOfHour()));
        }

        return formattedDuration;
    }

    public static String getDateString(DateTime dateTime) {

        // The instant is moved to the device zone before formatting, so the calendar date shown is
        // the local one.
        LocalDateTime localDateTime = dateTime.withZone(DateTimeZone.getDefault()).toLocalDateTime();
        // With no style given this is the default-locale medium date style.
        DateFormat dateFormat = DateFormat.getDateInstance();
        return dateFormat.format(localDateTime.toDate());
    }
}
