/*
 * Lists the chosen offers, whose uids arrive comma-separated in the arguments, as table rows with
 * euro and cent parts and a validity label, and shows their total. Submitting passes the same uid
 * string on to OffersPaymentFragment through showFragment. Without arguments no view is returned.
 */
package net.melronex.youdive.ui.menu;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TableRow;
import android.widget.TextView;

import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

import net.melronex.youdive.R;
import net.melronex.youdive.model.ServerSync;
import net.melronex.youdive.model2.Offer;
import net.melronex.youdive.ui.activity.MenuActivity;

public class OffersSummaryFragment extends Fragment implements OnClickListener {

	private ViewGroup rootView;

	private ArrayList<Offer> offers;
	/**
	 * Kept as received so onClick can forward it unchanged to the payment screen.
	 */
	private String uids;
	private int totalCents;

	public MenuActivity activity;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup groundView = (ViewGroup) inflater.inflate(R.layout.fragment_menu_offers_summary, container, false);
		activity = (MenuActivity) getActivity();
		rootView = groundView;
		
		Bundle args = getArguments();
		if (args != null) {
			uids = args.getString("uids", "");
			if (uids != null) {
				offers = new ArrayList<Offer>();
		        LinearLayout offersHolder = (LinearLayout) groundView.findViewById(R.id.offers_holder);
		        totalCents = 0;
		        for (String uid : uids.split(",")) {
		        	for (Offer offer : ServerSync.getInstance().extraOffers) {
		        		// For each token only the first offer with an equal uid is used, through
		        		// the break below; a uid listed twice is matched twice.
		        		if (offer.uid.compareTo(uid) != 0) continue;
		        		offers.add(offer);
		        		int validityId = 0;
		                // Only validities 1y, 1m and 3m get a label. Any other value leaves the id
		                // at zero, so the offer stays in the list but gets no row and adds nothing
		                // to the total.
		                switch (offer.validity) {
		                    case "1y":
		                    	validityId = R.string.menu_offer_validity_long_1y;
		                        break;
		                    case "1m":
		                    	validityId = R.string.menu_offer_validity_long_1m;
		                        break;
		                    case "3m":
		                    	validityId = R.string.menu_offer_validity_long_3m;
		                        break;
		                }
		                if (validityId != 0) {
		                    // Euros are the integer quotient followed by the locale's decimal
		                    // separator, and cents are the remainder padded to two digits, e.g.
		                    // 1999 becomes 19 plus the separator, and 99.
		                    TableRow offerView = (TableRow) inflater.inflate(R.layout.view_offer_summery, offersHolder, false);
		                    ((TextView) offerView.findViewById(R.id.offer_title)).setText(String.format(Locale.getDefault(), "%s", offer.title));
		                    ((TextView) offerView.findViewById(R.id.offer_price_euros)).setText(String.format(Locale.getDefault(), "%.0f%c", ((float) (offer.price / 100)), DecimalFormatSymbols.getInstance(Locale.getDefault()).getDecimalSeparator()));
		                    ((TextView) offerView.findViewById(R.id.offer_price_cents)).setText(String.format(Locale.getDefault(), "%02d", offer.price % 100));
		                    ((TextView) offerView.findViewById(R.id.offer_validity)).setText(String.format("(%s)", getString(validityId)));

		                    totalCents += offer.price;
		                    // Each row goes in before the holder's last child, so that child stays
		                    // at the bottom and the rows keep the order of the uids.
		                    offersHolder.addView(offerView, offersHolder.getChildCount() - 1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		                }
		    			break;
		        	}
		        }
		
		        ((TextView) groundView.findViewById(R.id.offers_totals_euros)).setText(String.format(Locale.getDefault(), "%.0f%c", ((float) (totalCents / 100)), DecimalFormatSymbols.getInstance(Locale.getDefault()).getDecimalSeparator()));
		        ((TextView) groundView.findViewById(R.id.offers_totals_cents)).setText(String.format(Locale.getDefault(), "%02d", totalCents % 100));
		
		        groundView.findViewById(R.id.offer_submit).setOnClickListener(this);
			}
			else
				groundView = null;
		}
		else
			groundView = null;
		
		return groundView;
	}
    
	@Override
	public void onClick(View v) {
		// The payment screen rebuilds the offer list from the uid string itself.
		Fragment paymentFragment = new OffersPaymentFragment();
		
		Bundle fragArgs = new Bundle();
		fragArgs.putString("uids", uids);
		paymentFragment.setArguments(fragArgs);
		activity.showFragment(paymentFragment);
	}
}
