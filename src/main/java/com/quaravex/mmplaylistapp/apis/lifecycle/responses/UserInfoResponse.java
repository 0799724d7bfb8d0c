/*
 * Holds user info from the lifecycle API, namely the primary subscription id, display name, uuid
 * and subscriptions, along with an ordinal drawn from a class-wide seed. Shared constants stand
 * for the empty, error, ready and loading states. setForceProcessing raises the seed and stamps
 * the new value on the instance, while setOrdinalToCurrentSeed brings an instance up to the
 * current seed.
 */
package com.quaravex.mmplaylistapp.apis.lifecycle.responses;

import com.google.gson.Gson;
import com.quaravex.mmplaylistapp.apis.ApiResponseObject;
import com.quaravex.mmplaylistapp.apis.lifecycle.data.UserSubscription;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Data
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class UserInfoResponse extends ApiResponseObject {

    public static final UserInfoResponse Empty = new UserInfoResponse(STATE.EMPTY);
    public static final UserInfoResponse Error = new UserInfoResponse(STATE.ERROR);
    public static final UserInfoResponse Ready = new UserInfoResponse(STATE.READY);
    public static final UserInfoResponse Loading = new UserInfoResponse(STATE.LOADING);
    private static int sOrdinalSeed = 0;

    @Getter private int primarySubscriptionId;
    @Getter private String displayName;
    @Getter private String uuid;
    @Getter private List<UserSubscription> subscriptions;
    /**
     * The seed is read once at construction, so each of the four constants starts with ordinal 0.
     */
    @Getter private int ordinal = sOrdinalSeed;

    public UserInfoResponse(STATE state) {
        super(state);
    }

    public int getOrdinal() {
        return ordinal;
    }

    public boolean hasSubscriptions(){
        // Returns false for both a null list and an empty one.
        return subscriptions != null && subscriptions.size() > 0;
    }

    public void setForceProcessing() {
        // For example, from seed 0 the first call sets both the seed and this ordinal to 1.
        sOrdinalSeed++;
        this.ordinal = sOrdinalSeed;
    }

    public void setOrdinalToCurrentSeed() {
        this.ordinal = sOrdinalSeed;
    }

    public String toJson(Gson gson) {
        return gson.toJson(this);
    }
}
