/*
 * Pages through a set of help screens in a ViewPager and lets the bottom bar step through them
 * before handing navigation back to the host activity. onCreateView reads parallel int arrays from
 * the arguments. The text and image arrays feed one HelpFragment per page, and an optional third
 * array holds, per page, the overlay text or -1 to hide the help button. The bottom bar's right
 * and left clicks come to this fragment, which moves the pager and calls the activity's listener
 * only past the last page or before the first. onAttach must run before any bar click, since it
 * supplies that listener.
 */
package com.obronex.cumulus.app.firstuse.setup.flow;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obronex.cumulus.app.firstuse.setup.BottomBar;
import com.obronex.cumulus.app.firstuse.setup.BottomBarListener;
import com.obronex.dna.icon.R;

public class GuideFragment extends Fragment implements BottomBarListener {

    /**
     * Full-screen info panel, hidden by its close button and shown again by the bottom bar's help
     * action.
     */
    private RelativeLayout overlay;
    private ViewPager pager;
    private BottomBar setupHelper;
    private BottomBarListener navigationListener;
    /**
     * Number of pages, shared by the adapter and the bar click handlers.
     */
    private int pageCount;

    /**
     * Setting this listener on the overlay itself also makes the overlay clickable, so taps on it
     * are consumed instead of reaching the pager beneath. Only the close button hides it.
     */
    private final View.OnClickListener overlayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.close_button) {
                overlay.setVisibility(View.GONE);
            } else if (v.getId() == R.id.info_overlay) {
                //do nothing
            }
        }
    };

    /**
     * Passed to the bottom bar as its help action.
     */
    private final Runnable showOverlayTask = new Runnable() {
        @Override
        public void run() {
            overlay.setVisibility(View.VISIBLE);
        }
    };

    public GuideFragment() {
        super();
        // Needed so that onCreateOptionsMenu is called and the help menu item appears.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        final Bundle args = getArguments();
        final int[] helpText = args.getIntArray("HelpTexts");
        final int[] helpImage = args.getIntArray("HelpImages");
        final int[] helpOverlay = args.getIntArray("HelpOverlay");
        // HelpOverlay may be absent, but the texts and images are required.
        if (helpText == null || helpImage == null) {
            throw new IllegalArgumentException("Arguments are mandatory");
        }
        // The shorter array sets the page count, so getItem never indexes past either one; for
        // example 4 texts and 3 images give 3 pages.
        pageCount = Math.min(helpText.length, helpImage.length);

        final View inflate = inflater.inflate(R.layout.fragment_guide, container, false);
        final TextView header = (TextView) inflate.findViewById(R.id.info_header);
        overlay = (RelativeLayout) inflate.findViewById(R.id.info_overlay);
        final TextView subheader = (TextView) inflate.findViewById(R.id.info_subheader);
        final TextView help = (TextView) inflate.findViewById(R.id.info_description);

        inflate.findViewById(R.id.close_button).setOnClickListener(overlayClickListener);
        overlay.setOnClickListener(overlayClickListener);

        subheader.setVisibility(View.GONE);
        header.setText(R.string.help);

        pager = (ViewPager) inflate.findViewById(R.id.pager);
        // Uses the child fragment manager, since the pages are nested inside this fragment.
        pager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                final Bundle bundle = new Bundle();
                bundle.putInt("HelpText", helpText[position]);
                bundle.putInt("HelpImage", helpImage[position]);
                final HelpFragment helpFragment = new HelpFragment();
                helpFragment.setArguments(bundle);
                return helpFragment;
            }

            @Override
            public int getCount() {
                return pageCount;
            }
        });

        // The help button starts invisible; showPage then decides for the first page whether it is
        // shown.
        setupHelper = new BottomBar(inflate, this)
                .restoreState(getArguments())
                .setHelpVisibility(View.INVISIBLE)
                .setHelpAction(showOverlayTask);

        // Page changes from swipes and from setCurrentItem both land here, which keeps the help
        // button and the overlay text in step with the page.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showPage(position, helpOverlay, help);
            }
        });

        // The listener does not fire for the initial page, so page 0 is set up by hand.
        showPage(0, helpOverlay, help);

        return inflate;
    }

    /**
     * With helpOverlay {-1, R.string.x}, page 0 hides the help button, and page 1 shows it and
     * puts R.string.x into the overlay's description. Without the array, every page hides it.
     */
    private void showPage(int position, int[] helpOverlay, TextView help) {
        if (helpOverlay != null) {
            final int overlay = helpOverlay[position];
            if (overlay == -1) {
                setupHelper.setHelpVisibility(View.INVISIBLE);
            } else {
                setupHelper.setHelpVisibility(View.VISIBLE);
                help.setText(overlay);
            }
        } else {
            setupHelper.setHelpVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);

        try {
            // The host activity must implement BottomBarListener; otherwise the cast fails and is
            // rethrown with the context's name.
            navigationListener = (BottomBarListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement NavigationListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_help, menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.action_help) {

            // Opens the FAQ address read from the string resources in the help screen.
            HelpLauncher.openHelp(getActivity(), getString(R.string.http_app_faq));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * With 3 pages and item 2 showing, the next item 3 is not below 3, so the activity's listener
     * takes over.
     */
    @Override
    public void onRightClick() {
        final int currentItem = pager.getCurrentItem();
        final int nextItem = currentItem + 1;
        if (nextItem < pageCount) {
            pager.setCurrentItem(nextItem, true);
        } else {
            navigationListener.onRightClick();
        }
    }

    /**
     * Back moves one page; on page 0 it passes the click to the activity instead.
     */
    @Override
    public void onLeftClick() {
        final int currentItem = pager.getCurrentItem();
        if (currentItem > 0) {
            pager.setCurrentItem(currentItem - 1, true);
        } else {
            navigationListener.onLeftClick();
        }
    }
}
