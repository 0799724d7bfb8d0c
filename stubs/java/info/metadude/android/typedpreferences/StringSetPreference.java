// Stand-in for typed-preferences' StringSetPreference, which version 2.1.0 (served) lacks: a string
// set in SharedPreferences, read and written like the library's other preferences.
package info.metadude.android.typedpreferences;

import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public class StringSetPreference {
    protected final SharedPreferences mPreferences;
    protected final String mKey;
    protected final Set<String> mDefaultValue;

    public StringSetPreference(SharedPreferences preferences, String key) {
        this(preferences, key, new HashSet<String>());
    }

    public StringSetPreference(SharedPreferences preferences, String key, Set<String> defaultValue) {
        mPreferences = preferences;
        mKey = key;
        mDefaultValue = defaultValue;
    }

    public Set<String> get() {
        return mPreferences.getStringSet(mKey, mDefaultValue);
    }

    public void set(Set<String> value) {
        mPreferences.edit().putStringSet(mKey, value).apply();
    }
}
