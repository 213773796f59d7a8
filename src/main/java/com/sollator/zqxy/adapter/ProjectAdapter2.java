/*
 * Lists ProjectInfo entries by name in spiner_item rows, reusing rows through a holder kept in
 * each row's tag; updateProjects swaps the list and redraws.
 */
package com.sollator.zqxy.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sollator.zqxy.R;
import com.sollator.zqxy.databean.ProjectInfo;

import java.util.ArrayList;

public class ProjectAdapter2 extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private ArrayList<ProjectInfo> projects;

    public ProjectAdapter2(Context context,
                           ArrayList<ProjectInfo> projects) {
	this.context = context;
	this.inflater = (LayoutInflater) context
		.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	this.projects = projects;
    }

    @Override
    public int getCount() {
	return projects.size();
    }

    @Override
    public Object getItem(int position) {
	return projects.get(position);
    }

    @Override
    public long getItemId(int position) {
	return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
	ProjectViewHolder holder = null;
	// Only a freshly inflated row looks up its text view; a recycled row gets the holder back from
	// its tag, which relies on every row this adapter receives having been made here.
	if (convertView == null) {
	    convertView = inflater.inflate(R.layout.spiner_item, parent, false);
	    holder = new ProjectViewHolder();
	    holder.nameView = (TextView) convertView
		    .findViewById(R.id.spiner_txt);

	    convertView.setTag(holder);
	} else {
	    holder = (ProjectViewHolder) convertView.getTag();
	}
	ProjectInfo project = projects.get(position);
	holder.nameView.setText(project.PrjName);

	return convertView;
    }

    /**
     * Keeps the given list itself rather than a copy, so getCount and getView follow it from now
     * on.
     */
    public void updateProjects(ArrayList<ProjectInfo> projects) {
	this.projects = projects;
	this.notifyDataSetChanged();
    }

    static class ProjectViewHolder {
	TextView nameView;
    }
}
