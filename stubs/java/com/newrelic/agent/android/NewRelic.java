// Stand-in for the New Relic agent (com.newrelic.agent.android), a host not served here: starting
// it does nothing.
package com.newrelic.agent.android;

import android.content.Context;

public class NewRelic {
    public static NewRelic withApplicationToken(String token) {
        return new NewRelic();
    }

    public void start(Context context) {
    }
}
