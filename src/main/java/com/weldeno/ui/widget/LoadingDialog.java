/*
 * Shows a non-cancellable loading spinner, with at most one copy at a time created through the
 * static show and hideLoading methods. onCreate builds a round SpinnerDrawable in the dialog's
 * image view and fades the view in, starting the spinner when the fade ends. dismiss stops the
 * animation and spinner and clears the shared instance, so the next show creates a fresh dialog.
 */
package com.weldeno.ui.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.velretia.sdk.R;
import com.weldeno.util.LogUtil;
import com.weldeno.util.ScreenUtil;

public class LoadingDialog extends AlertDialog {

    /**
     * Set only in show; while it is non-null, further show calls do nothing until dismiss or
     * hideLoading clears it.
     */
    private static LoadingDialog instance;

    private ImageView spinnerView;
    SpinnerDrawable spinner;
    private ValueAnimator animator;

    public LoadingDialog(Context context) {
        super(context, R.style.loadingDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loading_dialog);
        // Neither a touch outside nor the back key closes the dialog, so only dismiss or
        // hideLoading removes it.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        spinnerView = (ImageView) findViewById(R.id.loadingImage);
        spinner = new SpinnerDrawable(getContext(), spinnerView);
        spinner.setBackgroundColor(0);
        spinner.setColorSchemeColors(new int[]{});
        // The spinner is 50 dp square with a 3 dp stroke, converted to pixels for this screen; the
        // corner radius is half the width, which makes the shape a circle.
        int width = ScreenUtil.dpToPx(getContext(), 50);
        int height = width;
        int cornerRadius = width / 2;
        int strokeWidth = ScreenUtil.dpToPx(getContext(), 3);

        spinner.setSizeParameters(width, height, cornerRadius, strokeWidth);
        spinnerView.setImageDrawable(spinner);
        startAnimation();
    }

    private void startAnimation() {
        if (animator == null) {
            animator = ValueAnimator.ofFloat(0.0f, 1.0f);
            // The image view's alpha runs from 0 to 1 over 100 ms, slowing toward the end.
            animator.setDuration(100);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    spinnerView.setAlpha((float) animation.getAnimatedValue());
                }
            });
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // The spinner starts turning only after the fade has finished.
                    spinner.start();
                }
            });
            spinner.setAlpha(255);
            animator.start();
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        if (animator != null) {
            // Removing the listeners means a fade still running after dismissal can no longer
            // start the spinner.
            animator.removeAllUpdateListeners();
            animator.removeAllListeners();
        }

        if (spinner != null) {
            spinner.stop();
        }

        // Clearing the shared instance lets the next show build a new dialog.
        instance = null;
    }

    public static void show(Context context) {
        if (instance == null) {
            // If creating or showing the dialog throws, the error is logged and instance is reset,
            // so a later call can try again.
            try {
                instance = new LoadingDialog(context);
                instance.show();
            } catch (Exception e) {
                LogUtil.error("LoadingDialog start:" + e.getMessage());
                instance = null;
            }
        }
    }

    public static void hideLoading() {
        if (instance != null) {
            try {
                instance.dismiss();
            } catch (Exception e) {
                LogUtil.error("LoadingDialog stop:" + e.getMessage());
            }
            // instance is cleared even if dismiss threw, so a failed dismissal does not block
            // later show calls.
            instance = null;
        }
    }
}
