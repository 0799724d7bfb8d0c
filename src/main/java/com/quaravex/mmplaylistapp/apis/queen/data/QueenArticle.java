/*
 * Request body that carries one song id, held as a string, for Gson to serialize as an "id" field.
 */
package com.quaravex.mmplaylistapp.apis.queen.data;

import com.google.gson.Gson;

public class QueenArticle {

  public String id = "";

  public QueenArticle() {
  }

  /**
   * The long id is stored as decimal text, so 42 becomes "42".
   */
  public QueenArticle(long aSongId) {
    this.id = String.valueOf(aSongId);
  }

  public String toJson(Gson aGson) {
    return aGson.toJson(this);
  }
}
