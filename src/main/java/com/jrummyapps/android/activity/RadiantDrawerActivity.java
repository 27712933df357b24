/*
 * Hosts a navigation drawer on the start edge behind a toolbar that becomes the support action
 * bar, using the theme without an action bar. onCreate builds the views and an
 * ActionBarDrawerToggle that the later callbacks rely on, so onBackPressed,
 * onConfigurationChanged, onPostCreate and toggle all assume it has already run. The back key
 * closes an open drawer before leaving the activity, and the home button toggles the drawer.
 */
package com.jrummyapps.android.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;

import com.jrummyapps.android.radiant.activity.RadiantAppCompatActivity;
import com.jrummyapps.android.template.R;

public class RadiantDrawerActivity extends RadiantAppCompatActivity 
{
	private DrawerLayout drawerLayout;
	/**
	 * Keeps the toolbar's drawer indicator in step with the drawer and is also registered as the
	 * drawer's listener.
	 */
	private ActionBarDrawerToggle drawerToggle;

	public DrawerLayout getDrawerLayout() 
	{
		return drawerLayout;
	}

	@LayoutRes
	protected int getLayoutResId()
	{
		return R.layout.activity_radiant_drawer;
	}

	@Override
	public int getThemeResId()
	{
		return getRadiant().getNoActionBarTheme();
	}

	@Override
	public void onBackPressed()
	{
		// An open drawer consumes the back press; the activity handles back as usual only when the
		// drawer is closed.
		if(drawerLayout.isDrawerOpen(Gravity.START))
		{
			drawerLayout.closeDrawer(Gravity.START);
		}
		else
		{
			super.onBackPressed();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Re-syncs the toggle so its indicator matches the drawer state after a configuration
		// change.
		drawerToggle.syncState();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(getLayoutResId());

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.open, R.string.close)
		{
			/** Called when a drawer has settled in a completely closed state. */
			@Override
			public void onDrawerClosed(View view)
			{
				super.onDrawerClosed(view);
				// Rebuilds the options menu so that menu items can reflect whether the drawer is
				// open.
				supportInvalidateOptionsMenu();
			}

			/** Called when a drawer has settled in a completely open state. */
			@Override
			public void onDrawerOpened(View drawerView)
			{
				super.onDrawerOpened(drawerView);
				supportInvalidateOptionsMenu();
			}
		};
		drawerToggle.setDrawerIndicatorEnabled(true);
		drawerToggle.syncState();
		// Registering the toggle as a listener lets it animate the indicator and fire the open and
		// closed callbacks above.
		drawerLayout.addDrawerListener(drawerToggle);
		drawerLayout.setStatusBarBackgroundColor(getRadiant().primaryColorDark());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// android.R.id.home is the toolbar's navigation button, and here it toggles the drawer
		// instead of navigating up.
		if (item.getItemId() == android.R.id.home) 
		{
			toggle();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPostCreate(@Nullable Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		// Syncing after onCreate's restore makes the indicator match a drawer state that was
		// restored with the instance.
		drawerToggle.syncState();
	}

	public void toggle()
	{
		if (drawerLayout.isDrawerOpen(Gravity.START)) 
		{
			drawerLayout.closeDrawer(Gravity.START);
		} 
		else 
		{
			drawerLayout.openDrawer(Gravity.START);
		}
	}
}
