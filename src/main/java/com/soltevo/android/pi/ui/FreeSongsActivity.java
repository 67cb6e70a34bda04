package com.soltevo.android.pi.ui;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.View;
import android.widget.Button;
import android.widget.SimpleAdapter;

import com.soltevo.android.common.res.R;
import com.soltevo.android.midi.config.MidiConfig;
import com.soltevo.android.midi.config.PreferenceHelper;
import com.soltevo.android.pianoinstructor.SongLibrary;
import com.soltevo.android.utils.FileBrowserActivity;
import com.soltevo.android.utils.FileUtils2;
import com.soltevo.android.utils.StringObjectMap;

import java.util.ArrayList;

public class FreeSongsActivity extends FileBrowserActivity{
	public final static String TAG="com.soltevo.android.pi.b.e";
	 public int copyrightColumn;
	 public int linkColumn;
	 public int openColumn;

	@Override
	public final void buildRows() {
		// The row list is rebuilt from scratch on every call, so repeated calls do not duplicate
		// rows.
		this.fileRows=new ArrayList<StringObjectMap>();
		String fullPath=null;
		for (int i=0;i<SongLibrary.BUNDLED_SONGS.length;i++){
			// The part after the colon is the file inside currentSongPath, and the part before it
			// is the displayed title.
			fullPath=MidiConfig.currentSongPath+ "/"+SongLibrary.BUNDLED_SONGS[i].split(":")[1];
			String fileName= SongLibrary.BUNDLED_SONGS[i].split(":")[0];
			StringObjectMap file = new StringObjectMap();
			String extension =fullPath.substring((fullPath.lastIndexOf(".") + 1));
			boolean kar=false;
			// An extension shorter than three characters throws StringIndexOutOfBoundsException.
			// Without a dot, the whole path counts as the extension.
			if (extension.toUpperCase().substring(0,3).equals("KAR"))kar=true;
			{
				file.put("type", String.valueOf(R.drawable.sixteenth_note));
				file.put("filename", fileName);
				file.put("fullpath", fullPath);
				file.put("openfile", fullPath);
				// Rows 0, 6 and 15 start the three difficulty groups. SongRowAdapter shows a
				// heading only on rows that have this key.
				if(i==0){
					file.put("heading","Novice");
				}
				else if(i==6){
					file.put("heading","Intermediate");
				}
				else if(i==15){
					file.put("heading","Advanced");
				}
				file.put("copyright","Sequence by Sam Example - by permission.\nOriginal from Classical Archives");
				file.put("urllink","http://classicalarchives.com");
			}
			fileRows.add(file);
		}
	}    
	    
	@Override
	public final void populateList() {
			// Keys map to view ids by position, so "urllink" binds to linkColumn and "openfile"
			// binds to openColumn.
			this.adapter = new SongRowAdapter(this,this.fileRows,rowLayoutResId,
					new String[] {"type","filename","fullpath", "copyright","urllink","openfile"},
					new int[] { typeViewId,nameViewId,pathViewId,copyrightColumn,linkColumn, openColumn});
			listView.setAdapter(adapter);
			listView.setItemsCanFocus(false);
			listView.setFastScrollEnabled(true);
			
			// Any failure while dismissing the progress dialog is ignored, so list setup still
			// completes.
			try{
				if (this.progressDialog!=null)
					this.progressDialog.dismiss();
			}
			catch(Exception e){
				
			}

		
		// Returning true for the two button ids stops SimpleAdapter from writing text into them.
		// The listeners read the tag only when clicked, so the tags SongRowAdapter sets
		// afterwards, including on recycled rows, are the ones used.
		adapter.setViewBinder(new SimpleAdapter.ViewBinder() { 
        	
            @Override 
            public boolean setViewValue(View view, Object data, String textRepresentation) { 
                if(view.getId() == linkColumn) {        
            		Button linkButton= (Button)view;
            		linkButton.setOnClickListener(new View.OnClickListener(){
        				@Override
        				public void onClick(View v){
        					Object data = v.getTag();
        					// A null tag, which is what a row without a link gets, makes the click
        					// do nothing.
        					if( (data!=null) && (data instanceof String) ){
        						FileUtils2.openUrl(activity, (String)data);
        					}
        				}
        			});
                    return true; 
                } else if (view.getId() == openColumn) {        
            		Button linkButton= (Button)view;
            		linkButton.setOnClickListener(new View.OnClickListener(){
        				@Override
        				public void onClick(View v){
        					Object data = v.getTag();
        					if( (data!=null) && (data instanceof String) ){
        						openFile((String)data,"");
        					}
        				}
        			});
                    return true; 
                }
                return false; 
            }
        }); 
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		// Clearing the binder on destroy drops the callback that creates these listeners.
		if (adapter!=null)adapter.setViewBinder(null);
	  }

	
	@Override
	public final void setupListeners(){
		super.setupListeners();
	       this.listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()            
	        {             
	            @Override
	            public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) 
	            { 
	            	menu.setHeaderTitle("");
		    	    menu.add(0, 0, 0, "Open");
	            }             
	        });            
	}

	@Override
	public final void clearPendingSelection() {
		this.layoutId = R.layout.fav_list;
		this.itemLayoutId = R.string.back;
		this.headerLayoutId = R.string.up;
		this.rowLayoutResId = R.layout.lesson_row;
		this.itemMenuId =R.id.scan;
		this.listViewId = R.id.list;
		this.typeViewId = R.id.FILE_TYPE;
		this.nameViewId=R.id.FILE_NAME;
		this.pathViewId = R.id.FILE_PATH;
		this.copyrightColumn= R.id.FILE_COPYRIGHT;
		this.linkColumn= R.id.FILE_LINK;
		this.openColumn= R.id.FILE_OPEN;
		this.pendingSelection =false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    PreferenceHelper.isShowHints(activity);
	}

}
