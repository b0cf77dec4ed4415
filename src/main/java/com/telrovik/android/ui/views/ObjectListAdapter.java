package com.telrovik.android.ui.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * List adapter over a list of model objects. Subclasses create the row view and fill it from
 * the object of its position; getItem returns that object.
 *
 * @param <T> The type of object in the list.
 */
public abstract class ObjectListAdapter<T> extends BaseAdapter {

	private Context context;

	private List<T> model;

	public ObjectListAdapter(Context context, List<T> model) {
		this.context = context;
		this.model = model;
	}

	/**
	 * Replaces the list and redraws the rows.
	 */
	public void setModel(List<T> model) {
		this.model = model;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return model == null ? 0 : model.size();
	}

	@Override
	public T getItem(int position) {
		return model.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = (convertView == null) ? createRowView(context) : convertView;
		customizeRowView(view, getItem(position));
		return view;
	}

	public boolean isSelectable(int index) {
		return true;
	}

	public boolean areAllItemsSelectable() {
		return true;
	}

	@Override
	public boolean isEnabled(int position) {
		return isSelectable(position);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return areAllItemsSelectable();
	}

	protected abstract View createRowView(Context context);

	protected abstract void customizeRowView(View view, T object);
}
