/*
 * Base for support-library fragments that keeps the hosting AppCompatActivity, its support
 * fragment manager, context and resources from attach, and the root view once it is created.
 * isFullScreen decides whether the fragment joins the options menu. That menu is emptied on
 * creation, and each item is passed, last first, to prepareMenuItem. Touchable views that already
 * had a click listener are rerouted to onClick, which does nothing unless overridden. When
 * destroyed, a target fragment receives RESULT_OK with the arguments as extras.
 */
package ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public abstract class BaseFragment extends Fragment implements View.OnClickListener {
	public static Fragment newInstance(Context context, Class c) {
		return newInstance(context, c, null);
	}

	public static Fragment newInstance(Context context, Class c, Bundle args) {
		return instantiate(context, c.getName(), args);
	}

	protected FragmentManager fragmentManager;
	protected AppCompatActivity activity;
	protected Context context;
	protected Resources resources;
	protected View rootView;

	protected ActionBar getActionBar() {
		// Returns null when the activity has no support action bar, and works only after onAttach
		// has set activity.
		return activity.getSupportActionBar();
	}

	protected String[] getStringArray(int resourceId) {
		return resources.getStringArray(resourceId);
	}

	public boolean consumeTouch(MotionEvent motionEvent) {
		return true;
	}

	public View getViewById(int id) {
		return rootView.findViewById(id);
	}

	protected abstract boolean isFullScreen();

	protected void invalidateMenu() {
		activity.invalidateOptionsMenu();
	}

	public boolean isNavigationAllowed() {
		return true;
	}

	public void prepareMenuItem(Menu menu, MenuItem item) {
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		fragmentManager = requireActivity().getSupportFragmentManager();
		// Throws ClassCastException when the host is not an AppCompatActivity.
		activity = (AppCompatActivity) requireActivity();
		this.context = requireActivity();
		resources = requireActivity().getResources();
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only full-screen fragments get options menu callbacks.
		setHasOptionsMenu(isFullScreen());
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		menu.clear();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Hand the arguments back to the target fragment as the result
		final Fragment targetFragment = getTargetFragment();
		if (targetFragment != null) {
			final Bundle args = getArguments();
			// Sends an empty Intent when there are no arguments, so the target always gets a
			// non-null Intent.
			targetFragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, args != null ? new Intent().putExtras(args) : new Intent());
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		int size = menu.size();
		while (--size >= 0) {
			prepareMenuItem(menu, menu.getItem(size));
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// rootView is set before the superclass call so that getViewById already works in
		// overrides running from there.
		rootView = view;
		super.onViewCreated(view, savedInstanceState);
		view.setClickable(true);
		// Route clicks of views that already have a listener to this fragment
		for (final View v : view.getTouchables()) {
			if (v.hasOnClickListeners()) {
				v.setOnClickListener(this);
			}
		}
	}

}
