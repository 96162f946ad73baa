/*
 * Lists the current user's page events and opens the editor either for an existing event or for a
 * free event slot. onCreateView splits the event slots of the user's EVENT extras into two groups.
 * Filled events are sorted and listed, while empty slots are counted by expiry date, with the
 * first slot found for each date remembered. The list shows a fixed new-event row at position 0
 * followed by the filled events, and a click on either kind passes an extra index and an event
 * index to CreatePageEventFragment. Rows size their images from global layout callbacks, which are
 * kept so onDestroyView can remove them.
 */
package net.melronex.youdive.ui.menu;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import net.melronex.appcore.ui.view.LoadingImageView;
import net.melronex.youdive.R;
import net.melronex.youdive.model.ServerSync;
import net.melronex.youdive.model2.EventRecord;
import net.melronex.youdive.model2.PurchasedItem;
import net.melronex.youdive.model2.UserProfile;
import net.melronex.youdive.ui.activity.MenuActivity;

public class PageEventsFragment extends Fragment implements ListView.OnItemClickListener
{
  private MenuActivity activity;
  private UserProfile project;
  /**
   * Number of empty event slots for each expiry date. It is a TreeMap, so dates come out in
   * ascending order both in the new-event text and in the expiry dialog.
   */
  public TreeMap<Date,Integer> newExpiryCounts;
  /**
   * For each expiry date, this map and the next one hold the first empty slot found: its index in
   * the owning extra's events list and its index in project.extras.
   */
  private HashMap<Date,Integer> eventIndexByExpiry;
  private HashMap<Date,Integer> extraIndexByExpiry;
  private ArrayList<EventRecord> events;
  /**
   * Sentinel for the list's first row. It is matched by identity, and its own fields are never
   * displayed.
   */
  private final EventRecord newEvent = new EventRecord();
  private EventAdapter adapter;
  private ListView eventsList;
  /**
   * Every layout listener added by the adapter, kept so each one can be removed when the view is
   * destroyed.
   */
  private ArrayList<ViewTreeObserver.OnGlobalLayoutListener> layoutListeners = new ArrayList<>();

  @Override
  public void onDestroyView()
  {
    // The rows' listeners sit on the window's observer, which outlives this view.
    for (ViewTreeObserver.OnGlobalLayoutListener listener : layoutListeners)
      getView().getViewTreeObserver().removeOnGlobalLayoutListener(listener);
    // Clearing drops the references to the old rows' listeners, which capture the old image views
    // and layout params.
    layoutListeners.clear();
    super.onDestroyView();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View view= inflater.inflate(R.layout.fragment_menu_create_page_events, container, false);

    this.activity= (MenuActivity) getActivity();
    // project is read once per view creation, so the slot indices below describe its extras as
    // they were at that moment.
    this.project= ServerSync.getInstance().currentUser;
    this.newExpiryCounts = new TreeMap<>();
    this.eventIndexByExpiry= new HashMap<>();
    this.extraIndexByExpiry= new HashMap<>();
    this.events= new ArrayList<>();
    for (int extraIndex= 0; extraIndex < project.extras.size(); extraIndex++)
    {
      PurchasedItem item= project.extras.get(extraIndex);
      if (item.type == PurchasedItem.ContentType.EVENT)
      {
        for (int eventIndex = 0; eventIndex < item.events.size(); eventIndex++)
        {
          EventRecord event= item.events.get(eventIndex);
          // A slot counts as used when it is published or has any of these fields set. Only a slot
          // with every one of them null is treated as free.
          if (event.published || event.title != null || event.text != null || event.imageUrl != null || event.startDate != null || event.endDate != null || event.publishDate != null)
          {
            events.add(event);
          }
          else
          {
            // For example, two EVENT extras valid through D1 with 2 and 1 free slots, plus one
            // valid through D2 with 1, give {D1:3, D2:1}. D1 then points at the first free slot of
            // the first of those extras.
            if (newExpiryCounts.containsKey(item.validThrough))
            {
              newExpiryCounts.put(item.validThrough, newExpiryCounts.get(item.validThrough) + 1);
            }
            else
            {
              // Indices are recorded only for the first free slot of each date. Later free slots
              // with the same date are counted but never chosen.
              newExpiryCounts.put(item.validThrough, 1);
              extraIndexByExpiry.put(item.validThrough, extraIndex);
              eventIndexByExpiry.put(item.validThrough, eventIndex);
            }
          }
        }
      }
    }
    // Uses EventRecord's own ordering. The adapter maps position p to events[p-1], so this order
    // is the on-screen order.
    Collections.sort(events);

    adapter= new EventAdapter();
    eventsList = (ListView) view.findViewById(R.id.events_list);
    eventsList.setAdapter(adapter);
    eventsList.setOnItemClickListener(this);

    return view;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id)
  {
    Bundle args= null;
    // Position 0 is the new-event row. With one expiry date the editor opens straight on that
    // date's first free slot; with several, the user picks a date first; with none, nothing opens
    // because args stays null.
    if (position == 0)
    {
      final Iterator<Map.Entry<Date, Integer>> iter= newExpiryCounts.entrySet().iterator();
      if (newExpiryCounts.size() == 1)
      {
        // create a new page event
        args= new Bundle();
        Map.Entry<Date, Integer> entry = iter.next();
        args.putInt("event_index", eventIndexByExpiry.get(entry.getKey()));
        args.putInt("extra_index", extraIndexByExpiry.get(entry.getKey()));
      }
      else if (newExpiryCounts.size() > 1)
      {
        // dates and options are filled in the same TreeMap order, so the dialog's which index
        // picks the matching date.
        final Date[] dates= new Date[newExpiryCounts.size()];
        final String[] options= new String[newExpiryCounts.size()];
        int idx= 0;
        for (Map.Entry<Date, Integer> entry : newExpiryCounts.entrySet())
        {
          dates[idx] = entry.getKey();
          options[idx] = adapter.dateFormat.format(entry.getKey());
          idx++;
        }

        new AlertDialog.Builder(activity)
          .setTitle(R.string.menu_event_new_chooseExpiry)
          .setItems(options, new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              // The dialog path opens the editor itself, because by the time the user picks a date
              // the outer method has already finished with args still null.
              Bundle args= new Bundle();
              args.putInt("event_index", eventIndexByExpiry.get(dates[which]));
              args.putInt("extra_index", extraIndexByExpiry.get(dates[which]));
              Fragment fragment= new CreatePageEventFragment();
              fragment.setArguments(args);
              activity.showFragment(fragment);
            }
          })
          .show();
      }
    }
    else
    {
      args= new Bundle();
      EventRecord event = adapter.eventAt(position);
      // An existing row is traced back to its slot by reference equality against every event in
      // project.extras.
      for (int extraIndex = 0; extraIndex < project.extras.size(); extraIndex++)
      {
        PurchasedItem item = project.extras.get(extraIndex);
        if (item != null && item.type == PurchasedItem.ContentType.EVENT)
        {
          for (int eventIndex = 0; eventIndex < item.events.size(); eventIndex++)
          {
            if (item.events.get(eventIndex) == event)
            {
              args.putInt("event_index", eventIndex);
              args.putInt("extra_index", extraIndex);
            }
          }
        }
      }
    }
    if (args != null)
    {
      Fragment fragment= new CreatePageEventFragment();
      fragment.setArguments(args);
      activity.showFragment(fragment);
    }
  }

  /**
   * Holds no items of its own: getCount and getItem are overridden to read from events with the
   * new-event row in front. ArrayAdapter only supplies the view_event rows.
   */
  public class EventAdapter extends ArrayAdapter
  {
    private DateFormat dateFormat = DateFormat.getDateInstance();

    public EventAdapter()
    {
      super(activity, R.layout.view_event, R.id.event_title);
    }

    public EventRecord eventAt(int position)
    {
      // Position 0 maps to newEvent and position p to events[p-1]; for example, position 3 shows
      // the third sorted event.
      return position == 0 ? newEvent : events.get(position-1);
    }

    @Override
    public int getCount()
    {
      // One more than the number of events, for the new-event row, so the list has a row even when
      // there are no events.
      return events.size()+1;
    }

    @Override
    public Object getItem(int position)
    {
      return eventAt(position);
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent)
    {
      boolean isInitialLayout= convertView == null;
      // super.getView inflates or reuses the row and writes getItem's text into event_title, which
      // the code below then replaces.
      View view= super.getView(position, convertView, parent);
      TextView title= (TextView) view.findViewById(R.id.event_title);
      TextView text= (TextView) view.findViewById(R.id.event_text);
      TextView date= (TextView) view.findViewById(R.id.event_date);
      final LoadingImageView image= (LoadingImageView) view.findViewById(R.id.event_image);

      final EventRecord event= eventAt(position);
      if (event != newEvent)
      {
        title.setText(event.title);
        text.setText(event.text);
        date.setVisibility(View.VISIBLE);
        // One date is shown when both dates are missing or equal, so both null gives the new-date
        // label alone. A start of 1 March with an end of 5 March gives "start - end", and a start
        // with no end gives the start, " - " and the label.
        boolean oneDateShown = event.startDate == null && event.endDate == null
          || event.startDate != null && event.endDate != null && event.startDate.compareTo(event.endDate) == 0;
        date.setText(String.format("%s%s%s",
          event.startDate == null ? getString(R.string.menu_event_new_date) : dateFormat.format(event.startDate),
          oneDateShown ? "" : " - ",
          oneDateShown ? "" : event.endDate == null ? getString(R.string.menu_event_new_date) : dateFormat.format(event.endDate)
        ));
        if (event.imageUrl != null && event.imageUrl.length() > 0)
        {
          // Values starting with "http" are loaded remotely along with lastModified. Any other
          // value is parsed as a Uri and decoded at once through ServerSync, which is passed the
          // list's measured width.
          if (event.imageUrl.startsWith("http"))
          {
            image.loadImage(event.imageUrl, event.lastModified);
          }
          else
          {
            Bitmap bitmap = ServerSync.getInstance().loadBitmap(activity, Uri.parse(event.imageUrl), parent.getMeasuredWidth());
            image.setImageDrawable(new BitmapDrawable(getResources(), bitmap));
          }
        }
        else
        {
          image.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.no_image));
        }
      }
      else
      {
        title.setText(R.string.menu_event_new_title);
        StringBuilder newText= new StringBuilder();
        if (newExpiryCounts.size() == 0)
        {
          newText.append(getString(R.string.menu_event_noNew_text));
        }
        else
        {
          newText.append(getString(R.string.menu_event_new_text));
          for (Map.Entry<Date, Integer> entry : newExpiryCounts.entrySet())
          {
            newText.append(String.format(Locale.getDefault(), "\n%s %s - %s: %d",
              getString(R.string.menu_event_new_expiryDate),
              dateFormat.format(entry.getKey()),
              getString(R.string.menu_event_new_events),
              entry.getValue()));
          }
        }
        text.setText(newText);
        date.setVisibility(View.GONE);

        image.clear();
        image.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.no_image));
      }

      ImageView icon= (ImageView) view.findViewById(R.id.event_icon);
      // The new-event row has no status icon; every other row gets one from its published state.
      if (position == 0)
      {
        icon.setVisibility(View.GONE);
      }
      else
      {
        icon.setVisibility(View.VISIBLE);
        if (event.published)
        {
          // A published event whose endDate is earlier than the current moment gets the expired
          // icon.
          if (event.endDate.compareTo(new Date()) < 0)
          {
            icon.setImageResource(R.drawable.icon_event_expired);
          }
          else
          {
            icon.setImageResource(R.drawable.icon_event_published);
          }
        }
        else
        {
          // an unpublished event can be uploaded once title, text and both dates are set
          if (event.title == null || event.title.length() == 0 || event.text == null || event.text.length() == 0 ||
            event.startDate == null || event.endDate == null)
          {
            icon.setImageResource(R.drawable.icon_event_error);
          }
          else
          {
            icon.setImageResource(R.drawable.icon_event_upload);
          }
        }
      }

      // A listener is added only when a row is first inflated. A recycled row keeps the one it
      // already has, bound to its own image and params.
      if (isInitialLayout)
      {
        final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) image.getLayoutParams();
        ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener()
        {
          @Override
          public void onGlobalLayout()
          {
            // The height is two fifths of the image width, capped at 30% of the list's height.
            // With integer division, a width of 503 gives 503/5*2 = 200; a list 800 high caps it
            // at 240, so 200 is used.
            final int imageHeight= (int) Math.min(image.getMeasuredWidth()/5*2, eventsList.getMeasuredHeight() * 0.3);
            // Layout is requested only when the height differs, so once the height has settled the
            // callback stops triggering further layout passes.
            if (image.getMeasuredHeight() != imageHeight)
            {
              params.height = imageHeight;
              image.requestLayout();
            }
          }
        };
        layoutListeners.add(layoutListener);
        image.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
      }

      return view;
    }
  }
}
