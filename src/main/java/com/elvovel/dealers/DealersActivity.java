/*
 * Shows a paged list of dealers that match a SearchFilter. The filter comes from the intent with
 * its limit forced to pageSize. loadDealers fetches the next page using the adapter's row count as
 * offset, or a fresh first page when adapter is null, so the search and sort actions null the
 * adapter before reloading. A "show more" footer calls loadDealers again; each reply appends rows
 * and updates totalCount, the footer label and the paginator. Tapping a row opens targetClass with
 * the whole dealer when the intent named one, otherwise DealerDetailsActivity with the dealer id.
 */
package com.elvovel.dealers;

import bolts.Continuation;
import bolts.Task;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elvovel.activity.App;
import com.elvovel.activity.BaseActivity;
import com.elvovel.model.Dealer;
import com.elvovel.roaddealer.R;
import com.elvovel.util.AppUtils;
import com.google.android.gms.analytics.HitBuilders;

import java.util.List;
import java.util.Map;

public class DealersActivity extends BaseActivity {

    /**
     * This sets the page size for every normal request, the "show more" step and the footer's
     * count.
     */
    private final int pageSize = 10;

    /**
     * An optional screen to open with the tapped dealer; it is null when the intent has no "class"
     * extra.
     */
    private Class targetClass;
    private ListView resultsList;
    private LinearLayout showMoreLayout;
    private TextView paginator;
    private Button showMoreButton;
    private ImageButton searchButton;
    private EditText searchField;
    
    private SearchFilter filter;
    /**
     * This is the last total the server reported other than -1. It is kept across pages and drives
     * the footer and paginator.
     */
    private Integer totalCount;
    /**
     * A null adapter means the next load starts a new search from offset 0; non-null means append
     * a page.
     */
    private DealerAdapter adapter;
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dealers);

        this.targetClass = AppUtils.getIntentExtra(getIntent(), "class", null);

        resultsList = (ListView)findViewById(R.id.listView);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The footer is inflated once and then added or removed from the list as paging requires.
        showMoreLayout = (LinearLayout)inflater.inflate(R.layout.button_show_more, null);
        showMoreButton = (Button)showMoreLayout.findViewById(R.id.button_show_more);
        showMoreButton.setOnClickListener(new View.OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
                // Each tap fetches the page after the rows already shown.
                loadDealers();	
            }
        });
        
        searchButton = (ImageButton)findViewById(R.id.searchButton);
        searchField = (EditText)findViewById(R.id.searchField);

        searchField.setOnKeyListener(new EditText.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                // Run the search when the "enter" key is released
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() != KeyEvent.ACTION_DOWN)
                {
                    // Releasing Enter does whatever tapping the search button does, and returning
                    // true consumes the key event.
                    searchButton.performClick();
                    return true;
                }

                return false;
            }
        });

        paginator = (TextView)findViewById(R.id.paginator);
        
        this.filter = AppUtils.getIntentExtra(getIntent(), "filter", new SearchFilter());
        // The incoming limit is overridden so every request asks for pageSize rows.
        this.filter.limit = pageSize;

        if ( ! TextUtils.isEmpty(this.filter.keyword))
        {
            // A keyword carried in from DealerSearchActivity is shown in the field.
            searchField.setText(this.filter.keyword);
        }

        loadDealers();
    }

    public void advancedSearchAction(View v)
    {
        launchActivity(DealerSearchActivity.class);
    }

    public void sortAction(View v)
    {
        final String[] sorts =  {"Name (A to Z)", "Name (Z to A)"};
        // The arrays are index-aligned: sorts[i] is the label shown for sortValues[i].
        final String[] sortValues =  {"asc", "desc"};

        // -1 leaves no item preselected when orderBy is unset or matches neither value.
        int value = -1;

        if (this.filter.orderBy != null)
        {
            for (int i = 0; i < sortValues.length; i++)
            {
                if (this.filter.orderBy.equals(sortValues[i])) {
                    value = i;
                }
            }
        }

        AlertDialog sortDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.sort_options)
                .setSingleChoiceItems(sorts, value, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Do nothing on single click
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The choice is read only on OK, because single clicks do nothing.
                        int position = ((AlertDialog)dialog).getListView().getCheckedItemPosition();

                        // With fewer than two rows there is nothing to reorder, so nothing is
                        // reloaded.
                        if (position != -1 && adapter != null && adapter.getCount() > 1)
                        {
                            filter.orderBy = sortValues[position];
                            // The enlarged limit serves this reload only; its reply sets it back
                            // to pageSize.
                            filter.limit = adapter.getCount();
                            // Example: with 30 rows shown, one request with offset 0 and limit 30
                            // returns the same 30 rows re-sorted.
                            filter.offset = 0;

                            // Dropping the adapter makes loadDealers rebuild the list instead of
                            // appending to it.
                            adapter = null;

                            loadDealers();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();

        sortDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {

            }
        });

        sortDialog.show();
    }

    public void searchAction(View v)
    {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard before the new results load.
        imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);

        adapter = null;

        // An empty field gives an empty string, not null, so toJson still takes its keyword
        // branch.
        filter.keyword = searchField.getText().toString();

        loadDealers();
    }

    private void loadDealers()
    {
        // Tracking happens only for fresh searches, not for "show more" pages.
        if (adapter == null)
        {
            App.getServices().getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("Dealer")
                .setAction("Search")
                .setLabel(filter.toRequestJson().toString())
                .build());
        }

        // Example: with 20 rows shown and a limit of 10, the request asks for the next 10 rows
        // starting at offset 20.
        filter.offset = adapter != null ? adapter.getCount() : 0;
        // DealerSearchActivity may leave sortBy set. Clearing it makes toJson send the [offset,
        // limit] pair and keep the make criteria.
        filter.sortBy = null;

        showLoadingProgress();

        App.getServices()
            .getApiClient()
            .getDealers(this, filter)
            .continueWith(new Continuation<Map<String, Object>, Object>()
            {
                @Override
                public Object then(Task<Map<String, Object>> result)
                {
                    // The limit is restored before either outcome, so an enlarged limit from a
                    // sort reload never carries over to "show more".
                    filter.limit = pageSize;
                    if (result.isFaulted())
                    {
                        showError(result.getError());
                    }
                    else
                    {
                        Map<String, Object> model = result.getResult();

                        // The reply map holds the page under "dealers" and the total under
                        // "count".
                        List<Dealer> dealers = (List)model.get("dealers");
                        Integer count = (Integer)model.get("count");

                        // A count of -1 leaves the previous total in place.
                        if (count != -1)
                        {
                            totalCount = count;
                        }

                        if (adapter == null)
                        {
                            adapter = new DealerAdapter(DealersActivity.this, R.layout.dealer_listing_item, dealers);

                            // The footer appears only when the total exceeds one page, and the
                            // footer-count check keeps it from being added twice.
                            if (totalCount > 0 && totalCount > pageSize && resultsList.getFooterViewsCount() == 0)
                            {
                                resultsList.addFooterView(showMoreLayout);
                            }

                            resultsList.setAdapter(adapter);
                        }
                        else
                        {
                            for (Dealer dealer : dealers)
                            {
                                // Each new page is added through the adapter, so the list it
                                // shares with DealerAdapter grows as well.
                                adapter.add(dealer);
                            }
                        }

                        adapter.notifyDataSetChanged();

                        // Once every dealer is loaded, the footer is removed.
                        if (adapter.getCount() == totalCount)
                        {
                            if (resultsList.getFooterViewsCount() == 1)
                            {
                                resultsList.removeFooterView(showMoreLayout);
                            }
                        }
                        else
                        {
                            // Example: with a total of 23 and 20 rows shown, min(10, 3) puts 3
                            // into the show_x_more text.
                            int newDealerCount = Math.min(pageSize, totalCount - adapter.getCount());
                            String title = String.format(getString(R.string.show_x_more), newDealerCount);

                            showMoreButton.setText(title);
                        }

                        // The paginator gets the rows shown and the total, for example 20 and 23,
                        // formatted through results_1_x.
                        String msg = String.format(getString(R.string.results_1_x), adapter.getCount(), totalCount);

                        paginator.setText(msg);

                        hideProgress();
                    }

                    return null;
                }
            });
    }
    
    /**
     * ArrayAdapter keeps the list it is given as its backing store, so rows added by add() are the
     * ones getView reads from dealers.
     */
    private class DealerAdapter extends ArrayAdapter<Dealer>
    {
        private List<Dealer> dealers;
        
        public DealerAdapter(Context context, int textViewResourceId, List<Dealer> dealers)
        {
            super(context, textViewResourceId, dealers);
            
            this.dealers = dealers;
        }
    
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder = null;
            
            // New row views get a ViewHolder stored as their tag, and recycled views reuse it
            // instead of calling findViewById again.
            if (convertView == null)
            {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.dealer_listing_item, null);
                
                holder = new ViewHolder();
                holder.nameText = (TextView)convertView.findViewById(R.id.name);
                holder.addressText = (TextView)convertView.findViewById(R.id.address);
                
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder)convertView.getTag();
            }
            
            final Dealer dealer = dealers.get(position);
            
            // The listener is set on every bind, so a recycled row opens the dealer it now shows,
            // not the one it first showed.
            convertView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // A caller that supplied targetClass gets the whole Dealer under "dealer";
                    // otherwise the details screen gets only the id under "dealerID".
                    if (targetClass != null)
                    {
                        Intent intent = new Intent();
                        intent.putExtra("dealer", dealer);
                        launchActivity(targetClass, intent);
                    }
                    else
                    {
                        Intent intent = new Intent();
                        intent.putExtra("dealerID", dealer.getDealerId());
                        launchActivity(DealerDetailsActivity.class, intent);
                    }
                }
            });

            holder.nameText.setText(dealer.getName());
            holder.addressText.setText(dealer.getAddress());
            
            return convertView;
        }
        
        protected class ViewHolder {
            protected TextView nameText;
            protected TextView addressText;
        }
    }
}
