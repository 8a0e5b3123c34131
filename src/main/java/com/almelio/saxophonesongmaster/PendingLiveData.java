/*
 * A MutableLiveData that raises an atomic pending flag on every setValue before handing the value
 * to the base class for delivery.
 */
package com.almelio.saxophonesongmaster;

import androidx.lifecycle.MutableLiveData;

import java.util.concurrent.atomic.AtomicBoolean;

public class PendingLiveData<T> extends MutableLiveData<T> {

    private final AtomicBoolean pending = new AtomicBoolean(false);

    @Override
    public void setValue(T t) {
        pending.set(true);
        super.setValue(t);
    }
}
