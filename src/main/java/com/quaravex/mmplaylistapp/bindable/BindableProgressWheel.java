/*
 * Binds a progress wheel to a data-binding framework by exposing its click command, maximum,
 * current value, spin state, reset and one-step angle as get/set property pairs. Each write to the
 * max or the value recomputes the wheel's angle from the two stored ints. A lazily created subject
 * stands ready to push property-name change notices until dispose is called.
 */
package com.quaravex.mmplaylistapp.bindable;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.alterego.androidbound.interfaces.ICommand;
import com.alterego.androidbound.interfaces.INotifyPropertyChanged;
import com.alterego.androidbound.zzzztoremove.reactive.IObservable;
import com.alterego.androidbound.zzzztoremove.reactive.ISubject;
import com.alterego.androidbound.zzzztoremove.reactive.Subject;
import com.quaravex.mmplaylistapp.ui.ProgressWheel;

public class BindableProgressWheel extends ProgressWheel implements View.OnClickListener, INotifyPropertyChanged {
	/**
	 * Starts as the empty command so onClick(View) can call it without a null check before
	 * setClick has been called.
	 */
	private ICommand onClick = ICommand.empty;
	/**
	 * A default of 100 makes the bound value behave as a percentage until a different maximum is
	 * bound.
	 */
	private int mProgressWheelMax = 100;
	private int mProgressWheelValue = 0;

	public BindableProgressWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BindableProgressWheel(Context context, AttributeSet attrs,
								   int defStyle) {
		super(context, attrs, defStyle);
	}

    // INotifyPropertyChanged

    private boolean mIsDisposed;
    private ISubject<String> mPropertyChanged;
    /**
     * The subject is created on first request, so a view that is never observed allocates none.
     */
    public IObservable<String> onPropertyChanged() {
        if(mPropertyChanged == null)
            mPropertyChanged = new Subject<>();
        return mPropertyChanged;
    }
    public void dispose() {
        if(mIsDisposed)
            return;
        mIsDisposed = true;
        if(mPropertyChanged != null)
            mPropertyChanged.dispose();
        mPropertyChanged = null;
        // After dispose, onClick falls back to the empty command, so a later click through
        // onClick(View) does nothing unless setClick is called again.
        onClick = ICommand.empty;
    }

	// View.OnClickListener

	public void onClick(final View view) {
		// The command gets a null parameter for both the check and the run, so bound commands
		// cannot rely on receiving the clicked view.
		if (this.onClick.canExecute(null)) {
			this.onClick.execute(null);
		}
	}

	// OnClick

	public ICommand getClick() {
		return onClick;
	}

	public void setClick(final ICommand onClick) {
		// A null command turns clicking off entirely rather than leaving a listener that does
		// nothing.
		if (onClick == null) {
			setClickable(false);
			setOnClickListener(null);
			this.onClick = ICommand.empty;
		} else {
			setClickable(true);
			// Registering this view as its own listener routes taps through onClick(View) to
			// whichever command is stored at tap time.
			setOnClickListener(this);
			this.onClick = onClick;
		}
	}

    // ProgressWheelMax

	public void setProgressWheelMax(int progressWheelMax) {
		mProgressWheelMax = progressWheelMax;
        updateProgress();
	}

	public int getProgressWheelMax() {
		return mProgressWheelMax;
	}

    // ProgressWheelValue

    public void setProgressWheelValue(int progressWheelValue) {
        mProgressWheelValue = progressWheelValue;
        updateProgress();
    }

    public int getProgressWheelValue() {
        return mProgressWheelValue;
    }

    private void updateProgress() {
        // Scales value/max onto the wheel's 360-degree range, for example value 25 with max 100
        // gives 0.25 * 360 = 90.
        setProgress((int) ((float)mProgressWheelValue / (float)mProgressWheelMax * 360));
    }

    // ProgressWheelSpinning

    public void setProgressWheelSpinning(boolean isSpinning) {
        if (isSpinning)
            spin();
        else
            stopSpinning();
    }

    public boolean getProgressWheelSpinning() {
        return isSpinning();
    }

    // ProgressWheelReset

    public void setProgressWheelReset() {
        // Only the wheel is reset here; mProgressWheelValue keeps its last bound value.
        resetCount();
    }

    public boolean getProgressWheelReset() {
        // Reports from the stored bound value, not from the wheel itself.
        return mProgressWheelValue == 0;
    }

    // ProgressWheelIncrement

    public void setProgressWheelIncrement() {
        // Sets the wheel to the angle of a single step instead of adding to it, truncated to an
        // int: max 100 gives 3.6, stored as 3.
        setProgress((int)(360.0f / (float)mProgressWheelMax));
    }

    public int getProgressWheelIncrement() {
        return (int)(360.0f / (float)mProgressWheelMax);
    }

}
