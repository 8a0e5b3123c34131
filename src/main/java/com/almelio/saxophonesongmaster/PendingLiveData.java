package com.almelio.saxophonesongmaster;

import androidx.lifecycle.o_2;

import java.util.concurrent.atomic.AtomicBoolean;

public class PendingLiveData<T> extends o_2<T> {

    private final AtomicBoolean pending = new AtomicBoolean(false);

    @Override
    public void l(T t) {
        pending.set(true);
        super.l(t);
    }
}
