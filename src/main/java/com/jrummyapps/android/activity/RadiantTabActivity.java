/*
 * Shows one fragment page per tab in a ViewPager under a custom action bar view that holds a
 * TabBarView, and blends the action bar, status bar, navigation bar and tab strip colors as the
 * user swipes. Subclasses supply parallel arrays of title and icon resources, plus fragments and
 * colors for each position. The length of the title array sets the tab count, so the icon array
 * and the color methods must cover the same positions. The activity registers itself with the tab
 * bar for page events: scrolling drives setActionBarColors and each selection drives setTabColor.
 */
package com.jrummyapps.android.activity;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.EdgeEffect;

import com.jrummyapps.android.radiant.Radiant;
import com.jrummyapps.android.radiant.activity.RadiantAppCompatActivity;
import com.jrummyapps.android.radiant.tinting.EdgeEffectTint;
import com.jrummyapps.android.radiant.tinting.SystemBarTint;
import com.jrummyapps.android.radiant.utils.Reflection;
import com.jrummyapps.android.template.R;
import com.jrummyapps.android.util.Colors;
import com.jrummyapps.android.util.ResUtils;
import com.jrummyapps.android.widget.tbv.TabBarView;
import com.jrummyapps.android.widget.tbv.TabView;

public abstract class RadiantTabActivity extends RadiantAppCompatActivity implements ViewPager.OnPageChangeListener
{
	private SystemBarTint systemBarTint;
	private ViewPager viewPager;
	private TabBarView tabBarView;

	/**
	 * Title string resource ids, one per tab; the length of this array is the tab count used
	 * everywhere else.
	 */
	protected abstract int[] getTitles();

	protected abstract int[] getIcons();

	protected abstract int getPrimaryColor(int position);

	protected abstract int getAccentColor(int position);

	protected abstract Fragment getFragment(int position);

	public SystemBarTint getTintManager()
	{
		return systemBarTint;
	}

	public int getStringId(int position)
	{
		return getTitles()[position];
	}

	public int getDrawableId(int position)
	{
		return getIcons()[position];
	}

	public int getTabCount()
	{
		return getTitles().length;
	}

	public ViewPager getViewPager()
	{
		return viewPager;
	}

	/**
	 * Builds a new array on each call by asking the tab bar for the view at each index.
	 */
	public TabView[] getTabs()
	{
		TabView[] tabs = new TabView[getTabCount()];
		for (int i = 0; i < getTabCount(); i++)
		{
			tabs[i] = tabBarView.getTabView(i);
		}
		return tabs;
	}

	public TabBarView getTabBarView()
	{
		return tabBarView;
	}

	@LayoutRes
	protected int getLayoutResId()
	{
		return R.layout.viewpager;
	}

	@Override
	public int getThemeResId()
	{
		return getRadiant().getActionBarTheme();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(getLayoutResId());

		systemBarTint = new SystemBarTint(this);
		viewPager = (ViewPager) findViewById(R.id.pager);

		// set the adapter
		SectionsPagerAdapter adapter = new SectionsPagerAdapter(getFragmentManager());

		@SuppressLint("InflateParams")
		final View actionBarView = getLayoutInflater().inflate(R.layout.tabbarview, null);

		tabBarView = (TabBarView) actionBarView.findViewById(R.id.tab_bar);

		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(actionBarView);

		viewPager.setPageMargin(ResUtils.dpToPx(3));
		viewPager.setAdapter(adapter);
		// An offscreen limit equal to the tab count keeps every page's fragment alive once it is
		// created, so swiping back never rebuilds one.
		viewPager.setOffscreenPageLimit(getTabCount());

		// Before Lollipop the overscroll glow is tinted through EdgeEffectTint with the theme's
		// primary color.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
		{
			EdgeEffectTint.setEdgeGlowColor(viewPager, getRadiant().primaryColor());
		}

		tabBarView.setStripHeight(ResUtils.dpToPx(4));
		tabBarView.setStripColor(getAccentColor(0));
		tabBarView.setOnPageChangeListener(this);
		tabBarView.setViewPager(viewPager);

		// Applies the initial tab highlight for the page the pager starts on, before any page
		// event arrives.
		setTabColor(viewPager.getCurrentItem());

		applyEdgeTints();
	}

	/**
	 * Tints the start glow with the first tab's primary color and the end glow with the last
	 * tab's, reading the pager's mLeftEdge and mRightEdge fields and then their mEdgeEffect fields
	 * by reflection. Any exception from the lookup or the tint is swallowed, which leaves that
	 * glow untinted. The start edge is always tinted on Android M and later; below M it is tinted,
	 * like the end edge, only when the tab color differs from the theme's primary color.
	 */
	protected void applyEdgeTints()
	{
		// tint the edges
		// don't need to tint the edge if the primary color is the same a the first tab color.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M || getRadiant().primaryColor() != getPrimaryColor(0))
		{
			try
			{
				EdgeEffect startGlow = (EdgeEffect) Reflection.getFieldValue(Reflection.getFieldValue(viewPager, "mLeftEdge"), "mEdgeEffect");
				EdgeEffectTint.setEdgeEffectColor(startGlow, getPrimaryColor(0));
			}
			catch (Exception ignored)
			{
			}
		}
		if (getRadiant().primaryColor() != getPrimaryColor(getTabCount() - 1))
		{
			try
			{
				EdgeEffect endGlow = (EdgeEffect) Reflection.getFieldValue(Reflection.getFieldValue(viewPager, "mRightEdge"), "mEdgeEffect");
				EdgeEffectTint.setEdgeEffectColor(endGlow, getPrimaryColor(getTabCount() - 1));
			}
			catch (Exception ignored)
			{
			}
		}
	}

	/*
     * The ViewPager Adapter
     */
	protected class SectionsPagerAdapter extends FragmentPagerAdapter implements TabBarView.IconTabProvider
	{
		protected SectionsPagerAdapter(FragmentManager fm)
		{
			super(fm);
		}

		/**
		 * The page's fragment, title and icon all come from the subclass hooks of the enclosing
		 * activity.
		 */
		@Override
		public Fragment getItem(int position)
		{
			return getFragment(position);
		}

		@Override
		public int getCount()
		{
			return getTabCount();
		}

		@Override
		public CharSequence getPageTitle(int position)
		{
			return getString(getStringId(position));
		}

		@Override
		public int getPageIconResId(int position)
		{
			return getDrawableId(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state)
	{
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{
		setActionBarColors(position, positionOffset);
	}

	@Override
	public void onPageSelected(int position)
	{
		setTabColor(position);
	}

	protected void setActionBarColors(int position, float positionOffset)
	{
		// With three tabs, position 1 and offset 0.4 blend toward tab 2. On the last tab, or at
		// offset 0, the next position stays equal to position, so both colors come from one tab
		// and no index past the end is read.
		int nextPosition = position < getTabCount() - 1 && positionOffset != 0 ? position + 1 : position;

		// get the primary colors for current and next page
		int currentPrimaryColor = getPrimaryColor(position);
		int nextPrimaryColor = getPrimaryColor(nextPosition);

		// get the accent colors for current and next page
		int currentAccentColor = getAccentColor(position);
		int nextAccentColor = getAccentColor(nextPosition);

		// calculate the colors according to the offset
		int primaryColor = Colors.calculateOffsetColor(positionOffset, currentPrimaryColor, nextPrimaryColor);
		int accentColor = Colors.calculateOffsetColor(positionOffset, currentAccentColor, nextAccentColor);
		// The status bar gets a darker shade of the blended primary color, using a factor of 0.85.
		int darkerPrimaryColor = Colors.darker(primaryColor, 0.85f);

		// apply the colors
		tabBarView.setStripColor(accentColor);
		systemBarTint.setActionBarColor(primaryColor);
		systemBarTint.setStatusBarColor(darkerPrimaryColor);
		Radiant radiant = getRadiant();
		if (radiant.shouldColorNavigationBar())
		{
			// On the first page, a theme primary color that is not dark at the 0.75 threshold
			// gives a black navigation bar; otherwise the navigation bar follows the blended
			// primary color.
			if(position == 0 && !Radiant.isDarkColor(radiant.primaryColor(), 0.75d))
			{
				systemBarTint.setNavigationBarColor(Color.BLACK);
			}
			else
			{
				systemBarTint.setNavigationBarColor(primaryColor);
			}
		}
	}

	protected void setTabColor(int position)
	{
		// The dark-or-light test uses the primary color of the pager's current item. A light color
		// tints every tab grey, and a dark one clears the tabs' color filters.
		boolean isDarkPrimaryColor = Colors.isDarkColor(getPrimaryColor(viewPager.getCurrentItem()), 0.75d);
		boolean shouldTintTabs = !isDarkPrimaryColor;

		TabView[] tabs = getTabs();
		for (TabView tab : tabs)
		{
			if (shouldTintTabs)
			{
				tab.setColor(0xFF616161);
			}
			else
			{
				tab.clearColorFilters();
			}
			// Unselected tabs are drawn at alpha 204 out of 255.
			tab.setAlpha(204);
		}

		// The selected tab then gets its own accent color at full alpha, so position must be a
		// valid tab index.
		tabs[position].setColor(getAccentColor(position));
		tabs[position].setAlpha(255);
	}
}
