/*
 * Builds a single-list screen from the string array activity_000_classes: setContentView reads the
 * array once, and the adapter makes one row per name, titled by the string resource derived from
 * that name. A tap passes the row's name to open, which loads that class from this activity's
 * package and either starts it as an activity or calls runIntent on a new
 * Googleplay_1577596188_68585b1adc.
 */
package com.mivorio.dev783800.app1072122;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The home screen: one entry for each class named in activity_000_classes.
 */
public class Activity000 extends MivorioActivity {

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_000);
        setToolbarTitle(R.string.app_name);
        final String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
        RecyclerView list = (RecyclerView) findViewById(R.id.list);
        list.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // ViewHolder is abstract, hence the empty subclass; the row layout's root must be
                // a TextView, since onBindViewHolder casts itemView to one.
                return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.activity_000_row, parent, false)) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
                TextView view = (TextView) holder.itemView;
                // Every name needs a string resource named name + "_activity_title"; getIdentifier
                // gives 0 when there is none, and setText(0) then throws
                // Resources.NotFoundException.
                view.setText(getResources().getIdentifier(classNames[position] + "_activity_title", "string", getPackageName()));
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        open(classNames[position]);
                    }
                });
            }

            @Override
            public int getItemCount() {
                return classNames.length;
            }
        });
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    void open(String className) {
        Class<?> entry;
        try {
            // The name is taken relative to this class's package, so "Foo" becomes that package
            // name plus ".Foo"; an unknown name ends in IllegalStateException.
            entry = Class.forName(getClass().getPackage().getName() + "." + className);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (Activity.class.isAssignableFrom(entry)) {
            startActivity(new Intent(this, entry));
        } else {
            new Googleplay_1577596188_68585b1adc().runIntent(this);
        }
    }
}
