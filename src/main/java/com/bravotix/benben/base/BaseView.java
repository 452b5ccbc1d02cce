/*
 * Marker type that a BasePresenter's attached view must implement.
 */
package com.bravotix.benben.base;

public interface BaseView {
}
