/*
 * Base for support-library dialog fragments that can also be embedded as plain fragments,
 * depending on the flag given to newInstance. On attach it keeps the AppCompatActivity host, its
 * support fragment manager and its resources, and the root view once it is created. isFullScreen
 * decides whether the fragment joins the options menu. That menu is emptied, then each item is
 * offered to prepareMenuItem. getDialogSize sets the dialog window size on resume. Clicks are
 * rerouted to onClick, and on destroy any target fragment receives RESULT_OK with the arguments.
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
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.util.Dialogs;

public abstract class SupportFragmentBase extends DialogFragment implements View.OnClickListener {
	public static DialogFragment newInstance(Context context, Class c, Bundle args, boolean dialog) {
		// The cast throws ClassCastException unless c extends the support DialogFragment.
		final DialogFragment f = (DialogFragment) instantiate(context, c.getName(), args);
		f.setShowsDialog(dialog);
		return f;
	}

	public static DialogFragment newInstance(Context context, Class c, boolean dialog) {
		return newInstance(context, c, null, dialog);
	}

	protected FragmentManager fragmentManager;
	protected AppCompatActivity activity;
	protected Context context;
	protected Resources resources;
	protected View rootView;

	protected abstract int[] getDialogSize();

	public View getViewById(int id) {
		return rootView.findViewById(id);
	}

	protected abstract boolean isFullScreen();

	public void prepareMenuItem(Menu menu, MenuItem item) {
	}

	public void showInActivity(Context context) {
		// Only an AppCompatActivity offers the support fragment manager this dialog needs; any
		// other context gets an error dialog instead.
		if (context instanceof AppCompatActivity)
			show(((AppCompatActivity) context).getSupportFragmentManager(), getClass().getName());
		else{
			Dialogs.showError(context,context+" n'est pas un FragmentActivity");
		}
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
			// The request code comes from the target set by the caller, and the arguments travel
			// back as Intent extras.
			targetFragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, args != null ? new Intent().putExtras(args) : new Intent());
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		int size = menu.size();
		// Items are visited from the highest index down to 0.
		while (--size >= 0) {
			prepareMenuItem(menu, menu.getItem(size));
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (getShowsDialog()) {
			final int[] size = getDialogSize();
			// Needs width and height; a null or one-element array keeps the default window size.
			if (size != null && size.length > 1)
				getDialog().getWindow().setLayout(size[0], size[1]);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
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
