package com.elbebex.driver.base;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Screen contract; viewActivity may be null, so callers must null-check it.
 * A Java interface, so that screens override getViewActivity() and presenters read .viewActivity.
 */
public interface BaseView {
    void showProgress();
    void hideProgress();
    void showError(String message);
    AppCompatActivity getViewActivity();
}
