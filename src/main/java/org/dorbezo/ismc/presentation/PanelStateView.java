/*
 * A ViewPager that shows one PanelGroupStateFragment per active group of a panel, in ascending
 * group-number order, with a single placeholder page while no groups are known. bind installs a
 * PanelPagerAdapter and registers it with SessionManager. setPanel moves the adapter's panel
 * listener to the new panel and pushes that panel's state at once. release unregisters the adapter
 * and clears both the adapter and the listener. Panel changes in the Ready or Operate state resync
 * the groups and jump to the selected group. Session changes and other panel states mark the
 * adapter busy, and touch paging happens only while the adapter reports that it is not idle.
 */
package org.dorbezo.ismc.presentation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;

import app.session.SessionManager;
import app.panel.Group;
import app.panel.Panel;
import app.panel.RecordCollection;
import net.valvodex.client.ServerFault;

public final class PanelStateView extends androidx.viewpager.widget.ViewPager {
    private Panel panel;
    /**
     * Receives group-selection and page-count callbacks; release sets it back to null.
     */
    private PanelStateListener listener;

    final class PanelPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter implements SessionManager.Listener, Panel.PanelListener {
        /**
         * Set by session changes and by panel states other than Ready or Operate, and cleared at
         * the end of setGroups; while it is set, isIdle returns true.
         */
        private boolean busy;
        /**
         * The last primary page position recorded outside an update, used to pick the one fragment
         * that receives state pushes.
         */
        private int currentIndex;
        private final Comparator<Group> groupComparator;
        /**
         * Fragments indexed by page position; starts with one slot for the placeholder page, grows
         * in setGroups and never shrinks, and a slot is null when its page is not live.
         */
        private PanelGroupStateFragment[] fragments = new PanelGroupStateFragment[1];
        private final ArrayList<Group> shownGroups = new ArrayList<>();
        /**
         * -1 means no group has been reported, so the first primary page that maps to a group is
         * always reported.
         */
        private int selectedGroupIndex = -1;
        /**
         * True only inside setGroups, so setPrimaryItem calls caused by its setCurrentItem leave
         * the recorded position and selection unchanged.
         */
        private boolean updating;

        @Override
        public Parcelable saveState() {
            // Nothing is saved, so pages are rebuilt from current data instead of restored from an
            // instance state.
            return null;
        }

        @Override
        public void onChanged(Panel panel) {
            // Ready and Operate rebuild the groups, and setGroups clears busy; any other or null
            // state sets busy instead.
            Panel.State state = panel.getState();
            if (state != null) {
                switch (state) {
                    case Ready:
                    case Operate:
                        setGroups(panel.getActiveGroups());
                        break;
                    default:
                        this.busy = true;
                        break;
                }
            } else {
                this.busy = true;
            }
            // In both cases the current page's fragment, if it is live, receives the raw panel
            // state.
            if (this.currentIndex < this.fragments.length) {
                PanelGroupStateFragment panelGroupStateFragment = this.fragments[this.currentIndex];
                if (panelGroupStateFragment != null) {
                    Panel.State currentState = panel.getState();
                    panelGroupStateFragment.updatePanelState(currentState);
                }
            }
        }

        // At least one page, shown while no groups are known.
        @Override
        public int getCount() {
            // For example, 0 groups give 1 page and 3 groups give 3 pages.
            return this.shownGroups.size() > 0 ? this.shownGroups.size() : 1;
        }

        /**
         * Returns true when busy, when the current index has no slot, or when there is no live
         * fragment; otherwise it returns the fragment's isSliderEnabled(). The touch handlers page
         * only when this is false.
         */
        public final boolean isIdle() {
            if (!this.busy && this.currentIndex < this.fragments.length && this.fragments[this.currentIndex] != null) {
                PanelGroupStateFragment panelGroupStateFragment = this.fragments[this.currentIndex];
                return panelGroupStateFragment.isSliderEnabled();
            }
            return true;
        }

        // Fills the list with the collection's groups sorted by order; returns whether the count changed.
        private final boolean syncGroups(RecordCollection<Group> recordCollection, ArrayList<Group> list) {
            // Example: a list of [A,B,C] and a collection of 2 groups trims the list to 2,
            // overwrites both slots with the sorted groups and returns true.
            int oldSize = list.size();
            int newSize = recordCollection.size();
            int index = 0;
            // The change is measured before trimming, so it compares the old count with the new
            // one.
            boolean sizeChanged = oldSize != newSize;
            if (list.size() > recordCollection.size()) {
                list.subList(recordCollection.size(), list.size()).clear();
            } else {
                list.ensureCapacity(recordCollection.size());
            }
            // The array is sized from size(), and the sort covers only the count that the iterator
            // actually yielded.
            Group[] sorted = new Group[recordCollection.size()];
            Iterator<Group> it = recordCollection.iterator();
            int count = 0;
            while (it.hasNext()) {
                sorted[count] = it.next();
                count++;
            }
            // Only the copy is sorted, so the collection's own order is left untouched.
            Arrays.sort(sorted, 0, count, this.groupComparator);
            for (; index < sorted.length; index++) {
                if (index >= list.size()) {
                    // A null slot is skipped here, so at that index the list either keeps its old
                    // entry or gets none.
                    Group group = sorted[index];
                    if (group != null) {
                        list.add(group);
                    }
                } else {
                    Group group = sorted[index];
                    if (group != null) {
                        list.set(index, group);
                    }
                }
            }
            return sizeChanged;
        }

        public final void setGroups(RecordCollection<Group> recordCollection) {
            // A null or empty collection leaves the shown groups and pages as they were and only
            // clears busy.
            if (recordCollection != null && recordCollection.size() > 0) {
                this.updating = true;
                int ownerIndex = 0;
                boolean syncGroups = syncGroups(recordCollection, this.shownGroups);
                // With one slot there was never more than one page, and getCount() already counts one
                // page with no groups. Moving to a single group therefore keeps the count at 1.
                if (syncGroups && this.shownGroups.size() == 1 && this.fragments.length == 1) {
                    syncGroups = false;
                }
                // Grows the slots so every page index has one; for example, 1 slot and 3 groups
                // give 3 slots, with the old fragment kept at index 0.
                if (this.shownGroups.size() > this.fragments.length) {
                    PanelGroupStateFragment[] grown = new PanelGroupStateFragment[this.shownGroups.size()];
                    System.arraycopy(this.fragments, 0, grown, 0, this.fragments.length);
                    this.fragments = grown;
                }
                // Pushes each group to its live fragment and picks the index of the last selected
                // group, or 0 if none is selected.
                Iterator<Group> it = this.shownGroups.iterator();
                int i = 0;
                while (it.hasNext()) {
                    Group group = it.next();
                    if (group.isSelected()) {
                        ownerIndex = i;
                    }
                    PanelGroupStateFragment panelGroupStateFragment = this.fragments[i];
                    if (panelGroupStateFragment != null) {
                        panelGroupStateFragment.updateGroup(group);
                    }
                    Log.d("Group", "group update");
                    i++;
                }
                // Only when the count changes: getItemPosition returns POSITION_NONE, so
                // notifyDataSetChanged makes the pager rebuild its pages, and the listener
                // receives the new page count.
                if (syncGroups) {
                    notifyDataSetChanged();
                    PanelStateListener stateListener = PanelStateView.this.listener;
                    if (stateListener != null) {
                        stateListener.onPageSelected(this.shownGroups.size());
                    }
                }
                // Runs while updating is still true, so any setPrimaryItem callback it causes leaves
                // currentIndex and selectedGroupIndex unchanged.
                PanelStateView.this.setCurrentItem(ownerIndex, false);
                this.updating = false;
            }
            // Cleared even when the collection is null or empty.
            this.busy = false;
        }

        @Override
        public void onStateChanged(SessionManager sessionManager) {
            // Marks the adapter busy and forwards the session state and last fault code to the
            // current live fragment only.
            this.busy = true;
            if (this.currentIndex < this.fragments.length) {
                PanelGroupStateFragment panelGroupStateFragment = this.fragments[this.currentIndex];
                if (panelGroupStateFragment != null) {
                    panelGroupStateFragment.updateSession(sessionManager.getState(), ServerFault.errorCodeOf(sessionManager.getLastFault()));
                }
            }
        }

        public PanelPagerAdapter(androidx.fragment.app.FragmentManager fm) {
            // With this behaviour the library brings only the current fragment to the resumed
            // state.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            this.groupComparator = GroupOrderComparator.INSTANCE;
        }

        // Pages are always recreated when the data changes.
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public void setPrimaryItem(ViewGroup viewGroup, int position, Object object) {
            // Outside updates it records the position and reports a group only when the position
            // changes and maps to a group, so the placeholder page is never reported.
            if (!this.updating) {
                this.currentIndex = position;
                if (this.selectedGroupIndex != position && position < this.shownGroups.size()) {
                    this.selectedGroupIndex = position;
                    PanelStateListener stateListener = PanelStateView.this.listener;
                    if (stateListener != null) {
                        stateListener.onGroupSelected(this.shownGroups.get(this.selectedGroupIndex));
                    }
                }
            }
            super.setPrimaryItem(viewGroup, position, object);
        }

        @Override
        public PanelGroupStateFragment getItem(int position) {
            // Relies on instantiateItem storing a fragment at this position before calling super;
            // an empty slot throws NullPointerException.
            PanelGroupStateFragment panelGroupStateFragment = this.fragments[position];
            if (panelGroupStateFragment != null) {
                return panelGroupStateFragment;
            }
            throw new NullPointerException();
        }

        @Override
        public Object instantiateItem(ViewGroup viewGroup, int position) {
            if (position < this.fragments.length) {
                // A new fragment is stored before super runs so that getItem, which super may
                // call, can return it. It receives its group, or the current session state when it
                // is on the placeholder page.
                this.fragments[position] = new PanelGroupStateFragment();
                if (position < this.shownGroups.size()) {
                    PanelGroupStateFragment panelGroupStateFragment = this.fragments[position];
                    if (panelGroupStateFragment != null) {
                        Group group = this.shownGroups.get(position);
                        panelGroupStateFragment.updateGroup(group);
                    }
                } else {
                    PanelGroupStateFragment panelGroupStateFragment = this.fragments[position];
                    if (panelGroupStateFragment != null) {
                        SessionManager sessionManager = SessionManager.instance;
                        panelGroupStateFragment.updateSession(sessionManager.getState(), ServerFault.errorCodeOf(sessionManager.getLastFault()));
                    }
                }
            }
            return super.instantiateItem(viewGroup, position);
        }

        @Override
        public void destroyItem(ViewGroup viewGroup, int position, Object object) {
            if (position < this.fragments.length) {
                // Clearing the slot makes state pushes and isIdle skip a destroyed page.
                this.fragments[position] = null;
            }
            super.destroyItem(viewGroup, position, object);
        }
    }

    public interface PanelStateListener {
        void onGroupSelected(Group group);

        void onPageSelected(int position);
    }

    private final PanelPagerAdapter getPagerAdapter() {
        return (PanelPagerAdapter) getAdapter();
    }

    private final void setPagerAdapter(PanelPagerAdapter panelPagerAdapter) {
        setAdapter(panelPagerAdapter);
    }

    /**
     * Must run before setPanel, which does nothing while the pager has no adapter.
     */
    public final void bind(PanelStateListener panelStateListener, androidx.fragment.app.FragmentManager fragmentManager) {
        this.listener = panelStateListener;
        setAdapter(new PanelPagerAdapter(fragmentManager));
        SessionManager sessionManager = SessionManager.instance;
        PanelPagerAdapter pagerAdapter = getPagerAdapter();
        sessionManager.addListener(pagerAdapter);
    }

    /**
     * Unregisters the adapter from the session and from the panel before dropping it, so neither
     * keeps calling into a released pager.
     */
    public final void release() {
        androidx.viewpager.widget.PagerAdapter adapter = getAdapter();
        if (adapter != null) {
            PanelPagerAdapter panelPagerAdapter = (PanelPagerAdapter) adapter;
            SessionManager.instance.removeListener(panelPagerAdapter);
            Panel panel = this.panel;
            if (panel != null) {
                panel.removeListener(panelPagerAdapter);
            }
        }
        this.panel = null;
        setAdapter((androidx.viewpager.widget.PagerAdapter) null);
        this.listener = null;
    }

    public PanelStateView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public final void setPanel(Panel newPanel) {
        Panel current;
        Panel oldPanel = this.panel;
        // The same panel is ignored; without an adapter the new panel is not even stored.
        if (newPanel != oldPanel) {
            androidx.viewpager.widget.PagerAdapter adapter = getAdapter();
            if (adapter != null) {
                PanelPagerAdapter panelPagerAdapter = (PanelPagerAdapter) adapter;
                if (oldPanel != null) {
                    oldPanel.removeListener(panelPagerAdapter);
                }
                this.panel = newPanel;
                Panel boundPanel = this.panel;
                if (boundPanel != null) {
                    boundPanel.addListener(panelPagerAdapter);
                }
                if (this.panel != null && (current = this.panel) != null) {
                    // Pushes the new panel's current state at once instead of waiting for its next
                    // change event.
                    panelPagerAdapter.onChanged(current);
                }
            }
        }
    }

    @Override // androidx.viewpager.widget.ViewPager
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        // Events are intercepted only when an adapter exists and isIdle() is false; otherwise
        // false lets them pass to the children.
        if (getPagerAdapter() != null && !getPagerAdapter().isIdle() && super.onInterceptTouchEvent(motionEvent)) {
            return true;
        }
        return false;
    }

    @Override // androidx.viewpager.widget.ViewPager
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Same rule as interception: while the adapter reports idle or is missing, touches are not
        // consumed, so the pages cannot be swiped.
        if (getPagerAdapter() != null && !getPagerAdapter().isIdle() && super.onTouchEvent(motionEvent)) {
            return true;
        }
        return false;
    }

    public PanelStateView(Context context) {
        super(context);
    }
}
