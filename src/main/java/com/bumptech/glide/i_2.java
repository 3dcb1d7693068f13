/*
 * Keeps a transition provider, starting from Transitions.defaultProvider(), for a self-typed
 * object; clone() returns the subclass type CHILD, and equals and hashCode look only at that
 * provider, so two i_2 subclasses with equal providers compare equal.
 */
package com.bumptech.glide;

import transition.TransitionProvider;
import transition.Transitions;
import util.ObjectCompare;

public abstract class i_2<CHILD extends i_2<CHILD, TranscodeType>, TranscodeType> implements Cloneable {

    private TransitionProvider<? super TranscodeType> a = Transitions.defaultProvider();

    @Override
    public final CHILD clone() {
        try {
            // Object.clone copies fields shallowly, so the copy shares the same provider instance.
            return (CHILD) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof i_2) {
            i_2<?, ?> other = (i_2<?, ?>) o;
            return ObjectCompare.bothNullOrEqual(a, other.a);
        }
        return false;
    }

    final TransitionProvider<? super TranscodeType> b() {
        return a;
    }

    @Override
    public int hashCode() {
        return a != null ? a.hashCode() : 0;
    }
}
