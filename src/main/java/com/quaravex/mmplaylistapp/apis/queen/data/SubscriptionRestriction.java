/*
 * Read-only model of one subscription restriction, filled by Gson, holding a subscription type id
 * and an info message. The defaults are 0 and an empty string.
 */
package com.quaravex.mmplaylistapp.apis.queen.data;

public class SubscriptionRestriction {
  private int subscriptionTypeId = 0;
  private String infoMessage = "";

  public String toString() {
    return "SubscriptionRestriction(subscriptionTypeId=" + this.getSubscriptionTypeId() + ", infoMessage=" + this.getInfoMessage() + ")";
  }

  public int getSubscriptionTypeId() {
    return this.subscriptionTypeId;
  }

  public String getInfoMessage() {
    return this.infoMessage;
  }
}
