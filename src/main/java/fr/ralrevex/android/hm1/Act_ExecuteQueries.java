/*
 * Query console with two tabs: one runs SQL typed by the user against the app database and shows
 * the result, the other lists past statements. A SELECT fills the result tab with one header row
 * and one row per record. Insert, delete, update and table create, alter or drop statements run
 * directly, and the count from changes() is reported. Only non-SELECT statements, including failed
 * ones, are written to the history store, which is reloaded after each successful save. onCreate
 * must load the store before initViews, because the history list adapter binds its table.
 */
package fr.ralrevex.android.hm1;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.binding.BaseDataAdapter;
import data.AppConfig;
import app.grid.QueryResultRow;
import app.stock.QueryHistoryStore;
import app.util.AppUtils;
import app.util.DataBaseHelper;
import app.util.KeyboardUtils;
import app.util.StringUtils;

public class Act_ExecuteQueries extends AppCompatActivity {
	private EditText queryText;
	private TextView resultMessage;
	private Button executeButton;
	private LinearLayout resultContainer;
	private TabHost tabHost;
	
	
	/**
	 * History store behind the second tab. Inside executeQuery it is hidden by a local
	 * SQLiteDatabase, so that method reaches it through this.database.
	 */
	private QueryHistoryStore database;
	private Resources resources;
	
	private void setupExecuteButton()
	{
		// Attach button event
		Act_ExecuteQueries instance = this;
		executeButton.setOnClickListener( (View) ->
		{
			KeyboardUtils.hideKeyboard(instance);
			
			// Switches back to the result tab before running the query, so the output is visible.
			tabHost.setCurrentTab(0);
			executeQuery(queryText.getText().toString().trim());
		});
	
	}
	
	private void setupTabs()
	{
		// Tabs
        tabHost.setup();
 
        // Tab 1 : Result
        TabHost.TabSpec spec1 = tabHost.newTabSpec(resources.getString(R.string.tab_resultat));
        spec1.setContent(R.id.tab_resultat);
        spec1.setIndicator(resources.getString(R.string.tab_resultat));
        tabHost.addTab(spec1);
        ((TextView)tabHost.getTabWidget().getChildAt(0).findViewById(android.R.id.title)).setTextColor(Color.WHITE);
        
        // Tab 2 : History
        TabHost.TabSpec spec2 = tabHost.newTabSpec(resources.getString(R.string.tab_historique));
        spec2.setContent(R.id.tab_historique);
        spec2.setIndicator(resources.getString(R.string.tab_historique));
        tabHost.addTab(spec2);
        ((TextView)tabHost.getTabWidget().getChildAt(1).findViewById(android.R.id.title)).setTextColor(Color.WHITE);
      
		final Act_ExecuteQueries instance = this;
		// Changing tabs hides the keyboard, which may still be open from the query field.
		tabHost.setOnTabChangedListener( (String tabId ) -> 
		{
			KeyboardUtils.hideKeyboard(instance);
		});

	}
	
	private boolean saveQueryHistory(String dateStr, String query, String message, int resultError)
	{
		// SELECT statements are never recorded; the method returns false for them, so the history
		// is not reloaded.
		if(query.toLowerCase().startsWith("select"))
			return false;
		
		Log.d("Display query result", query);
		database.historyTable.append();
		database.historyTable.getField("QUEDATE").setAsString(dateStr);
		database.historyTable.getField("QUETEXT").setAsString(query);
		database.historyTable.getField("QUERESULTMESSAGE").setAsString(message);
		database.historyTable.getField("QUERESULTERROR").setAsInteger(resultError);
		
		// The post result decides whether the caller reloads the history list.
		return database.historyTable.post();
	}
	
	private LinearLayout createRow(Context context, int cellcount, boolean styleAlt)
	{
		LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);		
		
		LinearLayout queryResultLine = new LinearLayout(context);
		
		queryResultLine.setOrientation(LinearLayout.HORIZONTAL);
		queryResultLine.setLayoutParams(lparam);
		// The weight sum equals the number of cells, and each cell has weight 1, so columns share
		// the width equally.
		queryResultLine.setWeightSum(cellcount);
		
		if(styleAlt)
			queryResultLine.setBackgroundColor(resources.getColor(R.color.gris_lite));
			
		return queryResultLine;
	}

	private TextView createCell(String text)
	{
		LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams(
				0,
				LayoutParams.WRAP_CONTENT,
				1);
		TextView cell = new TextView(this);
		cell.setLayoutParams(lparam);
		cell.setText(text);
		return cell;
	}
	@SuppressLint("ResourceAsColor") 
	private void executeQuery(String queryString)
	{
		// Get DB
		SQLiteDatabase database = DataBaseHelper.getDatabase(this);
		
		// An empty or null query only shows a message; the previous results stay on screen.
		if( StringUtils.isNullOrEmpty(queryString) )
		{
			resultMessage.setText(R.string.msg_empty_query);
			return;
		}
		
		resultMessage.setText("");
		resultMessage.setVisibility(View.GONE);
		resultContainer.removeAllViews();
		
		Cursor cursor = null;
		
		try
		{
			Log.d("Execute Query", queryString );
			
			// The statement type is detected from the lowercased text, which the execute button
			// has already trimmed, so "SeLeCt ..." is still treated as a query.
			if( queryString.toLowerCase().startsWith("select"))
			{
				cursor = database.rawQuery(queryString, null);
				String[] columns = cursor.getColumnNames();
				
				// header row creation
				LinearLayout headerRow =  createRow(this, columns.length, false);
				for( String headerCol : columns)
				{
					TextView header = createCell(headerCol);
					headerRow.addView(header);
				}
				resultContainer.addView(headerRow);

				Log.d("Display query result", queryString );
				
				
				// Rows creation
				boolean alt = false;
				// The cursor starts before the first row, so each pass moves it once before
				// reading. Rows alternate backgrounds, beginning with the shaded style on the
				// first data row.
				for(int rowIdx =0 ; rowIdx < cursor.getCount(); rowIdx++)
				{
					cursor.moveToNext();
					alt = !alt;
					LinearLayout row =  createRow(this, columns.length, alt);
					
					for(int colIdx = 0; colIdx < columns.length; colIdx++)
					{
						TextView cell = createCell( cursor.getString(colIdx) );
						row.addView(cell);
					}
					
					resultContainer.addView(row); 
				}
				
			}
			else if(queryString.toLowerCase().matches("(insert |delete |update |create table |alter table |drop table ).*"))
			{
				resultMessage.setVisibility(View.VISIBLE);
				database.execSQL(queryString);
				// changes() returns the rows affected by the last statement on this connection,
				// for example 3 after an update that touched three rows.
				cursor = database.rawQuery("SELECT changes() as changes;", null);
				
				cursor.moveToNext();
				
				String message = formatResultMessage(
						queryString,
						cursor.getString(0)
						);

				resultMessage.setText(message);

				final String dateStr = AppUtils.getCurrentDateTimeIso();
				// Successful statements are stored with error flag 0, and the list is reloaded
				// only if the row was posted.
				if(saveQueryHistory(dateStr, queryString, message, 0))
					this.database.loadHistory();
			}
			else
			{
				resultMessage.setVisibility(View.VISIBLE);
				resultMessage.setText(getString(R.string.msg_query_not_implemented));
			}
		}
		catch (Exception e)
		{
			resultMessage.setVisibility(View.VISIBLE);
			resultMessage.setText(e.getMessage());

			final String dateStr = AppUtils.getCurrentDateTimeIso();
			// Failures store the exception message with error flag 1, so the history shows both
			// the failed statement and why it failed.
			if(saveQueryHistory(dateStr, queryString, e.getMessage(), 1))
				this.database.loadHistory();
		}
		finally
		{
			// The cursor is closed whether the query succeeded or failed.
			if(cursor != null)
				cursor.close();
		}
	}
	
	
	/**
	 * The message template is chosen by the statement's first keyword; notNulRows fills the count
	 * or the table name. A statement that matches none of the prefixes yields an empty message.
	 */
	private String formatResultMessage(String query, String notNulRows)
	{
		if(query.toLowerCase().startsWith("insert"))
		{
			return String.format(getString(R.string.msg_insert_query_result), 
					notNulRows);
		}
		else if(query.toLowerCase().startsWith("update"))
		{
			return String.format(getString(R.string.msg_update_query_result), 
					notNulRows);
		}
		else if(query.toLowerCase().startsWith("delete"))
		{
			return String.format(getString(R.string.msg_delete_query_result), 
					notNulRows);
		}
		else if(query.toLowerCase().startsWith("create table "))
		{
			// For example, "create table foo (id int)" becomes "foo (id int)", is cut at the first
			// space to "foo", and is reported as FOO.
			String sub = query.toLowerCase().replace("create table ", "").trim();
			// Table name ends at the first space, if any
			int nameEnd = sub.indexOf(" ");
			if (nameEnd >= 0)
				sub = sub.substring(0, nameEnd);
			sub = sub.toUpperCase();
			return String.format(getString(R.string.msg_create_table_query_result), 
					sub);
		}
		else if(query.toLowerCase().startsWith("alter table "))
		{
			String sub = query.toLowerCase().replace("alter table ", "").trim();
			// Table name ends at the first space, if any
			int nameEnd = sub.indexOf(" ");
			if (nameEnd >= 0)
				sub = sub.substring(0, nameEnd);
			sub = sub.toUpperCase();
			return String.format(getString(R.string.msg_alter_table_query_result), 
					sub);
		}
		else if(query.toLowerCase().startsWith("drop table "))
		{
			// Unlike create and alter, the name is not cut at a space, so the whole remainder
			// after the keyword is uppercased.
			String sub = query.toLowerCase().replace("drop table ", "").trim().toString();
			sub = sub.toUpperCase();
			return String.format(getString(R.string.msg_drop_table_query_result), 
					sub);
		}
		
		return "";
	}
	
	private void initViews() {
		queryText = (EditText) findViewById(R.id.act_execute_query_query_text);
		resultMessage = (TextView) findViewById(R.id.act_execute_query_query_result_message);
		executeButton = (Button) findViewById(R.id.act_execute_query_button_execute);
		resultContainer = (LinearLayout) findViewById(R.id.container_view_resultat);
		ListView historyView = (ListView) findViewById(R.id.recycler_view_historique);
		tabHost = (TabHost) findViewById(R.id.tabHost);
		
		setupExecuteButton();
		setupTabs();
		
		final String[] bindKeys = new String[] { "separator" };
		// The adapter binds directly to historyTable, which onCreate has already loaded.
		BaseDataAdapter adapter = new QueryResultRow(this, R.layout.rowlv_query_history, database.historyTable, bindKeys);
		
		historyView.setAdapter( adapter );
		adapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Resource
		resources = this.getResources();
		
		// Theme win
		AppConfig config = AppConfig.getInstance(this);
		// The configured theme is applied before the content view is set.
		setTheme(config.themeId);
		
		// Actionbar
		ActionBar actionbar = this.getSupportActionBar();	
		if (actionbar != null) {
			actionbar.setDisplayHomeAsUpEnabled(true);
			actionbar.setLogo(R.drawable.ic_home);
			actionbar.setDisplayShowTitleEnabled(true);
			actionbar.setDisplayShowHomeEnabled(true);
		}
		
		// Load content
		setContentView(R.layout.act_executequeries);
		
		// Load data
		database = new QueryHistoryStore(this);
		database.loadHistory();
		
		// init views
		initViews();
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home selected
		int itemId_ = item.getItemId();
		if (itemId_ == android.R.id.home) {
			// The home arrow behaves like the back button.
			onBackPressed();
			return true;
		}		
		
		return super.onOptionsItemSelected(item);
	}
}
