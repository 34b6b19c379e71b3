/*
 * Shows one drug record that arrives as JSON text. The top row holds its picture and each later
 * row holds one field, named by the shared drug list's field list and filled from the record. The
 * picture is read from the app's files folder under doctor. When it is not there, a worker thread
 * fetches it from the shared image base URL, saves it there as JPEG and sets it on the row through
 * the UI thread. Leaving follows the shared go-to-next-page flag: when the flag is false on pause
 * or user-leave, the shared session is closed or reset.
 */
package com.dradetor.mobile.hospital.yeezen.function;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dradetor.mobile.hospital.yeezen.R;
import com.dradetor.mobile.library.common.ApplicationShare;
import com.dradetor.mobile.library.common.CommonFunctionCallBackActivity;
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
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class DrugsDetail extends CommonFunctionCallBackActivity {
    /** Pictures being downloaded now, so that a picture is fetched by one thread at a time. */
    private static final Set<String> downloading = Collections.synchronizedSet(new HashSet<String>());
    private ListView base;
    private ApplicationShare share;
    /**
     * Same object as this, kept so the adapter and the worker thread can build file paths from it.
     */
    final Context context=this;
    /**
     * Parsed record; the adapter reads the picture path and each field value from it by key.
     */
    private JSONObject drugsItem;

    private ProgressDialog progressDialog;
    private MyCustomAdapter listBaseAdapter;
    /**
     * Picture path with every slash turned into an underscore so it is one file name under doctor;
     * for example a/b.jpg becomes a_b.jpg.
     */
    private String picturename;

    private CommonFunctionCallBackActivity parentFuction;
       
  
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.commonview);
        share = (ApplicationShare) getApplication();       
        // Cleared on entry, so a pause not caused by this screen's own navigation closes the
        // shared session.
        share.setGotoNextPage(false);
        JSONObject obj;
        Intent myIntent = getIntent();
        try {
            // The record comes as JSON text under CommandPool.drugsResult; if parsing fails or the
            // picture key is absent, backToMenu finishes the screen with RESULT_OK.
            obj= new JSONObject(myIntent.getExtras().getString(CommandPool.drugsResult));
            this.drugsItem=obj;
            this.picturename=obj.getString("外觀圖片").replaceAll("/", "_");
        } catch (JSONException e1) {
            e1.printStackTrace();
            this.backToMenu();
        }       
        
       
        
        // /////////////
        // find layout
        // ///////////// 
        this.parentFuction=this; 
        base=(ListView) this.findViewById(R.id.base);
        // The field list sets the row count, and its entry at each position names the field shown
        // in that row; position 0 goes to the picture row, so entry 0 is never shown.
        listBaseAdapter = new MyCustomAdapter(this,
                R.layout.commonimageitem,share.getDrugsList.getFieldList());
        base.setAdapter(listBaseAdapter);
    }

    protected void cancel(boolean cancelable) {
        progressDialog.dismiss();
        backToMenu();
    }
    
    
   
    @Override
    protected void onResume() {
        this.share.cf.nslog("on resume");
        super.onResume();
        // Restarts the shared session unless the last step away was flagged as in-app navigation.
        if (!this.share.isGotoNextPage())
            this.share.restart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.share.cf.nslog("pause");        
        // A pause not flagged as in-app navigation, such as leaving the app, closes the shared
        // session.
        if (!this.share.isGotoNextPage())
            this.share.close();
    }

    // *********
    // UI Event
    // *********
    public void returnToMenu(View view) {
        backToMenu();
    }

    // *********
    // control
    // *********
    
    private void backToMenu() {
        // The flag is set before finish so the onPause that follows keeps the session; RESULT_OK
        // is handed back to the caller.
        share.setGotoNextPage(true);
        this.setResult(RESULT_OK);
        DrugsDetail.this.finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_HOME)) {
            share.setGotoNextPage(true);
            backToMenu();
            // Swapping in KEYCODE_0 passes the base class a key it does not treat as Back or Home,
            // since this screen has already finished itself.
            keyCode = KeyEvent.KEYCODE_0;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Only when the user leaves without in-app navigation: stop the session, drop its handle
        // and finish with closeAndReset, which makes the list screen finish as well.
        if(!share.isGotoNextPage()){
            share.setContinue(false);
            share.removeHandle();
            setResult(CommandPool.closeAndReset);
            finish();
            this.share.cf.nslog("onUserLeaveHint");
        }
    }
    
    @Override
    public void callBackFunctionReturn() {
        super.callBackFunctionReturn();
        share.setGotoNextPage(true);
        DrugsDetail.this.finish();
    }
 
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK from a child finishes this screen with the flag set so the session stays open;
        // closeAndReset finishes it without setting the flag.
        if (resultCode == RESULT_OK){
            share.setGotoNextPage(true);
            DrugsDetail.this.finish();
        }
        if (resultCode == CommandPool.closeAndReset) finish();
    }
    
    
     
  
    /**
     * Rows are inflated anew on each call with no view reuse; position 0 is the picture row and
     * every other position is one field row.
     */
    public class MyCustomAdapter extends ArrayAdapter<String> {
        public MyCustomAdapter(Context c, int id,String[] array) {
            super(c, id,array);
        }

        @SuppressLint("ViewHolder")
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater minflater = getLayoutInflater();
            if(position==0){
                convertView = minflater.inflate(R.layout.drugs_detail_image_item, parent, false);
                try {
                    final ImageView picture=(ImageView) convertView.findViewById(R.id.imageMemo);
                    // imageName keeps its slashes for the URL, while picturename, its flattened
                    // form, names the local file.
                    final String imageName=drugsItem.getString("外觀圖片");
                    File file = new File(context.getFilesDir()+ "/doctor/" + picturename);
                    BitmapFactory.Options options=new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    // A missing file starts a download off the UI thread, and the row shows the
                    // layout's image until it ends; when row 0 is rebuilt meanwhile, the static
                    // set and the exists check turn away a second fetch.
                    if (!file.exists()) {
                        Thread runThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Log.d("sam","DOWNLOAD FILE");
                                share.getDrugsList.getImageBaseUrl();
                                downloadFile(share.getDrugsList.getImageBaseUrl()+imageName, picture, null,picturename);
                                return;
                            }
                        });
                        runThread.start();
                    }else{
                        Bitmap bmp= decodeFile(context.getFilesDir()+ "/doctor/"+picturename);
                        picture.setImageBitmap(bmp);
                    }
                } catch (JSONException e) {
                }
            }
            else{
                convertView = minflater.inflate(R.layout.drugs_detail_data_item, parent, false);
                try {
                    TextView titleString=(TextView)convertView.findViewById(R.id.titleString);
                    // The title is the field name at this position and the value is the record's
                    // entry under that same name; a missing entry throws, leaving the value text
                    // as the layout has it.
                    titleString.setText(share.getDrugsList.getFieldList()[position]);
                    // Row 1, the first field row, gets its own background.
                    if (position==1) titleString.setBackgroundResource(R.mipmap.drugs08);
                    TextView drugsString=(TextView)convertView.findViewById(R.id.drugsString);
                    drugsString.setText(drugsItem.getString(share.getDrugsList.getFieldList()[position]));
                } catch (JSONException e) {

                }

            }
            return convertView;
        }
    }
    /**
     * Blocks while it downloads, so it is called from a worker thread. The image is stored as JPEG
     * at quality 90 whatever its source format; bytes that are no image leave no file. The "doctor"
     * folder must already exist, or opening the output stream throws into the inner catch and
     * nothing is saved or shown.
     */
    public void downloadFile(String ImageUrl, ImageView picture, FrameLayout progressBar,String picturename) {
        // add returns false while another thread holds this name, so the call returns at once;
        // after this point every exit runs the finally that removes the name.
        if (!downloading.add(picturename)) return;

        URL m;
        try {
            m = new URL(ImageUrl);
        } catch (MalformedURLException e1) {
            m = null;
            e1.printStackTrace();
        }

        try {
            // Checked again after claiming the name, because a download that ended just before may
            // already have saved the file.
            if (new File(context.getFilesDir() + "/doctor/" + picturename).exists()) return;
            // Open a connection to that URL.
            HttpURLConnection ucon = (HttpURLConnection)m.openConnection();
            ucon.setDoInput(true);
            ucon.connect();

            // Define InputStreams to read from the URLConnection.
            InputStream is = ucon.getInputStream();

            // Read bytes to the Buffer until there is nothing more to read(-1).
            byte[] bytearray;
            // The finally closes the stream and the connection even when reading throws.
            try {
                bytearray = getBytes(is);
            } finally {
                is.close();
                ucon.disconnect();
            }
            // Null if the bytes are not an image; then nothing is saved.
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytearray, 0, bytearray.length);
            if (bitmap == null) return;

            // Convert the Bitmap to binary data so we can save to internal
            // storage.
            try {
                // path of the parent directory
                String pathToImage = context.getFilesDir() + "/doctor/";
                // create a File object for the output file

                File outputFile = new File(pathToImage + picturename);
                // now attach the OutputStream to the file object, instead of a
                // String representation

                FileOutputStream fos = new FileOutputStream(outputFile);
                try {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                    fos.flush();
                } finally {
                    fos.close();
                }

                // Views may only be changed on the UI thread, so setting the bitmap is posted
                // there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        picture.setImageBitmap(bitmap);
                    }
                });
            }catch (Exception e) {
                e.printStackTrace();
            }
        }  catch (IOException e) {
            e.printStackTrace();
        } finally {
            downloading.remove(picturename);
        }
    }
    /**
     * Reads until read returns -1, copying up to 1024 bytes at a time, and keeps the whole body in
     * memory; for example a 2500-byte body takes reads of 1024, 1024 and 452 bytes. The caller
     * closes the stream.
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
        return byteBuffer.toByteArray();
    }
    /**
     * Sets inPurgeable and, by reflection, inNativeAlloc where the platform still has that field;
     * any reflection failure is ignored and decoding goes on. Returns null for a null path, and
     * BitmapFactory returns null for a file it cannot decode.
     */
    public Bitmap decodeFile(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPurgeable = true;
        try {
            Field inNativeAllocField = BitmapFactory.Options.class.getField("inNativeAlloc");
            inNativeAllocField.setBoolean(options, true);
        } catch (IllegalArgumentException ignored) {
        } catch (SecurityException ignored) {
        } catch (IllegalAccessException ignored) {
        } catch (NoSuchFieldException ignored) {
        }
        return path!=null ? BitmapFactory.decodeFile(path,options) : null;
    }
  
}
