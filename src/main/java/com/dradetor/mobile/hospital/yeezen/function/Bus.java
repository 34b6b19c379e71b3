/*
 * Shows a list of pictures whose file names come from a comma-separated memo entry. Each picture
 * is cached as a file under the app's files directory, and missing ones are fetched on background
 * threads. onCreate shows a cancellable progress dialog and calls preCheckFile, which starts
 * downloads and sets the adapter. A finished download saves the picture and refreshes the adapter,
 * so getView can decode it. Deliberate exits set the go-to-next-page flag on the shared
 * application object first, so onPause does not close the shared state.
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
import android.widget.ImageView;
import android.widget.ListView;

import com.dradetor.mobile.hospital.yeezen.R;
import com.dradetor.mobile.library.common.ApplicationShare;
import com.dradetor.mobile.library.common.CommonFunctionCallBackActivity;
import com.dradetor.mobile.library.data.CommandPool;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class Bus extends CommonFunctionCallBackActivity {

	private ApplicationShare share;
	private ListView base;
	private String[] list;
	private Context context=this;
	private ProgressDialog statusShower;
	private ArrayList<HashMap<String,Object>> mList=new ArrayList<HashMap<String,Object>>();
	/** Files being downloaded now, so that a file is fetched by one thread at a time. */
	private static final Set<String> downloading=Collections.synchronizedSet(new HashSet<String>());
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.commonview);
		share = (ApplicationShare) getApplication();
		share.setGotoNextPage(false);
		base=(ListView) findViewById(R.id.base);
		
		// Cancelling this dialog ends the screen with the reload-data result through cancel.
		statusShower = ProgressDialog.show(Bus.this, "", "交通資訊載入中...",
				true, true, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						cancel(true);
					}
				});
		statusShower.setCanceledOnTouchOutside(false);
		preCheckFile();

	}

	@Override
	protected void onResume() {
		share.cf.nslog( "on resume");
		super.onResume();
		if (share.isContinue() == false) {
			share.restart();

		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		share.cf.nslog( "pause");
		if (share.isGotoNextPage() == false) {
			share.close();

		}
	}

	public void returnToMenu(View view) {
		backToMenu();
	}

	private void backToMenu() {
		share.setGotoNextPage(true);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// After backToMenu has finished the screen, the key reaches the superclass as the 0 key,
		// so it is not handled a second time as back.
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
			share.setGotoNextPage(true);
			backToMenu();
			keyCode = KeyEvent.KEYCODE_0;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		// Only when the user leaves the app rather than moving to another screen: continuation is
		// turned off and close-and-reset is returned.
		if (share.isGotoNextPage() == false) {
			share.setContinue(false);
			share.removeHandle();
			setResult(CommandPool.closeAndReset);
			finish();
			share.cf.nslog( "onUserLeaveHint");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// A child that closed with close-and-reset makes this screen close the same way, passing
		// the reset back up.
		if (resultCode == CommandPool.closeAndReset) {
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

	public void returnSelectPage() {
		share.setGotoNextPage(true);
		setResult(CommandPool.reloadData);
		finish();
	}
	protected void cancel(boolean cancalable) {
		statusShower.dismiss();
		returnSelectPage();
	}
	private void preCheckFile(){
		// Each name is both the cache file name under files/doctor and the last part of the
		// download address.
		String[] buslist=share.getMemoList.getMemo("shuttlebus").split(",");
		list=buslist;
		for (final String fileName : buslist){
				final String dbFileName=getFilesDir()+ "/doctor/" + fileName;
				File fileCheck=new File(dbFileName);
				// Missing files are fetched on background threads. The adapter is set without
				// waiting, so those rows have no image until a finished download refreshes them.
				if (!fileCheck.exists()){
					new Thread(new Runnable() {
							@Override
							public void run() {
								String linkAddress="https://storage.example/team/clinic/" + fileName ;
								downloadFile(linkAddress,null,null,dbFileName);
							}
						}).start();
				}
		}
		
		base.setAdapter(new MyCustomAdapter(context, R.layout.commonimageitem, list));
		// Dismissed before any download finishes, so the list appears at once and missing pictures
		// fill in later.
		if (statusShower.isShowing()) statusShower.dismiss();
	}
	/**
	 * Blocks on the network, so callers run it off the UI thread. A name containing "jpg" anywhere
	 * is saved as JPEG at quality 90, any other as PNG. The picture is written beside the cache file
	 * and then renamed to it, so a reader never sees a part-written file, and bytes that are no
	 * picture leave no file. A saved picture refreshes the list. Errors are only printed.
	 */
	public void downloadFile(String downloadUrl,final ImageView view,final FrameLayout shower, String dbFileName) {
		// The set is static, so the claim holds across instances; a second caller for the same
		// file returns at once, as when preCheckFile and getView both find it missing.
		if (!downloading.add(dbFileName)) return;
		try {
			// Checked after claiming, so a file saved by a thread that has just released its claim
			// is not fetched again.
			if (new File(dbFileName).exists()) return;
			URL url = new URL(downloadUrl);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setDoInput(true);
			connection.connect();
			InputStream inputStream = connection.getInputStream();
			byte[] bufferdata;
			try {
				bufferdata = getBytes(inputStream);
			} finally {
				inputStream.close();
				connection.disconnect();
			}
			final Bitmap bitmap = BitmapFactory.decodeByteArray(bufferdata, 0, bufferdata.length);
			// Bytes that do not decode leave no file, so a later getView for that row starts
			// another download.
			if (bitmap == null) return;
			try {
				File imageFile = new File(dbFileName + ".part");
				FileOutputStream outfile = new FileOutputStream(imageFile);
				try {
					// A name such as photo.jpg, or any with jpg elsewhere in it, is saved as JPEG;
					// PNG is lossless and ignores the quality of 90.
					if (dbFileName.indexOf("jpg")>-1)
					{	
						bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outfile);
					} else {
						bitmap.compress(Bitmap.CompressFormat.PNG, 90, outfile);
					}
					outfile.flush();
				} finally {
					outfile.close();
				}
				imageFile.renameTo(new File(dbFileName));
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						((ArrayAdapter<?>) base.getAdapter()).notifyDataSetChanged();
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		} finally {
			// Released on every path, including the early returns, so a later call can try again
			// after a failure.
			downloading.remove(dbFileName);
		}
		return;
	}
	private byte[] getBytes(InputStream inputStream) throws IOException {
		ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
		int bufferSize = 1024;
		byte[] buffer = new byte[bufferSize];
		int len = 0;
		// Reads in 1024-byte chunks until read returns -1, holding the whole body in memory.
		while ((len = inputStream.read(buffer, 0, bufferSize)) != -1) {
			byteBuffer.write(buffer, 0, len);
			byteBuffer.flush();
		}
		return byteBuffer.toByteArray();
	}
	public Bitmap decodeFile(String filePath) {
			BitmapFactory.Options bitmapOptions= new BitmapFactory.Options();
			bitmapOptions.inPurgeable = true;
			try
			{
				// The field is looked up by name at run time; if it is missing or not accessible,
				// the error is printed and decoding goes on without it.
				BitmapFactory.Options.class.getField( "inNativeAlloc").setBoolean(bitmapOptions, true);
			}
			catch (IllegalArgumentException e){e.printStackTrace();}
			catch (SecurityException e) {e.printStackTrace();}
			catch (IllegalAccessException e) {e.printStackTrace();}
			catch (NoSuchFieldException e) {e.printStackTrace();}
			Bitmap	bitmap=null;
			// A null path gives null, as does a file that BitmapFactory cannot decode.
			if (filePath!=null){
				bitmap = BitmapFactory.decodeFile(filePath,bitmapOptions);
			}
			return bitmap;
	}
	public class MyCustomAdapter extends ArrayAdapter<String> {

		public MyCustomAdapter(Context context, int textViewResourceId,
				String[] objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = getLayoutInflater();
			final String fileName=list[position];
			View row;
			row = inflater.inflate(R.layout.imageitem, parent, false);
			final ImageView picture=(ImageView)row.findViewById(R.id.imageMemo);
			final String dbFileName=context.getFilesDir()+ "/doctor/" + fileName;
			File fileCheck=new File(dbFileName);
				// A missing file starts a download and leaves the row empty; the refresh after
				// saving calls getView again, which then takes the decode branch.
				if (!fileCheck.exists()){
					new Thread(new Runnable() {
							@Override
							public void run() {
								String linkAddress="https://storage.example/team/clinic/" + fileName ;
								downloadFile(linkAddress,picture,null,dbFileName);
							}
						}).start();
				} else {
					Bitmap bitmap=decodeFile(dbFileName);
					// scale the image to the list width, keeping its aspect ratio; a file that
					// does not decode leaves the row without an image
					if (bitmap!=null) {
						// For example, a list 1080 pixels wide and a 540 by 300 picture give a
						// ratio of 2.0, so the view becomes 1080 by 600.
						float ratio=(float)base.getWidth()/bitmap.getWidth();
						float height=bitmap.getHeight()*ratio;
						picture.getLayoutParams().height=(int)height;
						picture.getLayoutParams().width=base.getWidth();
						picture.setImageBitmap(bitmap);
					}
				}
			return row;
			
		}

	}

}
