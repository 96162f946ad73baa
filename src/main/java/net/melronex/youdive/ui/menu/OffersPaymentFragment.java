/*
 * Shows the payment form for the offers chosen on the summary screen, whose uids arrive as a
 * comma-separated string in the arguments. onCreateView sums the matched offers' prices into a
 * total. Two text watchers, added in onResume and removed in onPause, check input as the user
 * types: they format the card number, detect the card type, limit the CVC length and check the
 * expiry month and year. Focus moves forward from card number to month, year and CVC. Without
 * arguments no view is returned and all form fields stay null.
 */
package net.melronex.youdive.ui.menu;

import android.app.AlertDialog;
import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;

import net.melronex.appcore.ui.form.validation.CardNumber;
import net.melronex.appcore.ui.form.validation.CardNumber.CardType;
import net.melronex.appcore.validation.CardValidator;
import net.melronex.youdive.R;
import net.melronex.youdive.model.ServerSync;
import net.melronex.youdive.model2.Offer;
import net.melronex.youdive.ui.activity.MenuActivity;
import net.melronex.youdive.ui.view.LoadingView;

public class OffersPaymentFragment extends Fragment implements OnClickListener {

	private ViewGroup rootView;
	private LoadingView loadingView;

	private EditText accountHolderField;
	private EditText cardNumberField;
	private TextView expiryField;
	private TextView expirySeparatorField;
	private EditText expiryMonthField;
	private EditText expiryYearField;
	private EditText cvcField;
	
	private ArrayList<Offer> offers;
	private int totalCents;

	public MenuActivity activity;
	
	// pads a single digit month or year with a leading zero
	private OnFocusChangeListener focusListener = new OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (v instanceof EditText) {
				EditText field = (EditText) v;
				// Runs on both gaining and losing focus, so a lone 3 becomes 03; the insert goes
				// through the Editable, so it also reaches expiryWatcher while that is attached.
				if (field.getText().toString().length() == 1)
					field.getText().insert(0, "0");
			}
		}
	}; 
	private TextWatcher expiryWatcher = new TextWatcher() {
		// Text before the current edit, captured in beforeTextChanged so afterTextChanged can tell
		// a field that just emptied or just reached two characters.
		private String previousText;
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			previousText = s.toString();
		}
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			
		}
		@Override
		public void afterTextChanged(Editable s) {

			CardValidator.isValidExpiry(activity, expiryYearField, expiryMonthField);
			
			// Deleting the last year character sends focus back to the month field; the hashCode
			// test picks out which field's text is being edited.
			if (!previousText.isEmpty() && s.toString().isEmpty() && s.hashCode() == expiryYearField.getText().hashCode())
				expiryMonthField.requestFocus();
			else if (s.toString().length() == 2 && previousText.length() < 2) {
				if (s.hashCode() == expiryMonthField.getText().hashCode())
					expiryYearField.requestFocus();
				else
					cvcField.requestFocus();
			}
			
			// The label and separator show their hint text once either field has content, and
			// clear when both are empty.
			expiryField.setText(expiryMonthField.getText().toString().isEmpty() && expiryYearField.getText().toString().isEmpty() ? "" : expiryField.getHint());
			expirySeparatorField.setText(expiryField.getText().toString().isEmpty() ? "" : expirySeparatorField.getHint());
			
			int month = 0;
			int year = 0;

			if (expiryMonthField.getText().length() == 2) {
				try {
					month = Integer.parseInt(expiryMonthField.getText().toString());
					// Only two-character input is checked. The month must lie in 1..12 or it turns
					// red; -1 as an ARGB color is opaque white.
					expiryMonthField.setTextColor(month >= 1 && month <= 12 ? -1 : Color.RED);
				} catch(NumberFormatException e) {
					expiryMonthField.setTextColor(Color.RED);
				}
			}
			
			if (expiryYearField.getText().length() == 2) {
				try {
					// Two-digit years are read as 2000 plus the value; a parse failure marks the
					// year red.
					year = Integer.parseInt(expiryYearField.getText().toString()) + 2000;
					expiryYearField.setTextColor(-1);
				} catch(NumberFormatException e) {
					expiryYearField.setTextColor(Color.RED);
				}
			}
			
			Calendar now = Calendar.getInstance(Locale.getDefault());
			// An expiry counts as past when its year is before the current one, or when it is the
			// current year and the month is earlier; Calendar.MONTH is zero-based, hence the + 1.
			// If either value is still zero, that part is incomplete and this check is skipped.
			if (month != 0 && year != 0 && (year < now.get(Calendar.YEAR) || (year == now.get(Calendar.YEAR) && month < now.get(Calendar.MONTH) + 1))) {
				expiryMonthField.setTextColor(Color.RED);
				expiryYearField.setTextColor(Color.RED);
			}
		}
	};

	private TextWatcher cardWatcher = new TextWatcher() {
		// Detected type of the current number; it starts as YetUnknown.
		public CardType cardType = CardType.YetUnknown;
		// Leading digits last used for detection, so detection reruns only when they change.
		public String lastDigits;
		private HashSet<CardType> cardTypes = new HashSet<CardType>() {
			{
				add(CardType.Visa);
				add(CardType.Maestro);
				add(CardType.MasterCard);
				add(CardType.AmericanExpress);
				add(CardType.DinersClub);
				add(CardType.Discover);
				add(CardType.UnionPay);
				add(CardType.JCB);
			}
		};
		// Formatted length after the previous pass; a longer new text means typing, otherwise
		// deleting.
		public int previousLength = 0;
		public boolean deleting = false;
		// steps over a gap position while typing, stays in place while deleting
		int adjustCursor(int cursor, boolean deleting, CardType cardType) {
			if (cardType.cursorGapPositions().contains(cursor)) {
				if (deleting)
					return cursor;
				else
					cursor++;
			}
			return cursor;
		}

		String formatDigits(String digits, CardType cardType) {
			// format digits for display with the spaces the card type defines
		    String formatted = "";
		    int index = 1;
		    // run through input string and add a space after each position listed by the card type
		    for (char n : digits.toCharArray()) {
		    	formatted += n;
		    	// Positions count digits from 1. If a type listed 4 and 8, 12345678 would become
		    	// "1234 5678 ", with a space after each listed digit, including the last.
		    	if (cardType.spaceAfterPositions().contains(index)) {
		    		formatted += " ";
		    	}
		    	index++;
		    }
		    return formatted;
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			cardNumberField.setTextColor(Color.WHITE);
			// Spaces are stripped and the digits are reformatted with the type detected so far, so
			// old spacing never piles up.
			String digits = cardNumberField.getText().toString().replaceAll("\\s",  "");
			String number = formatDigits(digits, cardType);
			if (previousLength < number.length())
				deleting = false;
			else
				deleting = true;

			// Detection looks at up to seven characters of the formatted text, with spaces
			// removed.
			String first7 = number.substring(0, Math.min(7, number.length())).replaceAll("\\s", "");
			if (lastDigits == null || !lastDigits.equals(first7)) {
				// the leading digits changed, so the type of the card may have changed
				lastDigits = first7;
				cardType = CardNumber.CardType.detect(lastDigits, cardTypes);
				int maxLength = cardType.baseLength() + cardType.extraLength();
				// The field's length filter follows the new type's base plus extra length.
				cardNumberField.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(maxLength) });
				
			}
			CardValidator.isCardTypeKnown(activity, cardNumberField, cardType);
			
			// trim to the maximum length of the card type
			int maxLength = cardType.baseLength() + cardType.extraLength();
			if (number.length() > maxLength) {
				number = number.substring(0, maxLength);
			}
            // The watcher is detached around setText, which would otherwise call afterTextChanged
            // again and recurse.
            cardNumberField.removeTextChangedListener(this);
            // The cursor is read before setText replaces the text, then moved past gaps and
            // clamped to the new length.
            int selectionPosition = cardNumberField.getSelectionStart();
            int adjustedPosition = adjustCursor(selectionPosition, deleting, cardType);
			cardNumberField.setText(number);
            cardNumberField.setSelection(adjustedPosition >= number.length() ? number.length() : adjustedPosition);
            cardNumberField.addTextChangedListener(this);
			
			// A number at full length for a known type is validated, and if it passes, focus jumps
			// to the expiry month.
			if (cardType != CardType.Invalid && number.length() == cardType.baseLength() + cardType.extraLength()) {
				if (CardValidator.isValidCardNumber(activity, cardNumberField, cardType, cardTypes))
					expiryMonthField.requestFocus();
			}
			previousLength = number.length();
			// The CVC length follows the card type, and an existing CVC is rechecked because a
			// type change may make it invalid.
			if (cardType != CardType.Invalid) {
				InputFilter[] filter = new InputFilter[]{new InputFilter.LengthFilter(cardType.cvvLength())};
				cvcField.setFilters(filter);
				if (cvcField.length() > 0)
					CardValidator.isCvvValid(activity, cvcField, cardType);
			}
		}
	};

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup groundView = (ViewGroup) inflater.inflate(R.layout.fragment_menu_offers_payment, container, false);
		activity = (MenuActivity) getActivity();
		rootView = groundView;
		loadingView = (LoadingView) groundView.findViewById(R.id.offers_loading);
		
		Bundle args = getArguments();
		if (args != null) {
			accountHolderField = (EditText) rootView.findViewById(R.id.payment_accountHolder);
			cardNumberField = (EditText) rootView.findViewById(R.id.payment_cardNo);
			expiryField = (TextView) rootView.findViewById(R.id.payment_expiry);
			expirySeparatorField = (TextView) rootView.findViewById(R.id.payment_expirySep);
			expiryMonthField = (EditText) rootView.findViewById(R.id.payment_expiryMonth);
			expiryYearField = (EditText) rootView.findViewById(R.id.payment_expiryYear);
			cvcField = (EditText) rootView.findViewById(R.id.payment_cvc);
			
			expiryMonthField.setOnFocusChangeListener(focusListener);
			expiryYearField.setOnFocusChangeListener(focusListener);

			// Each uid is matched against ServerSync's extra offers, and the first match wins.
			// Here every matched offer counts toward the total, whatever its validity, and a
			// repeated uid counts twice.
			String offerUids = args.getString("uids", "");
			if (offerUids != null) {
				offers = new ArrayList<Offer>();
		        LinearLayout offersHolder = (LinearLayout) groundView.findViewById(R.id.offers_holder);
		        totalCents = 0;
		        for (String uid : offerUids.split(",")) {
		        	for (Offer offer : ServerSync.getInstance().extraOffers) {
		        		if (offer.uid.compareTo(uid) == 0) {
		        			offers.add(offer);
		    		        totalCents += offer.price;
		        			break;
		        		}
		        	}
		        }
		
		        TextView totals = (TextView) rootView.findViewById(R.id.payment_totals);
		        // Cents are divided by 100 and shown with two decimals, e.g. 2499 gives 24.99 with
		        // the locale's separator.
		        totals.setText(String.format(Locale.getDefault(), "\u20ac %.02f", ((float) totalCents / 100)));
		
		        groundView.findViewById(R.id.payment_submit).setOnClickListener(this);
			}
			else
				groundView = null;
		}
		else
			groundView = null;
		
		return groundView;
	}
	@Override
    public void onDestroy() {
    	super.onDestroy();
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	// The fields are null when onCreateView found no arguments, so the watchers are only
    	// touched when the form exists.
    	if (cardNumberField != null) {
			cardNumberField.removeTextChangedListener(cardWatcher);
			expiryMonthField.removeTextChangedListener(expiryWatcher);
			expiryYearField.removeTextChangedListener(expiryWatcher);
    	}
    }

    @Override
    public void onResume() {
    	super.onResume();
    	if (cardNumberField != null) {
			cardNumberField.addTextChangedListener(cardWatcher);
			expiryMonthField.addTextChangedListener(expiryWatcher);
			expiryYearField.addTextChangedListener(expiryWatcher);
    	}
    }

	@Override
	public void onClick(View v) {
		// Submitting only shows a dialog with the fill-form message; no field is read here.
		new AlertDialog.Builder(activity)
        .setTitle(R.string.app_name)
        .setMessage(R.string.payment_fillForm)
        .setPositiveButton(R.string.label_ok, null)
        .show();
	}
}
