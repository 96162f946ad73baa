/*
 * Shows purchasable extra offers in four sections and lets the user pick some before moving on to
 * a summary screen. onCreateView shows a loading message and asks ServerSync for the offers. Back
 * on the UI thread, it either hands the list to showOffers or shows the error in a dialog.
 * showOffers adds a row for each offer whose validity code it knows, and each row's two buttons
 * carry tags derived from the offer's list index. Both click handlers use those tags to link a row
 * back to the stored offers list, and the submit handler passes the chosen offer uids on as a
 * comma-separated string.
 */
package net.melronex.youdive.ui.menu;

import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Locale;

import net.melronex.youdive.R;
import net.melronex.youdive.model.ServerSync;
import net.melronex.youdive.model2.Offer;
import net.melronex.youdive.ui.activity.MenuActivity;
import net.melronex.youdive.ui.view.LoadingView;

public class OffersFragment extends Fragment implements View.OnClickListener
{
  public MenuActivity activity;
  private LoadingView loadingView;
  private ViewGroup rootView;
  /**
   * Set by showOffers. The submit handler maps a button tag back into this list, so it must be the
   * same list the rows were built from.
   */
  private ArrayList<Offer> offers;

  /**
   * Needs rootView and activity from onCreateView; here it is called from the fetch callback on
   * the UI thread. Rows are appended with addView, so calling it again adds a second set of rows.
   */
  public void showOffers(ArrayList<Offer> offers)
  {
    this.offers= offers;

    LayoutInflater inflater = LayoutInflater.from(this.activity);

    LinearLayout photos= (LinearLayout) rootView.findViewById(R.id.offer_photos);
    LinearLayout videos= (LinearLayout) rootView.findViewById(R.id.offer_videos);
    LinearLayout events= (LinearLayout) rootView.findViewById(R.id.offer_events);
    LinearLayout addresses= (LinearLayout) rootView.findViewById(R.id.offer_addresses);

    LinearLayout parent= null;
    Button buttonLeft, buttonRight;
    // The tags come from the loop index i, not from a count of added rows. An offer skipped for an
    // unknown validity leaves a gap in the tags, but every tag still indexes straight into offers.
    for (int i=0; i<offers.size(); i++)
    {
      Offer offer= offers.get(i);
      switch (offer.type)
      {
        case PHOTO:
          parent= photos;
          break;
        case VIDEO:
          parent= videos;
          break;
        case EVENT:
          parent= events;
          break;
        case ADDRESS:
          parent= addresses;
          break;
      }
      final int validityResId;
      // Only the three known validity codes produce a row; any other code yields 0 and the offer
      // is left out of the list.
      switch (offer.validity)
      {
        case "1m": validityResId= R.string.menu_offer_validity_1m; break;
        case "3m": validityResId= R.string.menu_offer_validity_3m; break;
        case "1y": validityResId= R.string.menu_offer_validity_1y; break;
        default: validityResId= 0;
      }
      if (validityResId != 0)
      {
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.view_offer, parent, false);
        // tags: left button 2*i, right button 2*i+1, so both map to offer i
        buttonLeft= (Button) view.findViewById(R.id.offer_button_left);
        buttonLeft.setText(offer.title);
        buttonLeft.setTag(i*2);
        buttonLeft.setOnClickListener(optionClickListener);
        buttonRight= (Button) view.findViewById(R.id.offer_button_right);
        // The price is held in cents: a price of 1250 with validity "3m" becomes "€ 12.50/"
        // followed by the three-month label, using the default locale's decimal separator.
        buttonRight.setText(String.format(Locale.getDefault(),"\u20AC %.02f/%s", offer.price / 100.0f, getString(validityResId)));
        buttonRight.setTag(i*2+1);
        buttonRight.setOnClickListener(optionClickListener);
        parent.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      }
    }

    // A count of exactly 1 is read as "no offer row was added to this section", which shows the
    // empty-section view. The test assumes each section holds one child of its own before rows are
    // appended.
    rootView.findViewById(R.id.offer_no_photos).setVisibility(photos.getChildCount() == 1 ? View.VISIBLE : View.GONE);
    rootView.findViewById(R.id.offer_no_videos).setVisibility(videos.getChildCount() == 1 ? View.VISIBLE : View.GONE);
    rootView.findViewById(R.id.offer_no_events).setVisibility(events.getChildCount() == 1 ? View.VISIBLE : View.GONE);
    rootView.findViewById(R.id.offer_no_addresses).setVisibility(addresses.getChildCount() == 1 ? View.VISIBLE : View.GONE);
  }

  /**
   * Shared by both buttons of every row. The selected state lives only on the left button, which
   * is where the submit handler reads it.
   */
  private View.OnClickListener optionClickListener= new View.OnClickListener()
  {
    @Override
    public void onClick(View v)
    {
      // either button of a row toggles the selection on its left button
      int id= ((Integer) v.getTag())/2*2;
      // Dividing and then multiplying rounds the tag down to an even number: a tap on tag 7 gives
      // 6, the left button of offer 3. The int is boxed to an Integer, which findViewWithTag
      // matches by equals.
      Button left= (Button) rootView.findViewWithTag(id);
      left.setSelected(!left.isSelected());
      // The icon is chosen from the new state, so the checkbox drawable follows isSelected after
      // every tap.
      left.setCompoundDrawablesWithIntrinsicBounds(left.isSelected() ? R.drawable.icon_checkbox_checked : R.drawable.icon_checkbox, 0, 0, 0);
    }
  };

  /**
   * Handles the submit button registered in onCreateView. It walks the visible LinearLayout rows
   * of each section and treats each row's first child as its left button. The uids of selected
   * rows are collected in section order (photos, videos, events, addresses), then in row order
   * within each section.
   */
  @Override
  public void onClick(View v)
  {
    StringBuilder uids= new StringBuilder();
    LinearLayout[] parent= new LinearLayout[] {
      (LinearLayout) rootView.findViewById(R.id.offer_photos),
      (LinearLayout) rootView.findViewById(R.id.offer_videos),
      (LinearLayout) rootView.findViewById(R.id.offer_events),
      (LinearLayout) rootView.findViewById(R.id.offer_addresses)
    };
    Button left;
    for (LinearLayout section : parent)
    {
      for (int i = 0; i < section.getChildCount(); i++)
      {
        View view = section.getChildAt(i);
        if (view.getVisibility() == View.VISIBLE && view instanceof LinearLayout)
        {
          if (((LinearLayout) view).getChildCount() > 0)
          {
            left = (Button) ((LinearLayout) view).getChildAt(0);
            if (left.isSelected())
            {
              // The left tag is 2*i, so halving it gives back the offer's index. The size check
              // skips a tag that falls outside the current list.
              int index = (Integer) left.getTag() / 2;
              if (offers.size() > index)
              {
                Offer offer = offers.get(index);
                // A comma goes only between uids, so picking offers "a" and "b" gives "a,b".
                uids.append(uids.length() == 0 ? "" : ",").append(offer.uid);
              }
            }
          }
        }
      }
    }
    if (uids.length() == 0)
    {
      new AlertDialog.Builder(activity)
        .setTitle(R.string.app_name)
        .setMessage(R.string.menu_offer_selectOffer)
        .setNeutralButton(R.string.label_ok, null)
        .show();
    }
    else
    {
      // The summary screen receives the joined uids under the key "uids".
      Fragment fragment = new OffersSummaryFragment();
      Bundle args= new Bundle();
      args.putString("uids", uids.toString());
      fragment.setArguments(args);
      activity.showFragment(fragment);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View view= inflater.inflate(R.layout.fragment_menu_offers, container, false);

    // activity and rootView must be set before the fetch below, because its callback and
    // showOffers use both.
    activity= (MenuActivity) getActivity();
    this.rootView= (ViewGroup) view;
    this.loadingView= (LoadingView) view.findViewById(R.id.offers_loading);

    this.loadingView.showMessage(R.string.menu_offer_loading);

    view.findViewById(R.id.offer_events_preview).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        activity.showFragment(new CreatePageEventsExampleFragment());
      }
    });
    view.findViewById(R.id.offer_submit).setOnClickListener(this);

    // get actual offers
    ServerSync.getInstance().getExtraOffers(activity, new ServerSync.Callback<ArrayList<Offer>>()
    {
      @Override
      public void onResult(final String error, final ArrayList<Offer> offers)
      {
        // The view work is posted with runOnUiThread, so it runs on the UI thread whatever thread
        // calls onResult.
        activity.runOnUiThread(new Runnable()
        {
          @Override
          public void run()
          {
            loadingView.hide();
            // Offers are shown only when there is no error and a list came back; any other outcome
            // shows error as the dialog message.
            if (error == null && offers != null)
            {
              showOffers(offers);
            }
            else
            {
              new AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setMessage(error)
                .setNeutralButton(R.string.label_ok, null)
                .show();
            }
          }
        });
      }
    });

    return view;
  }
}
