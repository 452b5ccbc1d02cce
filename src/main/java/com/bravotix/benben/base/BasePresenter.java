package com.bravotix.benben.base;

/**
 * Holds the view the presenter talks to; the view attaches itself and detaches when it is destroyed.
 */
public abstract class BasePresenter<V extends BaseView> {
    protected V mView;

    public void attachView(V view) {
        mView = view;
    }

    public void detachView() {
        mView = null;
    }

    public V getMView() {
        return mView;
    }
}
