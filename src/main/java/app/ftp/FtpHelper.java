/*
 * Reads FTP settings from the default shared preferences into a DownloadRequest, checks whether
 * sending can proceed, and drives FileDownloader clients that build remote folders and push files.
 * The remote path is formed from the root folder, the temp folder and the request name. readParams
 * feeds checkFtpStatus and sendLogFile, and sendFiles delegates to sendFilesWithRetry, which
 * repeats the whole sequence up to request.getPriority() times. Each sending method makes its own
 * client and calls configure before any remote step. On success it calls enableCache, and on
 * failure it calls disableCache only while the client reports it is connected. Finding the
 * database log file remotely sets a reset preference flag and deletes the local database.
 */
package app.ftp;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import fr.ralrevex.android.hm1.R;

import data.AppConfig;

import app.util.AppUtils;
import app.util.DataBaseHelper;
import app.util.Dialogs;
import app.util.FileUtils;
import app.util.LogWriter;

/**
 * All members are static, and being abstract the class is not instantiated directly.
 */
public abstract class FtpHelper
{
	/**
	 * Results of checkFtpStatus, which tests parameters, then connection, then external storage,
	 * and returns the first that fails.
	 */
	public static enum FtpCheckResult
	{
		SENDFTP_FtpParamsError,
		SENDFTP_FtpConnexionError,
		SENDFTP_FtpMediaAccessError,
		SENDFTP_OK
	}
	// Lecture des paramètres FTP dans les préférences
	public static DownloadRequest readParams(Context context,boolean generateException) throws Exception
	{
		// Every setting is read as a string with a resource default, except the two booleans,
		// which default to false.
		SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(context);
		String hostname= prefs.getString(context.getString(R.string.hostname_key),context.getString(R.string.hostname_default));
		String port= prefs.getString(context.getString(R.string.port_key),context.getString(R.string.port_default));
		String login= prefs.getString(context.getString(R.string.login_key),context.getString(R.string.login_default));
		String password= prefs.getString(context.getString(R.string.password_key),context.getString(R.string.password_default));
		String ftpmode= prefs.getString(context.getString(R.string.ftpmode_key),context.getString(R.string.ftpmode_default));
		String firewallhostname= prefs.getString(context.getString(R.string.firewallhostname_key),context.getString(R.string.firewallhostname_default));
		String firewallport= prefs.getString(context.getString(R.string.firewallport_key),context.getString(R.string.firewallport_default));
		String firewallusername= prefs.getString(context.getString(R.string.firewallusername_key),context.getString(R.string.firewallusername_default));
		String firewallpassword= prefs.getString(context.getString(R.string.firewallpassword_key),context.getString(R.string.firewallpassword_default));
		boolean activeftp= prefs.getBoolean(context.getString(R.string.activeftp_key),false);
		boolean proxynonproxyhosts= prefs.getBoolean(context.getString(R.string.proxynonproxyhosts_key),false);
		String nonproxyhosts= prefs.getString(context.getString(R.string.nonproxyhosts_key),context.getString(R.string.nonproxyhosts_default));
		// Redirects are followed only when the stored value equals the default string resource, so
		// any other stored value turns them off.
		boolean followRedirects= prefs.getString(context.getString(R.string.followredirects_key),context.getString(R.string.followredirects_default)).equals(context.getString(R.string.followredirects_default));
		// A stored SSL value that is not numeric makes parseInt throw NumberFormatException out of
		// this method, whatever generateException is.
		int sslMode= Integer.parseInt(prefs.getString(context.getString(R.string.ssl_key), context.getString(R.string.ssl_default)));
		// An empty hostname gets its own message; port, login, password and ftpmode share the
		// generic error, while the firewall and non-proxy fields are never checked.
		if (hostname.equals("")) {
			// With generateException the caller receives the message as an Exception; otherwise a
			// dialog is shown and null is returned, so callers passing false must test for null.
			if (generateException)
				throw new Exception(context.getString(R.string.hostname_error));
			else
				Dialogs.showDialogRes(context,R.string.ftp_params_title,R.string.hostname_error);
			return null;
		}
		else if (port.equals("") || login.equals("") || password.equals("") || ftpmode.equals("")) {
			if (generateException)
				throw new Exception(context.getString(R.string.params_error));
			else
				Dialogs.showDialogRes(context,R.string.ftp_params_title,R.string.params_error);
			return null;
		}
		// Argument order must match the DownloadRequest constructor, since most parameters are
		// plain strings and a swap would still compile.
		DownloadRequest request= new DownloadRequest(hostname, port, login, password, ftpmode, activeftp, proxynonproxyhosts, firewallhostname, firewallport, firewallusername, firewallpassword, nonproxyhosts);
		request.setFollowRedirects(followRedirects);
		request.setSslMode(sslMode);
		return request;
	}

	// Création de l'arborescence distante
	public static void createRemoteDirs(Context context,FileDownloader  client,DownloadRequest request)
	{
		String tempfolder= context.getString(R.string.temp_folder);
		String rootfolder= context.getString(R.string.root_folder);
		String remotepath;
		// If the temp folder is empty the path is "/" plus the request name and the root folder is
		// dropped; with root "/r/", temp "t/" and name "dev" it becomes "/r/t/dev".
		if (tempfolder != null && !tempfolder.equals(""))
			remotepath= rootfolder + tempfolder + request.getName();
		else
			remotepath= "/" + request.getName();
		// Levels are loaded from outermost to innermost; the first exception is logged and
		// swallowed, so deeper levels are skipped and the caller is not told.
		try {
			FileUtils.loadOrFail(context,client,rootfolder);
			FileUtils.loadOrFail(context,client,rootfolder + tempfolder);
			FileUtils.loadOrFail(context,client,remotepath);
		}
		catch (Exception e) {
			AppUtils.logException(e);
		}
	}

	// Vérification de l'état de la configuration FTP
	public static FtpCheckResult checkFtpStatus(Context context)
	{
		DownloadRequest request= null;
		// With false, readParams shows a dialog and returns null instead of throwing, but the
		// catch is still needed because parseInt in readParams can throw.
		try {
			request= FtpHelper.readParams(context,false);
		}
		catch (Exception e) {
			AppUtils.logException(e);
		}
		if (request == null)
			return FtpCheckResult.SENDFTP_FtpParamsError;
		else if (!FtpHelper.checkConnection(context))
			return FtpCheckResult.SENDFTP_FtpConnexionError;
		else if (!AppUtils.isExternalStorageAvailable())
			return FtpCheckResult.SENDFTP_FtpMediaAccessError;
		else
			return FtpCheckResult.SENDFTP_OK;
	}

	// Vérifie la présence du fichier de log de la base dans le dossier distant 'fileName'
	public static boolean sendLogFile(Context context, String fileName)
	{
		// Stays false unless the remote file is found, and that is also the value returned when
		// any later step fails.
		boolean result= false;
        FileDownloader client= new FileDownloader();
		Resources res= context.getResources();
		try {
			// Lecture des paramètres FTP
			DownloadRequest request= FtpHelper.readParams(context,false);
			// A null request means readParams has already shown the parameter dialog.
			if (request == null)
				return false;
			try {
				client.configure(request,context);
			}
			catch (Exception e) {
				throw new Exception(res.getString(R.string.ftpparams_error) + " : " + AppUtils.getErrorMessage(e));
			}
			String fullSourceFile= res.getString(R.string.database_log_filename);
			boolean exists;
			try {
				// The remote folder is fileName joined directly to the request name, with no
				// separator added.
				exists= client.exists(fullSourceFile,fileName + request.getName());
			}
			catch (Exception e) {
				throw new Exception(res.getString(R.string.open_sourcefile_error) + " : " + AppUtils.getErrorMessage(e));
			}
			if (exists) {
				result= true;
				// Marque la base pour remise à 0 si ce n'est pas déjà fait
				SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(context);
				// The flag guards the deletion, so the database is deleted only the first time the
				// file is seen while the flag is false.
				if (!prefs.getBoolean(res.getString(R.string.reset_database),false)) {
					SharedPreferences.Editor editor= prefs.edit();
					editor.putBoolean(res.getString(R.string.reset_database),true);
					editor.apply();
					DataBaseHelper.deleteDatabase(context);
				}
			}
			try {
				client.enableCache();
				return result;
			}
			catch (Exception e) {
				throw new Exception(res.getString(R.string.closeclient_error) + " : " + AppUtils.getErrorMessage(e));
			}
		}
		catch (Exception e) {
			// Every exception, including the wrapped ones above, ends here and is not rethrown, so
			// a failure after the file was found still returns true.
			if (client.isConnected()) {
				try {
					client.disableCache();
				}
				catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		}
		return result;
	}

	public static void sendDebugLog(Context context, DownloadRequest request) throws Exception
	{
		// Does nothing at all unless the configuration is in debug mode.
		if (!AppConfig.getInstance().debugMode)
			return;

        FileDownloader client= new FileDownloader();
		try {
			// Configuration du client FTP
			try {
				client.configure(request,context);
			}
			catch (Exception e) {
				throw new Exception(context.getString(R.string.ftpparams_error) + " : " + AppUtils.getErrorMessage(e));
			}
            String remoteFolder= context.getString(R.string.temp_folder);
            String remoteRoot= context.getString(R.string.root_folder);
			String debugFn= request.getName() + context.getString(R.string.errext);
			// The local folder path always ends with "/" so the file name can be appended
			// directly.
			String localPath= context.getExternalFilesDir(context.getString(R.string.downloaddir)).getAbsolutePath() + "/";
			// The file is created before the stored text is checked, so the upload step runs even
			// when the debug log preference is empty.
			FileUtils.createFileIn(localPath,debugFn);
			// Sauvegarde le contenu des log dans un fichier
			String debug= PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.debug_log),"");
			if (!debug.equals("")) {
				PrintWriter w= new PrintWriter(localPath + debugFn);
				w.println(debug);
				w.close();
			}
			// createRemoteDirs logs its own failures, so the upload is attempted anyway and any
			// real failure surfaces from uploadFile.
			createRemoteDirs(context,client,request);
			try {
				// The destination is root plus temp folder, not the per-request folder that
				// createRemoteDirs builds.
				client.uploadFile(localPath + debugFn,debugFn,remoteRoot + remoteFolder);
			}
			catch (Exception e) {
				throw new Exception(context.getString(R.string.errorfile_upload_error) + " : " + AppUtils.getErrorMessage(e));
			}
			client.enableCache();
		}
		catch (Exception e) {
			// Unlike sendLogFile, the error is rethrown after cleanup so the caller sees it.
			if (client.isConnected()) {
				try {
					client.disableCache();
				}
				catch (Exception e1) {
					AppUtils.logException(e1);
				}
			}
			throw e;
		}
	}

	public static boolean checkConnection(Context context)
	{
		if (!AppUtils.isNetworkAvailable(context)) {
			// The static flag lets other code tell a missing network apart from a disabled FTP
			// setting.
			AppUtils.networkUnavailable = true;
			return false;
		}
		// Having a network is not enough: the result is the send_ftp preference, which defaults to
		// true when unset.
		AppUtils.networkUnavailable= false;
		// Envoi FTP actif ?
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.send_ftp), true);
	}

    public static boolean sendFilesWithRetry(Context context, List<String> localParts, List<String> remoteParts,
									 String localPath, List<String> fileNames, DownloadRequest request, String remoteFolder,
									 String remoteRoot, FileDownloader.ProgressListener listener) throws Exception
	{
		// The three lists are read in parallel by index, so their sizes must match before anything
		// is sent.
		int len= localParts.size();
		if (len != remoteParts.size() || len != fileNames.size())
			throw new Exception(context.getString(R.string.num_parts_error));

		// Each part is uploaded under its .temp name, and renameFile is then given both the temp
		// and the final name.
		List<String> tempRemoteParts= new ArrayList<>();
		for (String str : remoteParts)
			tempRemoteParts.add(str + ".temp");
		String remotePath;
		// Same path rule as createRemoteDirs: an empty or null folder gives "/" plus the request
		// name.
		if (remoteFolder != null && !remoteFolder.equals(""))
			remotePath= remoteRoot + remoteFolder + request.getName();
		else
			remotePath= "/" + request.getName();
		List<String> destRemoteParts= new ArrayList<>();
		// With remotePath "/r/t/dev" and file name "a", the destination is "/r/t/dev/a".
		for (String str : fileNames)
			destRemoteParts.add(remotePath + "/" + str);
		// One client serves every attempt, and configure runs only when it is not connected, so a
		// connection left from a failed attempt is reused.
		FileDownloader client= new FileDownloader();
		Exception exception= null;
		// Attempts run from 1 to the priority value; with a priority of zero or less the loop body
		// never runs and the method returns true without sending.
		for (int i= 1; i <= request.getPriority(); i++) {
			Log.e("SendFilesThroughFTP","Tentative N° " + i);
			try {
				if (!client.isConnected()) {
					try {
						client.configure(request,context);
					}
					catch (Exception e) {
						throw new Exception(context.getString(R.string.ftpparams_error) + " : " + AppUtils.getErrorMessage(e));
					}
				}
				// Création éventuelle de l'arborecence dans le répertoire courant
				try {
					FileUtils.loadOrFail(context, client, remoteRoot);
					FileUtils.loadOrFail(context, client, remoteRoot + remoteFolder);
					FileUtils.loadOrFail(context, client, remotePath);
				}
				catch (Exception e) {
					throw e;
				}
				// Positionnement dans le dossier distant
				try {
					client.setUserAgent(remotePath);
				}
				catch (Exception e) {
					throw new Exception(context.getString(R.string.open_folder_error) + " " + remotePath + " : " + AppUtils.getErrorMessage(e));
				}
				// Création éventuelle des dossiers nommés par les fichiers
				for (String fn : fileNames) {
					if (!fn.equals("")) {
						// Each non-empty file name is loaded relative to the current remote
						// folder, then the client is set back to remotePath so the next name
						// starts from the same place.
						FileUtils.loadOrFail(context, client, fn);
						client.setUserAgent(remotePath);
					}
				}
				// Arrêt si le fichier de log de la base est présent dans le dossier distant
				String rn= context.getString(R.string.database_log_filename);
				boolean exists;
				try {
					exists= client.exists(rn,remotePath);
				}
				catch (Exception e) {
					throw new Exception(context.getString(R.string.open_sourcefile_error) + " : " + AppUtils.getErrorMessage(e));
				}
				if (exists) {
					SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(context);
					if (!prefs.getBoolean(context.getString(R.string.reset_database),false)) {
						SharedPreferences.Editor editor= prefs.edit();
						editor.putBoolean(context.getString(R.string.reset_database),true);
						editor.apply();
						DataBaseHelper.deleteDatabase(context);
					}
					// Throwing here makes the attempt fail, so the retry loop tries again, and the
					// reset flag stops the database from being deleted twice.
					throw new Exception(context.getString(R.string.open_sourcefile_error));
				}
				// Création du fichier local d'initialisation
				String localFullName= localParts.get(0);
				try {
					// The initializer's local file is localParts[0] plus localPath, the same
					// concatenation that is uploaded below with localPath as its remote name.
					FileUtils.createFileIn(localFullName,localPath);
				}
				catch (Exception e) {
					throw e;
				}

				// Envoi du fichier d'initialisation
				try {
					client.uploadFileWithProgress(localFullName + localPath, localPath, remotePath, listener);
				}
				catch (Exception e) {
					throw new Exception(context.getString(R.string.initializerfile_upload_error) + " : " + AppUtils.getErrorMessage(e));
				}
				// Envoi de tous les fichiers et renommage définitif
				int n= 0;
				while (n < len) {
					try {
						// The source for part n is localParts[n] plus remoteParts[n]; each part is
						// uploaded and renamed before the next one starts.
						client.uploadFileWithProgress(localParts.get(n) + remoteParts.get(n),tempRemoteParts.get(n),destRemoteParts.get(n),listener);
					}
					catch (Exception e) {
						throw new Exception(context.getString(R.string.file_upload_error) + " : " + AppUtils.getErrorMessage(e));
					}
					try {
						client.renameFile(tempRemoteParts.get(n),remoteParts.get(n),destRemoteParts.get(n));
					}
					catch (Exception e) {
						throw new Exception(context.getString(R.string.renamefile_error) + " : " + AppUtils.getErrorMessage(e));
					}
					n++;
				}
				// Finalisation du fichier d'initialisation
				try {
					// The initializer is finalized only after every part has been renamed.
					client.finishUpload(localPath,remotePath);
				}
				catch (Exception e) {
					throw new Exception(context.getString(R.string.openinitializerfile_error) + " : " + AppUtils.getErrorMessage(e));
				}
				try {
					client.enableCache();
				}
				catch (Exception e) {
					throw new Exception(context.getString(R.string.closeclient_error) + " : " + AppUtils.getErrorMessage(e));
				}
				return true;
			}
			catch (Exception e) {
				// The exception is kept so the last attempt can rethrow it, and the connection is
				// released before the next try.
				exception= e;
				AppUtils.logException(e);
				if (client.isConnected()) {
					try {
						client.disableCache();
					}
					catch (Exception e1) {
						AppUtils.logException(e1);
					}
				}
			}
			// With priority 3, failures of attempts 1 and 2 are written to the database log and
			// the next attempt starts at once with no delay, while attempt 3's failure is thrown.
			if (i >= request.getPriority())
				throw exception;
			else {
				String str= AppUtils.stackTraceToString(exception);
				LogWriter.logToDatabase(context,"SendFilesThroughFTP","ERROR",str,"FTP");
			}
		}
		// Reached only when the loop body never runs.
		return true;
	}

	public static boolean sendFiles(Context context, List<String> localParts, List<String> remoteParts,
									 String localPath, List<String> fileNames, DownloadRequest request, FileDownloader.ProgressListener listener) throws Exception
	{
		// Uses the resource root and temp folders, which are the same ones sendDebugLog and
		// createRemoteDirs use.
		String remoteFolder= context.getString(R.string.temp_folder);
		String remoteRoot= context.getString(R.string.root_folder);
		return sendFilesWithRetry(context,localParts,remoteParts,localPath,fileNames,request,remoteFolder,remoteRoot,listener);
	}

	// Envoi d'un fichier au serveur FTP
	public static boolean sendFile(Context context, String fileName, String extension, DownloadRequest request) throws Exception
	{
		String remoteFolder= context.getResources().getString(R.string.temp_folder);
		String remoteRoot= context.getResources().getString(R.string.root_folder);
		String remotePath;
		// Unlike the other methods, a null folder is not tested here, only an empty one.
		if (!remoteFolder.equals(""))
			remotePath= remoteRoot + remoteFolder + request.getName();
		else
			remotePath= "/" + request.getName();
		FileDownloader client= new FileDownloader();
		try {
			try {
				client.configure(request,context);
			}
			catch (Exception e) {
				String str= context.getString(R.string.ftpparams_error) + " : " + AppUtils.getErrorMessage(e);
				// When the configure error has a cause, its text is added on a new line so the
				// message shows both levels.
				Throwable c= e.getCause();
				if (c != null) {
					String s= c.toString();
					if (s != null && !s.equals(""))
						str+= "\r\n" + s;
				}
				throw new Exception(str);
			}
			// Création éventuelle de l'arborecence dans le répertoire courant
			FileUtils.loadOrFail(context, client, remoteRoot);
			FileUtils.loadOrFail(context, client, remoteRoot + remoteFolder);
			FileUtils.loadOrFail(context, client, remotePath);
			// Positionnement dans le dossier distant
			try {
				client.setUserAgent(remotePath);
			}
			catch (Exception e) {
				throw new Exception(context.getString(R.string.open_folder_error) + " " + remotePath + " : " + AppUtils.getErrorMessage(e));
			}
			// Création du fichier local
			String localFullName= fileName;
			// The local file is fileName plus extension, and the extension alone is used as the
			// remote file name in both the upload and the finalization.
			FileUtils.createFileIn(localFullName,extension);

			// Envoi du fichier
			try {
				client.uploadFile(localFullName + extension, extension, remotePath);
			}
			catch (Exception e) {
				throw new Exception(context.getString(R.string.initializerfile_upload_error) + " : " + AppUtils.getErrorMessage(e));
			}
			// Finalisation du fichier envoyé
			try {
				client.finishUpload(extension,remotePath);
			}
			catch (Exception e) {
				throw new Exception(context.getString(R.string.openinitializerfile_error) + " : " + AppUtils.getErrorMessage(e));
			}
			try {
				client.enableCache();
			}
			catch (Exception e) {
				throw new Exception(context.getString(R.string.closeclient_error) + " : " + AppUtils.getErrorMessage(e));
			}
			return true;
		}
		finally {
			// The finally block runs after success too, so enableCache is called again if the
			// client is still connected; errors there are only logged, and an exception from the
			// try still propagates.
			if (client.isConnected()) {
				try {
					client.enableCache();
				}
				catch (Exception e) {
                    AppUtils.logException(e);
				}
			}
		}
	}
	
	// Mise en forme des données clé/valeur dans un fichier
	public static File writeMapToFile(LinkedHashMap map,File file,String separator) throws FileNotFoundException
	{
		// Each entry becomes key, separator, value and CRLF, in the map's insertion order; for
		// example key "a", separator "=" and value "1" give "a=1\r\n". A null map writes an empty
		// file.
		StringBuilder content= new StringBuilder();
		if (map != null) {
			Set set= map.entrySet();
			Iterator it= set.iterator();
			while (it.hasNext()) {
				Map.Entry entry= (Map.Entry)it.next();
				// The casts require String keys and values, and any other type throws
				// ClassCastException.
				content.append((String)entry.getKey()).append(separator).append((String)entry.getValue()).append("\r\n");
			}
		}
		FileUtils.writeText(content.toString(),file);
		return file;
	}
	
	// Création du fichier de caractéristiques de l'appareil
	public static File createInfoFile(Context context, LinkedHashMap map) throws FileNotFoundException
	{
		String fileName= context.getResources().getString(R.string.info_filename);
		String folder= AppConfig.getInstance().getStoragePath(context);
		File file= new File(folder,fileName);
		// The application version, SDK level and brand with model come first. A caller key equal
		// to one of them replaces the value but keeps that first position, since LinkedHashMap
		// keeps the original insertion order.
		LinkedHashMap info= new LinkedHashMap();
		info.put(context.getResources().getString(R.string.application),AppUtils.getVersionName(context));
		info.put(context.getResources().getString(R.string.androidversion_label),String.valueOf(Build.VERSION.SDK_INT));
		info.put(context.getResources().getString(R.string.model),Build.BRAND + " " + Build.MODEL);
		if (map != null)
			info.putAll(map);
		// The empty separator writes each key directly followed by its value.
		return writeMapToFile(info,file,"");
	}
}
