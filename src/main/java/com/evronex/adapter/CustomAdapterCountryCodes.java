package com.evronex.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evronex.icrypt.R;
import com.evronex.models.CountryCodeModel;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Country picker rows. filter() narrows the caller's own list in place (a full copy is kept here),
 * so a visible position also indexes the caller's list.
 */
public class CustomAdapterCountryCodes extends BaseAdapter {
    private final Context context;
    private final ArrayList<CountryCodeModel> data;
    private final ArrayList<CountryCodeModel> allData;
    private CountryCodeModel selected;

    public CustomAdapterCountryCodes(Context context, ArrayList<CountryCodeModel> data) {
        this.context = context;
        this.data = data;
        // filter() rebuilds from this copy taken at construction, so items added to the caller's
        // list afterwards drop out on the next filter.
        this.allData = new ArrayList<CountryCodeModel>(data);
    }

    /** Highlights the row at this position (the region chosen before). */
    public void setSelectedPositions(int position) {
        // The country object is kept, not the position, so the highlight stays on it when
        // filtering shifts positions.
        selected = data.get(position);
        notifyDataSetChanged();
    }

    /** Keeps the countries whose name contains the text, ignoring case; empty text shows all. */
    public void filter(String text) {
        // Lowercasing with Locale.US gives the same matches whatever the device's language. An
        // empty query matches every name.
        String query = text.toLowerCase(Locale.US);
        data.clear();
        for (CountryCodeModel m : allData) {
            if (m.getCountryName().toLowerCase(Locale.US).contains(query)) {
                data.add(m);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.country_list_view, parent, false);
        }
        CountryCodeModel m = data.get(position);
        ((TextView) view.findViewById(R.id.country_code)).setText("+" + m.getCountryCode());
        ((TextView) view.findViewById(R.id.country_name)).setText(m.getCountryName());
        // Compared by reference, so only the same object taken in setSelectedPositions is
        // highlighted.
        view.findViewById(R.id.country_selection).setBackgroundColor(m == selected ? Color.LTGRAY : Color.TRANSPARENT);
        return view;
    }
}
