package com.obronex.cumulus.app.firstuse;

import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;

import android.support.v4.view.PagerAdapter;

/**
 * Pager adapter whose pages are fragments, tagged with the container id and the item id.
 */
public abstract class SwitcherPagerAdapter extends PagerAdapter {
    /**
     * Fragments are reused through tags built from the container id and item id, so item ids must
     * stay stable for a page.
     */
    private final FragmentManager fragmentManager;
    private FragmentTransaction fragmentTransaction = null;
    private Fragment currentPrimary = null;

    public SwitcherPagerAdapter(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    /**
     * Return the Fragment associated with a specified position.
     */
    public abstract Fragment getItem(final int position);

    // start of an update, nothing to do
    @Override
    public void startUpdate(final ViewGroup container) {}

    // creates or reuses the fragment for the page at the given position
    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        // One transaction gathers all changes of an update and is committed in the end-of-update
        // call.
        if (fragmentTransaction == null) {
            fragmentTransaction = fragmentManager.beginTransaction();
        }

        final long itemId = getItemId(position);

        // Do we already have this fragment?
        final String name = makeFragmentName(container.getId(), itemId);
        Fragment fragment = fragmentManager.findFragmentByTag(name);
        if (fragment != null) {
            // A fragment already in the manager is reattached instead of created again, keeping
            // its state.
            fragmentTransaction.attach(fragment);
        } else {
            fragment = getItem(position);
            fragmentTransaction.add(container.getId(), fragment,
                    makeFragmentName(container.getId(), itemId));
        }
        // Non-primary pages get no menu and are not user-visible until made primary.
        if (fragment != currentPrimary) {
            fragment.setMenuVisibility(false);
            fragment.setUserVisibleHint(false);
        }

        return fragment;
    }

    // takes the fragment of a page out of the container
    @Override
    public void destroyItem(final ViewGroup container, final int position, final Object object) {
        if (fragmentTransaction == null) {
            fragmentTransaction = fragmentManager.beginTransaction();
        }
        // The fragment is detached, not removed, so it can be found by tag and reattached later.
        fragmentTransaction.detach((Fragment) object);
    }

    // makes the given page the visible one
    @Override
    public void setPrimaryItem(final ViewGroup container, final int position, final Object object) {
        final Fragment fragment = (Fragment) object;
        if (fragment != currentPrimary) {
            if (currentPrimary != null) {
                currentPrimary.setMenuVisibility(false);
                currentPrimary.setUserVisibleHint(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }
            currentPrimary = fragment;
        }
    }

    // end of an update, commits the pending transaction
    @Override
    public void finishUpdate(final ViewGroup container) {
        if (fragmentTransaction != null) {
            fragmentTransaction.commitAllowingStateLoss();
            fragmentTransaction = null;
            // The committed transaction is then executed at once.
            fragmentManager.executePendingTransactions();
        }
    }

    // whether the view belongs to the given fragment
    @Override
    public boolean isViewFromObject(final View view, final Object object) {
        // Page views are the fragments' own root views.
        return ((Fragment)object).getView() == view;
    }

    // no state is saved
    @Override
    public Parcelable saveState() {
        return null;
    }

    // no state to restore
    @Override
    public void restoreState(final Parcelable state, final ClassLoader loader) {}

    /**
     * Return a unique identifier for the item at the given position.
     *
     * <p>The default implementation returns the given position.
     * Subclasses should override this method if the positions of items can change.</p>
     *
     * @param position Position within this adapter
     * @return Unique identifier for the item at position
     */
    public long getItemId(final int position) {
        return position;
    }

    private static String makeFragmentName(final int container_id, final long id) {
        // For container id 7 and item id 2 the tag is "android:switcher:7:2".
        return "android:switcher:" + container_id + ":" + id;
    }
}
