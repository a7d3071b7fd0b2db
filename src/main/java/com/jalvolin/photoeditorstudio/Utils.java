package com.jalvolin.photoeditorstudio;

import android.net.Uri;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {

	// verifica si la expresion aparece en el texto
	public static boolean find(String text,String pattern){
		// The pattern is compiled on every call. The result is true if any part of the text
		// matches, not only the whole text.
		Pattern patron=Pattern.compile(pattern);
		Matcher validar=patron.matcher(text);
		return validar.find();
	}

    // convierte bites a KB ,MB o GB 
    public static String convertBytes(long bytes){
  	  
  	  String rpta="";
  	  double bytesValue=bytes;
  	  
  	  double k=1024;
  	  double m=1024*1024;
  	  double g=1024*1024*1024;
  	  double result=0.0;
  		  
  	  if (bytesValue>=g){
  		  result=(bytesValue/g);
  		  // Each unit is a power of 1024. For example, 1572864 bytes gives "1.5 MB".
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
  		rpta=bytes+" B";
  	  }
  	  
  	  return rpta;
    } 
    
    
    // obtiene extension de un archivo
    public static String getExtension(String source){

    	String exten = "";
		int i = source.lastIndexOf('.');
		// Takes the text after the last dot. No dot or a trailing dot gives "". For example,
		// "a.tar.GZ" gives "gz".
		if (i >= 0 && (i + 1) < source.length()) {
			exten = source.substring(i + 1);
		}
		return exten.toLowerCase();
    }

    // obtiene el nombre de archivo de una ruta
    public static String getFilename(String source){

    	// With no slash, the whole string is returned.
    	return source.substring(source.lastIndexOf("/") + 1);
    }
    
    
	// crea (si no existe ) una carpeta del ecosistema de archivos 
	public static File getFolder(String folderName){
		// The folder sits under the external storage root. The File is returned whether or not
		// mkdirs succeeded.
		File folderDownload = new File(Environment.getExternalStorageDirectory(), folderName);
        if (!folderDownload.exists()) {
            folderDownload.mkdirs();
        }	
		return folderDownload;

	}
	
	
	// obtiene un nombre de archivo libre para guardar (si el nombre esta ocupados agrega un numero en el nombre ) 
	public static String getFreeFilename(String path_file,String folder){
		String filename = path_file.substring(path_file.lastIndexOf("/") + 1);				
		String filename_temp =filename;
		int k=1;
 		File file_temp=new File(Utils.getFolder(folder),filename_temp);		
		// Only the file name of path_file is used. If "photo.jpg" is taken, this tries
		// "photo_1.jpg", then "photo_2.jpg", and so on. It returns the name, not a full path.
		if (file_temp.exists()){
			String extension=getExtension(filename);
			int dot = filename.lastIndexOf(".");
			String name = dot >= 0 ? filename.substring(0, dot) : filename;
			filename_temp =name+"_"+k+"."+extension;								
			file_temp=new File(Utils.getFolder(folder),filename_temp);
			while(file_temp.exists()){									
				k++;						
				filename_temp =name+"_"+k+"."+extension;
				file_temp=new File(Utils.getFolder(folder),filename_temp);
			}
		}
		return filename_temp;
	}
	
	
	// obtiene el mymetype de un archivo
	public static String getMimeType(File file) {
    	String extension=MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
    	String mimetype=  MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        if(mimetype==null){
        	mimetype= "*/*";
        }	        
        return mimetype;
    }		
	
}
