package com.quaravex.mmplaylistapp;

import com.quaravex.mmplaylistapp.apis.ApiResponseObject;
import com.quaravex.mmplaylistapp.apis.queen.QueenApiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standins.QueenServer;
import standins.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job 1, the path where Queen cannot be reached and no config is stored: the splash still goes on.
 * Its own class: the Queen config lives in a static singleton, so no earlier start may load one.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashConfigErrorTest {

    @Test
    public void splashGoesOnWhenTheConfigCallFailsWithNoStoredConfig() throws Exception {
        Host.prepare();
        QueenServer.stop();
        try {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            MainActivity main = Host.follow(splash, MainActivity.class);
            assertEquals(ApiResponseObject.STATE.ERROR, QueenApiManager.getInstance().getConfigCachingObservable().toBlocking().first().getState());
            assertTrue(MainApplication.getMainApplication().getSettingsManager().isAppComponentsStarted());
        } finally {
            QueenServer.start(StandIns.QUEEN_PORT);
        }
    }
}
