// Stand-in for the AndroidBound library (not served by any registry): converts a bound value
// before it reaches the view.
package com.alterego.androidbound.interfaces;

import java.util.Locale;

public interface IValueConverter {

    Object convert(Object value, Class<?> targetType, Object parameter, Locale locale);

    Object convertBack(Object value, Class<?> targetType, Object parameter, Locale locale);
}
