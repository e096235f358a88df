/*
 * Reads a ticket count and an object of limit dates from JSON, turning each date key and its
 * integer value into a small string map added to a list.
 */
package com.solnovik.toreba.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import com.solnovik.toreba.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class TBTicketData implements Serializable
{
	public int value;
	public final List<HashMap<String, String>> limitDateList;

	public TBTicketData(JSONObject json) {
		limitDateList = new ArrayList<HashMap<String, String>>();

		try {
			Logger.logDebug( "ticket data : " + json.toString(4) );
		}
		catch (JSONException e) {
			Logger.logDebug("ticket data : " + json);
		}

		try {
			this.value = json.getInt("value");

			JSONObject dateObj = json.getJSONObject("limit_date_list");
			Iterator<String> iter = dateObj.keys();

			// Runs once per key, taking the next key on each pass; {"d1": 5} gives one entry with
			// date "d1" and value "5", and a value getInt can't read stops parsing but keeps the
			// entries already added.
			for( int i = 0; i <  dateObj.length(); i++ ){
				String date = iter.next();
				int time = dateObj.getInt(date);

				HashMap<String, String> param = new HashMap<String, String>();
				param.put("date", date);
				param.put("value", String.valueOf(time));

				this.limitDateList.add(i, param);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Logger.logError(e.toString());
		}
	}
}
