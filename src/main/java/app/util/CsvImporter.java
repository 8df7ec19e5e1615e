/*
 * Loads a semicolon-separated text file into an SQLite table: the first line names the columns,
 * and only names that exist in the table are inserted. detectCharset picks a charset from the
 * file's byte order mark and falls back to a preference. importFile opens a reader through
 * FileUtils and hands it to importReader, which inserts every data line inside one transaction.
 * Any failure is rethrown as a plain Exception naming the table and the last line read.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import fr.ralrevex.android.hm1.R;
import app.util.BomInputStream.ByteOrderMark;

public class CsvImporter 
{
	// Détermine l'encodage du fichier à partir de son BOM
	public static Charset detectCharset(Context context, String filepath) throws IOException {
			
        File f = new File(filepath);
        
        // Used when no byte order mark is found and UTF-8 is not preferred.
        String charsetName = "windows-1252";
        
        FileInputStream fis = new FileInputStream(f);
        BomInputStream bom = new BomInputStream(fis);
        
        ByteOrderMark bomMark = bom.getByteOrderMark();
        
        if(bomMark.equals(ByteOrderMark.UTF_8))
        	charsetName = StandardCharsets.UTF_8.name();
        else if(bomMark.equals(ByteOrderMark.UTF_8))
        	charsetName = StandardCharsets.UTF_16.name();
        else if(bomMark.equals(ByteOrderMark.UTF_16BE))
        	charsetName = StandardCharsets.UTF_16BE.name();
        else if(bomMark.equals(ByteOrderMark.UTF_16LE))
        	charsetName = StandardCharsets.UTF_16LE.name();
        else if(bomMark.equals(ByteOrderMark.UTF_32BE))
        	charsetName = "UTF-32BE";
        else if(bomMark.equals(ByteOrderMark.UTF_32LE))
        	charsetName = "UTF-32LE";
        else if(isUtf8Preferred(context))	
        	charsetName = StandardCharsets.UTF_8.name();
       
        fis.close();
        bom.close();
        
        return Charset.forName(charsetName);
	}
	
	private static boolean isUtf8Preferred(Context context)
	{
		String valueUtf8 = context.getString(R.string.defaultCharsetValue);
		
		SharedPreferences sharedPref 	= PreferenceManager.getDefaultSharedPreferences(context);
		String ui 						= sharedPref.getString(context.getString(R.string.charsetPrefKey), valueUtf8);
		
		// True only when the stored charset preference differs from the resource default; an unset
		// preference yields the default and so false.
		return !valueUtf8.equals(ui);
	}
	
	public void importFile(Context context, String filepath, String tableName, SQLiteDatabase db) throws Exception
	{
		InputStreamReader reader = FileUtils.openReader(context, filepath);	
		importReader(reader, tableName, db);
	}
	
	public void importReader(InputStreamReader reader, String tableName, SQLiteDatabase db) throws Exception
	{
		String line = null;
		
		try
		{
			BufferedReader r = new BufferedReader(reader);
			
			// On récupére la première ligne = les entêtes
			List<String> columnNamesInFile 	= AppUtils.parseCsvLine(r.readLine(), ';');
			List<String> columnNamesInTable = AppUtils.getTableColumns(db, tableName);

			// On garde que les colonnes connus
			int columnCount = columnNamesInFile.size();
			
			// An empty header list stops the import before any statement is compiled or a
			// transaction is opened.
			if(columnCount <= 0)
				return;
			
			StringBuilder query 	= new StringBuilder();
			StringBuilder values 	= new StringBuilder();
			
			// Une liste avec les colonnes que l'on enlève
			List<Integer> columnsToIgnore = new ArrayList<Integer>();
			boolean first = true;
			
			for(int i = 0; i < columnCount; i++)
			{
				String column = columnNamesInFile.get(i);
				
				// The match is an exact, case-sensitive comparison, so a header spelled
				// differently from the table column drops that whole column.
				if(columnNamesInTable.contains(column))
				{
					if(first)
					{
						first = false;
					}
					else
					{
						values.append(',');
						query.append(',');
					}
					
					values.append("?");
					query.append(column);
				}
				else
				{
					// Indexes are recorded in ascending order, which the reverse removals below
					// rely on.
					columnsToIgnore.add(i);
				}
			}
			
			// On prépare la requête d'insert
			final String sql = String.format("Insert into " + tableName + "( %s ) Values( %s )", query, values);
			final SQLiteStatement st = db.compileStatement(sql);
			
			// On supprime les colonnes non désirées de la reqûete
			// (On commence par la fin pour ne pas fausser l'index)
			int iCursor = columnsToIgnore.size();
			int iColumn = 0;
							
			while(--iCursor >= 0)
			{
				iColumn = columnsToIgnore.get(iCursor);
				// remove(int) removes by position, not by value, because iColumn is an int.
				columnNamesInFile.remove(iColumn);
			}
			
			db.beginTransaction();		
			
			// La transaction et le fichier sont fermés même en cas d'erreur
			try
			{
				String nextLine;
				
				while ((nextLine = r.readLine()) != null)
			    {  
					if(nextLine.isEmpty())
						continue;
					
					// Holds the last non-empty line so the error message can quote it.
					line = nextLine;
									
					List<String> rows = AppUtils.parseCsvLine(line, ';');
					
					// De même on supprime les champs d'indices où il n'y a pas de colonne associé
					iCursor = columnsToIgnore.size();
					iColumn = 0;
									
					while(--iCursor >= 0)
					{
						iColumn = columnsToIgnore.get(iCursor);
						// A data line with fewer fields than an ignored index makes remove throw,
						// which ends the import with that line in the message.
						rows.remove(iColumn);
					}
					
					columnCount = rows.size();
					int jOffset = 0;
					
					// Parameter positions are 1-based, hence j + 1; jOffset stays zero because
					// splittedRow always holds exactly one element.
					for(int j = 0; j < columnCount; j++)
					{
						String row = rows.get(j);
						
						if(row == null)
							continue;
						
						List<String> splittedRow = new ArrayList<String>();
						splittedRow.add(row);
						
						// On réapplique les retours chariots (symbole désigné ||)
						for(int k = 0; k < splittedRow.size(); k++)
						{
							if(k > 0) jOffset++;
							
							row = splittedRow.get(k);
						
							// The literal @null@ is stored as SQL NULL instead of as text.
							if(row.equals("@null@"))
								st.bindNull(j + 1 + jOffset);
							else
								st.bindString(j + 1 + jOffset, row.replace("||", "\r\n"));
						}
					}

					// Runs one insert for each non-empty data line, using the values bound above.
					st.executeInsert();	
			    }
				
				// Without this call endTransaction rolls back, so any exception discards every row
				// inserted from the file.
				db.setTransactionSuccessful();
			}
			finally
			{
				db.endTransaction();
				r.close();
			}
		}
		catch(Exception ex)
		{
			String errorMsg = "Erreur sur la table " + tableName + " : " + ex.getMessage();
			
			if(line != null)
				errorMsg += " : " + line;
			
			// Only the caught exception's message is carried over; its type and stack trace are
			// dropped.
			throw new Exception(errorMsg);
		}
	}
}
