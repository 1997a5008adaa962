/*
 * Supplies the four fragments of the main screen's pager in a fixed order. It remembers which
 * fragment is currently shown, for callers of getCurrentFragment and getCurrentPosition.
 */
package app.chatlist;

import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;

import app.match.MainScreenController;

import app.home.tabs.ChatsFragment;
import app.home.tabs.ContactsFragment;
import app.home.tabs.ExploreFragment;
import app.home.tabs.HistoryFragment;

public class MainPagerAdapter extends FragmentPagerAdapter {

    private final MainScreenController controller;
    private final AppCompatActivity activity;

    public MainPagerAdapter(AppCompatActivity homeActivity, MainScreenController controller) {
        super(homeActivity.getSupportFragmentManager());
        this.controller = controller;
        this.activity = homeActivity;
    }

    @Override
    public int getCount() {
        return 4;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return "";
    }


    /**
     * These start as 0 and null, and setPrimaryItem updates them when the pager changes its
     * primary page.
     */
    private int currentPosition;

    public Fragment currentFragment;

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // Stores the new primary fragment and its position before handing the call to the base
        // class.
        if (getCurrentFragment() != (Fragment) object
                || currentPosition != position) {
            currentFragment = (Fragment) object;
            currentPosition = position;
        }
        super.setPrimaryItem(container, position, object);
    }

    /**
     * Order: 0 history, 1 chats, 2 contacts, 3 explore; any other position falls back to contacts.
     * Each call builds a new fragment, since FragmentPagerAdapter asks only for positions that
     * have no fragment yet.
     */
    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return HistoryFragment.newInstance();
            case 1:
                return ChatsFragment.newInstance();
            case 2:
                return ContactsFragment.newInstance();
            case 3:
                return new ExploreFragment();
            default:
                return ContactsFragment.newInstance();
        }
    }

    public Fragment getCurrentFragment() {
        return currentFragment;
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

}
