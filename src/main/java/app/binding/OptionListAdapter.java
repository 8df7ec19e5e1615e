/*
 * Shows a list of icon-and-title options in a single-choice ListView and tracks which option id is
 * active. The constructor attaches the adapter to the list and calls reload, which asks the
 * subclass's populate to fill the options; this runs before subclass fields are initialised. A
 * click passes the option id to select, which asks the OptionSelectListener to act. Only when the
 * listener accepts does setSelectedId run, and the id becomes active only if the OptionFilter
 * accepts it; the list then redraws its checked state.
 */
package app.binding;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import fr.ralrevex.android.hm1.R;

public abstract class OptionListAdapter extends BaseAdapter {
	public static class Option {
		public int id;
		public int iconRes;
		/**
		 * String resource id, passed to setText.
		 */
		public int title;

		public Option(int id, int iconRes, int titleRes) {
			this.id = id;
			this.iconRes = iconRes;
			this.title = titleRes;
		}
	}

	public interface OptionSelectListener {
		public boolean onSelect(Option option, Bundle args);
	}

	public interface OptionFilter {
		boolean accept(Option option);
	}

	private final ListView listView;
	private final LayoutInflater inflater;
	private final List<Option> options;
	/**
	 * Id of the checked option; it starts at 0, so an option with id 0 shows as checked until
	 * another id becomes active.
	 */
	private int activateOption;
	private OptionSelectListener canSelect;
	private OptionFilter optionFilter;

	public OptionListAdapter(Context context, ListView listView) {
		this.listView = listView;
		inflater = LayoutInflater.from(context);
		options = new ArrayList<>();
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setAdapter(this);
		reload();
	}

	protected abstract void populate(List<Option> options);

	@Override
	public Option getItem(int position) {
		return options.get(position);
	}

	public Option findById(int id) {
		for (Option opt : options) {
			if (opt.id == id) {
				return opt;
			}
		}
		return null;
	}

	public boolean activate(int id, Bundle args) {
		Option option = findById(id);
		// False when the id is unknown or no listener is set.
		return option != null && canSelect != null && canSelect.onSelect(option, args);
	}

	public boolean isSelectable(int id) {
		Option option = findById(id);
		// Without a filter, no option can become active.
		return option != null && optionFilter != null && optionFilter.accept(option);
	}

	public void select(int toId) {
		selectWithArgs(toId, null);
	}

	public void selectWithArgs(int toId, Bundle args) {
		if (activate(toId, args)) {
			setSelectedId(toId);
		}
	}

	@Override
	public int getCount() {
		return options.size();
	}

	@Override
	public long getItemId(int position) {
		// Option ids serve as item ids, which the click listener turns back into an option through
		// select.
		return options.get(position).id;
	}

	@Override
	public View getView(int position, View convView, ViewGroup parent) {
		View view;
		OptionViewHolder holder;
		if (convView == null) {
			holder = new OptionViewHolder();
			view = inflater.inflate(R.layout.optionRow, null);
			view.setTag(holder);
			holder.icon = view.findViewById(R.id.icon);
			holder.label = view.findViewById(R.id.label);
		} else {
			holder = (OptionViewHolder) convView.getTag();
			view = convView;
		}

		Option option = getItem(position);
		holder.icon.setImageResource(option.iconRes);
		holder.label.setText(option.title);
		// The checked state is set from activateOption on each drawn row, so it follows the active
		// id after each notifyDataSetChanged.
		listView.setItemChecked(position, activateOption == option.id);
		return view;
	}

	public void reload() {
		options.clear();
		populate(options);
		notifyDataSetChanged();
	}

	private static class OptionViewHolder {
		ImageView icon;
		TextView label;
	}

	/**
	 * Returns true and redraws whenever the id differs from the active one, even when the filter
	 * rejects it and the active id stays unchanged.
	 */
	public boolean setSelectedId(int id) {
		if (activateOption != id) {
			if (isSelectable(id))
				activateOption = id;
			notifyDataSetChanged();
			return true;
		}
		return false;
	}

	public void setOnSelectListener(OptionSelectListener listener) {
		this.canSelect = listener;
		// Each call replaces the list's item click listener.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				OptionListAdapter.this.select((int) id);
			}
		});
	}

	public void setOptionFilter(OptionFilter optionFilter) {
		this.optionFilter = optionFilter;
	}
}
