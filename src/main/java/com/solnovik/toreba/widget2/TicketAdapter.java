/*
 * Adapter for a list of tickets whose rows cannot be selected. Each row shows either an expiry
 * date or an unlimited label, plus a quantity, taken from the list passed to setTickets. Rows
 * reuse their inflated views through a ViewHolder stored as the view's tag. A static helper parses
 * date-time strings into a Calendar.
 */
package com.solnovik.toreba.widget2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solnovik.toreba.R;
import com.solnovik.toreba.util.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * ティケット一覧の表示くらAdapter
 *
 */
public class TicketAdapter extends BaseAdapter {

    /**
     * Null until setTickets is called. getCount, getItem, getItemId and getView all read it, so
     * setTickets must run before the adapter is used.
     */
    private ArrayList<TicketInfo> tickets;
    private LayoutInflater inflater = null;

    /**
     * コンストラクタ
     *
     * @param context このクラスを格納するActivity
     */
    @SuppressWarnings({ "ConstantConditions", "deprecation" })
    public TicketAdapter(Context context) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * チケットリストを代入する
     *
     * @param dataSet チケットリスト
     */
    public void setTickets(ArrayList<TicketInfo> dataSet) {
        // Keeps a reference to the caller's list rather than a copy. This method does not call
        // notifyDataSetChanged.
        this.tickets = dataSet;
    }

    // 以下 override

    @Override
    public int getCount() {
        return tickets.size();
    }

    @Override
    public long getItemId(int position) {
        // The row id comes from the package-private id field, which TicketInfo has no setter for.
        return tickets.get(position).getId();
    }

    @Override
    public Object getItem(int position) {
        return tickets.get(position);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        ViewHolder holder;
        // A null view means no recycled row is available, so one is inflated and its two TextViews
        // are cached in the holder. A recycled view reuses the holder from its tag.
        if (view == null) {
            view = inflater.inflate(R.layout.ticket_detail, parent, false);
            holder = new ViewHolder();
            holder.limitDateText = (TextView) view.findViewById(R.id.ticket_limit_date);
            holder.quantityText = (TextView) view.findViewById(R.id.ticket_quantity);
            view.setTag(holder);

        } else {
            holder = (ViewHolder) view.getTag();
        }

        // Limited tickets pass year, month and day to the ticket_date format string in that order,
        // with the month as stored and no offset applied.
        if (tickets.get(position).hasLimit()) {
            holder.limitDateText.setText(view.getResources()
                    .getString(R.string.ticket_date,
                            tickets.get(position).getYear(),
                            tickets.get(position).getMonth(),
                            tickets.get(position).getDay()));
        } else {
            holder.limitDateText.setText(R.string.ticket_date_unlimited);
        }
        holder.quantityText.setText(view.getResources()
                .getString(R.string.ticket_num, tickets.get(position).getQuantity()));
        return view;
    }

    @Override
    public boolean isEnabled(int position) {
        // Every row is disabled, so none can be selected or clicked.
        return false;
    }

    /**
     * キャッシュ用View群
     */
    public class ViewHolder {
        public TextView limitDateText;
        public TextView quantityText;
    }

    /**
     * チケット情報のデータクラス
     */
    public static class TicketInfo {
        long id;
        int year;
        int month;
        int day;
        int quantity;
        boolean limited;

        public long getId() {
            return id;
        }

        public int getYear() {
            return year;
        }

        public int getMonth() {
            return month;
        }

        public int getDay() {
            return day;
        }

        public int getQuantity() {
            return quantity;
        }

        public boolean hasLimit() {
            return limited;
        }

        public void setYear(int year) {
            this.year = year;
        }

        public void setMonth(int month) {
            this.month = month;
        }

        public void setDay(int day) {
            this.day = day;
        }

        public void setQuantity(int quantity) {
            this.quantity = quantity;
        }

        public void setLimited(boolean limited) {
            this.limited = limited;
        }
    }

    /**
     * 文字列から日付の情報を抽出する
     *
     * @return 日付のCalendar
     */
    public static Calendar parseDateTime(String datetime) {
        Calendar calendar = null;
        // Expects a year-month-day date, a space and a 24-hour time, parsed with the default
        // locale and the default time zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        try {
            Date date = format.parse(datetime);
            calendar = Calendar.getInstance();
            calendar.setTime(date);
        } catch (ParseException e) {
            // On a ParseException, calendar is still null, so the method returns null and callers
            // must check for it.
            Logger.logDebug("Date Transfer error");
        }
        return calendar;
    }
}
