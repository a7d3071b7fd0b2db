/*
 * Lists the device's external-storage images and formats byte counts as readable sizes. getImages
 * queries the image content URI through the Context's content resolver and walks the cursor from
 * its last row back to its first. Each row whose file still exists on disk becomes a map of
 * fields. Context is set only by the one-argument constructor, so getImages needs that constructor
 * rather than the empty one.
 */
package com.jalvolin.photoeditorstudio;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;

public class MediaData {
	private Context context;
	private int total;

	MediaData(){
		
	}
	
	MediaData(Context context){
		this.context=context;
		
	}

	// obtiene imagenes 
	public LinkedList<HashMap<String, Object>> getImages(){
		LinkedList<HashMap<String, Object>>listImages= new LinkedList<HashMap<String,Object>>();
        Uri imagesUri = MediaStore.Images.Media.getContentUri("external");        
        String[] projection = new String[] {
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,             
        };
        Cursor imagesCursor = context.getContentResolver().query(
                imagesUri, 
                projection, 
                null, 
                null, 
                null);

        // moveToLast returns false on an empty cursor, so no rows yields an empty list; rows are
        // added in reverse of the cursor's order.
        if (imagesCursor.moveToLast()) {

            do {

                int columnID   = imagesCursor.getColumnIndex(projection[0]);                
                int columnPATH = imagesCursor.getColumnIndex(projection[1]);                
                int columnNAME  = imagesCursor.getColumnIndex(projection[2]);                
                int columnBUCKET = imagesCursor.getColumnIndex(projection[3]);                
                String location = imagesCursor.getString(columnPATH);
                File downloadedImage = new File(location);
                // Rows whose recorded path no longer exists on disk are dropped.
                if (downloadedImage.exists()){
	                HashMap<String, Object> image= new HashMap<String, Object>();
		    		
		    		image.put("id", imagesCursor.getInt(columnID));
		    		image.put("path", location);
		    		image.put("bitmap", null);
		    		image.put("name",imagesCursor.getString(columnNAME));
		    		image.put("bucket",imagesCursor.getString(columnBUCKET));
		    		image.put("type","file");
		    		image.put("size",1000);
		    		image.put("modified", "");
		    		// Lower-cased text after the last dot, or empty if there is no dot or it ends
		    		// the path.
		    		image.put("extension",Utils.getExtension(location));
		    		listImages.add(image);
                }
                       
            } while (imagesCursor.moveToPrevious());
            

        }
        
        // Closes the cursor once every row has been read, before the list is returned.
        imagesCursor.close();
    
        return listImages;
    }	    
	
	
    // convierte bites a KB ,MB o GB 
    public static String convertBytes(long bytes){
  	  
  	  String rpta="";
  	  double bytesValue=bytes;
  	  
  	  double k=1024;
  	  double m=1024*1024;
  	  double g=1024*1024*1024;
  	  double result=0.0;
  		  
  	  // Rounds to two decimals within the largest unit reached; 1048575 bytes gives 1023.999 KB,
  	  // which rounds to 1024.0 KB, not 1.0 MB.
  	  if (bytesValue>=g){
  		  result=(bytesValue/g);
  		  result=(Math.round(result*100))/100.0;
  		  rpta=result +" GB";
  	  } else if (bytesValue>=m){
  		  result=(bytesValue/m);
  		  result=(Math.round(result*100))/100.0;
  		  rpta=result +" MB";		  
  	  } else if (bytesValue>=k){
  		  result=(bytesValue/k);
  		  result=(Math.round(result*100))/100.0;
  		  rpta=result +" KB";
  	  } else{
  		// Values under 1024, including negatives, print as the raw count with " B".
  		rpta=bytes+" B";
  	  }
  	  
  	  return rpta;
    } 

}
