/*
 * A spinner adapter over a list of strings. Both the closed view and the drop-down rows are
 * inflated fresh from spinner_custom_item on every call, and convertView is ignored. Their text is
 * colored white or black from the stored dark mode setting, which is checked again for each row.
 */
package pl.alnedex.mobile2.view;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.di.App;

public class SpinnerAdapter<T> extends BaseAdapter {

  Context context;
  ArrayList<String> items;
  LayoutInflater inflater;

  public SpinnerAdapter(Context applicationContext, ArrayList<String> data) {
    context = applicationContext;
    items = data;
    inflater = (LayoutInflater.from(applicationContext));
  }

  @Override
  public int getCount() {
    // The count follows the list, and items.get(position) below relies on position being inside
    // it.
    return items.size();
  }

  @Override
  public Object getItem(int i) {
    // Returns null for every position, so labels can only be read from the list given to the
    // constructor.
    return null;
  }

  @Override
  public long getItemId(int i) {
    // Every row reports id 0.
    return 0;
  }

  @Override
  public View getDropDownView(int position, View convertView, ViewGroup parent) {
    View item;
    item = inflater.inflate(R.layout.spinner_custom_item, null);
    TextView textview = item.findViewById(R.id.add_mail_type_label);
    textview.setText(items.get(position));

    // Text is white when the setting is "true", or when it is empty and the system is in dark
    // mode. Any other value, for example "false", gives black.
    String selectedStyle = App.component.clock().getDarkModeSetting();

    // jesli trzeba to na bialo
    if ((selectedStyle.equals("") && App.component.clock().isSystemDarkMode(context)) || selectedStyle.equals("true")) {
      // biel
      textview.setTextColor(Color.parseColor("#ffffff"));
    } else {
      // czern
      textview.setTextColor(Color.parseColor("#000000"));
    }

    return item;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View item;
    // Inflating with a null parent on each call means no view is reused, so every call costs a
    // full inflation.
    item = inflater.inflate(R.layout.spinner_custom_item, null);
    TextView textview = item.findViewById(R.id.add_mail_type_label);
    textview.setText(items.get(position));

    // Uses the same color rule as getDropDownView.
    String selectedStyle = App.component.clock().getDarkModeSetting();

    // jesli trzeba to na bialo
    if ((selectedStyle.equals("") && App.component.clock().isSystemDarkMode(context)) || selectedStyle.equals(("true"))) {
      // biel
      textview.setTextColor(Color.parseColor("#ffffff"));
    } else {
      // czern
      textview.setTextColor(Color.parseColor("#000000"));
    }

    return item;
  }
}
