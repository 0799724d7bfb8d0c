// Stand-in for the AndroidBound library (not served by any registry): inflates layouts and binds
// their views to a view model.
//
// The binding syntax. A view in a layout carries a plain attribute with no namespace:
//   binding="CLAUSE; CLAUSE; ..."
//   CLAUSE := Target {Source}  |  Target {Source | Converter}  |  Target {Source | Converter(parameter)}
// - Source is a view-model property P, read with getP() or isP() (else a public field P); it is
//   re-read whenever the view model calls raisePropertyChanged("P"). For Target Click, Source is
//   a command C: a click calls the view model's doC(), doC(Object) or doC(View) (passing the
//   view), and canC() (if it exists) sets the view's enabled state (re-read on
//   raisePropertyChanged("C") too).
// - Converter is a name registered with registerConverter(name, IValueConverter); parameter is
//   passed as a String.
// - Target is a view property, set through the view's public setter set<Target>(x) whose single
//   parameter accepts the value, with these special cases: Visibility (boolean true->VISIBLE,
//   false->GONE; an Integer is used as is), Text (any value -> String.valueOf, null -> ""),
//   ImageUrl (ImageView: loaded with universal-image-loader), ImageDrawable (ImageView:
//   Drawable, Bitmap or @DrawableRes int), Click. A setter that takes a Drawable or int resource
//   accepts either.
// Example: <TextView android:id="@+id/size" binding="Text {PlaylistSizeAndDuration}; Visibility {ShowContent}"/>
//          <ImageButton binding="Click {Shuffle}; Selected {IsShuffled}"/>
package com.alterego.androidbound;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alterego.advancedandroidlogger.interfaces.IAndroidLogger;
import com.alterego.androidbound.interfaces.IBinding;
import com.alterego.androidbound.interfaces.INotifyPropertyChanged;
import com.alterego.androidbound.interfaces.IValueConverter;
import com.alterego.androidbound.interfaces.IViewBinder;
import com.alterego.androidbound.zzzztoremove.UiThreadScheduler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import rx.functions.Action1;

public class ViewBinder implements IViewBinder {

    private final UiThreadScheduler mScheduler;
    private final IAndroidLogger mLogger;
    private final ImageLoaderConfiguration mImageLoaderConfiguration;
    private final Map<String, IValueConverter> mConverters = new HashMap<>();

    public ViewBinder(Context context, UiThreadScheduler scheduler, IAndroidLogger logger, ImageLoaderConfiguration imageLoaderConfiguration) {
        mScheduler = scheduler;
        mLogger = logger;
        mImageLoaderConfiguration = imageLoaderConfiguration;
    }

    public void registerConverter(String name, IValueConverter converter) {
        mConverters.put(name, converter);
    }

    @Override
    public View inflate(Context context, Object viewModel, int layoutResId, ViewGroup parent) {
        final LayoutInflater inflater = LayoutInflater.from(context).cloneInContext(context);
        final List<View> views = new ArrayList<>();
        final List<String> bindings = new ArrayList<>();

        inflater.setFactory2(new LayoutInflater.Factory2() {
            @Override
            public View onCreateView(View parent, String name, Context viewContext, AttributeSet attrs) {
                String binding = attrs.getAttributeValue(null, "binding");
                if (binding == null) {
                    return null;
                }
                View view = createView(inflater, name, viewContext, attrs);
                views.add(view);
                bindings.add(binding);
                return view;
            }

            @Override
            public View onCreateView(String name, Context viewContext, AttributeSet attrs) {
                return onCreateView(null, name, viewContext, attrs);
            }
        });

        View root = inflater.inflate(layoutResId, parent, false);

        final List<Binding> bound = new ArrayList<>();
        for (int i = 0; i < views.size(); i++) {
            for (String clause : bindings.get(i).split(";")) {
                if (clause.trim().length() > 0) {
                    Binding binding = bind(views.get(i), viewModel, clause.trim());
                    if (binding != null) {
                        bound.add(binding);
                        binding.update();
                    }
                }
            }
        }

        if (viewModel instanceof INotifyPropertyChanged && !bound.isEmpty()) {
            ((INotifyPropertyChanged) viewModel).onPropertyChanged().subscribe(new Action1<String>() {
                @Override
                public void call(final String property) {
                    mScheduler.schedule(new Runnable() {
                        @Override
                        public void run() {
                            for (Binding binding : bound) {
                                if (binding.mProperty.equals(property)) {
                                    binding.update();
                                }
                            }
                        }
                    });
                }
            });
        }

        return root;
    }

    private View createView(LayoutInflater inflater, String name, Context context, AttributeSet attrs) {
        try {
            if (name.indexOf('.') >= 0) {
                return inflater.createView(context, name, null, attrs);
            }
            for (String prefix : new String[]{"android.widget.", "android.view.", "android.webkit."}) {
                try {
                    return inflater.createView(context, name, prefix, attrs);
                } catch (ClassNotFoundException ignored) {
                    // try the next package
                }
            }
            throw new ClassNotFoundException(name);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    private Binding bind(View view, Object viewModel, String clause) {
        int open = clause.indexOf('{');
        int close = clause.lastIndexOf('}');
        if (open < 0 || close < open) {
            mLogger.error("ViewBinder: bad binding clause '" + clause + "'");
            return null;
        }

        Binding binding = new Binding();
        binding.mView = view;
        binding.mViewModel = viewModel;
        binding.mTarget = clause.substring(0, open).trim();

        String[] parts = clause.substring(open + 1, close).split("\\|", 2);
        binding.mProperty = parts[0].trim();
        if (parts.length > 1) {
            String converter = parts[1].trim();
            int paren = converter.indexOf('(');
            if (paren >= 0) {
                binding.mParameter = converter.substring(paren + 1, converter.lastIndexOf(')')).trim();
                converter = converter.substring(0, paren).trim();
            }
            binding.mConverter = mConverters.get(converter);
            if (binding.mConverter == null) {
                mLogger.warning("ViewBinder: no converter named " + converter);
            }
        }

        if (binding.mTarget.equals("Click")) {
            binding.mGetter = findMethod(viewModel, "can" + binding.mProperty, 0);
            binding.mCommand = findMethod(viewModel, "do" + binding.mProperty, -1);
            if (binding.mCommand == null) {
                mLogger.warning("ViewBinder: no command do" + binding.mProperty + " on " + viewModel.getClass().getName());
                return null;
            }
            bindClick(binding);
            return binding.mGetter != null ? binding : null;
        }

        binding.mGetter = findMethod(viewModel, "get" + binding.mProperty, 0);
        if (binding.mGetter == null) {
            binding.mGetter = findMethod(viewModel, "is" + binding.mProperty, 0);
        }
        if (binding.mGetter == null) {
            try {
                binding.mField = viewModel.getClass().getField(binding.mProperty);
                return binding;
            } catch (NoSuchFieldException e) {
                // falls through to the warning below
            }
            mLogger.warning("ViewBinder: no property " + binding.mProperty + " on " + viewModel.getClass().getName());
            return null;
        }
        return binding;
    }

    private void bindClick(final Binding binding) {
        binding.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                binding.execute();
            }
        });
    }

    // paramCount -1 accepts a method with no parameter or one parameter taking a View
    private static Method findMethod(Object target, String name, int paramCount) {
        for (Method method : target.getClass().getMethods()) {
            int count = method.getParameterTypes().length;
            if (method.getName().equals(name) && (count == paramCount || (paramCount < 0
                    && (count == 0 || (count == 1 && method.getParameterTypes()[0].isAssignableFrom(View.class)))))) {
                return method;
            }
        }
        return null;
    }

    private static Object invoke(Method method, Object target, Object... args) {
        try {
            return method.invoke(target, args);
        } catch (Exception e) {
            throw new RuntimeException(method.getName(), e);
        }
    }

    private class Binding {
        View mView;
        Object mViewModel;
        String mTarget;
        String mProperty;
        IValueConverter mConverter;
        String mParameter;
        Method mGetter;
        java.lang.reflect.Field mField;
        Method mCommand;

        void execute() {
            if (mCommand.getParameterTypes().length == 0) {
                invoke(mCommand, mViewModel);
            } else {
                invoke(mCommand, mViewModel, mView);
            }
        }

        void update() {
            Object value;
            try {
                value = mField != null ? mField.get(mViewModel) : invoke(mGetter, mViewModel);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            if (mCommand != null) {
                mView.setEnabled(Boolean.TRUE.equals(value));
                return;
            }
            if (mConverter != null) {
                value = mConverter.convert(value, Object.class, mParameter, Locale.getDefault());
                if (value == IBinding.noValue) {
                    return;
                }
            }
            mLogger.verbose("ViewBinder: " + mTarget + " {" + mProperty + "} = " + value);

            switch (mTarget) {
                case "Visibility":
                    mView.setVisibility(value instanceof Integer ? (Integer) value
                            : Boolean.TRUE.equals(value) ? View.VISIBLE : View.GONE);
                    break;
                case "Text":
                    setProperty("Text", value == null ? "" : String.valueOf(value));
                    break;
                case "ImageUrl":
                    if (!ImageLoader.getInstance().isInited()) {
                        ImageLoader.getInstance().init(mImageLoaderConfiguration);
                    }
                    ImageLoader.getInstance().displayImage((String) value, (ImageView) mView);
                    break;
                case "ImageDrawable":
                    if (value instanceof Bitmap) {
                        ((ImageView) mView).setImageBitmap((Bitmap) value);
                    } else {
                        ((ImageView) mView).setImageDrawable(toDrawable(value));
                    }
                    break;
                default:
                    setProperty(mTarget, value);
                    break;
            }
        }

        private Drawable toDrawable(Object value) {
            if (value instanceof Integer) {
                return (Integer) value == 0 ? null : mView.getContext().getDrawable((Integer) value);
            }
            return (Drawable) value;
        }

        private void setProperty(String target, Object value) {
            for (Method method : mView.getClass().getMethods()) {
                if (!method.getName().equals("set" + target) || method.getParameterTypes().length != 1) {
                    continue;
                }
                Class<?> type = method.getParameterTypes()[0];
                if (value instanceof Integer && type == Drawable.class) {
                    invoke(method, mView, toDrawable(value));
                    return;
                }
                if (value == null ? !type.isPrimitive() : wrap(type).isInstance(value)) {
                    invoke(method, mView, value);
                    return;
                }
            }
            mLogger.warning("ViewBinder: no setter set" + target + " on " + mView.getClass().getName() + " for " + value);
        }
    }

    private static Class<?> wrap(Class<?> type) {
        if (!type.isPrimitive()) return type;
        if (type == boolean.class) return Boolean.class;
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == float.class) return Float.class;
        if (type == double.class) return Double.class;
        return type;
    }
}
