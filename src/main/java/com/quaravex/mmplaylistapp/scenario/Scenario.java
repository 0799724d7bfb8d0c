/*
 * Defines a fixed set of shared Scenario instances, each pairing a scenario identifier with three
 * access flags and four user-facing messages taken from string resources. Lombok generates
 * accessors, setters, equals, hashCode and toString, and the private all-arguments constructor
 * means only this class can build instances. The constants are created when the class is first
 * initialised, so the application object must already be able to supply resources then, and each
 * message keeps the text resolved at that moment.
 */
package com.quaravex.mmplaylistapp.scenario;

import android.support.annotation.StringRes;

import com.quaravex.mmplaylistapp.MainApplication;
import com.quaravex.mmplaylistapp.R;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class Scenario {

    /**
     * Each constant initialiser below calls this, so every lookup happens once, during class
     * initialisation, through the main application's resources.
     */
    public static String getStringFromResources(@StringRes int resourceId) {
        return MainApplication.getMainApplication().getResources().getString(resourceId);
    }

    /**
     * Arguments follow field declaration order: id, logged in, premium access, can subscribe, then
     * the play, star and my-tracks messages and the subscription area message, which starts empty
     * in every constant. Here the user is not logged in, has no premium access and may subscribe.
     */
    static Scenario LoggedOut = new Scenario(
            ScenarioType.LOGGED_OUT,
            false,
            false,
            true,
            getStringFromResources(R.string.playSongMessage),
            getStringFromResources(R.string.starSongMessage),
            getStringFromResources(R.string.myTracksMessage),
            ""
    );

    static Scenario LoggedInNotSubscribed = new Scenario(
            ScenarioType.LOGGED_IN_NOT_SUBSCRIBED,
            true,
            false,
            true,
            getStringFromResources(R.string.playSongMessage_LOGGED_IN_NOT_SUBSCRIBED),
            getStringFromResources(R.string.starSongMessage_LOGGED_IN_NOT_SUBSCRIBED),
            getStringFromResources(R.string.myTracksMessage_LOGGED_IN_NOT_SUBSCRIBED),
            ""
    );

    static Scenario InTrialUnsubscribed = new Scenario(
            ScenarioType.IN_TRIAL_NOT_SUBSCRIBED,
            true,
            true,
            true,
            getStringFromResources(R.string.playSongMessage),
            getStringFromResources(R.string.starSongMessage),
            getStringFromResources(R.string.myTracksMessage),
            ""
    );

    static Scenario InTrialSubscribed = new Scenario(
            ScenarioType.IN_TRIAL_SUBSCRIBED,
            true,
            true,
            false,
            getStringFromResources(R.string.playSongMessage),
            getStringFromResources(R.string.starSongMessage),
            getStringFromResources(R.string.myTracksMessage),
            ""
    );

    static Scenario PaidUnsubscribed = new Scenario(
            ScenarioType.PAID_UNSUBSCRIBED,
            true,
            true,
            true,
            getStringFromResources(R.string.playSongMessage),
            getStringFromResources(R.string.starSongMessage),
            getStringFromResources(R.string.myTracksMessage),
            ""
    );

    static Scenario PaidSubscribed = new Scenario(
            ScenarioType.PAID_SUBSCRIBED,
            true,
            true,
            false,
            getStringFromResources(R.string.playSongMessage),
            getStringFromResources(R.string.starSongMessage),
            getStringFromResources(R.string.myTracksMessage),
            ""
    );

    /**
     * The not-charged variants reuse one message for all three message slots and deny premium
     * access even though the user is logged in.
     */
    static Scenario PaidUnsubscribedNotCharged = new Scenario(
            ScenarioType.PAID_UNSUBSCRIBED_NOT_CHARGED,
            true,
            false,
            true,
            getStringFromResources(R.string.message_PAID_UNSUBSCRIBED_NOT_CHARGED),
            getStringFromResources(R.string.message_PAID_UNSUBSCRIBED_NOT_CHARGED),
            getStringFromResources(R.string.message_PAID_UNSUBSCRIBED_NOT_CHARGED),
            ""
    );

    static Scenario PaidSubscribedNotCharged = new Scenario(
            ScenarioType.PAID_SUBSCRIBED_NOT_CHARGED,
            true,
            false,
            false,
            getStringFromResources(R.string.message_PAID_SUBSCRIBED_NOT_CHARGED),
            getStringFromResources(R.string.message_PAID_SUBSCRIBED_NOT_CHARGED),
            getStringFromResources(R.string.message_PAID_SUBSCRIBED_NOT_CHARGED),
            ""
    );

    static Scenario AnonymousUnsubscribed = new Scenario(
            ScenarioType.ANONYMOUS_UNSUBSCRIBED,
            false,
            false,
            true,
            getStringFromResources(R.string.playSongMessage_ANONYMOUS_UNSUBSCRIBED),
            getStringFromResources(R.string.starSongMessage_ANONYMOUS_UNSUBSCRIBED),
            getStringFromResources(R.string.myTracksMessage_ANONYMOUS_UNSUBSCRIBED),
            ""
    );

    static Scenario AnonymousSubscribed = new Scenario(
            ScenarioType.ANONYMOUS_SUBSCRIBED,
            true,
            true,
            false,
            getStringFromResources(R.string.playSongMessage_ANONYMOUS_UNSUBSCRIBED),
            getStringFromResources(R.string.starSongMessage_ANONYMOUS_UNSUBSCRIBED),
            getStringFromResources(R.string.myTracksMessage_ANONYMOUS_UNSUBSCRIBED),
            ""
    );

    /**
     * Instance state; the static constants above are left out of the generated constructor,
     * equals, hashCode and toString.
     */
    private ScenarioType mId;
    private boolean mIsLoggedIn;
    private boolean mHasPremiumAccess;
    private boolean mCanSubscribe;

    private String mPlaySongMessage;
    private String mStarSongMessage;
    private String mMyTracksMessage;
    /**
     * Empty in every constant until a resolution strategy sets it, for example to a voucher's
     * description.
     */
    private String mSubscriptionAreaMessage;

}
