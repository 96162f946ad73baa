/*
 * A loading overlay that inflates view_loading into itself and starts hidden. showMessage and
 * showProgress set the text, make the overlay visible and start a pulsing scale animation on the
 * animated view if none is running. Only showProgress shows the progress bar. hide clears the
 * animation, so a later show call starts a fresh pulse.
 */
package net.melronex.youdive.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.melronex.youdive.R;

public class LoadingView extends FrameLayout {

    protected View animatedView;
    protected TextView messageView;
    protected ProgressBar progressBar;

    public LoadingView(final Context context, final AttributeSet attrs) {

        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_loading, this);

        animatedView = findViewById(R.id.view_animated);
        messageView  = (TextView) findViewById(R.id.view_loading_message);
        progressBar  = (ProgressBar) findViewById(R.id.view_loading_progress);
        // A max of 1000 lets showProgress map the fraction in tenths of a percent, e.g. 0.4567
        // becomes 456.
        progressBar.setMax(1000);

        // Stays hidden until one of the show methods is called.
        setVisibility(GONE);
        progressBar.setVisibility(GONE);

    }

    public void hide() {
        // Clearing the animation resets getAnimation to null, which the show methods check before
        // starting a new pulse.
        animatedView.clearAnimation();
        this.setVisibility(GONE);
    }

    public void showMessage(int textId) {

        messageView.setText(textId);
        progressBar.setVisibility(GONE);

        // The check keeps repeated calls, such as frequent progress updates, from restarting the
        // pulse mid-cycle.
        if (animatedView.getAnimation() == null) {
            // Scales the view from 80% to 65% around its centre over 1200 ms, then reverses,
            // repeating indefinitely.
            Animation a = new ScaleAnimation(.8f, .65f, .8f, .65f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
            a.setInterpolator(new AccelerateInterpolator());
            a.setDuration(1200);
            a.setRepeatCount(Animation.INFINITE);
            a.setRepeatMode(Animation.REVERSE);
            animatedView.startAnimation(a);
        }

        this.setVisibility(VISIBLE);

    }

    public void showProgress(String text, float fraction) {

        messageView.setText(text);
        progressBar.setVisibility(VISIBLE);
        // The fraction is expected to be between 0 and 1. ProgressBar clamps out-of-range values
        // to between 0 and its max of 1000.
        progressBar.setProgress((int)(fraction * 1000));

        if (animatedView.getAnimation() == null) {
            Animation a = new ScaleAnimation(.8f, .65f, .8f, .65f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
            a.setInterpolator(new AccelerateInterpolator());
            a.setDuration(1200);
            a.setRepeatCount(Animation.INFINITE);
            a.setRepeatMode(Animation.REVERSE);
            animatedView.startAnimation(a);
        }

        this.setVisibility(VISIBLE);

    }

}
