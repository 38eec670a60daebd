/*
 * Full-screen dialog fragment that shows either a single pre screen or a six-page intro pager,
 * chosen by an argument stored in newInstance. The pre screen's next button opens a new paged
 * instance and hands it the dismiss listener. It then removes itself 400 ms later, so the listener
 * is reported when the paged dialog closes. In paged mode, back and next buttons move the pager,
 * set the next button's label and set the back button's appearance. A page-change listener redraws
 * the dot indicators built from the adapter count.
 */
package com.obronex.cumulus.app.firstuse;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatDialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obronex.cumulus.view.ViewUtils;
import com.obronex.dna.icon.R;

public class IntroScreensDialog extends AppCompatDialogFragment {

    /**
     * Called from onDismiss; when null, dismissal reports nothing.
     */
    private OnIntroDismissListener dismissListener;

    private IntroPagerAdapter pagerAdapter;
    private LinearLayout indicatorContainer;
    /**
     * Indicators and their count are filled by buildPageIndicators and exist only in paged mode.
     */
    private ImageView[] pageIndicators;
    private int pageCount;


    /**
     * The flag goes into the arguments Bundle, which the fragment keeps when the framework
     * recreates it.
     */
    public static IntroScreensDialog newInstance(boolean withPreScreen) {
        IntroScreensDialog dialog = new IntroScreensDialog();
        Bundle args = new Bundle();
        args.putBoolean("ShowPreScreen", withPreScreen);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate, before the dialog is built, so it opens without a title and full
        // screen.
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_NoTitleBar_Fullscreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // If the key is missing, the pre screen is shown.
        boolean showPreScreen = getArguments().getBoolean("ShowPreScreen", true);

        int layoutId = showPreScreen ? R.layout.fragment_intro_screens_pre : R.layout.fragment_intro_screens;
        View root = inflater.inflate(layoutId, container, false);

        // Both layouts have a close button; dismiss leads to onDismiss and so to the listener.
        root.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntroScreensDialog.this.dismiss();
            }
        });

        if (showPreScreen) {
            setupSingleScreen(root);

        } else {
            setupPagedIntro(root);
        }

        return root;
    }

    /**
     * Wires the pager, the dot indicators and the back and next buttons; the pager starts on page
     * 0.
     */
    private void setupPagedIntro(View root) {
        // Create and configure adapter for the pager.
        pagerAdapter = new IntroPagerAdapter(getActivity());

        indicatorContainer = (LinearLayout) root.findViewById(R.id.page_indicator);

        final ViewPager viewPager = (ViewPager) root.findViewById(R.id.viewpager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            @Override
            public void onPageSelected(int position) {
                // Selecting page 2 of 6 gives dot 2 the current drawable and the other five the
                // plain one; button-driven page changes also arrive here.
                for (int i = 0; i < pageCount; i++) {
                    updateIndicator(pageIndicators[i], i == position);
                }
            }
            @Override public void onPageScrollStateChanged(int state) { }

        });


        // Setup buttons for navigating
        final View backButton = root.findViewById(R.id.back_btn);
        final TextView nextButton = (TextView) root.findViewById(R.id.next_btn);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After stepping back, the page cannot be the last one, so the label returns to
                // next; back looks enabled only while the current item is above 0, so it greys out
                // on reaching page 0.
                viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true);
                nextButton.setText(R.string.next);
                ViewUtils.setEnabledAppearance(backButton, viewPager.getCurrentItem() > 0);
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With 6 pages, next on page 4 gives index 5, which moves the pager and, being
                // count - 1, relabels the button as close; next on page 5 gives index 6, which is
                // not below 6, so the dialog dismisses.
                int index = viewPager.getCurrentItem() + 1;
                int count = viewPager.getAdapter().getCount();

                if (index < count) {
                    viewPager.setCurrentItem(index, true);
                    if (index == count - 1) {
                        nextButton.setText(R.string.setup_close);
                    }
                    // Any forward move leaves at least one page behind, so back looks enabled.
                    ViewUtils.setEnabledAppearance(backButton, true);
                } else {
                    dismiss();
                }
            }
        });

        buildPageIndicators();
        // Back starts disabled because the pager opens on the first page.
        ViewUtils.setEnabledAppearance(backButton, false);
    }


    /**
     * Only the next button is wired here; close was wired in onCreateView.
     */
    private void setupSingleScreen(View root) {
        root.findViewById(R.id.next_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // first show intro pages
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                IntroScreensDialog dialog = IntroScreensDialog.newInstance(false);
                // The listener moves to the new dialog and is cleared here, so dismissing the pre
                // screen does not report it.
                dialog.setDismissListener(dismissListener);
                dismissListener = null;
                dialog.show(ft, "intro");

                // then dismiss the pre screen (after a short delay).
                final Handler handler = new Handler();
                // The pre screen is dismissed 400 ms after the paged dialog's show transaction is
                // committed.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The listener was handed to the new dialog, so dismissing the pre screen
                        // reports nothing.
                        IntroScreensDialog.this.dismiss();
                    }
                }, 400);
            }
        });
    }

    /**
     * Runs for each way the dialog goes away: close, next past the last page, or the delayed
     * removal of the pre screen.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        notifyDismissed();
    }

    private void notifyDismissed() {
        if (dismissListener == null) {
            return;
        }
        dismissListener.onDismissed();
    }

    public void setDismissListener(OnIntroDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    private void buildPageIndicators() {

        // Taken from the adapter, currently 6 pages; the first dot starts as current, matching the
        // pager's opening page.
        pageCount = pagerAdapter.getCount();
        pageIndicators = new ImageView[pageCount];

        for (int i = 0; i < pageCount; i++) {
            pageIndicators[i] = new ImageView(getContext());
            pageIndicators[i].setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.page_control_circle));
            pageIndicators[i].setScaleType(ImageView.ScaleType.CENTER_CROP);
            updateIndicator(pageIndicators[i], i == 0);

            indicatorContainer.addView(pageIndicators[i]);
        }
    }

    private void updateIndicator(ImageView imageView, boolean isSelected) {
        int resId = isSelected ? R.drawable.page_control_circle_current : R.drawable.page_control_circle;
        imageView.setImageDrawable(ContextCompat.getDrawable(getContext(), resId));
    }

    public interface OnIntroDismissListener {
        void onDismissed();
    }

    /**
     * Inner class, so createPage can use the fragment's getResources.
     */
    private class IntroPagerAdapter extends PagerAdapter {
        private final Context context;

        IntroPagerAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            // The fixed count matches switch cases 0 to 5 in instantiateItem.
            return 6;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LayoutInflater inflater = LayoutInflater.from(context);
            ViewGroup page = null;

            // A position outside 0 to 5 leaves page null, and nothing is added to the container.
            switch(position){
                case 0: {
                    page = createPage(inflater, container, R.drawable.intro_screen_conditions_icon, R.drawable.intro_rename_image, R.string.intro_screen_rename_title, R.string.intro_screen_rename_subtitle);
                    } break;
                case 1: {
                    page = createPage(inflater, container, R.drawable.intro_screen_conditions_icon, R.drawable.intro_program_temperature_image, R.string.intro_screen_conditions_title, R.string.intro_screen_conditions_subtitle);
                    } break;
                case 2: {
                    page = createPage(inflater, container, R.drawable.intro_screen_schedule_icon, R.drawable.intro_rhythm_image, R.string.intro_screen_rythme_title, R.string.intro_screen_rythme_subtitle);
                    } break;
                case 3: {
                    page = createPage(inflater, container, R.drawable.intro_screen_schedule_icon, R.drawable.intro_schedule_image, R.string.intro_screen_schedule_title, R.string.intro_screen_schedule_subtitle);
                    } break;
                case 4: {
                    page = createPage(inflater, container, R.drawable.intro_screen_schedule_icon, R.drawable.intro_rhythm_image, R.string.intro_screen_share_title, R.string.intro_screen_share_subtitle);
                    } break;
                case 5: {
                    page = createPage(inflater, container, R.drawable.intro_screen_vacation_icon, R.drawable.intro_holiday_image, R.string.intro_screen_vacation_title, R.string.intro_screen_vacation_subtitle);
                    } break;
            }

            if (page != null) {
                container.addView(page);
            }

            // The returned page is the object matched against its view in isViewFromObject
            return page;
        }

        private ViewGroup createPage(LayoutInflater inflater, ViewGroup container, int iconId, int imageId, int titleId, int textId) {
            ViewGroup page;
            // Inflated without attaching, because instantiateItem adds the page to the container
            // itself.
            page = (ViewGroup) inflater.inflate(R.layout.fragment_intro_screen_page, container, false);

            ImageView iconView = (ImageView) page.findViewById(R.id.icon);
            ImageView imageView = (ImageView) page.findViewById(R.id.image);
            TextView titleView = (TextView) page.findViewById(R.id.title);
            TextView textView = (TextView) page.findViewById(R.id.subtitle);

            iconView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), iconId, null));
            imageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), imageId, null));
            titleView.setText(titleId);
            textView.setText(textId);
            return page;
        }

        @Override
        public boolean isViewFromObject(View view, Object item) {
            // instantiateItem returns the page view itself, so an identity check matches page and
            // object.
            return view == item;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the same view that instantiateItem added for this position.
            container.removeView((View) object);
        }
    }
}
