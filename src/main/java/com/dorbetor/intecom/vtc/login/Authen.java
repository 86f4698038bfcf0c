/*
 * Shows the login and register fragments as two swipeable tabs. The stored language is applied
 * before the layout is inflated. A ViewPager is then filled through an inner FragmentPagerAdapter
 * that keeps fragments and titles in parallel lists, and a TabLayout is linked to it. Every
 * activity result is forwarded to all attached fragments, so screens started from a fragment get
 * their answers back.
 */
package com.dorbetor.intecom.vtc.login;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.dorbetor.intecom.vtc.vtclogin.R;

import app.core.LanguageManager;
import app.login.LoginFragment;
import app.login.RegisterFragment;

import java.util.ArrayList;
import java.util.List;

public class Authen extends AppCompatActivity {

    private ViewPager viewPager;
    private TabLayout tabLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // the tabs are inflated in the kept language, not the device's
        LanguageManager.setLanguage(LanguageManager.getLanguage(this), this);
        setContentView(R.layout.sdk_ui_authen);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // Pages are added login first, register second, and tab positions follow that order.
        setupViewPager(viewPager);

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
    }

    private void setupViewPager(ViewPager viewPager) {
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
        // Tab titles are fixed strings rather than resources, so they do not follow the language
        // applied in onCreate.
        adapter.addFragment(LoginFragment.newInstance(), "Đăng nhập");
        adapter.addFragment(RegisterFragment.newInstance(), "Đăng ký");
        viewPager.setAdapter(adapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every attached fragment gets the same result, so each must check requestCode itself and
        // ignore results it did not request.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for(Fragment fragment: fragments) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Fragments and titles share indexes; addFragment is the only place either list grows, which
     * keeps their sizes equal for getItem and getPageTitle.
     */
    class TabPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public TabPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }
}
