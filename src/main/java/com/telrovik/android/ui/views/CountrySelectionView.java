/*
 * Lays out every CountryInfo value as a flag image in a table. A new row starts every 5 entries
 * when vertical and every 8 otherwise, and an "Other" text entry ends the grid. Clicking any entry
 * stores its country, or null for Other, as the selection. It then calls the single registered
 * listener with this view, so the listener reads the choice through getSelected.
 */
package com.telrovik.android.ui.views;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.telrovik.android.utils.CountryInfo;

public class CountrySelectionView extends TableLayout {

	/**
	 * Countries are organised in a matrix. This flag indicates whether row or column maximum size will
	 * be taken into account.	
	 */
	private boolean vertical;
	
	/**
	 * Listener to be called after country selection.
	 */
	private View.OnClickListener listener;
	
	/**
	 * Selected country on this view.
	 */
	private CountryInfo selected;
	
	public CountrySelectionView(Context context,boolean vertical) {
		
		super(context);
		
		this.vertical = vertical;
		
		// Both branches give 52, so flag size does not depend on orientation.
		int maxWidth = vertical?52:52, 
		    maxHeight = vertical?52:52;
		
		int hMargin = 10,
		    vMargin = 10;		
		
		CountryInfo[] countries = CountryInfo.values();
		
		// With 12 countries and vertical set, rows hold 5, 5 and 2 flags.
		int modulo = vertical?5:8;
		
		TableRow row = null;
		
		for(int i=0;i<countries.length;i++) {
			
			// Index 0 always opens a row, so row is set before the first button is added.
			if(i%modulo==0) {
				row = new TableRow(context);
				TableLayout.LayoutParams rowLayoutParams = new TableLayout.LayoutParams();
		        rowLayoutParams.setMargins(3,3,3,3);
		        row.setLayoutParams(rowLayoutParams);
				addView(row);
			}
			
			CountryInfo info = countries[i];
			
			View button = createButton(context,info,maxWidth,maxHeight,hMargin,vMargin);
			
			row.addView(button);
		}
		
		// the "Other" entry goes on a new row when the last one is full
		if(countries.length%modulo == 0) {
			row = new TableRow(context);
			TableLayout.LayoutParams rowLayoutParams = new TableLayout.LayoutParams();
	        rowLayoutParams.setMargins(3,3,3,3);
	        row.setLayoutParams(rowLayoutParams);
			addView(row);
		}
		// With 16 countries and modulo 8, the second row is full and Other starts a third; with
		// 12, Other joins the second row.
		row.addView(createOtherButton(context,maxWidth,maxHeight,hMargin,vMargin));

	}
	
	public void setListener(View.OnClickListener listener) {
		this.listener = listener;
	}

	
	public CountryInfo getSelected() {
		return selected;
	}

	public void setSelected(CountryInfo selected) {
		this.selected = selected;
	}
	
	private void handleClick(final CountryInfo info) {
		// The selection is stored before the listener runs, so the listener sees the new value.
		setSelected(info);
		if(null!=listener) listener.onClick(this);
	}
	
	private View createButton(Context context,final CountryInfo country,int maxWidth,
			int maxHeight,int hMargin,int vMargin) {
		
		ImageView view = new ImageView(context);
		  
		view.setScaleType(ImageView.ScaleType.FIT_XY); 
		
		view.setImageResource(country.getMediumIcon());
		
		view.setMinimumWidth(maxWidth);
		
		view.setMinimumHeight(maxHeight);
		
		view.setMaxWidth(maxWidth);
		
		view.setMaxHeight(maxHeight);
		
		view.setPadding(vMargin,hMargin,vMargin,hMargin);
		
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				handleClick(country);
			}
		});
		
		return view;
		
	}
	
	/**
	 * Creates the entry for a country not in the list; selecting it clears the selection.
	 */
	private View createOtherButton(Context context,int maxWidth,
			int maxHeight,int hMargin,int vMargin) {

		TextView view = new TextView(context);
		
		view.setText("Other");
		
		view.setGravity(Gravity.CENTER);
		
		// Only the height is bounded, so the label is as wide as its text plus padding.
		view.setMinimumHeight(maxHeight);
		
		view.setMaxHeight(maxHeight);		

		view.setPadding(vMargin,hMargin,vMargin,hMargin);
		
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				handleClick(null);
			}
		});
		
		return view;
	}

}
