package com.elvario.taoanwang.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * Pages of the order screen's ViewPager, one per fragment of the given list, in list order.
 */
public class OrderPagerAdapter extends FragmentPagerAdapter {

    private ArrayList<Fragment> fragmentList;

    public OrderPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragmentList) {
        super(fm);
        this.fragmentList = fragmentList;
    }

    @Override
    public Fragment getItem(int position) {
        return fragmentList.get(position);
    }

    @Override
    public int getCount() {
        return fragmentList.size();
    }
}
