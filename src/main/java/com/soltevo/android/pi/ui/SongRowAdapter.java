package com.soltevo.android.pi.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.soltevo.android.common.res.R;
import com.soltevo.android.utils.HeadingAdapter;
import com.soltevo.android.utils.StringObjectMap;

import java.util.ArrayList;

public final class SongRowAdapter extends SimpleAdapter{
    public static final String TAG=HeadingAdapter.class.getSimpleName();
    private ArrayList<StringObjectMap> items;

    /**
     * Standard constructor.
     * @param context The context.
     * @param items The rows to show.
     * @param resourceId The resource identifier of a layout file that defines the views for this list item.
     */
    public SongRowAdapter(Context context, ArrayList<StringObjectMap> items, int resourceId,String[] statuses,int[] value) {
        super(context, items, resourceId, statuses, value);
        this.items=items;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // The SimpleAdapter takes care of the mechanics of the view. We just need
        // to bind the model to the view every time a new view is requested.
    	 ViewHolder holder;

        // super.getView runs only for new views, so SimpleAdapter binds only those. A recycled
        // view reuses the holder from its tag, which is why every field below is rebound on each
        // call.
        if (convertView == null) {
            convertView = super.getView(position, convertView, parent);
        	 holder = new ViewHolder();
             holder.headingView = (TextView) convertView.findViewById(R.id.FILE_HEADING);
             holder.nameView = (TextView) convertView.findViewById(R.id.FILE_NAME);
             holder.linkButton	= (Button) convertView.findViewById(R.id.FILE_LINK);
             holder.copyrightView = (TextView) convertView.findViewById(R.id.FILE_COPYRIGHT);
             convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Bind the data efficiently with the holder
        final StringObjectMap entry = items.get(position);
        final String heading=((String)entry.get("heading"));
        if (heading!=null) {
        	holder.headingView.setVisibility(View.VISIBLE);
        	holder.headingView.setText(heading);
        }
        else {
        	holder.headingView.setVisibility(View.GONE);
        }
    	String  name=((String)entry.get("filename"));
		holder.nameView.setText(name);
    	String link=((String)entry.get("urllink"));
    	if (link ==null){
			holder.linkButton.setVisibility(View.GONE);
			holder.linkButton.setTag(null);
    	} else{
    		holder.linkButton.setVisibility(View.VISIBLE);
    		// The tag carries the URL to the click listener installed by the binder in
    		// FreeSongsActivity.
    		holder.linkButton.setTag(link);
    	}
    	// The Open button's click reads the path from its tag.
    	convertView.findViewById(R.id.FILE_OPEN).setTag(entry.get("openfile"));
    	String copyright=((String)entry.get("copyright"));
    	if (copyright ==null){
			holder.copyrightView.setVisibility(View.GONE);
    		holder.copyrightView.setText("");
    	} else{
    		holder.copyrightView.setVisibility(View.VISIBLE);
    		holder.copyrightView.setText(copyright);
    	}
        return convertView;
    }

    public static final class ViewHolder {
        public TextView headingView;
        public TextView nameView;
        public	Button linkButton;
        public TextView copyrightView;
    }
}
