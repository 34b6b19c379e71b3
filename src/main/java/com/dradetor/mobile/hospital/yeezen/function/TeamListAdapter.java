/*
 * Fills each team-list row with a member's picture, title, name and at most one text section
 * chosen by the item's P1/P2/P3 flags. Pictures are read from the app's files directory under
 * doctor/<id>.jpg. When a picture is missing, a worker thread downloads and saves it, then calls
 * notifyDataSetChanged through the parent activity. Tapping a row's toggle button changes the
 * flags and asks the parent to reload with CommandPool.reloadData, so setParentFuction must be
 * called before any click or finished download. The static downloading set is shared by every
 * adapter instance, so two adapters never fetch the same file at once.
 */
package com.dradetor.mobile.hospital.yeezen.function;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dradetor.mobile.hospital.yeezen.R;
import com.dradetor.mobile.library.common.CommonFunctionCallBackActivity;
import com.dradetor.mobile.library.data.TeamItem;
import com.dradetor.mobile.library.data.CommandPool;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class TeamListAdapter extends ArrayAdapter<TeamItem>{
	private Context context;
	private ArrayList<TeamItem> objects;
    private int height,width; //底圖大小
    /**
     * Set through setParentFuction. It is used for the reload callback after a click and for
     * runOnUiThread after a download, so a null value at either point throws.
     */
    private CommonFunctionCallBackActivity parentFuction;
    /** Pictures being downloaded now, so that a picture is fetched by one thread at a time. */
    private static final Set<String> downloading = Collections.synchronizedSet(new HashSet<String>());
	/**
	 * Reads the placeholder drawable's intrinsic size once, so every row's picture gets that size
	 * whether it shows the placeholder or a saved file.
	 */
	public TeamListAdapter(Context context, int textViewResourceId,ArrayList<TeamItem> objects) {
		super(context, textViewResourceId, objects);
		this.context=context;
		BitmapDrawable temp=(BitmapDrawable)context.getResources().getDrawable(R.mipmap.lived00);
		height=temp.getIntrinsicHeight();
		width=temp.getIntrinsicWidth();
		this.objects=objects;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent){
        // A recycled convertView keeps the previous member's picture, memo, button states and
        // listeners, so each of them is set again below.
        View v = convertView;
        if (v == null){
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.teamitem, null);
        }
        // This is the same list handed to super, so position indexes it directly.
        final TeamItem item=objects.get(position);
        if(item!=null){
        	final ImageView picture=(ImageView)v.findViewById(R.id.picture);
        	// Fixing the size to the placeholder's keeps a row the same height before and after
        	// its picture arrives.
        	picture.getLayoutParams().height = height;
	        picture.getLayoutParams().width = width;
        	String pictureFullPath=this.context.getFilesDir()+"/doctor/"+item.getPictureID()+".jpg";
	        final File checkPictureFile=new File(pictureFullPath);
	       
	    	BitmapFactory.Options options=new BitmapFactory.Options();
	    	options.inPreferredConfig = Bitmap.Config.ARGB_8888;

	        // If the file is missing, the placeholder shows now and a worker thread downloads the
	        // picture. The download writes it to the path checked here and redraws the list, so
	        // later calls read it from disk instead.
	        if(!checkPictureFile.exists()){
	        	picture.setImageResource(R.mipmap.lived00);
	        	final String fileURL="https://storage.example/team/clinic/"+item.getPictureID()+".jpg";
	        	
				// A new thread is started on every getView for a member whose file is still
				// missing. Duplicate threads for the same name return early inside downloadFile.
				new Thread(new Runnable() {	
					@Override
					public void run() {
						Log.d("dev", "DOWNLOAD FILE");
						downloadFile(fileURL,picture,null,item.getPictureID()+".jpg");
						
					}
				}).start();
	        }
	        else{
	        	Bitmap temp=decodeFile(pictureFullPath);
	        	picture.setImageBitmap(temp );
	        }
        	
        TextView title=(TextView)v.findViewById(R.id.title);
        title.setText(item.getTitle());
        TextView name=(TextView)v.findViewById(R.id.name);
        name.setText(item.getDocName()+" 醫師");
        TextView memo=(TextView)v.findViewById(R.id.memo);
        // The flags are checked in order, so if several were set the last one's text would win.
        // The click handler below leaves at most one set. A '#' in the stored text becomes a line
        // break, so "A#B" shows as two lines.
        if(item.isP1()){
        	memo.setText(item.getEducation().replaceAll("#", "\n"));
        	memo.setVisibility(View.VISIBLE);
        }
        if(item.isP2()){
        	memo.setText(item.getSpeciality().replaceAll("#", "\n"));
        	memo.setVisibility(View.VISIBLE);
        }
        if(item.isP3()){
        	memo.setText(item.getExperience().replaceAll("#", "\n"));
        	memo.setVisibility(View.VISIBLE);
        }
        // Hiding the memo when no flag is set stops a recycled row from showing the last member's
        // text.
        if(!item.isP1()&&!item.isP2()&&!item.isP3()){
        	memo.setVisibility(View.GONE);
        }
        // With i = 0 and 1, the loop looks up the buttons tagged with the strings "331" and "332"
        // by findViewWithTag. The layout must carry those tags as text.
        for(int i=0;i<2;i++){
        	final int num=i;
            ImageButton temp=(ImageButton)v.findViewWithTag(String.valueOf(num+331));
            if(num+331==331)temp.setSelected(item.isP1());
            if(num+331==332)temp.setSelected(item.isP2());
            if(num+331==333)temp.setSelected(item.isP3());
            temp.setOnClickListener(new View.OnClickListener() {
            	@Override
                public void onClick(View v) {
                   // The tag is read back from the clicked view, not from num, and parsed as an
                   // int. A non-numeric tag throws NumberFormatException.
                   int targetTag=Integer.parseInt(v.getTag().toString());
                   // The item is fetched again by position at click time rather than taken from
                   // the captured item.
                   TeamItem selectItem=objects.get(position);
                   // Tapping an unselected button turns its flag on and the other two off. Tapping
                   // the selected one clears all three. Example: with P1 set, tapping 332 leaves
                   // only P2 set, and tapping 332 again leaves none.
                   if(targetTag==331){
                	   if(selectItem.isP1()){
                		   selectItem.setP1(false);
                    	   selectItem.setP2(false);
                    	   selectItem.setP3(false);
                	   } else{
                		   selectItem.setP1(true);
                    	   selectItem.setP2(false);
                    	   selectItem.setP3(false);
                	   }
                   } else if(targetTag==332){
                	   if(selectItem.isP2()){
                		   selectItem.setP1(false);
                    	   selectItem.setP2(false);
                    	   selectItem.setP3(false);
                	   } else{
                		   selectItem.setP1(false);
                		   selectItem.setP2(true);
                		   selectItem.setP3(false);
                	   }
                   } else {
                	   if(selectItem.isP3()){
                		   selectItem.setP1(false);
                    	   selectItem.setP2(false);
                    	   selectItem.setP3(false);
                	   } else{
                		   selectItem.setP1(false);
                		   selectItem.setP2(false);
                		   selectItem.setP3(true);
                	   }
                   }
                   // The flag change is only drawn once the parent handles reloadData.
                   parentFuction.callBackFunction(CommandPool.reloadData);
                }
             });  
          }        	
        }
        return v;
	}
	
	public void setParentFuction(CommonFunctionCallBackActivity parentFuction){
		this.parentFuction=parentFuction;
	}
	/**
	 * Runs on a worker thread, and picture and progressBar are not used. A saved picture redraws the
	 * list through runOnUiThread, because views may be touched only on the main thread, and a row
	 * that was recycled for another member meanwhile shows that member's picture. Bytes that are no
	 * picture leave no file.
	 */
	public void downloadFile(String fileUrl,final ImageView picture,FrameLayout progressBar,String targetFileName) {
		// add returns false when another thread already holds this name, so the second caller
		// leaves at once. It returns before the try, so it does not remove the other thread's
		// entry.
		if(!downloading.add(targetFileName)) return;
		URL myFileUrl = null;          
		try {
	         myFileUrl = new URL(fileUrl);
	    } catch (MalformedURLException e) {
	         e.printStackTrace();
	    }
	    try {
		    // Checked again after the name is claimed, because another thread may have saved the
		    // file between getView's check and this one. The finally still releases the name on
		    // this return.
		    if(new File(this.context.getFilesDir()+"/doctor/"+targetFileName).exists()) return;
		    HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
		    conn.setDoInput(true);
		    conn.connect();
		    InputStream is = conn.getInputStream();
		
		    byte[] b;
		    // The stream and connection are closed even when reading fails. The IOException then
		    // reaches the outer catch.
		    try {
		    	b=getBytes(is);
		    } finally {
		    	is.close();
		    	conn.disconnect();
		    }
		    // The saved file is re-encoded from this decoded bitmap as JPEG at quality 90, not a
		    // copy of the received bytes.
		    final Bitmap bmImg = BitmapFactory.decodeByteArray(b, 0, b.length);
		    if(bmImg==null) return;
		  
		    try {
		    	
		        String LocalPath=this.context.getFilesDir()+"/doctor/" +targetFileName;
		        
		        File file = new File(LocalPath); 
		        
		        // Opening the stream throws FileNotFoundException if the doctor directory is
		        // absent. The inner catch takes it, and no redraw follows.
		        FileOutputStream out = new FileOutputStream(file);
		
		        try {
		        	bmImg.compress(Bitmap.CompressFormat.JPEG, 90, out);
		
		        	out.flush();
		        } finally {
		        	out.close();
		        }
		        
		        parentFuction.runOnUiThread(new Runnable() {
		            public void run() {		         
		            	notifyDataSetChanged();
		            	
		            }
		          });
		   
		   } catch (Exception e) {
		        e.printStackTrace();
		   }
		
		} catch (IOException e) {
		        e.printStackTrace();
		} finally {
			// Releasing the name on every outcome lets a failed download be tried again the next
			// time getView meets that member.
			downloading.remove(targetFileName);
		}
	}   
	/**
	 * Reads the whole body into memory in chunks of up to 1024 bytes. For example, a 2500-byte
	 * body may arrive as 1024, 1024 and 452 bytes before read returns -1.
	 */
	private byte[] getBytes(InputStream is) throws IOException {
	
		int len;
		int size = 1024;
		byte[] buf;
	
	        ByteArrayOutputStream bos = new ByteArrayOutputStream();
	        buf = new byte[size];
	        while ((len = is.read(buf, 0, size)) != -1)
	            bos.write(buf, 0, len);
	        buf = bos.toByteArray();
	
	        return buf;
	}
	public void resetButton(){

	}
	
	/**
	 * Decodes with inPurgeable set, plus inNativeAlloc where reflection finds it. A null path
	 * returns null without touching storage, and a file BitmapFactory cannot read also yields
	 * null.
	 */
	public Bitmap decodeFile(String filePath) {
		BitmapFactory.Options o = new BitmapFactory.Options();

		o.inPurgeable=true;
		// inNativeAlloc is a hidden field; set it only where the platform has it
		try {
		Field temp=BitmapFactory.Options.class.getField("inNativeAlloc");
			temp.setBoolean(o, true);
		} catch (IllegalArgumentException e1) {
		} catch (SecurityException e1) {
		} catch (IllegalAccessException e1) {
		} catch (NoSuchFieldException e1) {
		}

		Bitmap bitmap = null;
		if (filePath != null) {
		bitmap = BitmapFactory.decodeFile(filePath, o);
		} else
		bitmap = null;

		return bitmap;
		}
}
