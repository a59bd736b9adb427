package io.nekohasekai.sagernet.ui.profiles;

import android.annotation.SuppressLint;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import io.nekohasekai.sagernet.database.ProxyGroup;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;

/**
 * The profiles pane: one page per group, keyed by group id. {@link FragmentStateAdapter} gives
 * each page a real fragment lifecycle.
 */
public final class ProfilesPagerAdapter extends FragmentStateAdapter {

    private List<ProxyGroup> groups = CollectionsKt.emptyList();

    public ProfilesPagerAdapter(Fragment fragment) {
        super(fragment);
    }

    public final List<ProxyGroup> getGroups() {
        return groups;
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }

    /**
     * FragmentStateAdapter keys saved fragment state by this id, so containsItem must agree with
     * it.
     */
    @Override
    public long getItemId(int position) {
        return groups.get(position).getId();
    }

    @Override
    public boolean containsItem(long itemId) {
        List<ProxyGroup> groups = this.groups;
        // An empty list contains no id.
        if (groups != null && groups.isEmpty()) return false;

        for (ProxyGroup group : groups) {
            if (group.getId() == itemId) return true;
        }
        return false;
    }

    @Override
    public Fragment createFragment(int position) {
        return ProfileListFragment.Companion.newInstance(groups.get(position).getId());
    }

    /**
     * Linear scan returning the first match, or -1 when the id is absent.
     */
    public final int indexOf(long groupId) {
        int index = 0;
        for (ProxyGroup group : groups) {
            if (group.getId() == groupId) return index;
            index++;
        }
        return -1;
    }

    /**
     * Submit a fresh group list. The pager is reset with notifyDataSetChanged only when the
     * ids or order of the groups change.
     *
     * @return true when the group ids changed.
     */
    @SuppressLint("NotifyDataSetChanged")
    public final boolean submit(List<ProxyGroup> newGroups) {
        List<Long> newIds = new ArrayList<>(10);
        for (ProxyGroup group : newGroups) {
            newIds.add(group.getId());
        }
        List<Long> oldIds = new ArrayList<>(10);
        for (ProxyGroup group : groups) {
            oldIds.add(group.getId());
        }

        // List.equals compares order as well as values. [1,2]→[2,1] resets the pager; replacing
        // groups with the same ids in the same order does not.
        boolean structuralChange = !(newIds.equals(oldIds));
        boolean runningPagesNeedSync = structuralChange;
        // Stored before notifying so the pager reads the new list.
        groups = newGroups;

        if (structuralChange) {
            notifyDataSetChanged();
        }

        return runningPagesNeedSync;
    }

    /**
     * Replace one group in place — not a structural change, so no notification is sent here.
     *
     * @return the index of the replaced group, or -1
     */
    public final int update(ProxyGroup group) {
        int index = indexOf(group.getId());

        if (index >= 0) {
            // Copies before setting, so the list handed to submit is not altered.
            List<ProxyGroup> copy = new ArrayList<>(groups);
            copy.set(index, group);

            groups = copy;
        }

        return index;
    }
}
