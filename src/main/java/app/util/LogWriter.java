/*
 * Records user operations in two ways: as a row in the LOG table of the app database, or as a line
 * appended to a windows-1252 CSV file. createLogFile makes sure the directory and the file with
 * its header line exist, then returns the file. appendLogLine then adds one date; message; user
 * line to that file per call.
 */
package app.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public abstract class LogWriter {

	public static void logToDatabase(Context context, String table, String id, String message, String user)
	{
		SQLiteDatabase db = DataBaseHelper.getDatabase(context);
		
		ContentValues values = new ContentValues();
		values.put("LOGTABLE", 		table);
		values.put("LOGTABLEID", 	id);
		
		Calendar c = Calendar.getInstance();
		// Dates are stored as text in day/month/year order with 24-hour time, so they do not sort
		// chronologically as strings.
		SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		
		values.put("LOGDATE", 		df.format(c.getTime()));
		values.put("LOGUSER", 		user);
		values.put("LOGCOMMENT", 	message);
		
		// Throws SQLException on failure instead of returning -1 as insert does.
		db.insertOrThrow("LOG", null, values);
	}
	
	// On ajoute une ligne dans le log CSV
	public static void appendLogLine(String message, File csvfile, String user)
	{
		StringBuilder txt = new StringBuilder();
		
		Calendar c = Calendar.getInstance();
		SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		txt.append(df.format(c.getTime()) + "; " + message + "; " + user);
		
		Charset charset = Charset.forName("windows-1252");
		
		BufferedWriter out;
		try 
		{
			// true opens the file in append mode; a missing file is created without the header
			// line.
			out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(csvfile, true), charset));
			out.write(txt.toString() + "\r\n");
			out.flush();
			out.close();
		} 
		catch (IOException e) 
		{
			AppUtils.logException(e);
		}
		
	}
	
	// on génére un fichier de log qui respecte le format CSV
	public static File createLogFile(String filename, String rootdir)
	{
		StringBuilder txt = new StringBuilder();
		
		File dir = new File(rootdir);
		
        if(!dir.exists())
        	dir.mkdirs();
		
        File csvfile = new File(rootdir, filename+".csv");
        
        // An existing file is returned untouched, so the header is written only once.
        if(!csvfile.exists())
        {
        	txt.append("DATE; OPERATION; USER");

        	Charset charset = Charset.forName("windows-1252");
        	
        	BufferedWriter out;
    		try 
    		{
    			out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(rootdir + "/" + filename + ".csv", false), charset));
				out.write(txt.toString() + "\r\n");
  				out.flush();
  	    		out.close();
  	    		
  	    		return csvfile;
    		} 
    		catch (IOException e) 
    		{
    			// On a write failure the File is still returned below, even if nothing was written
    			// to it.
    			AppUtils.logException(e);
    		}
        }
        
        return csvfile;
	}
}
