/*
 * Supplies list rows for a list of strings, inflating the given layout and labelling each row's
 * PopupList text with a unit suffix chosen by the type passed in. Rows are recycled through a
 * holder stored as the view's tag.
 */
package com.dranoro.fakecall;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class ListAdapter extends BaseAdapter {

        List<String> interval;
        Context context;
        DBHelper db;
        /**
         * Picks the suffix: 0 minutes, 1 seconds, 2 times, any other value none.
         */
        int status;
        int resource;


        public ListAdapter(Context context, int res, List<String> interval, int type){
            this.interval = interval;
            this.context = context;
            this.status = type;
            this.resource = res;

            db = new DBHelper(context);
        }
        @Override
        public int getCount() {
            return interval.size();
        }

        @Override
        public Object getItem(int i) {
            return interval.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            View row = view;
            ListHolder holder = null;

            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // A new row is inflated only when none is recycled; otherwise its holder is taken from
            // the tag.
            if (row == null) {
                row = inflater.inflate(resource, null);

                holder = new ListHolder();

                holder.Name = (TextView) row.findViewById(R.id.PopupList);



                row.setTag(holder);
            } else {
                holder = (ListHolder) row.getTag();
            }

           // With type 0 the first item is shown bare and later ones get " minute", e.g. "5"
           // becomes "5 minute".
           if (status == 0) {
               if (i > 0)
                holder.Name.setText(interval.get(i) + " minute");
            else
                holder.Name.setText(interval.get(i));
           }
            else if (status == 1)
               holder.Name.setText(interval.get(i)+"s");

            else if (status == 2)
               holder.Name.setText(interval.get(i)+" times");

            else
               holder.Name.setText(interval.get(i));


            return row;
        }



    static class ListHolder {
        TextView Name;



    }



}
