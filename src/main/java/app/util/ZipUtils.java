package app.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import je.s_2;

public abstract class ZipUtils {

	// dossier de destination = là où est le dossier,pass = null si pas de mot de passe
	public static boolean unzip(String file, String dir, char[] pass)
	{
		try 
		{
			be.a_2 zipFile = new be.a_2(file);
		
			zipFile.r();

			if(zipFile.u() && pass != null)
				zipFile.x(pass);
			
			zipFile.l(dir);
			
			return true;
		} 
		catch (fe.a_2 e) 
		{
			AppUtils.logException(e);
		}

		return false;
	}
	
	public static boolean zip(String outname, String dir, String[] in_files, char[] password)
	{
		try 
    	{
			be.a_2 zipFile = new be.a_2(dir + outname, password);
    		
			s_2 parameter = new s_2();
			
			if(password != null && password.length > 0)
				parameter.y(true);
			
			parameter.w(ke.d_2.DEFLATE);
			parameter.v(ke.c_2.NORMAL);
			parameter.z(ke.e_2.ZIP_STANDARD);
			
			List<File> files = new ArrayList<File>();
			List<File> directories = new ArrayList<File>();
			
			for(String file : in_files)
	    	{
	    		File currFile = new File(file);
	    		if(currFile.exists())
	    		{
	    			if(currFile.isDirectory())
	    				directories.add(currFile);
	    			else
	    				files.add(currFile);
	    		}
	    	}
			
			zipFile.a(files, parameter);
			
			for(Object currFile : directories)
				zipFile.c((File)currFile, parameter);
			
			return true;
    	}
    	catch(Exception ex)
    	{
    		AppUtils.logException(ex);
    	}
		
		return false;
	}
}
