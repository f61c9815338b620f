/*
 * Renders the navigation drawer's category names. Each row inflates a layout holding one text view
 * and fills it with the localized name of the category at that position, resolved from its server
 * category id. Rows are recycled through a view holder, and the row count comes from the category
 * list rather than from the adapter's own storage.
 */
package sk.ixdeno.songbook;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import sk.ixdeno.songbook.data.CategoryDao;
import sk.ixdeno.songbook.data.SongDao;

/**
 * Main Menu custom List Adapter class
 */
public class ListAdapterMainMenu extends ArrayAdapter<SongDao> {
    private List<CategoryDao> categoryList = null;
    private LayoutInflater inflater;

    private static class ViewHolder {
        TextView name;
    }

    /**
     * The superclass is built without items, so getCount below, not the base adapter, decides how
     * many rows exist.
     */
    public ListAdapterMainMenu(Context context, int textViewResourceId,
                               List<CategoryDao> categoryDaoList) {
        super(context, textViewResourceId);
        this.categoryList = categoryDaoList;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            convertView = inflater.inflate(R.layout.navigation_menu, parent, false);
            holder = new ViewHolder();
            assert convertView != null;
            holder.name = (TextView) convertView.findViewById(R.id.cat_name);
            convertView.setTag(holder);
        }
        holder.name.setText(categoryList.get(position).getCatName(
                categoryList.get(position).getServerCategoryId(), convertView.getContext()));
        return convertView;
    }

    @Override
    public int getCount() {
        return categoryList.size();
    }
}
