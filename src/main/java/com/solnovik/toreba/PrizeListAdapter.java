/*
 * Renders each prize row as a letter label and the prize name chosen by language, adding a
 * remaining-stock line when stock is low. Rows are recycled through a ViewHolder kept in the row
 * view's tag.
 */
package com.solnovik.toreba;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.solnovik.toreba.parcel.SItemData;

import java.util.List;

import ocg.database.data.ItemData;

public class PrizeListAdapter extends ArrayAdapter<SItemData>{
	private final List<SItemData> prizes;
	private final LayoutInflater inflater;
	/**
	 * Only the value "en" switches rows to English names; any other value, including null, keeps
	 * the default name.
	 */
	private String language = "ja";

	public PrizeListAdapter(Context context,int resource,List<SItemData> objects, String lang) {
		super(context,resource,objects);
		this.prizes = objects;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.language = lang;
	}

	static class ViewHolder{
		TextView numberText;
		TextView nameText;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;

		// A null convertView means there is no recycled row, so one is inflated and its views are
		// looked up once and cached in the tag. Otherwise the cached holder is reused, which keeps
		// findViewById out of scrolling.
		if(convertView == null){
			convertView = inflater.inflate(R.layout.prize_row, parent,false);
			viewHolder = new ViewHolder();
			viewHolder.numberText = (TextView)convertView.findViewById(R.id.numText);
			viewHolder.nameText = (TextView)convertView.findViewById(R.id.service_select_prize_row_name);
			viewHolder.nameText.setTypeface(Typeface.DEFAULT_BOLD);
            convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder)convertView.getTag();
		}
		// When getItemData() returns null, the row is returned without its texts being set.
		ItemData item = prizes.get(position).getItemData();
		if(item != null){
			// テキスト設定
			viewHolder.numberText.setText("" + ((char)(position + 'A')));
			viewHolder.numberText.setTypeface(Typeface.DEFAULT_BOLD);
			if( item.getRelational_prize_color() > 0 ){
				// OR-ing in 0xff000000 makes the color fully opaque, so 0x00ff00 becomes
				// 0xff00ff00.
				viewHolder.numberText.setTextColor( 0xff000000 | item.getRelational_prize_color());
			}

			String value = item.getName();
			// A name_en holding the literal string "null" counts as absent, so the default name is
			// kept.
			if ("en".equals(language) && !"null".equals(item.getName_en())) {
				value = item.getName_en();
			}
				// A stock of 5 or below, zero included, adds a second line. For example, stock 3
				// gives the name, a line break, then remaining_stock formatted with 3 inside
				// parentheses.
				if (item.getStockNum() <= 5 ){
				value += "\n(" + getContext().getString(R.string.remaining_stock, item.getStockNum()) + ")";
			}
			viewHolder.nameText.setText(value);
		}

		return convertView;
	}
}
