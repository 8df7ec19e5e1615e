/*
 * Static entry points for the sync, export, import and crash-report actions. On tablets, each
 * action builds an anonymous TaskProgressDialog whose createTasks returns the background tasks to
 * run, sets the title, icon and result labels, and starts it with showForTask and a fixed code. On
 * other devices, it instead opens Act_FragContainer with a FragContainerType extra and applies the
 * enter transition. Tasks that need the FTP configuration catch any failure to load it, log it,
 * and return an empty task array. Some dialogs override dismiss so that the calling activity can
 * react when the dialog closes.
 */
package app.culture2;

import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;

import app.culture.AppHelper;
import data.AppConfig;
import app.export.ExportEventsTask;
import app.export.ExportTask;
import app.export.ImportPicturesTask;
import app.export.DefaultLogExportTask;
import app.export.SyncTask;
import app.progress.TaskProgressDialog;
import data.export.BackgroundTask;
import data.export.CrashReportTask;
import app.util.AppUtils;
import app.util.OrientationLock;

import fr.ralrevex.android.hm1.Act_Base;
import fr.ralrevex.android.hm1.Act_Crash;
import fr.ralrevex.android.hm1.Act_FragContainer;
import fr.ralrevex.android.hm1.Act_Synchronize;
import fr.ralrevex.android.hm1.R;

public abstract class SyncDialogs
{
	public static void exportDatabase(final Context context)
	{
		if (OrientationLock.isTablet(context))
		{
			try
			{
				TaskProgressDialog dialog = new TaskProgressDialog(context, AppConfig.getInstance(context))
				{
					@Override
					public BackgroundTask[] createTasks(Context context)
					{
						try
						{
							// If loadFtpConfig throws, the catch below returns no tasks instead of
							// letting the dialog fail.
							return new BackgroundTask[]{new ExportTask(context, AppHelper.loadFtpConfig(context))};
						}
						catch (Exception e)
						{
							AppUtils.logException(e);
							return new BackgroundTask[0];
						}
					}
				};

				dialog.setTitle(R.string.Btn_Synchronize_DB_Sdcard);
				dialog.setIconResource(R.drawable.ic_exportdata);
				dialog.setButtonLabels(R.string.Synchronize_ExportComplete, R.string.Synchronize_ExportNotComplete);
				// The whole tablet branch is wrapped in a catch, so a failure while building or
				// showing the dialog is only logged.
				dialog.showForTask(261);
			}
			catch (Exception e)
			{
				AppUtils.logException(e);
			}

		}
		else
		{
			Intent intent = new Intent(context, Act_FragContainer.class);
			// On phones, the container activity decides which screen to show from this enum extra.
			intent.putExtra(context.getString(R.string.ExtraFragContainer), Act_FragContainer.FragContainerType.ExportDB);
			context.startActivity(intent);
			AppUtils.applyEnterTransition(context);
		}
	}


	public static void sendEvents(final Context context)
	{
		if (OrientationLock.isTablet(context))
		{
			TaskProgressDialog dialog = new TaskProgressDialog(context, AppConfig.getInstance(context))
			{
				@Override
				public void dismiss()
				{
					super.dismiss();
					// After the dialog closes, the calling Act_Base reloads its events.
					if (context instanceof Act_Base)
					{
						((Act_Base) context).refreshEvents();
					}
				}

				@Override
				public BackgroundTask[] createTasks(Context context)
				{
					return new BackgroundTask[]{new ExportEventsTask(context)};
				}
			};

			dialog.setTitle(R.string.Synchronize_SendEvents);
			dialog.setIconResource(R.drawable.ic_exportdata);
			dialog.setButtonLabels(R.string.Synchronize_ExportComplete,
					R.string.Synchronize_ExportNotComplete);
			dialog.showForTask(262);
		}
		else
		{
			Intent myIntent = new Intent(context, Act_FragContainer.class);
			myIntent.putExtra(context.getString(R.string.ExtraFragContainer), Act_FragContainer.FragContainerType.ExportEvent);
			// The result is requested only when the context is an Act_Base or an Act_Synchronize.
			// For any other context no activity is started, although the transition below is still
			// applied.
			if (context instanceof Act_Base)
			{
				((Act_Base) context).startActivityForResult(myIntent, 3000);
			}
			else if (context instanceof Act_Synchronize)
			{
				((Act_Synchronize) context).startActivityForResult(myIntent, 3000);
			}
			AppUtils.applyEnterTransition(context);
		}
	}


	public static void sendLogs(final Context context)
	{
		if (OrientationLock.isTablet(context))
		{
			TaskProgressDialog dialog = new TaskProgressDialog(context, AppConfig.getInstance(context))
			{
				@Override
				public BackgroundTask[] createTasks(Context context)
				{
					try
					{
						// This is the same FTP-config pattern as exportDatabase: a load failure is
						// logged and yields an empty task array.
						return new BackgroundTask[]{new DefaultLogExportTask(context, AppHelper.loadFtpConfig(context))};
					}
					catch (Exception e)
					{
						AppUtils.logException(e);
						return new BackgroundTask[0];
					}
				}
			};

			dialog.setTitle(R.string.Synchronize_SendLogs);
			dialog.setIconResource(R.drawable.ic_exportdata);
			dialog.setButtonLabels(R.string.Synchronize_ExportComplete, R.string.Synchronize_ExportNotComplete);
			dialog.showForTask(259);
		}
		else
		{
			Intent myIntent = new Intent(context, Act_FragContainer.class);
			myIntent.putExtra(context.getString(R.string.ExtraFragContainer), Act_FragContainer.FragContainerType.ExportLog);
			context.startActivity(myIntent);
			AppUtils.applyEnterTransition(context);
		}
	}


	public static void importData(final Context context)
	{
		if (OrientationLock.isTablet(context))
		{
			TaskProgressDialog dialog = new TaskProgressDialog(context, AppConfig.getInstance(context))
			{
				@Override
				public void dismiss()
				{
					super.dismiss();
					// Passing a null name with POP_BACK_STACK_INCLUSIVE pops every back-stack
					// entry of the Act_Base once the import dialog closes.
					if (context instanceof Act_Base)
					{
						((Act_Base) context).getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
					}
				}

				@Override
				public BackgroundTask[] createTasks(Context context)
				{
					return new BackgroundTask[] { new SyncTask(context) };
				}
			};

			dialog.setTitle(R.string.Synchronize_Data_BeginSynch);
			dialog.setIconResource(R.drawable.ic_synchronizedata);
			dialog.setButtonLabels(R.string.Synchronize_ImportComplete,
					R.string.Synchronize_ImportNotComplete);
			dialog.showForTask(258);
		}
		else
		{
			Intent myIntent = new Intent(context, Act_FragContainer.class);
			myIntent.putExtra(context.getString(R.string.ExtraFragContainer), Act_FragContainer.FragContainerType.ImportData);
			context.startActivity(myIntent);
			AppUtils.applyEnterTransition(context);
		}
	}


	public static void importImage(final Context context)
	{
		if (OrientationLock.isTablet(context))
		{
			TaskProgressDialog dialog = new TaskProgressDialog(context, AppConfig.getInstance(context))
			{
				@Override
				public BackgroundTask[] createTasks(Context context)
				{
					// Uses the same title, icon and labels as importData, but runs
					// ImportPicturesTask instead of SyncTask.
					return new BackgroundTask[] { new ImportPicturesTask(context) };
				}
			};

			dialog.setTitle(R.string.Synchronize_Data_BeginSynch);
			dialog.setIconResource(R.drawable.ic_synchronizedata);
			dialog.setButtonLabels(R.string.Synchronize_ImportComplete, R.string.Synchronize_ImportNotComplete);
			dialog.showForTask(257);
		}
		else
		{
			Intent myIntent = new Intent(context, Act_FragContainer.class);
			myIntent.putExtra(context.getString(R.string.ExtraFragContainer), Act_FragContainer.FragContainerType.ImportImage);
			context.startActivity(myIntent);
			AppUtils.applyEnterTransition(context);
		}
	}


	/**
	 * Unlike the other actions, this has no phone branch: the progress dialog is used on every
	 * device.
	 */
	public static void sendCrashReport(final Context context)
	{
		TaskProgressDialog dialog = new TaskProgressDialog(context, AppConfig.getInstance(context))
		{
			@Override
			public void dismiss()
			{
				super.dismiss();
				// On Act_Crash, closing the dialog leads to returnToStart.
				if (context instanceof Act_Crash)
				{
					((Act_Crash) context).returnToStart();
				}
			}

			@Override
			public BackgroundTask[] createTasks(Context context)
			{
				try
				{
					// Two tasks are returned, a log export built with the extra false argument and
					// then a crash report. A failure to load the FTP config drops both.
					return new BackgroundTask[]{
							new DefaultLogExportTask(context, AppHelper.loadFtpConfig(context), false),
							new CrashReportTask(context)
					};
				}
				catch (Exception e)
				{
					AppUtils.logException(e);
					return new BackgroundTask[0];
				}
			}
		};

		dialog.setTitle(R.string.lab_send_crashreport);
		dialog.setIconResource(R.drawable.ic_exportdata);
		dialog.setButtonLabels(R.string.Synchronize_SendDataComplete, R.string.msg_Error_Send);
		dialog.showForTask(260);
	}
}
