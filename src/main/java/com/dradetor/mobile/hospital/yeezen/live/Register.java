/*
 * Lists the register entries of one department, named by the intent extra
 * CommandPool.departSelectType, followed by a footer row, with an ad view below. The rows come
 * from share.getRegisterTable, which is handed this activity through changeParent; a
 * callBackFunction call with isGetRegisterListData_Finsh rebuilds the list. Doctor pictures use
 * the same doctor/<id>.jpg files and download steps as the team list. A finished download,
 * however, sets the bitmap on the captured ImageView instead of redrawing the list. Exits use the
 * gotoNextPage and continue flags on ApplicationShare the same way as the info screen.
 */
package com.dradetor.mobile.hospital.yeezen.live;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dradetor.mobile.hospital.yeezen.R;
import com.dradetor.mobile.library.adhelper.ADView;
import com.dradetor.mobile.library.common.ApplicationShare;
import com.dradetor.mobile.library.common.CommonFunctionCallBackActivity;
import com.dradetor.mobile.library.data.RegisterItem;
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

public class Register extends CommonFunctionCallBackActivity {
	/**
	 * Replaced on each showRegister with the department's list, or an empty one. getView indexes
	 * it by position for every row except the last.
	 */
	private ArrayList<RegisterItem> allDocList = new ArrayList<RegisterItem>();
	private ApplicationShare share;
	private ListView base;
	private Context context;
	private int height;
	private int width;
	/**
	 * Entry count plus one footer row. getView treats position totalCount-1 as the footer.
	 */
	private int totalCount=0;
    private ADView adview;
    private String targetDeptName;
    private int deptIndex;
    /** Pictures being downloaded now, so that a picture is fetched by one thread at a time. */
    private static final Set<String> downloading = Collections.synchronizedSet(new HashSet<String>());
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registerlist);
        share=((ApplicationShare)getApplication());                
        share.setGotoNextPage(false);       
        share.getRegisterTable.changeParent(this);
        
        Intent intent=getIntent();
        // Used as the key into getRegisterByDept() in showRegister.
        targetDeptName=intent.getStringExtra(CommandPool.departSelectType);
        
        base = (ListView) findViewById(R.id.base);
        context = this;
        BitmapDrawable temp=(BitmapDrawable)getResources().getDrawable(R.mipmap.lived00);
		height=temp.getIntrinsicHeight();
		width=temp.getIntrinsicWidth();
	    // Builds the list from whatever the table holds now. The data-ready callback builds it
	    // again later.
	    showRegister();     
	    // The ad view's timer is stopped in onPause and restarted in onResume when it reports
	    // being stopped.
	    adview=new ADView(this,share);
        FrameLayout adLayout = (FrameLayout) findViewById(R.id.adlayout);
        adLayout.addView(adview);
    }
    @Override
	protected void onResume() {
		this.share.cf.nslog("on resume");
		super.onResume();
		if(adview!=null&&adview.isStop())adview.restartAD();
		if(share.isContinue()==false)share.restart();
	}
	@Override
	protected void onPause() {	    
	    super.onPause();
	    this.share.cf.nslog("pause");
	    this.adview.stopTimer();
	    if(share.isGotoNextPage()==false)this.share.close();
	}
    public void returnToMenu(View v){
		backToMenu();
	}
	private void backToMenu(){
		this.share.setGotoNextPage(true);
		// Unlike the info screen, this exit reports CommandPool.register as the result code.
		setResult(CommandPool.register);
		this.finish();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {        
		
        if (keyCode == KeyEvent.KEYCODE_BACK||keyCode == KeyEvent.KEYCODE_HOME){
        	this.share.setGotoNextPage(true);
       	 	backToMenu();
            // As in the info screen, the swap to KEYCODE_0 keeps the superclass from handling Back
            // a second time.
            keyCode=KeyEvent.KEYCODE_0;
        }        
        return super.onKeyDown(keyCode, event);    
		
	}
	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		if(share.isGotoNextPage()==false){
			share.setContinue(false);
			this.share.removeHandle();
	    	setResult(CommandPool.closeAndReset);
			this.finish();
			this.share.cf.nslog("onUserLeaveHint");
		}
	}
	@Override
	public void callBackFunction(int type) {
		super.callBackFunction(type);
		if(type==CommandPool.isGetRegisterListData_Finsh){//報到表資料收到
			share.cf.nslog("Get data at register");
			showRegister();
		}
	}
	private void showRegister(){
		if(allDocList==null)return;
		// setAdapter runs through runOnUiThread, so the ListView is touched on the main thread
		// whichever thread calls this. From the main thread, the block runs at once.
		runOnUiThread(new Runnable(){ 
			  public void run(){ 	
				  allDocList=(ArrayList<RegisterItem>)share.getRegisterTable.getRegisterByDept().get(targetDeptName);
				  // A department the table has no entry for shows only the footer.
				  if(allDocList==null) allDocList=new ArrayList<RegisterItem>();
		    	  // Example: 3 entries give totalCount 4, so rows 0 to 2 show entries and row 3 is
		    	  // the footer. An empty department gives only the footer row.
		    	  totalCount=allDocList.size()+1; 
		    	  share.cf.nslog(targetDeptName+" "+allDocList.size());	  
				  // The String array only sets the row count. Its elements stay null, and getView
				  // reads allDocList instead.
				  String[] mStrings = new String[totalCount];
		          base.setAdapter(new MyCustomAdapter(context,R.layout.registerlistitem, mStrings));
			  }
		});		
	}
	/**
	 * Runs on a worker thread, and progressBar is not used. The picture is saved as JPEG quality
	 * 90 to the path getView checks, then set through runOnUiThread. Bytes that are no picture
	 * leave no file.
	 */
	public void downloadFile(String fileUrl,final ImageView picture,FrameLayout progressBar,String targetFileName) {
		// A second thread asking for a name already being fetched returns here without touching
		// the set.
		if(!downloading.add(targetFileName)) return;
		URL myFileUrl = null;          
		try {
	         myFileUrl = new URL(fileUrl);
	    } catch (MalformedURLException e) {
	         e.printStackTrace();
	    }
	    try {
		    // Re-checked after claiming the name, because another thread may have saved the file
		    // in the meantime. The finally still releases the name.
		    if(new File(this.context.getFilesDir()+"/doctor/"+targetFileName).exists()) return;
		    HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
		    conn.setDoInput(true);
		
		    conn.connect();
		    InputStream is = conn.getInputStream();
		
		    byte[] b;
		    try {
		    	b=getBytes(is);
		    } finally {
		    	is.close();
		    	conn.disconnect();
		    }
		    final Bitmap bmImg = BitmapFactory.decodeByteArray(b, 0, b.length);
		    if(bmImg==null) return;
		  
		    try {
		    	
		        String LocalPath=this.context.getFilesDir()+"/doctor/" +targetFileName;
		        File file = new File(LocalPath);
		        FileOutputStream out = new FileOutputStream(file);
		
		        try {
		        	// Re-encoded as JPEG from the decoded bitmap, so the file is not a copy of the
		        	// received bytes.
		        	bmImg.compress(Bitmap.CompressFormat.JPEG, 90, out);
		
		        	out.flush();
		        } finally {
		        	out.close();
		        }
		        
		        // The bitmap goes to the ImageView captured when the download started.
		        runOnUiThread(new Runnable() {
		            public void run() {		         
		            	picture.setImageBitmap(bmImg);
		            	
		            }
		          });
		   
		   } catch (Exception e) {
		        e.printStackTrace();
		   }
		
		} catch (IOException e) {
		        e.printStackTrace();
		} finally {
			// Releasing the name on every outcome lets a failed download be tried again on a later
			// getView.
			downloading.remove(targetFileName);
		}
	}   
	/**
	 * Reads the whole body into memory in chunks of up to 1024 bytes until read returns -1.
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
/**
 * The inner adapter reads the activity's allDocList, totalCount, height, width and share directly,
 * so it reflects whatever showRegister last set.
 */
public class MyCustomAdapter extends ArrayAdapter<String> {
		
		public MyCustomAdapter(Context context, int textViewResourceId, String[] objects) {
			super(context, textViewResourceId, objects);

		}
		 @Override
		 public View getView(int position, View convertView, ViewGroup parent) {
	           // inflate the layout
			  convertView=getLayoutInflater().inflate(R.layout.registerlistitem, parent, false);			 
			 // A fresh row is inflated on every call and convertView is ignored, so no state from
			 // an earlier row carries over.
			 LinearLayout part1=(LinearLayout)convertView.findViewById(R.id.part1);
			 LinearLayout part2=(LinearLayout)convertView.findViewById(R.id.part2);
			 if(position==totalCount-1){
				 part1.setVisibility(View.GONE);
				 part2.setVisibility(View.VISIBLE);
				 TextView status=(TextView)convertView.findViewById(R.id.part2Text);
				 status.setVisibility(View.VISIBLE);
				 // The footer shows the registerOn memo when the department has entries and
				 // registerOff when it has none.
				 if(allDocList.size()>0)
				 status.setText(share.getMemoList.getMemo("registerOn"));
				 else status.setText(share.getMemoList.getMemo("registerOff"));
			 }
			 else{
				 final RegisterItem item=allDocList.get(position);
			
		         TextView dept=(TextView) convertView.findViewById(R.id.dept);
		         dept.setText(item.getDeptName());
		         // Rows whose doctor ID string equals "9999" skip the picture block and keep the
		         // layout's own picture.
		         if(!item.getDoctorIDString().equals("9999")){
		        	 final ImageView picture=(ImageView)convertView.findViewById(R.id.picture); 
		        	 picture.getLayoutParams().height = height;
		        	 picture.getLayoutParams().width = width;
		        	 String pictureFullPath=context.getFilesDir()+"/doctor/"+item.getDoctorIDString()+".jpg";
		        	 final File checkPictureFile=new File(pictureFullPath);		        
			    	
			    	 BitmapFactory.Options options=new BitmapFactory.Options();
			    	 options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			        
			    	 if(!checkPictureFile.exists()){
			        	 picture.setImageResource(R.mipmap.lived00);
			        	 final String fileURL="https://storage.example/team/clinic/"+item.getDoctorIDString()+".jpg";
			        	 
		    			 // One thread per missing file per getView. Duplicates for the same name
		    			 // are dropped inside downloadFile.
		    			 new Thread(new Runnable() { public void run() { 
		    				 Log.d("dev", "DOWNLOAD FILE");
		    				 downloadFile(fileURL,picture,null,item.getDoctorIDString()+".jpg");								
		    			 }}).start(); 
			        }
			        else{         	
			        	picture.setImageBitmap(decodeFile(pictureFullPath));
			        }
			    	
		         }
		    
		         TextView dayTime=(TextView) convertView.findViewById(R.id.dayTime);
		         dayTime.setText(item.getTimeString());
		         
		         TextView titleName=(TextView) convertView.findViewById(R.id.titleName);
		         // Long titles shrink. A title of 8 or 9 characters gets size 10, and one of 10 or
		         // more gets size 9 because the second check overrides the first. Titles of 7 or
		         // fewer keep the layout's size.
		         if(item.getTitle().length()>7)titleName.setTextSize(10);
		         if(item.getTitle().length()>9)titleName.setTextSize(9);
		         titleName.setText(item.getTitle());
		         
		         TextView roomNO=(TextView) convertView.findViewById(R.id.roomNO);
		         roomNO.setText(item.getRoom());
		         
		         TextView doctorName=(TextView) convertView.findViewById(R.id.doctorName);
		         // A null doctor shows as empty text.
		         if(item.getDoctor()!=null)doctorName.setText(item.getDoctor());
		         else doctorName.setText("");
		         
		         TextView registerNo=(TextView) convertView.findViewById(R.id.registerNo);
		         registerNo.setText(String.valueOf(item.getNo()));
		         // The status picks a mipmap by name, zero-padded to two digits: status 3 gives
		         // "live0603". getIdentifier returns 0 for a name that doesn't exist, and
		         // setBackgroundResource(0) then clears the background.
		         String target=String.format("live06%02d", item.getStatus());
		         registerNo.setBackgroundResource(getResources().getIdentifier(target, "mipmap", getPackageName()));
			 }
			 return convertView;
		 }
	}
/**
 * Same decoding as the team list's decodeFile. A null path, or a file BitmapFactory cannot read,
 * gives null.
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
