/*
 * Builds the body for saving the user playlist: each song is reduced to a QueenArticle that holds
 * only its id.
 */
package com.quaravex.mmplaylistapp.apis.queen.data;

import com.google.gson.Gson;
import com.quaravex.mmplaylistapp.helpers.iterables.Iterables;

import java.util.List;

import rx.functions.Func1;

public class QueenArticleItems {

  public QueenArticle[] items;

  /**
   * aSongs must not be null, since its size() is called. The result array is sized to the list, so
   * an empty list gives an empty items array.
   */
  public QueenArticleItems(List<QueenSong> aSongs) {
    items = Iterables.monoFrom(aSongs).select(new Func1<QueenSong, QueenArticle>() {
      @Override
      public QueenArticle call(QueenSong aQueenSong) {
        return new QueenArticle(aQueenSong.getId());
      }
    }).toList().toArray(new QueenArticle[aSongs.size()]);
  }

  public String toJson(Gson aGson) {
    return aGson.toJson(this);
  }


}
