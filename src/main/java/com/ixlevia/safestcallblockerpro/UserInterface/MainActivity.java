/*
 * Sets up a two-page pager: the first page is the block-list fragment and the second the
 * allow-list fragment, and each may add to the options menu. The first launch and any later intent
 * delivered to a running instance pass through the same check. A notification tap therefore shows
 * the blocked-call log whether or not the screen is already open.
 */
package com.ixlevia.safestcallblockerpro.UserInterface;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;

import com.ixlevia.safestcallblockerpro.BlockNumberService;
import com.ixlevia.safestcallblockerpro.BlockedContact;
import com.ixlevia.safestcallblockerpro.Constants;
import com.ixlevia.safestcallblockerpro.R;

/**
 * The launcher screen: the block list and the allow list as two pages. Opened from a blocked-call
 * notification, it shows the blocked-call log.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ViewPager pager = findViewById(R.id.pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // FragmentPagerAdapter calls getItem only for pages it does not already hold, so
                // the setup here runs once for each page it creates.
                Fragment page = (position == 0) ? new AddBlockNumberFragment() : new AddAllowNumberFragment();
                page.setHasOptionsMenu(true);
                return page;
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(position == 0 ? R.string.title_block_list : R.string.title_allow_list);
            }
        });
        showLogIfAsked(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // After setIntent, getIntent returns this newer intent and not the one that started the
        // activity.
        setIntent(intent);
        showLogIfAsked(intent);
    }

    private void showLogIfAsked(Intent intent) {
        if (intent.hasExtra(Constants.ACTION_SHOW_LOG)) {
            // The adapter starts empty and readBlockedListLog fills it. Each row shows the entry's
            // toString, which is its number.
            ArrayAdapter<BlockedContact> log = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
            BlockNumberService.readBlockedListLog(this, log);
            // The null item listener makes the rows read-only, and OK only closes the dialog.
            new AlertDialog.Builder(this)
                    .setTitle(R.string.blocked_calls_log)
                    .setAdapter(log, null)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }
}
