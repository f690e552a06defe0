/*
 * Builds the About screen: the instruction and website texts become blue clickable links, and taps
 * on the app icon are counted. On the ninth tap the icon listener stores a preference flag and
 * shows a toast.
 */
package com.dortavan.drivermate;

import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dortavan.drivermate.base.BaseApplication;
import com.dortavan.drivermate.base.SharePreferenceUtil;

/**
 * About description
 */
public class AboutFragment extends Fragment{

	/**
	 * Counts taps on the app icon since this fragment instance was created. It is not saved, so a
	 * new instance starts again at zero.
	 */
	int clicktTimes = 0;


	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
			Bundle savedInstanceState) {
		View view =  inflater.inflate(R.layout.fragment_about, container, false);

		TextView instruction = view.findViewById(R.id.instruction);
		TextView website = view.findViewById(R.id.website);
        instruction.setMovementMethod(LinkMovementMethod.getInstance());
        // Underline is added to the paint flags already set, such as anti-aliasing.
        website.getPaint().setFlags(website.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);
        instruction.setTextColor(Color.BLUE);

        website.setTextColor(Color.BLUE);
        String webLinkText = "<a href=\"http://vendor.example\">www.vendor.example</a>";
        // Html.fromHtml turns the anchor markup into a link span. The movement method set next is
        // what lets a tap on that span open it.
        website.setText(  Html.fromHtml(webLinkText)   );
        website.setMovementMethod(LinkMovementMethod.getInstance());


        // nine taps on the app icon unlock image capture
        View appicon  =view.findViewById(R.id.appicon);
        
        appicon.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				clicktTimes++;
				// The test is for equality, not at least nine, so the flag is written and the
				// toast shown on the ninth tap only. Later taps keep counting but do nothing.
				if (clicktTimes==9){
					SharePreferenceUtil sp = BaseApplication.getSharePreferenceUtil();
					sp.putBoolean("SHOWIMAGECAPTER", true);
					Toast.makeText(getActivity(), "Capture Image Avaiable now ! ",Toast.LENGTH_SHORT).show();
				}
			}
        	
        });


		return view;
	}
	
}
