/*
 * Decides which Scenario a user's subscription list represents by trying a fixed sequence of
 * checks and taking the first that matches. Each check calls checkSubscription with a set of
 * required flags. That method asks findSubscription for the first record that is or is not primary
 * (and optionally a trial), then rejects it unless its active, canceled, cancellation-tag, start,
 * end and trial-end values fit the flags. resolve attaches a message from the matched record's
 * description, sometimes formatted with its end date, and falls back to LoggedInNotSubscribed.
 */
package com.quaravex.mmplaylistapp.scenario;

import android.content.Context;

import com.quaravex.mmplaylistapp.MainApplication;
import com.quaravex.mmplaylistapp.R;
import com.quaravex.mmplaylistapp.apis.lifecycle.data.UserSubscription;
import com.quaravex.mmplaylistapp.utils.DateTimeConversions;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class LcmResolutionStrategy implements IScenarioResolutionStrategy {

    /**
     * Matches a primary record that is not canceled or tagged, has already started, has a trial
     * end date not before now and has no end date; activity is not checked.
     */
    private UserSubscription isTrialSubscribedInV2(List<UserSubscription> userSubscriptions, int primarySubscriptionId) {

        return checkSubscription(userSubscriptions, primarySubscriptionId,
                false, true,
                null, false, false, true, false, true, false);

    }

    /**
     * Matches a primary record that is tagged for cancellation, has already started, has an end
     * date and has a trial end date not before now; activity is not checked.
     */
    private UserSubscription isTrialUnSubscribedInV2(List<UserSubscription> userSubscriptions, int primarySubscriptionId) {

        return checkSubscription(userSubscriptions, primarySubscriptionId,
                false, true,
                null, false, true, true, true, false, true);

    }

    /**
     * Needs two records: an active primary V1 trial that has started and has an end date, plus a
     * non-primary record that is inactive, not canceled or tagged, and has not started yet. Only
     * the trial record is returned, and if either is missing the result is null.
     */
    private UserSubscription isTrialSubscribed(List<UserSubscription> userSubscriptions, int primarySubscriptionId) {

        UserSubscription trialSubscriptionV2 = checkSubscription(userSubscriptions, primarySubscriptionId,
                true, true,
                true, false, false, true, true, false, false);

        UserSubscription subscriptionV2IntegrationV2 = checkSubscription(userSubscriptions, primarySubscriptionId,
                false, false,
                false, false, false, false, false, false, false);

        if (trialSubscriptionV2 != null && subscriptionV2IntegrationV2 != null) {
            return trialSubscriptionV2;
        }

        return null;
    }

    /**
     * Uses the same criteria as the trial half of isTrialSubscribed, so when resolve reaches it
     * after isTrialSubscribed failed, a match means the primary trial exists without a pending
     * non-primary record.
     */
    private UserSubscription isTrialUnsubscribed(List<UserSubscription> userSubscriptions, int primarySubscriptionId) {

        return checkSubscription(userSubscriptions, primarySubscriptionId,
                true, true,
                true, false, false, true, true, false, false);

    }

    /**
     * Matches a primary record that has started but is inactive, and is neither canceled nor
     * tagged for cancellation.
     */
    private UserSubscription isPaymentFailedSubscribed(List<UserSubscription> userSubscriptions, int primarySubscriptionId) {

        return checkSubscription(userSubscriptions, primarySubscriptionId,
                false, true,
                false, false, false, true, false, false, false);

    }

    /**
     * Same as isPaymentFailedSubscribed, except the record must be tagged for cancellation.
     */
    private UserSubscription isPaymentFailedUnsubscribed(List<UserSubscription> userSubscriptions, int primarySubscriptionId) {

        return checkSubscription(userSubscriptions, primarySubscriptionId,
                false, true,
                false, false, true, true, false, false, false);

    }

    /**
     * Prefers an active, started primary record that is not canceled or tagged. Failing that, it
     * returns a non-primary inactive record that has not started yet, which on its own is enough
     * for a paid result.
     */
    private UserSubscription isPaidSubscribed(List<UserSubscription> userSubscriptions, int primarySubscriptionId) {

        UserSubscription subscriptionV2 = checkSubscription(userSubscriptions, primarySubscriptionId,
                false, true,
                true, false, false, true, false, false, false);
        if(subscriptionV2 != null) {
            return subscriptionV2;
        }

        UserSubscription subscriptionV2IntegrationV2 = checkSubscription(userSubscriptions, primarySubscriptionId,
                false, false,
                false, false, false, false, false, false, false);

        return subscriptionV2IntegrationV2;
    }

    /**
     * Matches an active, started primary record that is tagged for cancellation but not canceled.
     */
    private UserSubscription isPaidUnsubscribed(List<UserSubscription> userSubscriptions, int primarySubscriptionId) {

        return checkSubscription(userSubscriptions, primarySubscriptionId,
                false, true,
                true, false, true, true, false, false, false);

    }

    /**
     * Returns the first record in list order whose primary status equals mustBePrimarySubscription
     * and that, if mustBeTrial is set, is a V1 trial; it returns null for an empty list or no
     * match. Later records are never considered, so checkSubscription judges only this one
     * candidate.
     */
    private UserSubscription findSubscription(List<UserSubscription> userSubscriptions, int primarySubscriptionId, boolean mustBeTrial, boolean mustBePrimarySubscription) {

        UserSubscription foundSubscription = null;
        boolean isPrimarySubscription;
        for(UserSubscription userSubscription : userSubscriptions) {
            // the subscription is primary if its id matches the primary subscription id...
            isPrimarySubscription = userSubscription.getId() == primarySubscriptionId;

            if(isPrimarySubscription == mustBePrimarySubscription) {

                // ...if we are looking for a trial then check it is a trial
                if(!mustBeTrial || userSubscription.isTrialV1()) {
                    foundSubscription = userSubscription;
                    break;
                }
            }
        }

        return foundSubscription;
    }

    /**
     * isActive is a Boolean so that null skips the activity test, while every other flag is
     * compared strictly. Returns the candidate only if every requested condition holds and its end
     * date, when set, is not before now; otherwise returns null.
     */
    private UserSubscription checkSubscription(List<UserSubscription> userSubscriptions, int primarySubscriptionId,
                                               boolean mustBeTrial, boolean mustBePrimarySubscription,
                                               Boolean isActive, boolean isCanceled, boolean isTaggedForCancellation,
                                               boolean startDateMustBeBeforeNow, boolean mustHaveEndDate, boolean trialEndDateMustBeAfterNow,
                                               boolean trialEndDateMustBeBeforeNow) {

        boolean success = false;

        UserSubscription foundSubscription = findSubscription(userSubscriptions, primarySubscriptionId, mustBeTrial, mustBePrimarySubscription);

        if (foundSubscription != null) {

            DateTime now = new DateTime().toDateTime(DateTimeZone.UTC);

            // Passes only when the trial end date is set, is not before now, and no end date is
            // set.
            if (trialEndDateMustBeAfterNow && (foundSubscription.getTrialEndDate() == null || foundSubscription.getTrialEndDate().isBefore(now) || foundSubscription.getEndDate() != null)) {
                return null;
            }
            // Passes only when the trial end date is set, is not before now, and an end date is
            // set.
            if (trialEndDateMustBeBeforeNow && (foundSubscription.getTrialEndDate() == null || foundSubscription.getTrialEndDate().isBefore(now) || foundSubscription.getEndDate() == null)) {
                return null;
            }

            // the subscription is active and/or canceled...
            if (isActive != null && foundSubscription.isActive() != isActive) {
                return null;
            }
            if (foundSubscription.isCanceled() != isCanceled) {
                return null;
            }
            if (foundSubscription.isTaggedForCancellation() != isTaggedForCancellation) {
                return null;
            }

            // the subscription may or may not have an end date...
            if (mustHaveEndDate && foundSubscription.getEndDate() == null) {
                return null;
            }

            // the subscription may or may not have started before now...
            if (startDateMustBeBeforeNow != foundSubscription.getStartDate().isBefore(now)) {
                return null;
            }

            // the subscription must not have ended before now
            success = foundSubscription.getEndDate() == null || !foundSubscription.getEndDate().isBefore(now);
        }

        return success ? foundSubscription : null;
    }

    @Override
    public Scenario resolve(ISubscription subscriptionType) {
        // The application context is used only to load the formatted message strings.
        Context context = MainApplication.getMainApplication().getApplicationContext();

        Scenario scenario;
        LcmSubscriptionType lcmSubscriptionType = (LcmSubscriptionType) subscriptionType;

        List<UserSubscription> userSubscriptions = lcmSubscriptionType.getLcmSubscriptions();
        int primarySubscriptionId = lcmSubscriptionType.getPrimarySubscriptionId();
        // The first check that matches wins, so reordering changes results. With primary id 7 and
        // one record, id 7, that is a started, active, uncanceled, untagged V1 trial with an end
        // date next month and no trial end date: both V2 checks fail on the missing trial end
        // date, isTrialSubscribed fails because no non-primary record exists, and
        // isTrialUnsubscribed matches, giving InTrialUnsubscribed.
        UserSubscription trialSubscribedInV2 = isTrialSubscribedInV2(userSubscriptions, primarySubscriptionId);
        if (trialSubscribedInV2 != null) {
            scenario = Scenario.InTrialSubscribed;
            scenario.setSubscriptionAreaMessage(trialSubscribedInV2.getDescription());
        } else {
            UserSubscription trialUnSubscribedInV2 = isTrialUnSubscribedInV2(userSubscriptions, primarySubscriptionId);
            if (trialUnSubscribedInV2 != null) {
                scenario = Scenario.InTrialUnsubscribed;
                scenario.setSubscriptionAreaMessage(trialUnSubscribedInV2.getDescription());
            } else {
                UserSubscription trialSubscribed = isTrialSubscribed(userSubscriptions, primarySubscriptionId);
                if (trialSubscribed != null) {
                    scenario = Scenario.InTrialSubscribed;
                    scenario.setSubscriptionAreaMessage(trialSubscribed.getDescription());
                } else {
                    UserSubscription trialUnsubscribed = isTrialUnsubscribed(userSubscriptions, primarySubscriptionId);
                    if (trialUnsubscribed != null) {
                        scenario = Scenario.InTrialUnsubscribed;
                        // The end date is always set here because isTrialUnsubscribed requires
                        // one.
                        String message = context.getString(R.string.subscriptionAreaMessage_InTrialUnsubcribed, trialUnsubscribed.getDescription(), DateTimeConversions.getDateString(trialUnsubscribed.getEndDate()));
                        scenario.setSubscriptionAreaMessage(message);
                    } else {
                        UserSubscription paymentFailedSubscribed = isPaymentFailedSubscribed(userSubscriptions, primarySubscriptionId);
                        if (paymentFailedSubscribed != null) {
                            scenario = Scenario.PaidSubscribedNotCharged;
                            String message = context.getString(R.string.subscriptionAreaMessage_PaidSubscribedNotCharged, paymentFailedSubscribed.getDescription());
                            scenario.setSubscriptionAreaMessage(message);
                        } else {
                            UserSubscription paymentFailedUnsubscribed = isPaymentFailedUnsubscribed(userSubscriptions, primarySubscriptionId);
                            if (paymentFailedUnsubscribed != null) {
                                scenario = Scenario.PaidUnsubscribedNotCharged;
                                String message = context.getString(R.string.subscriptionAreaMessage_PaidUnsubscribedNotCharged, paymentFailedUnsubscribed.getDescription(), DateTimeConversions.getDateString(paymentFailedUnsubscribed.getEndDate()));
                                scenario.setSubscriptionAreaMessage(message);
                            } else {
                                UserSubscription paidSubscribed = isPaidSubscribed(userSubscriptions, primarySubscriptionId);
                                if (paidSubscribed != null) {
                                    scenario = Scenario.PaidSubscribed;
                                    scenario.setSubscriptionAreaMessage(paidSubscribed.getDescription());
                                } else {
                                    UserSubscription paidUnsubscribed = isPaidUnsubscribed(userSubscriptions, primarySubscriptionId);
                                    if (paidUnsubscribed != null) {
                                        scenario = Scenario.PaidUnsubscribed;
                                        String message = context.getString(R.string.subscriptionAreaMessage_PaidUnsubcribed, paidUnsubscribed.getDescription(), DateTimeConversions.getDateString(paidUnsubscribed.getEndDate()));
                                        scenario.setSubscriptionAreaMessage(message);
                                    } else {
                                        // Reached when no record passes any check, which includes
                                        // an empty list.
                                        scenario = Scenario.LoggedInNotSubscribed;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return scenario;
    }

}
