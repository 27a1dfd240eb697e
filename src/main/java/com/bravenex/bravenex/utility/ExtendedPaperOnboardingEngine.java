/*
 * Drives a three-page onboarding intro built on the paper-onboarding library. The base engine
 * pages through the list from getDataForOnboarding. This subclass restyles each page's text, lifts
 * the text container, and wires the intro's own previous, next and skip controls. The constructor
 * must finish its view lookups before prepareIntro runs, because prepareIntro uses those views.
 * prepareIntro hides the activity's tab layout and toolbar and installs the page-change listener
 * that fades the arrows and swaps the skip or finish label. It also sends both the skip button and
 * a swipe past the last page to the IntroductionDisplayedListener. toggleVisibility later fades
 * the whole intro out or back in and shows or hides the activity chrome to match.
 */
package com.bravenex.bravenex.utility;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravenex.bravenex.MyApplication;
import com.bravenex.bravenex.R;
import com.bravenex.bravenex.main.MainActivity;
import com.ramotion.paperonboarding.PaperOnboardingEngine;
import com.ramotion.paperonboarding.PaperOnboardingPage;
import com.ramotion.paperonboarding.listeners.PaperOnboardingOnChangeListener;
import com.ramotion.paperonboarding.listeners.PaperOnboardingOnRightOutListener;

import java.util.ArrayList;

public class ExtendedPaperOnboardingEngine extends PaperOnboardingEngine {

    MainActivity activity;
    private TextView tvSkipOrFinishIntro;
    private RelativeLayout rlIntroRootView;
    private ImageView imgNextIntroBoard;
    private ImageView imgPrevIntroBoard;
    private Context context;
    private FrameLayout contentTextContainer;
    /**
     * Flips only when a fade animation ends, so it reports the state after the last finished
     * animation rather than the one currently running.
     */
    private boolean isHidden = false;
    private IntroductionDisplayedListener displayedListener;

    public ExtendedPaperOnboardingEngine(View rootView, Context context, ViewGroup introRootView, IntroductionDisplayedListener displayedListener, MainActivity activity) {
        // The pages come from a static method because nothing of this instance can be used before
        // the super call, and the base engine takes its page list at construction.
        super(rootView, getDataForOnboarding(), context);

        this.context = context;
        contentTextContainer = rootView.findViewById(R.id.onboardingContentTextContainer);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) contentTextContainer.getLayoutParams();
        // Layout params are in pixels, so the text block moves up by 200 px on every screen
        // density; the cast requires the container's parent to be a LinearLayout.
        layoutParams.topMargin -= 200;
        contentTextContainer.setLayoutParams(layoutParams);

        imgPrevIntroBoard = introRootView.findViewById(R.id.img_prev_intro_board);
        imgNextIntroBoard = introRootView.findViewById(R.id.img_next_intro_board);
        tvSkipOrFinishIntro = introRootView.findViewById(R.id.tv_skip_or_finish_intro);

        rlIntroRootView = introRootView.findViewById(R.id.onboardingRootView);
        this.displayedListener = displayedListener;
        this.activity = activity;
        prepareIntro();
    }

    /**
     * Passes straight to the base engine's toggleContent; the arrows below call it with false for
     * next and true for previous.
     */
    public void toggle(boolean isLeft) {
        toggleContent(isLeft);
    }

    public void toggleVisibility() {
        // When hidden, the root view is made visible first so the fade to alpha 1 can be seen, and
        // the chrome is hidden; when shown, the chrome returns at once and the view fades to 0
        // over 300 ms.
        if (isHidden) {
            rlIntroRootView.setVisibility(View.VISIBLE);
            activity.setTabLayoutVisible(false);
            activity.setToolbarVisible(false);
        } else {
            activity.setTabLayoutVisible(true);
            activity.setToolbarVisible(true);
        }
        rlIntroRootView.animate().alpha(isHidden ? 1 : 0).setDuration(300).withEndAction(new Runnable() {
            @Override
            public void run() {
                // isHidden still holds its old value here: false means a fade-out just ended, so
                // the view leaves the layout before the flag becomes true.
                if (!isHidden)
                    rlIntroRootView.setVisibility(View.GONE);

                isHidden = !isHidden;
            }
        }).start();
    }

    public boolean isHidden() {
        return isHidden;
    }

    @Override
    protected ViewGroup createContentTextView(PaperOnboardingPage page) {
        // Inflated with attachToRoot false so the base engine can add and animate the wrapper
        // itself; the container is passed only so the layout params resolve against it.
        final ViewGroup wrapper = (ViewGroup) LayoutInflater.from(MyApplication.getContext()).inflate(R.layout.onboarding_text_content_layout, contentTextContainer, false);

        // The layout must keep the title as child 0 and the description as child 1, or these casts
        // fail or the texts swap.
        TextView textContentTitle = (TextView) wrapper.getChildAt(0);
        textContentTitle.setText(page.getTitleText());
        textContentTitle.setTypeface(MyApplication.getSansTypeFace(MyApplication.getContext()));

        TextView textContentDescription = (TextView) wrapper.getChildAt(1);
        textContentDescription.setText(page.getDescriptionText());
        textContentDescription.setTypeface(MyApplication.getSansTypeFace(MyApplication.getContext()));
        textContentDescription.setTextColor(ContextCompat.getColor(MyApplication.getContext(), R.color.white));
        textContentTitle.setTextColor(ContextCompat.getColor(MyApplication.getContext(), R.color.white));

        // setTextSize(float) uses sp, so both lines are 15 sp.
        textContentDescription.setTextSize(15);
        textContentTitle.setTextSize(15);

        return wrapper;
    }

    private void prepareIntro() {
        if (activity != null) {
            activity.setTabLayoutVisible(false);
            activity.setToolbarVisible(false);
        }
        // The intro opens on page 0, where there is nothing to go back to, so the previous arrow
        // starts transparent until the change listener fades it in.
        imgPrevIntroBoard.setAlpha(0);
        rlIntroRootView.setVisibility(View.VISIBLE);
        this.setOnChangeListener(new PaperOnboardingOnChangeListener() {
            @Override
            public void onPageChanged(int oldElementIndex, int newElementIndex) {
                if (newElementIndex == 0) {
                    imgPrevIntroBoard.animate().alpha(0).setDuration(500);
                } else {
                    imgPrevIntroBoard.animate().alpha(1).setDuration(500);

                }
                // 2 is the last index of the three pages from getDataForOnboarding; with a
                // different page count the finish label and the hidden next arrow would land on
                // the wrong page.
                if (newElementIndex == 2) {
                    tvSkipOrFinishIntro.setText(context.getString(R.string.finish));
                    imgNextIntroBoard.animate().alpha(0).setDuration(500);
                } else {
                    tvSkipOrFinishIntro.setText(context.getString(R.string.skip));
                    imgNextIntroBoard.animate().alpha(1).setDuration(500);

                }
            }
        });

        imgNextIntroBoard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ExtendedPaperOnboardingEngine.this.toggle(false);
            }
        });

        imgPrevIntroBoard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ExtendedPaperOnboardingEngine.this.toggle(true);
            }
        });

        tvSkipOrFinishIntro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skip and Finish share this handler; only the label changes with the page.
                displayedListener.introductionWasFinished();
            }
        });

        // The base engine fires this when the user swipes past the last page, so that gesture ends
        // the intro just as the finish label does.
        this.setOnRightOutListener(new PaperOnboardingOnRightOutListener() {
            @Override
            public void onRightOut() {
                displayedListener.introductionWasFinished();
            }
        });
    }

    /**
     * List order is page order, and the index checks in prepareIntro assume exactly these three
     * entries.
     */
    private static ArrayList<PaperOnboardingPage> getDataForOnboarding() {

        PaperOnboardingPage scr1 = new PaperOnboardingPage("ساخت پروفایل شخصی",
                "در شبکه اجتماعی نواگرام",
                Color.parseColor("#3a4954"), R.drawable.intro_profile, R.drawable.ic_cog);

        PaperOnboardingPage scr2 = new PaperOnboardingPage("موسیقی",
                "این یک موسیقی است",
                Color.parseColor("#65B0B4"), R.drawable.banks, R.drawable.ic_cog);

        PaperOnboardingPage scr3 = new PaperOnboardingPage("موسیقی",
                "این یک موسیقی است",
                Color.parseColor("#9B90BC"), R.drawable.stores, R.drawable.ic_cog);

        ArrayList<PaperOnboardingPage> elements = new ArrayList<>();
        elements.add(scr1);
        elements.add(scr2);
        elements.add(scr3);

        return elements;
    }

    public interface IntroductionDisplayedListener {
        void introductionWasFinished();
    }
}
