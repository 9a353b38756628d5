/*
 * Activity, not a fragment, that shows the sales conditions on the terms_tips layout and closes
 * through TermsBackClickListener.
 */
package com.welvavia.app.ui.fragments;

import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyLog;
import app.ui.fragments.TermsBackClickListener;

import com.welvavia.app.R;
import com.welvavia.app.base.BaseActivity;

public class TermsTipFragment extends BaseActivity {
	
	public ImageView closeImage;
	public TextView descText, subTitleText;
	public String currentTab;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.terms_tips);
		
		try{
			
			descText=findViewById(R.id.tv_desc);
			subTitleText=findViewById(R.id.tv_sub_title);
			closeImage=findViewById(R.id.img_close);

			// currentTab is fixed just before the test, so the conditions title and the conditions
			// text followed by cgv_next are what appear.
			currentTab="CGUV";
			
			if (currentTab.equalsIgnoreCase("CGUV")) {
				subTitleText.setText(getResources().getString(R.string.conditions_title));
				descText.setText(getResources().getString(R.string.conditions_desc)+getResources().getString(R.string.cgv_next));
			} else {
				subTitleText.setText(getResources().getString(R.string.politique));
				descText.setText(getResources().getString(R.string.politique_desc));
			}
		}catch (Exception e) {
			Log.e(VolleyLog.TAG, "onViewCreatedTermsTipFragment", e);
			// The error is logged and rethrown, so a failed setup ends onCreate before the close
			// listener is attached.
			throw e;
		}

		closeImage.setOnClickListener(new TermsBackClickListener(TermsTipFragment.this));
		
	}
}
