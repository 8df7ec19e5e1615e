package fr.ralrevex.android.hm1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.widget.EditText;
import android.widget.GridView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.util.DataBaseHelper;
import base.BaseConfig;

/**
 * Issue 8 job 4, from the start: the control follow-up button and a row of the culture search open
 * the control follow-up screen; the survey dialog gives the plants per unit, and the validated
 * event records the counted quantity (per unit x units).
 */
@RunWith(RobolectricTestRunner.class)
public class ControlFollowUpJobTest {

    @Before
    public void data() {
        JobStartT3.twoCulturesAndAUser();
    }

    @After
    public void release() {
        BaseConfig.instance = null;
        DataBaseHelper.release();
    }

    @Config(qualifiers = "w1280dp-h800dp-land")
    @Test
    public void aTabletRecordsTheSurveyedQuantityOfTheCulture() {
        Intent intent = JobStartT3.openCultureFromHome(R.id.Btn_Home_SuiviControle);
        assertEquals(Act_SuiviControle.class.getName(), intent.getComponent().getClassName());
        Act_SuiviControle screen = Robolectric.buildActivity(Act_SuiviControle.class, intent).setup().get();
        JobStartT3.settle();
        assertTrue(screen.getTitle().toString().endsWith("1 / 2"));

        screen.findViewById(R.id.btn_sondage).performClick();
        Dialog survey = ShadowDialog.getLatestDialog();
        GridView values = survey.findViewById(R.id.Gv_Sondage_Valeurs);
        values.performItemClick(null, 9, 9);
        values.performItemClick(null, 11, 11);
        survey.findViewById(R.id.Dialog_Btn_Valider).performClick();
        EditText perUnit = screen.findViewById(R.id.Et_QutParUnite);
        assertEquals("11", perUnit.getText().toString());
        perUnit.getOnFocusChangeListener().onFocusChange(perUnit, false);

        shadowOf(screen).clickMenuItem(R.id.ActionBar_ID_Validate);
        JobStartT3.settle();

        assertEquals(screen.getString(R.string.Counting_toast_validateData), ShadowToast.getTextOfLatestToast());
        assertEquals(1100, DatabaseUtils.longForQuery(DataBaseHelper.getDatabase(screen),
                "SELECT LEVQUANTITE FROM LIGEVENEMENT WHERE LEVCULCODE = 100 AND LEVTYPE = 'V' AND LEVQTEPARUNITE = 11", null));
    }
}
