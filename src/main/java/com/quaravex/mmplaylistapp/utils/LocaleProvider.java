package com.quaravex.mmplaylistapp.utils;

import java.util.Locale;

public class LocaleProvider
{
    public String getSystemLocale()
    {
        Locale currentLocale = Locale.getDefault();

        return currentLocale.toString();
    }

    public String getSystemLanguage()
    {
        Locale currentLocale = Locale.getDefault();

        return currentLocale.getLanguage();
    }

    /*
    This method checks whether the complete (language_country) or language itself are provided in the list of locales,
    and sets the actual locale accordingly.
    Please note that in the context of set of list passed locales doesn't make sense to check only country here.
     */
    public String getActualLocale(String[] locales, String defaultLocale)
    {
        String finalLocale = defaultLocale;

        String systemLocale = getSystemLocale();

        if (ArrayUtils.contains(locales, systemLocale))
            finalLocale = systemLocale;
        else
        {
            String systemLanguage = getSystemLanguage();
            // A match on the language alone returns the language, e.g. "en" for "en_US"
            // when only "en" is listed.
            if (ArrayUtils.contains(locales, systemLanguage))
                finalLocale = systemLanguage;
        }

        return finalLocale;
    }
}
