/*
 * Shows the items of a single order, decoded from a JSON map passed in the intent and coloured
 * with theme values from preferences. onCreate selects the order by its "order_code" extra and
 * builds one row map per item from parallel lists of names, prices, quantities and units. The
 * price columns and the line total depend on which prices are set. A final row holds a fixed note.
 * The adapter's getView then hides the columns each row does not use. Back and Up return to
 * UserOrderDetails and pass the "history" extra back to it.
 */
package com.garvizo.vendorzapp.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.garvizo.vendorzapp.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrderItems extends AppCompatActivity {

    ListView orderItemsList;
    String itemImageStatus;
    String buttonTextColor,headerColor,textColor,userEmail;
    /**
     * Order code mapped to field name, mapped to a list of strings; within one order, index i of
     * every list describes the same item.
     */
    Map<String, Map<String, ArrayList<String>>> items = new HashMap<>();
    /**
     * Only carried through: it is sent back to UserOrderDetails as its "history" extra.
     */
    String intentHistory;
    String orderCode;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_items);
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
        {
            @Override
            public void uncaughtException(Thread paramThread, Throwable paramThrowable) {
                Intent intent = new Intent(OrderItems.this,SplashScreen.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
                finish();
                System.exit(0);
            }
        });

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (!isNetworkAvailable()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.AppCompatAlertDialogStyle);
            builder.setMessage("Please check your data connection. Please restart the app.");
            builder.setCancelable(false);
            builder.setPositiveButton("exit", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    finish();
                }
            });
            builder.show();
        }

        // Colours come from "app_initialize" when that file has buttonTextColor, otherwise from
        // "initialize_data"; either way they must be valid colour strings, because
        // Color.parseColor throws on "".
        SharedPreferences prefInitialize = getSharedPreferences("app_initialize", MODE_PRIVATE);

        if (prefInitialize.contains("buttonTextColor")) {
            buttonTextColor = prefInitialize.getString("buttonTextColor", "");
            headerColor = prefInitialize.getString("headerColor", "");
            textColor = prefInitialize.getString("textColor", "");

        } else {
            SharedPreferences pref = getSharedPreferences("initialize_data", MODE_PRIVATE);
            buttonTextColor = pref.getString("buttonTextColor", "");
            headerColor = pref.getString("headerColor", "");
            textColor = pref.getString("textColor", "");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(Color.parseColor(headerColor));
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);

        Spannable text = new SpannableString(getSupportActionBar().getTitle());
        text.setSpan(new ForegroundColorSpan(Color.parseColor(buttonTextColor)), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        getSupportActionBar().setTitle(text);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(headerColor)));

        Gson gson = new Gson();
        // All three extras are expected: allItemsString holds the JSON of every order, and
        // order_code selects which one to list.
        intentHistory = getIntent().getStringExtra("history");
        String allItemsString = getIntent().getStringExtra("allItemsString");
        orderCode = getIntent().getStringExtra("order_code");
        // A TypeToken keeps the nested generic type, which a plain class literal cannot express,
        // so Gson builds maps and string lists rather than untyped objects.
        Type type = new TypeToken<Map<String, Map<String, ArrayList<String>>>>() {
        }.getType();
        items = gson.fromJson(allItemsString, type);
        List<HashMap<String, String>> aList = new ArrayList<>();
        HashMap<String, String> hm;
        // The row count comes from the item_name list; the price, quantity and unit lists must be
        // at least this long at the same indices.
        int size = items.get(orderCode).get("item_name").size();
        for (int i = 0; i < size; i++) {
            hm = new HashMap<>();
            // Items with no usable price, where both are "" or both are "0", show only the name
            // and the stored item_total_price text; their empty qty later makes getView hide the
            // price columns.
            if ((items.get(orderCode).get("item_offer_price").get(i).equals("") && items.get(orderCode).get("item_reg_price").get(i).equals("")) || (items.get(orderCode).get("item_offer_price").get(i).equals("0") && items.get(orderCode).get("item_reg_price").get(i).equals("0"))) {
                hm.put("item_name", items.get(orderCode).get("item_name").get(i));
                hm.put("item_reg_price", "");
                hm.put("item_offer_price", "");
                hm.put("item_qty", "");
                hm.put("item_unit", "");
                hm.put("total", items.get(orderCode).get("item_total_price").get(i));
                hm.put("note", "");
                aList.add(hm);
            } else if (!(items.get(orderCode).get("item_offer_price").get(i).equals("")) && !(items.get(orderCode).get("item_offer_price").get(i).equals("0"))) {
                hm.put("item_name", items.get(orderCode).get("item_name").get(i));
                hm.put("item_reg_price", items.get(orderCode).get("item_reg_price").get(i));
                hm.put("item_offer_price", items.get(orderCode).get("item_offer_price").get(i));
                // "Qty " has no colon here, unlike the regular-price branch, but getView's " 0"
                // check matches both forms.
                hm.put("item_qty", "Qty " + items.get(orderCode).get("item_qty").get(i));
                hm.put("item_unit", " / " + items.get(orderCode).get("item_unit").get(i));
                float count = Float.parseFloat(items.get(orderCode).get("item_qty").get(i));
                // Rounded to two decimals as offer times qty times 100, rounded, then divided by
                // 100; for example offer "19.99" with qty "3" gives 5997 and then 59.97. A
                // non-numeric qty or price throws NumberFormatException here.
                Float total = Math.round(Float.parseFloat(items.get(orderCode).get("item_offer_price").get(i)) * count * 100) / 100f;
                // Float's text form drops trailing zeros, so 12.5 times 3 shows as "₹37.5", not
                // "₹37.50".
                hm.put("total", "\u20B9" + total);
                hm.put("note", "");
                aList.add(hm);
            } else {
                hm.put("item_name", items.get(orderCode).get("item_name").get(i));
                hm.put("item_reg_price", "");
                // The regular price goes into the offer-price column, and the struck-through
                // column is left empty, so no discount is shown.
                hm.put("item_offer_price", items.get(orderCode).get("item_reg_price").get(i));
                hm.put("item_qty", "Qty: " + items.get(orderCode).get("item_qty").get(i));
                hm.put("item_unit", " / " + items.get(orderCode).get("item_unit").get(i));
                float count = Float.parseFloat(items.get(orderCode).get("item_qty").get(i));
                Float total = Math.round(Float.parseFloat(items.get(orderCode).get("item_reg_price").get(i)) * count * 100) / 100f;
                hm.put("total", "\u20B9" + total);
                hm.put("note", "");
                aList.add(hm);
            }
        }
        // Appended after all items; its empty item_name is what getView uses to hide every column
        // except the note.
        hm= new HashMap<>();
        hm.put("note","Note: This is an order summary and NOT an invoice. Final invoice, showing the split of applicable taxes collected, if any, will be provided at the time of delivery. Please ensure you collect it from the delivery person.");
        hm.put("item_name", "");
        aList.add(hm);
        // SimpleAdapter binds keys to view ids by position and binds an empty string for keys a
        // row lacks, such as the note row's prices; order_items_rs_text is not bound and is only
        // shown or hidden.
        String[] from = {"item_name", "item_reg_price", "item_offer_price", "item_qty", "item_unit", "total", "note"};
        orderItemsList = (ListView) findViewById(R.id.order_items_list);
        orderItemsList.setAdapter(new SimpleAdapter(this, aList, R.layout.order_items_listview, from, new int[]{R.id.order_items_item_name, R.id.order_item_reg_price, R.id.order_item_offer_price, R.id.order_item_qty, R.id.order_item_unit, R.id.order_items_total, R.id.note}) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                ViewHolder holder = new ViewHolder();
                holder.itemName = (TextView) row.findViewById(R.id.order_items_item_name);
                holder.itemPrice = (TextView) row.findViewById(R.id.order_item_reg_price);
                holder.itemOfferPrice = (TextView) row.findViewById(R.id.order_item_offer_price);
                holder.itemUnit = (TextView) row.findViewById(R.id.order_item_unit);
                holder.itemQty = (TextView) row.findViewById(R.id.order_item_qty);
                holder.rsText = (TextView) row.findViewById(R.id.order_items_rs_text);
                holder.itemTotal = (TextView) row.findViewById(R.id.order_items_total);
                holder.note = (TextView) row.findViewById(R.id.note);
                // A recycled row may come with views hidden for the row it showed before.
                holder.itemName.setVisibility(View.VISIBLE);
                holder.itemPrice.setVisibility(View.VISIBLE);
                holder.itemOfferPrice.setVisibility(View.VISIBLE);
                holder.itemUnit.setVisibility(View.VISIBLE);
                holder.itemQty.setVisibility(View.VISIBLE);
                holder.rsText.setVisibility(View.VISIBLE);
                holder.itemTotal.setVisibility(View.VISIBLE);
                holder.note.setVisibility(View.VISIBLE);

                // Item rows carry an empty note, so only the final row shows the note text.
                if(holder.note.getText().toString().equals("")) {
                    holder.note.setVisibility(View.GONE);
                }
                // Rows with no quantity, or a quantity text ending in " 0" such as "Qty 0" or
                // "Qty: 0", keep only the name and total.
                if (holder.itemQty.getText().toString().equals("") || holder.itemQty.getText().toString().endsWith(" 0")){
                    holder.itemPrice.setVisibility(View.GONE);
                    holder.itemOfferPrice.setVisibility(View.GONE);
                    holder.itemUnit.setVisibility(View.GONE);
                    holder.itemQty.setVisibility(View.GONE);
                    holder.rsText.setVisibility(View.GONE);
                }
                // Applied on every call; OR-ing in the flag leaves already struck-through recycled
                // rows unchanged.
                holder.itemPrice.setPaintFlags(holder.itemPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                holder.itemName.setTextColor(Color.parseColor(textColor));
                holder.itemPrice.setTextColor(Color.parseColor(textColor));
                // Only the note row has an empty name, so every column but the note is hidden
                // there.
                if(holder.itemName.getText().toString().equals("")) {
                    holder.itemPrice.setVisibility(View.GONE);
                    holder.itemName.setVisibility(View.GONE);
                    holder.itemOfferPrice.setVisibility(View.GONE);
                    holder.itemUnit.setVisibility(View.GONE);
                    holder.itemQty.setVisibility(View.GONE);
                    holder.rsText.setVisibility(View.GONE);
                    holder.itemTotal.setVisibility(View.GONE);
                }
                row.setTag(holder);
                return row;
            }
        });
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, UserOrderDetails.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("history",intentHistory);
        startActivity(intent);
        overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
        finish();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                onBackPressed();
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * True whenever any active network is reported, connected or not; when it is false, the dialog
     * in onCreate offers only exit.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }

    /**
     * Holds one row's TextViews, including the unbound currency label; a new instance is filled on
     * each getView and set as the row tag.
     */
    private class ViewHolder {
        TextView rsText, itemName, itemPrice, itemUnit, itemOfferPrice, itemQty, itemTotal, note;
    }
}
