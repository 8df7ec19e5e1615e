package app.util;

import android.graphics.BitmapFactory;
import android.media.ExifInterface;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class ImageFile {
	private File 					file;
	private BitmapFactory.Options 	options;
	private ExifInterface			exif;
	
	public ImageFile(File itemFile)
	{
		file = itemFile;
		
		// On prépare l'option pour lire que les données
		options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
				
		// On prépare les données générées par l'appareil photo
		try {
			exif = new ExifInterface(itemFile.getAbsolutePath());
		} 
	    catch (IOException e) 
	    {
	    	AppUtils.logException(e);
		}
		
		BitmapFactory.decodeFile(itemFile.getAbsolutePath(), options);
	}
	
	// Renvoie la date de dernière modification
	public String getLastModifiedText()
	{
		if(file == null)
			return "";
		
		Date lastModDate = new Date();
		lastModDate.setTime(file.lastModified());
		return AppUtils.formatWeekdayAndTime(lastModDate);
	}
	
	// Renvoie la date de dernière modification
	public String getLastModified()
	{
		if(file == null)
			return "";
		
		Date lastModDate = new Date();
		lastModDate.setTime(file.lastModified());
		return AppUtils.formatDateFrench(lastModDate);
	}
	
	// Renvoie le nom du fichier
	public String getName()
	{
		if(file == null)
			return "";
		
		return file.getName();
	}
	
	public String getSizeText()
	{
		return AppUtils.formatFileSize(file.length());
	}
	
	public String getMimeType()
	{
		if(options == null)
			return "";
		
		return options.outMimeType;
	}
	
	public String getDimensions()
	{
		if(options == null)
			return "";
		
		return options.outWidth + " * " + options.outHeight;
	}
	
	// Essai de récupérer la latitude
	public float getLatitude()
	{
		if(exif == null) return -1.0f;
		
		String latitude = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
		if(latitude == null) return -1.0f;
		
		String ref = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
		
		if(ref == null || ref.equals("N"))
			return AppUtils.parseCoordinate(latitude);
		else
			return 0.0f - AppUtils.parseCoordinate(latitude);
	}
	
	// Essai de récupérer la longitude
	public float getLongitude()
	{
		if(exif == null) return -1.0f;
		
		String longitude = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
		if(longitude == null) return -1.0f;
		
		String ref = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);
		
		if(ref == null || ref.equals("E"))
			return AppUtils.parseCoordinate(longitude);
		else
			return 0.0f - AppUtils.parseCoordinate(longitude);
	}
	
	// Renvoie le chemin d'accés du fichier
	public String getPath()
	{
		return file.getAbsolutePath();
	}
}
