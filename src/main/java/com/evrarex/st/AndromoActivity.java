/*
 * A base AppCompatActivity for the app's screens. onCreate calls the subclass's setContentLayout
 * right after the superclass, so each screen builds its views there. The other members are hooks
 * with empty or pass-through defaults, and abstract queries each screen answers.
 */
package com.evrarex.st;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The app's base screen: it sets the content through setContentLayout() and gives the hooks that
 * each screen overrides.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * A value computed once and kept, for example in a static field shared by every instance.
     */
    static class LazyFlag {
        /**
         * Tells whether value has been computed; value means nothing while this is false.
         */
        boolean initialized;
        boolean value;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before any code a subclass puts after super.onCreate, so that code can already find
        // its views.
        setContentLayout();
    }

    /**
     * Gives what AppCompatActivity's onCreateOptionsMenu returns; the inflater is not used here.
     */
    boolean createOptionsMenu(MenuInflater inflater, Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    public void reloadAds() {
    }

    protected void setControlColors(int controlsBackgroundColor, int controlsColor) {
    }

    public abstract String[] getActivityClasses();

    protected abstract String getActivityType();

    protected abstract String getActivityTitle();

    protected abstract boolean shouldShowAds();

    protected abstract void setContentLayout();
}
