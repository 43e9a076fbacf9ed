/*
 * Sets up the favourites screen. onCreate inflates its layout, titles the action bar and gives the
 * pager an adapter built on the support fragment manager. That adapter creates each page's
 * fragment on demand and supplies the tab titles.
 */
package com.fenlemex.sgbusmaster.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.fenlemex.sgbusmaster.R;

/**
 * Favourites screen. Its pager shows the favourite routes page, then the favourite next buses
 * page.
 */
public class FavActi extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.acti_fav);
		this.getActionBar().setTitle(getString(R.string.title_fav));

		ViewPager pager = (ViewPager) findViewById(R.id.pager_fav);
		pager.setAdapter(new FavPagerAdapter(getSupportFragmentManager()));
	}

	private class FavPagerAdapter extends FragmentPagerAdapter {

		public FavPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int pos) {
			// Any position other than 0 gets the next-bus fragment, so getCount must stay at 2 for
			// positions to map one to one.
			return (pos == 0) ? new FavActiRouteFrag() : new FavActiNextBusFrag();
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public CharSequence getPageTitle(int pos) {
			return getString((pos == 0) ? R.string.tab_title_fav_route
					: R.string.tab_title_fav_next_bus);
		}
	}
}
