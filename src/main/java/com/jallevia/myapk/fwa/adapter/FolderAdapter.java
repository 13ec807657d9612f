/*
 * Adapts a list of SortKey values for an AdapterView, showing each key's name in a
 * list_folder_item row and reusing rows through a view holder kept in the row's tag.
 */
package com.jallevia.myapk.fwa.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jallevia.myapk.appinfo.SortKey;
import com.bluefile.yun.R;

import java.util.List;

/**
 * List adapter of SortKey rows, each showing its name.
 */
public class FolderAdapter extends ArrayAdapter<SortKey> {
    private List<SortKey> folders;
    private Context context;

    public FolderAdapter(Context context, List<SortKey> folders) {
        super(context, 0, folders);
        this.folders = folders;
        this.context = context;
    }

    @Override
    public int getCount() {
        // Reads the stored reference, so a null list counts as zero rows.
        return folders == null ? 0 : folders.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FolderViewHolder holder;

        // A new row is inflated and its name view cached in the tag; a reused row takes the cached
        // view instead of searching again.
        if (convertView == null) {
            convertView = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_folder_item, parent, false);
            holder = new FolderViewHolder();
            holder.nameView = convertView.findViewById(R.id.tv_folder_item_name);
            convertView.setTag(holder);
        } else {
            holder = (FolderViewHolder) convertView.getTag();
        }

        holder.nameView.setText(folders.get(position).getName());

        return convertView;
    }

    /**
     * Caches the row's name view between getView calls.
     */
    class FolderViewHolder {
        TextView nameView;
    }
}
