/*
 * Holds two LiveData values for the picker screen: the sleep delay in minutes and the current step
 * of the guide tooltip. Each value is created on first get or set. The setters use setValue, so
 * they must run on the main thread.
 */
package com.elberel.sleeptimer.picker;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class TimePickerViewModel extends ViewModel {
    private MutableLiveData<Integer> mSleepTime;
    private MutableLiveData<Integer> mGuideTip;

    public LiveData<Integer> getSleepTime() {
        if (mSleepTime == null) {
            mSleepTime = new MutableLiveData<>();
        }
        return mSleepTime;
    }

    public LiveData<Integer>  getGuideTip() {
        if (mGuideTip == null) {
            mGuideTip = new MutableLiveData<>();
        }
        return mGuideTip;
    }

    /**
     * Tells whether the guide value has been created, letting callers remove observers without
     * creating it.
     */
    public boolean hasGuideTip() {
        return mGuideTip != null;
    }

    public void setGuideTipStep(int step) {
        if (mGuideTip == null) {
            mGuideTip = new MutableLiveData<>();
        }
        mGuideTip.setValue(step);
    }

    public void setSleepTime(int sleepTime) {
        if (mSleepTime  == null) {
            mSleepTime = new MutableLiveData<>();
        }
        mSleepTime.setValue(sleepTime);
    }
}
