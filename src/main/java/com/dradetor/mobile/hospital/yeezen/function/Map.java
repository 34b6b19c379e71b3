/*
 * Shows a map with one marker at a fixed position and three tab buttons: tab 1 shows only the map,
 * while tabs 2 and 3 show a list of pictures. The picture file names come from the memo entries
 * keyed "navigation" and "bus". preCheckFile starts a background download for each picture missing
 * from the app's "doctor" folder. downloadFile saves each picture and refreshes the visible list
 * on the UI thread. MyCustomAdapter draws the saved files and starts downloads for ones still
 * missing. The shared flag gotoNextPage is set true before any deliberate exit, so onPause calls
 * share.close() only when the screen is left some other way.
 */
package com.dradetor.mobile.hospital.yeezen.function;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import com.dradetor.mobile.hospital.yeezen.R;
import com.dradetor.mobile.library.common.ApplicationShare;
import com.dradetor.mobile.library.common.CommonFunctionCallBackMapActivity;
import com.dradetor.mobile.library.data.CommandPool;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class Map extends CommonFunctionCallBackMapActivity implements OnMapReadyCallback {
	private ProgressDialog statusShower = null;
	private ApplicationShare share ;
	private Context context = this;
	private ArrayList<HashMap<String,Object> > mList = new ArrayList<HashMap<String,Object> >();
	private GoogleMap mMap; 
	/**
	 * Each picture key maps to the file names split from its memo entry. preCheckFile fills this
	 * map; the click listener and the adapter read it.
	 */
	private HashMap<String,String[]> list;
	/**
	 * Tab 2 uses index 0 and tab 3 uses index 1, through nowShowIndex - 2.
	 */
	private String[] picturekey;
	private ListView base;
	/** Files being downloaded now, so that a file is fetched by one thread at a time. */
	private static final Set<String> downloading = Collections.synchronizedSet(new HashSet<String>());
	/**
	 * The selected tab, counted from 1; tab 1 means map only.
	 */
	private int nowShowIndex;
	/**
	 * Button ids in tab order, so allItems[n - 1] is the button of tab n.
	 */
	private int [] allItems;

	@Override
	protected void onResume(){
	    share.cf.nslog("on resume");
	    super.onResume();
	    // When the shared state says the session should not continue, it is restarted before the
	    // screen is used again.
	    if(!share.isContinue()){
	        share.restart();
	    }
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// Window features must be requested before any content is set, so this call comes before
    	// setContentView.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);//去除標題列
        super.onCreate(savedInstanceState);
		setContentView(R.layout.map);

        share = (ApplicationShare) this.getApplication();
        // False means a pause that was not started by this screen's own exit paths closes the
        // shared state.
        share.setGotoNextPage(false);
		picturekey = new String[]{"navigation","bus"};
        base = (ListView)findViewById(R.id.base);
		SupportMapFragment mapFragment = 
			      (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		// onMapReady is called later, once the map is available; the marker and camera are set
		// there.
		mapFragment.getMapAsync(this);

		// The dialog can be cancelled; cancelling calls cancel(true), which closes this screen
		// with a reloadData result.
		statusShower = ProgressDialog.show(this, "", "交通資訊載入中...", true, true, new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				Map.this.cancel(true);
			}
		});

		// Touching outside does not cancel the dialog; only the back key does.
		statusShower.setCanceledOnTouchOutside(false);

		nowShowIndex = 1;
		allItems = new int[]{
			R.id.about01,R.id.about02,R.id.about03
		};
		for(int i=0;i< allItems.length;i++){
			ImageButton item = (ImageButton) findViewById(allItems[i]);
			item.setOnClickListener(showPage);
			// Turns the 1-based tab number into the 0-based index, so only the first button starts
			// selected.
			if(i == (nowShowIndex-1)){
				item.setSelected(true);
			}
		}

		String [] array = {"24.917116","121.155804"};
		Double lat = Double.parseDouble(array[0]);
		Double lng = Double.parseDouble(array[1]);

		// This only starts download threads and does not wait for them to finish.
		preCheckFile();
    }
    
	public void returnToMenu(View view){
		backToMenu();
    }

    private void backToMenu(){
    	share.setGotoNextPage(true);	
        finish();
    }
 
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME){
			share.setGotoNextPage(true);
			backToMenu();
			// With KEYCODE_0 the superclass sees a digit key rather than back,
			// and does not run its own back handling; backToMenu has already finished the
			// activity.
			keyCode = KeyEvent.KEYCODE_0;
		}
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause(){
        super.onPause();
	    share.cf.nslog("pause");
    	if(share.isGotoNextPage() == false){
        	share.close();
    	}
    }

    @Override
    protected void onUserLeaveHint(){
    	super.onUserLeaveHint();
    	// This runs when the user leaves the app without using one of this screen's exits. It
    	// stops the session and finishes with closeAndReset, so the caller can close as well.
    	if(!share.isGotoNextPage()){
    		share.setContinue(false);
    		share.removeHandle();
    		setResult(CommandPool.closeAndReset);
    		finish();
	    	share.cf.nslog("onUserLeaveHint");
    	}
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
    	super.onActivityResult(requestCode, resultCode, data);
    	// A child that closed with closeAndReset has this screen pass the same code on to its own
    	// caller, so a whole stack of screens finishes.
    	if(resultCode == CommandPool.closeAndReset){
        	share.setGotoNextPage(true);
        	setResult(CommandPool.closeAndReset);
        	finish();
    	}
    }

    @Override
	public void callBackFunctionReturn() {
		super.callBackFunctionReturn();
		share.setGotoNextPage(true);	
        backToMenu();
	}

	public void returnSelectPage(){
    	share.setGotoNextPage(true);	
    	setResult(CommandPool.reloadData);
        finish();
	}

    protected void cancel(boolean interrupt) {
    	statusShower.dismiss();
    	returnSelectPage();
    }

    private View.OnClickListener showPage = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// The button's tag holds its tab number. Clicking the tab that is already selected
			// changes nothing.
			int nowTag = Integer.parseInt(v.getTag().toString()); 
			if(nowShowIndex != nowTag){
			    ((ImageButton)findViewById(allItems[nowShowIndex-1])).setSelected(false);
				nowShowIndex = Integer.parseInt(v.getTag().toString());
				((ImageButton)v).setSelected(true);

				// Tab 2 lists the "navigation" files and tab 3 lists the "bus" files. Each switch
				// builds a new adapter over that array.
				if(nowShowIndex > 1){
					base.setVisibility(View.VISIBLE);
					base.setAdapter(new MyCustomAdapter(context,R.layout.commonimageitem,list.get(picturekey[nowShowIndex - 2])));
				}
				else{
					// Hiding the list leaves the map visible for tab 1.
					base.setVisibility(View.GONE);
				}
			}
		}
    };
    
	@Override
    public void onMapReady(GoogleMap googleMap) {
		mMap = googleMap;
		LatLng clinicPosition = new LatLng(24.917116, 121.155804);
		
		addMarker(clinicPosition, "範例診所", "100範例市範例路1號");
	       
        // 機位調整
		float zoom = 15.0F;
        // Moves the camera to the marker at zoom level 15, animated.
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(clinicPosition, zoom);
		mMap.animateCamera(cameraUpdate);
    }
	
	private void addMarker(LatLng position,String title,String snippet){
		BitmapDescriptor defaultMarker =
		        BitmapDescriptorFactory.fromResource(R.mipmap.map01);

		MarkerOptions markerOptions = new MarkerOptions();
		markerOptions.position(position).
	    	title(title).
	    	snippet(snippet).
	    	icon(defaultMarker);
	    mMap.addMarker(markerOptions);
	}
	
	private void preCheckFile(){
		list = new HashMap<>();
		// The loop covers both picture keys. For example, a memo value "a.jpg,b.png" gives two
		// file names under its key.
		for(int i=0;i < 2;i++){
			String filelist = share.getMemoList.getMemo(picturekey[i]);
			String [] fileName = filelist.split(",");
			list.put(picturekey[i],fileName);

			for(final String unit:fileName){
				final String dbFileName = getFilesDir() +"/doctor/" + unit;
				// Only missing files are fetched, each on its own thread. The downloading set
				// stops a second thread from fetching the same file.
				if(!new File(dbFileName).exists()) {
					new Thread(new Runnable() {
						public void run() {
							downloadFile("https://files.example/team/hospital/"+unit, null, null, dbFileName);
						}
					}).start();
				}
			}
		}

		// Dismissed as soon as the threads are started; the pictures may still be arriving.
		if(statusShower.isShowing()){
			statusShower.dismiss();
		}
	}
	
	/**
	 * Runs on a worker thread. It decodes the download and re-encodes it beside fileName, then
	 * renames it to fileName, so a reader never sees a part-written file and bytes that are no
	 * picture leave no file. A saved picture refreshes the shown list.
	 */
	public void downloadFile(String url, ImageView imageView, FrameLayout frameLayout, String fileName){
		// add returns false when another thread already holds this name. That return sits before
		// the try block, so it does not remove the other thread's entry.
		if(!downloading.add(fileName)) return;
		try{
			// The file is checked again after the name is claimed, because another thread may have
			// saved it after the caller's check.
			if(new File(fileName).exists()) return;
			URL downloadUrl = null;
			HttpURLConnection conn;
			downloadUrl = new URL(url);
			conn = (HttpURLConnection)downloadUrl.openConnection(); 
			conn.setDoInput(true);
			conn.connect();
			InputStream input = conn.getInputStream();  

			//做bitmap壓縮
			byte [] byteData;
			try{
				// The stream is closed and the connection released even when reading fails.
				byteData = getBytes(input);
			}finally{
				input.close();
				conn.disconnect();
			}
			Bitmap bm = BitmapFactory.decodeByteArray(byteData, 0, byteData.length);
			// Bytes that do not decode to a bitmap end the method without writing anything; the
			// finally block still releases the name.
			if(bm == null) return;
			try {
				final File f = new File(fileName + ".part");
				final FileOutputStream output = new FileOutputStream(f);
				try{
					// The format follows whether "jpg" appears anywhere in the name: "map.jpg" is
					// saved as JPEG and "bus.png" as PNG. PNG ignores the quality value.
					if(fileName.indexOf("jpg") > -1){
						bm.compress(Bitmap.CompressFormat.JPEG, 90, output);
					}
					else{
						bm.compress(Bitmap.CompressFormat.PNG, 90, output);
					}
					output.flush();
				}finally{
					output.close();
				}
				f.renameTo(new File(fileName));
				runOnUiThread(new Runnable() {
					public void run() {
						// The list is refreshed only while a picture tab is shown; getView then
						// finds the new file on disk.
						if(nowShowIndex > 1) ((ArrayAdapter<?>)base.getAdapter()).notifyDataSetChanged();
					}
				});
		    } catch(Exception e){
		        e.printStackTrace();
		    }
		}catch(IOException e1){
			e1.printStackTrace();
		}finally{
			downloading.remove(fileName);
		}
	}
	
	/**
	 * Reads the whole stream into memory, 1024 bytes at a time, until read returns -1.
	 */
	private byte[] getBytes(InputStream inputStream) throws IOException {
		ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
		int bufferSize = 1024;
		byte[] buffer = new byte[bufferSize];
	
		int len = 0;
		while ((len = inputStream.read(buffer, 0, bufferSize)) != -1) {
			byteBuffer.write(buffer, 0, len);
			byteBuffer.flush();
		}
		byte[] byteArray = byteBuffer.toByteArray();
		return byteArray;
	}

	public Bitmap decodeFile(String path){//you can provide file path here
		Bitmap b = null;
		BitmapFactory.Options o = new BitmapFactory.Options();
		// Purgeable pixel memory is requested. inNativeAlloc is set by reflection only where that
		// field exists; otherwise the exception is logged and decoding goes on without it.
		o.inPurgeable = true;
		try {
			Field field = BitmapFactory.Options.class.getField("inNativeAlloc");
			field.setBoolean(o, true);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		};
	    // A null path returns null without decoding.
	    if(path != null){
			b = BitmapFactory.decodeFile(path,o);
		}
		return b;
	}
	
	public class MyCustomAdapter extends ArrayAdapter<String> {
		public MyCustomAdapter(Context context, int textViewResourceId, String [] files) {
			super(context, textViewResourceId, files);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = getLayoutInflater();
			// The name is looked up through the current tab's array, which is the same array this
			// adapter was built with.
			final String fileName = list.get(picturekey[nowShowIndex-2])[position];
			// A new row is inflated on every call.
			View row= inflater.inflate(R.layout.imageitem, parent, false);
			final ImageView picture = (ImageView)row.findViewById(R.id.imageMemo);
			final String dbFileName = context.getFilesDir() +"/doctor/" + fileName;
			// A missing file starts a download and returns the row without an image. The image
			// appears when the finished download refreshes the list.
			if(!new File(dbFileName).exists()) {
				new Thread(new Runnable() {
					public void run() {
						downloadFile("https://files.example/team/hospital/"+fileName, picture, null, dbFileName);
					}
				}).start();
			}
			else{
				Bitmap bitmap = decodeFile(dbFileName);
				// Scales the image to the list width and keeps its aspect ratio. For example, a
				// list 1080 wide and a 540x300 bitmap give scale 2.0 and height 600. A file that
				// does not decode leaves the row without an image.
				if(bitmap != null){
					float scale =( (float)base.getWidth() / (float)bitmap.getWidth());
					float height = (float)bitmap.getHeight() * scale;
					picture.getLayoutParams().height = (int)height;
					picture.getLayoutParams().width = base.getWidth();
					picture.setImageBitmap(bitmap);
				}
			}

			return row;
		}
    }
}
