/*
 * Shows one toggle button per brand logo and keeps at most one of them checked through clicks. The
 * checked button's index is mapped to a brand name, which getSelected returns. Each click also
 * enables the activity's next-step button, but only while the clicked brand is checked. The logo
 * array and the name array are matched by index.
 */
package gr.ixnonia.fuelprices.android;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ToggleButton;

public class BrandsAdapter extends BaseAdapter implements View.OnClickListener {

	// references to our images
	private static int[] mThumbIds = { 
		R.drawable.eko, 
			R.drawable.bp, 
			R.drawable.shell,
			R.drawable.elin, 
			R.drawable.jetoil, 
			R.drawable.avin, 
			R.drawable.aegean, 
			R.drawable.ap, 
			R.drawable.revoil, 
			R.drawable.silkoil,
			R.drawable.cyclon, 
			R.drawable.eteka, 
			R.drawable.kaoil, 
			R.drawable.kmoil, 
			R.drawable.argo, 
			R.drawable.dracoil
		};
	
	private Context mContext;
	/**
	 * Brand names from the m_thumb_names array, matched to mThumbIds by position. The array needs
	 * at least as many entries as there are logos for getSelected to find a name.
	 */
	private String[] mThumbNames;
	/**
	 * Built once in the constructor and handed out as they are by getView, so each position keeps
	 * the same button and its checked state.
	 */
	private ToggleButton[] toggleButtons;

	public BrandsAdapter(Context c) {
		this.mContext = c;
		mThumbNames=c.getResources().getStringArray(R.array.m_thumb_names);
		
		// add the toggle buttons
		toggleButtons=new ToggleButton[mThumbIds.length];
		for (int i=0; i<mThumbIds.length; i++) {
			ToggleButton toggleButton = new ToggleButton(mContext);
			
			toggleButton.setPadding(8, 8, 8, 8);
			// Empty on and off texts leave only the logo drawable, which the next call places
			// above the text area.
			toggleButton.setTextOn("");
			toggleButton.setTextOff("");
			toggleButton.setChecked(false);
			
			// Set drawable and text position
			toggleButton.setCompoundDrawablesWithIntrinsicBounds(0, mThumbIds[i], 0, 0);
			
			toggleButton.setOnClickListener(this);
			
			toggleButtons[i]=toggleButton;
		}
	}

	public int getCount() {
		return mThumbIds.length;
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	// return the ToggleButton already created for this position
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored because the buttons already exist for every position.
		return toggleButtons[position];

	}

	/**
	 * Scans the buttons in order and returns the name of the first checked one, or null if none is
	 * checked. For example, with the third button checked it returns mThumbNames[2].
	 */
	public String getSelected() {
		for (int i=0; i<toggleButtons.length; i++) {
			if (toggleButtons[i].isChecked()) {
				return mThumbNames[i];
			}
		}
		
		//nothing selected
		return null;
	}
	
	@Override
	public void onClick(View v) {
		if (v instanceof ToggleButton) {
			ToggleButton bv=(ToggleButton)v;
			// switch off not current ToggleButtons
			boolean currentIsChecked=bv.isChecked();
			for (ToggleButton t: toggleButtons) {
				if (t!=bv) {
					t.setChecked(false);
				}
			}
			
			/* activate/deactivate the next button */
			Button nextButton=((Activity)mContext).findViewById(R.id.report2_next_step_button);
			// Casting mContext to Activity requires the adapter to be built with an Activity whose
			// layout contains report2_next_step_button.
			nextButton.setEnabled(currentIsChecked);
		}
	}

}
