/*
 * Shows the app's current settings as a dialog-style fragment that is not full screen.
 * onViewCreated makes three optional rows visible, then calls buildSettings and fillSettings.
 * buildSettings defines an in-memory ClientDataSet with one field per setting. fillSettings
 * appends a single record and copies values from AppConfig into it. The dataset is then handed to
 * a SimpleViewBinder over the layout root and refreshed. buildSettings must run before
 * fillSettings, because fillSettings looks fields up by name. onDetach clears the dataset.
 */
package app.culture2;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import app.binding.SimpleViewBinder;
import data.AppConfig;

import dataset.ClientDataSet;
import dataset.FieldDef;
import dataset.FieldDef.FieldType;
import dataset.Record;

import fr.ralrevex.android.hm1.R;

import listeners.FieldListener;

import ui.SupportFragmentBase;

public class SettingsFragment extends SupportFragmentBase
{
    private RelativeLayout layoutRoot;
    private SimpleViewBinder binder;
    private ClientDataSet settingsForm;
    private LinearLayout concatLayout;
    private LinearLayout lotLayout;
    private LinearLayout cultureLayout;



    private void fillSettings()
    {
		AppConfig config =  AppConfig.getInstance(context);

		// Adds the one record that the setters below write into; without it, the getField calls
		// would have no row to fill.
		settingsForm.append();

        settingsForm.getField("myNbrCulture").setNumber(config.secondaryCount);
        settingsForm.getField("myNbrLot").setNumber(config.recordCount);
        settingsForm.getField("myUserAccountPhone1").setText(config.phone1);
        settingsForm.getField("myUserAccountPhone2").setText(config.phone2);
        settingsForm.getField("myUserAccountMobilPhone").setText(config.mobilePhone);
        settingsForm.getField("myUserAccountFax").setText(config.fax);
        settingsForm.getField("myUserAccountFacebook").setText(config.facebook);
        settingsForm.getField("myUserAccountTwitter").setText(config.twitter);
        settingsForm.getField("myUserAccountEmail").setText(config.email);
        settingsForm.getField("myUserAccountWebSite").setText(config.website);
        settingsForm.getField("myDeviceID").setText(config.deviceId);
        settingsForm.getField("myLoginUser").setText(config.getCurrentUser().getLogin());
        // The boolean is stored as the text "true" or "false" and turned into a label by the
        // FieldListener in buildSettings.
        settingsForm.getField("mySocManageFlagFile").setValue(String.valueOf(config.useFlagFtp));
        settingsForm.getField("mySocParam_ConcatenationBasePhase").setText(config.concatenationBasePhase);
        // This flag is turned into the Yes or No label here, before storage, whereas the flag-file
        // field is formatted at display time.
        if(config.ul1Prepared)
        {
            settingsForm.getField("mySocParam_UL1Prep").setText(resources.getString(R.string.Btn_Yes));
        }
        else
        {
            settingsForm.getField("mySocParam_UL1Prep").setText(resources.getString(R.string.Btn_No));
        }
	}


    /**
     * Field names given here are the only keys that fillSettings can use. A name with no
     * definition here would not be found by getField.
     */
    private void buildSettings()
    {
        settingsForm = new ClientDataSet(context);
        settingsForm.fieldDefs.add(new FieldDef("myDeviceID", FieldType.dtfString));
        settingsForm.fieldDefs.add(new FieldDef("myLoginUser", FieldType.dtfString));
        settingsForm.fieldDefs.add(new FieldDef("myUserAccountEmail", FieldType.dtfString));
        settingsForm.fieldDefs.add(new FieldDef("myUserAccountWebSite", FieldType.dtfString));
        settingsForm.fieldDefs.add(new FieldDef("myUserAccountPhone1", FieldType.dtfString));
        settingsForm.fieldDefs.add(new FieldDef("myUserAccountPhone2", FieldType.dtfString));
        settingsForm.fieldDefs.add(new FieldDef("myUserAccountMobilPhone", FieldType.dtfString));
        settingsForm.fieldDefs.add(new FieldDef("myUserAccountFax", FieldType.dtfString));
        settingsForm.fieldDefs.add(new FieldDef("myUserAccountFacebook", FieldType.dtfString));
        settingsForm.fieldDefs.add(new FieldDef("myUserAccountTwitter", FieldType.dtfString));
        settingsForm.fieldDefs.add(new FieldDef("mySocManageFlagFile", FieldType.dtfOther, new FieldListener()
        {
            @Override
			public String format(String text, Record del)
            {
                String result = resources.getString(R.string.lab_Non);
                // Only the exact text "true" gives the yes label; any other text gives the no
                // label.
                if(text.equals("true"))
                {
                    result = resources.getString(R.string.lab_Oui);
                }
                return result ;
            }
        }
		));
		
        settingsForm.fieldDefs.add(new FieldDef("mySocParam_ConcatenationBasePhase", FieldType.dtfString));
        // The two counts are integer fields and are filled with setNumber rather than setText.
        settingsForm.fieldDefs.add(new FieldDef("myNbrLot", FieldType.dtfInteger));
        settingsForm.fieldDefs.add(new FieldDef("myNbrCulture", FieldType.dtfInteger));
        settingsForm.fieldDefs.add(new FieldDef("mySocParam_UL1Prep", FieldType.dtfString));
    }


    public static SettingsFragment getInstance(Context context)
    {
        // Defaults addContainer to true.
        return getInstance(context, true);
    }

    public static SettingsFragment getInstance(Context context, boolean addContainer)
    {
        return (SettingsFragment)SupportFragmentBase.newInstance(context, SettingsFragment.class, addContainer);
    }


	@Override
	protected int[] getDialogSize()
	{
		// The width comes from a dimension resource, while the height is a fixed literal.
		final int width = resources.getDimensionPixelSize(R.dimen.FragInfo_Width);
		final int height = 540;
		return new int[] { width, height };
	}
	
	
	@Override
	protected boolean isFullScreen()
	{
		return false;
	}


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.layout_infosettings, container, false);
    }


    @Override
    public void onDetach()
    {
        super.onDetach();
        // Empties the dataset built in onViewCreated, so a later view creation rebuilds it from
        // scratch.
        settingsForm.clear();
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // These three optional rows are made visible before the binder runs, so their fields show.
        concatLayout =(LinearLayout) getViewById(R.id.CONT_myConcatenationBasePhase);
        concatLayout.setVisibility(View.VISIBLE);
        lotLayout =(LinearLayout) getViewById(R.id.CONT_myNbrLot);
        lotLayout.setVisibility(View.VISIBLE);
        cultureLayout =(LinearLayout) getViewById(R.id.CONT_myNbrCulture);
        cultureLayout.setVisibility(View.VISIBLE);
        layoutRoot = (RelativeLayout) getViewById(R.id.LlInfoSettings);
        buildSettings();
        fillSettings();
        // The binder is created after the record is filled, and the refresh pushes those values
        // into the views.
        binder = new SimpleViewBinder(context, settingsForm, layoutRoot);

        binder.refresh();
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

}
