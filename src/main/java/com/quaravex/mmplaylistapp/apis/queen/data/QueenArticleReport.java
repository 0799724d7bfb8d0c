/*
 * Copies a SongAnalyticsEntry into a flat object that Gson serializes for the article report call.
 * Public fields become the JSON keys.
 */
package com.quaravex.mmplaylistapp.apis.queen.data;

import com.google.gson.Gson;
import com.quaravex.mmplaylistapp.SongAnalyticsEntry;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class QueenArticleReport {

  public String type = "";
  public String date = "";
  public int maxUsageDuration = 0;
  public int usageDuration = 0;
  public String source = "";
  public String realm = "app";
  public String trigger;
  public boolean offline;

  public QueenArticleReport(SongAnalyticsEntry aEntry) {
    type = aEntry.getType();
    // The entry's date is converted to UTC, and Joda's toString writes it as ISO 8601 text with a
    // UTC offset.
    date = new DateTime(aEntry.getDate()).toDateTime(DateTimeZone.UTC).toString();
    maxUsageDuration = aEntry.getMaxUsageDuration();
    usageDuration = aEntry.getUsageDuration();
    source = aEntry.getSource();
    // The "app" initializer is always overwritten here by the entry's realm.
    realm = aEntry.getRealm();
    trigger = aEntry.getTrigger();
    offline = aEntry.getOffline();
  }

  public String toJson(Gson aGson) {
    return aGson.toJson(this);
  }

}
