/*
 * Loads a bitmap for a URL into either an ImageView or a ZoomImageView, trying an app-private file
 * cache before an HTTP GET. The constructor records the target and the tag it holds at that
 * moment. doInBackground reads the cache file, otherwise downloads the image, stores a PNG copy
 * and returns it, and falls back to a bundled placeholder on failure unless the task was
 * cancelled. onPostExecute ignores null results and skips a target whose tag has changed since the
 * task was created.
 */
package com.prilavex.uihelper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;
import android.widget.ImageView;

import com.prilavex.AST_Taojing.R;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> { 
	private ImageView bmImage;
	private ZoomImageView bmViewer;
	private String imgTag = null;
	private int type = 0; //0:ImageView 1:ZoomImageView
	
	public DownloadImageTask(ImageView bmImage) { 
		this.bmImage = bmImage;
		type = 0;
		if(bmImage.getTag() != null){
			imgTag = bmImage.getTag().toString();
		}
	} 
	
	public DownloadImageTask(ZoomImageView bmViewer) { 
		this.bmViewer = bmViewer;
		type = 1;
		if(bmViewer.getTag() != null){
			imgTag = bmViewer.getTag().toString();
		}
	} 
	
	protected Bitmap doInBackground(String... urls) {    

		// Only the first URL is used; a null or empty one yields no image.
		String urldisplay = urls[0];
		if(AppStripHelper.isNullOrEmpty(urldisplay)){
			return null;
		}
		              
		// The file name comes from the URL, so the same URL always maps to the same cache file.
		// URL_SAFE and NO_WRAP keep '/' and line breaks out of the name.
		String filename=Base64.encodeToString(urldisplay.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);                      
		          
		 try {                                 
	        // A missing file throws here and an undecodable one gives null; both fall through to
	        // the download.
	        FileInputStream fis = AppStrip.appContext.openFileInput(filename);                                   
	       	Bitmap bmp=BitmapFactory.decodeStream(fis);                                               
	       			if (bmp!=null){    
	       				Log.d("Found image ", filename);
	       			    // Clearing the tag makes onPostExecute apply a cached image without
	       			    // comparing tags.
	       			    imgTag = null;
			            return bmp;                                               
	       			}                                                            
		 } catch (Exception e) {                                                                                                         
					
		 }                             
        Log.d("Not Found image ", urldisplay);
		//default
		Bitmap defaultBmp = ((BitmapDrawable) AppStrip.appContext.getResources().getDrawable(R.drawable.image_empty)).getBitmap();                                             
		                       
		try {                                   
			URL urlObj = new URL(urldisplay);
	
			HttpURLConnection conn = (HttpURLConnection)urlObj.openConnection();
			conn.setUseCaches(true);
			// 6 * 1000 gives 6000 ms for connecting and again for reading.
			conn.setConnectTimeout(6 * 1000);
			conn.setReadTimeout(6 * 1000);
	        conn.setRequestMethod("GET");
	        if( conn.getResponseCode() == HttpURLConnection.HTTP_OK ){
	        	// A body that is not an image decodes to null; compress then throws inside the
	        	// inner catch and the null bitmap is returned.
	        	Bitmap bmp = BitmapFactory.decodeStream(conn.getInputStream());
	        	
	        	 try {                                                                                            
		      		// MODE_PRIVATE replaces any earlier file of the same name; write failures are
		      		// ignored and the bitmap is still returned.
		      		FileOutputStream out =AppStrip.appContext.openFileOutput(filename, Context.MODE_PRIVATE);                                      
		      		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);                                 
		      		out.close();                               
	        	 } catch (Exception e) {                                                     

	        	 }                                                          
	        	 return bmp;
	        }else{
	        	if(isCancelled()){
					 return null;
				}
	        	return defaultBmp;
				            
			}
			
		} catch (Exception e) {  
			if(isCancelled()){
				return null;
			}
            return defaultBmp;  
		}        
          
	}                 
	
	protected void onPostExecute(Bitmap result) {    
		if(result==null){
			return;
		}
		
		// the target view may have been reused for another image meanwhile
		Object currentTag = (type == 0) ? bmImage.getTag() : bmViewer.getTag();
		// If the task began with tag "a" and the view now holds "b", nothing is set; a null
		// current tag compares as the text "null".
		if(imgTag != null && imgTag.equals(String.valueOf(currentTag)) == false){
			Log.d("Downloaded with Tag", imgTag);
			Log.d("New with Tag", String.valueOf(currentTag));
			return;
		}
		
		if(type == 0){
			bmImage.setImageBitmap(result);
		}
		
		if(type == 1){
			bmViewer.setImageBitmap(result);
		}
	}    
}
