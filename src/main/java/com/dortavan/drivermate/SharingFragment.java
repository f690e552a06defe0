/*
 * Keeps a list of phone or email entries in the database and lets the user add and delete them.
 * onCreateView loads the rows through DBHelper into sharingItems and hands that same list to
 * ShareListAdapter. Adding inserts a row, reloads every row and gives the fresh list to the
 * adapter; deleting removes the database row and the list entry at the pressed position. A long
 * press sets up a one-entry context menu whose item id 0 is handled in onContextItemSelected.
 */
package com.dortavan.drivermate;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dortavan.drivermate.base.BaseApplication;
import com.dortavan.drivermate.db.DBHelper;
import com.dortavan.drivermate.model.SharingItem;

import java.util.List;

/**
 * Sharing Fragment
 * Function:1.show sharing(phone or email) items;2.add or delete sharing item
 */
public class SharingFragment extends Fragment implements View.OnClickListener,AdapterView.OnItemLongClickListener{
    private static int counter = 0;
    private ListView listView;
    private String[] data = {};
    ShareListAdapter myAdapter;

    /**
     * Same list object the adapter holds after both load and add, so removing through the adapter
     * also shrinks this list and positions stay in step.
     */
    List<SharingItem> sharingItems;
    public SharingFragment() {
        // Required empty public constructor
    }


    /**
     * Override Function:onCreateView
     * Function: inflate layout and load sharing items
     * @param inflater
     * @param container
     * @param savedInstanceState
     * @return View
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View view = inflater.inflate(R.layout.fragment_sharing, container, false);
        listView = view.findViewById(R.id.listview);

        // A new DBHelper is created for each database action, here and in the handlers below.
        DBHelper dbHelper=new DBHelper(getContext());
        sharingItems =dbHelper.querySharingItems();

        myAdapter=new ShareListAdapter(getActivity(),sharingItems);

        view.findViewById(R.id.addbutton).setOnClickListener(this);
        listView.setAdapter(myAdapter);

        listView.setOnItemLongClickListener(this);
        return view;
    }

    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.addbutton:
                String promptStr = this.getResources().getString(R.string.inputphoneemailprompt);
                // Declared final so the positive-button handler can read what was typed.
                final EditText contentText = new EditText(getActivity());
                new AlertDialog.Builder(getActivity()).setTitle(promptStr)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setView(contentText)
                        .setPositiveButton(getResources().getString(R.string.okbutton), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Whatever was typed, empty text included, becomes a new
                                // SharingItem.
                                String text = contentText.getText().toString();
                                SharingItem st=new SharingItem();
                                st.setSharingContent(text);
                                DBHelper dbHelper=new DBHelper(getContext());
                                dbHelper.insertSharingItem(st);

                                // Rather than appending the item, the list is reloaded from the
                                // database so it shows rows as stored; the field and the adapter
                                // are then pointed at the same new list before the redraw.
                                sharingItems =dbHelper.querySharingItems();
                                myAdapter.setList(sharingItems);
                                myAdapter.notifyDataSetChanged();

                                dialog.dismiss();
                            }
                        }).setNegativeButton(getResources().getString(R.string.cancelbutton), null).show();
                break;
        }
    }

    public boolean onItemLongClick(AdapterView<?> parent, View view,
                                   final int position, long id) {
        // A long press installs the menu listener for the list, capturing this position so the
        // header shows the pressed entry's text.
        listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v,
                                            ContextMenu.ContextMenuInfo menuInfo) {
                menu.setHeaderTitle(sharingItems.get(position).getSharingContent());
                // Group 0, item id 0, order 0; item id 0 is the case matched in
                // onContextItemSelected.
                menu.add(0, 0, 0, "Delete");
            }
        });
        // Returning false leaves the long press unconsumed, so the ListView goes on to open its
        // context menu, which calls the listener just set.
        return false;
    }

    public boolean onContextItemSelected(final MenuItem item) {
        // menuInfo.position is the list row the menu was opened for.
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item
                .getMenuInfo();
        switch (item.getItemId()) {
            case 0:
                DBHelper dbHelper=new DBHelper(getContext());
                // The row is deleted by its content text, read before the list entry is removed so
                // the index still points at it.
                dbHelper.removeSharingItem(sharingItems.get(menuInfo.position).getSharingContent());
                myAdapter.remove(menuInfo.position);
                myAdapter.notifyDataSetChanged();
                break;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Holds its list by reference; setList swaps the list without redrawing, so callers follow it
     * with notifyDataSetChanged.
     */
    class ShareListAdapter extends BaseAdapter {
        private Context context;
        private List<SharingItem> sharingItemList;

        public ShareListAdapter(Context context, List<SharingItem> sharingItemList) {
            this.context = context;
            this.sharingItemList = sharingItemList;

        }

        @Override
        public int getCount() {
            return sharingItemList.size();
        }

        public void setList(List<SharingItem> sharingItemList){
            this.sharingItemList=sharingItemList;
        }

        @Override
        public Object getItem(int position) {
            return sharingItemList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so an entry's id changes when an entry above it is
            // deleted.
            return position;
        }


        /**
         * A new row view is inflated on every call; convertView is not reused.
         */
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout linearLayout = (LinearLayout) inflater.inflate(
                    R.layout.listview_item, null);

            TextView sharingname = linearLayout
                    .findViewById(R.id.sharingname);
            sharingname.setText(sharingItemList.get(position).getSharingContent());

            return linearLayout;
        }

        /**
         * add sharing item to SharingItemList
         * @param sharingItem
         */
        public void addSharingItem(SharingItem sharingItem) {
            // Appends to the held list, which is also the fragment's sharingItems, then redraws;
            // nothing is written to the database.
            sharingItemList.add(sharingItem);
            counter++;
            notifyDataSetChanged();
        }

        public void remove(int index) {
            // An index below zero removes nothing and only resets counter; any other index must be
            // below getCount() or List.remove throws.
            if (index < 0) {
                counter = 0;
            } else {
                sharingItemList.remove(index);
                //将所有的item上移一个位置

                notifyDataSetChanged();
            }
        }

        /**
         * Empties the held list, which is also the fragment's sharingItems, without touching the
         * database.
         */
        public void removeAll() {
            sharingItemList.clear();
            counter = 0;
            notifyDataSetChanged();
        }
    }
}
