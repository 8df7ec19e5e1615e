/*
 * Wraps zip4j to extract an archive into a folder and to build an archive from a list of files and
 * folders. Neither method throws: each logs the exception it catches and returns false.
 */
package app.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;
import net.lingala.zip4j.model.enums.EncryptionMethod;

public abstract class ZipUtils {

	// dossier de destination = là où est le dossier,pass = null si pas de mot de passe
	public static boolean unzip(String file, String dir, char[] pass)
	{
		try 
		{
			ZipFile zipFile = new ZipFile(file);
		
			zipFile.getFileHeaders();

			// A password is set only when the archive is encrypted and one was given.
			if(zipFile.isEncrypted() && pass != null)
				zipFile.setPassword(pass);
			
			zipFile.extractAll(dir);
			
			return true;
		} 
		catch (ZipException e) 
		{
			AppUtils.logException(e);
		}

		return false;
	}
	
	public static boolean zip(String outname, String dir, String[] in_files, char[] password)
	{
		try 
    	{
			// The output path is dir + outname with no separator added, so dir must end with one.
			ZipFile zipFile = new ZipFile(dir + outname, password);
    		
			ZipParameters parameter = new ZipParameters();
			
			// Encryption is turned on only for a non-empty password; the ZIP_STANDARD method set
			// below takes effect only then.
			if(password != null && password.length > 0)
				parameter.setEncryptFiles(true);
			
			parameter.setCompressionMethod(CompressionMethod.DEFLATE);
			parameter.setCompressionLevel(CompressionLevel.NORMAL);
			parameter.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
			
			List<File> files = new ArrayList<File>();
			List<File> directories = new ArrayList<File>();
			
			for(String file : in_files)
	    	{
	    		File currFile = new File(file);
	    		// Paths that do not exist are skipped without any error.
	    		if(currFile.exists())
	    		{
	    			if(currFile.isDirectory())
	    				directories.add(currFile);
	    			else
	    				files.add(currFile);
	    		}
	    	}
			
			if (!files.isEmpty() || directories.isEmpty())
				zipFile.addFiles(files, parameter);
			
			// Each folder is added with its contents, using the same parameters as the files.
			for(Object currFile : directories)
				zipFile.addFolder((File)currFile, parameter);
			
			return true;
    	}
    	catch(Exception ex)
    	{
    		AppUtils.logException(ex);
    	}
		
		return false;
	}
}
