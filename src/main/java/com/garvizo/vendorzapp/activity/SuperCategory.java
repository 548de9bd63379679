/*
 * Shows the super categories stored as JSON under "cat_items" as a list coloured from the
 * "initialize_data" preferences. A tap stores the chosen id and name in "selected_super_cat", then
 * opens LandingPage and finishes. The back key, its release and the toolbar home button each lead
 * to the same exit confirmation dialog.
 */
package com.garvizo.vendorzapp.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.garvizo.vendorzapp.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.List;

public class SuperCategory extends AppCompatActivity {
    ListView superCategoryListView;
    TextView heading;
    String textColor,buttonTextColor,headerColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_super_category);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Colours are read from "initialize_data". Color.parseColor throws
        // IllegalArgumentException for an empty or malformed string, so these keys need values
        // such as "#FF5722".
        SharedPreferences settings = getSharedPreferences("initialize_data", Context.MODE_PRIVATE);

        buttonTextColor=settings.getString("buttonTextColor","");
        headerColor=settings.getString("headerColor","");
        textColor = settings.getString("textColor","");

        heading = (TextView) findViewById(R.id.heading);
        heading.setTextColor(Color.parseColor(textColor));

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(Color.parseColor(headerColor));
        }

        Spannable spannableTitle = new SpannableString(getSupportActionBar().getTitle());
        spannableTitle.setSpan(new ForegroundColorSpan(Color.parseColor(buttonTextColor)), 0, spannableTitle.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        getSupportActionBar().setTitle(spannableTitle);

        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(headerColor)));

        Gson gson = new Gson();
        SharedPreferences prefs = getSharedPreferences("cat_items", Context.MODE_PRIVATE);
        String superCatListString = prefs.getString("superCatListString","");
        String superCatDataString = prefs.getString("superCatDataString","");

        // Final because the click listener reads it. Each map needs super_cat_id and
        // super_cat_name, and Gson yields null here if superCatListString is empty.
        final List<HashMap<String,String>> superCatList = gson.fromJson(superCatListString,new TypeToken<List<HashMap<String,String>>>(){}.getType());
        HashMap<String,List<String>> superCatData = gson.fromJson(superCatDataString,new TypeToken<HashMap<String,List<String>>>(){}.getType());

        String[] from = new String[]{"super_cat_name"};
        int[] to = new int[]{R.id.super_category_name};
        superCategoryListView = (ListView) findViewById(R.id.super_category_list);

        // super.getView binds the name. Each row is then given buttonTextColor text on a
        // headerColor background, on every call, since rows are recycled.
        SimpleAdapter simpleAdapter = new SimpleAdapter(this,superCatList,R.layout.super_category_list_item,from,to){
            public View getView(int position, View convertView, ViewGroup parent){
                View view = super.getView(position, convertView, parent);

                ViewHolder holder = new ViewHolder();
                holder.superCategoryName = (TextView) view.findViewById(R.id.super_category_name);

                holder.superCategoryName.setTextColor(Color.parseColor(buttonTextColor));

                view.setBackground(new ColorDrawable(Color.parseColor(headerColor)));

                view.setTag(holder);
                return view;
            }
        };

        superCategoryListView.setAdapter(simpleAdapter);

        superCategoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes superCatList directly because the adapter shows that list in
                // the same order.
                SharedPreferences settings = getSharedPreferences("selected_super_cat", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("super_cat_id",superCatList.get(position).get("super_cat_id"));
                editor.putString("super_cat_name",superCatList.get(position).get("super_cat_name"));
                // commit writes synchronously, so the choice is on disk before LandingPage starts.
                editor.commit();

                Intent intent = new Intent(SuperCategory.this, LandingPage.class);
                startActivity(intent);
                // Finishing removes this screen from the back stack, so backing out of LandingPage
                // does not return here.
                finish();
            }
        });
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(Color.parseColor(headerColor));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onBackPressed(){
        AlertDialog.Builder exit=new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        exit.setMessage("Are you sure you want to exit?");
        exit.setCancelable(false);
        exit.setPositiveButton("ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                SuperCategory.this.finish();
            }
        });
        exit.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        exit.show();

    }
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
        }
        return false;
    }
    /**
     * Holds the row's name view and is set as the row's tag in getView.
     */
    private class ViewHolder{
        TextView superCategoryName;
    }

}
