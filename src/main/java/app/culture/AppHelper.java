/*
 * Static helpers for the app's screens. They compute the Monday of a week, build SQL fragments for
 * the crop list label from the user's display preferences, invert a color, and check or upload a
 * version file on an FTP server using a DownloadRequest such as the one loadFtpConfig returns.
 * They also show and find tab fragments, and adjust menu-key and orientation behaviour.
 * showTabFragment and getCurrentFragment share one rule: each back-stack entry's name equals the
 * tag of its fragment, so the top entry's name finds the visible tab. No state is kept between
 * calls; everything is read from the Context, preferences or FragmentManager passed in.
 */
package app.culture;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ViewConfiguration;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import data.AppConfig;
import app.ftp.DownloadRequest;
import app.ftp.FileDownloader;
import app.ftp.FtpHelper;
import app.util.AppUtils;
import app.util.FileUtils;
import app.util.OrientationLock;

import fr.ralrevex.android.hm1.R;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Declared abstract and holding only static methods, so it is used through the class name and
 * never instantiated directly.
 */
public abstract class AppHelper
{

    /**
     * Retourne la date du lundi correspondant à celle du paramètre passé
     * @param date Date passée en paramètre
     * @return Date du lundi de la semaine de la date passée en paramètre
     */
    public static Date getMondayOfWeek( Date date)
    {
        // The Calendar uses the default time zone and keeps the time of day, so only the day part
        // of the result moves back.
        Calendar c= Calendar.getInstance();
        c.setTime(date);
        // The switch works on the actual weekday, not on the locale's first day of week, so the
        // week always runs Monday to Sunday. For example, Thursday the 11th goes back 3 days to
        // Monday the 8th.
        switch( c.get(Calendar.DAY_OF_WEEK) )
        {
            case Calendar.MONDAY:
                break;
            case Calendar.TUESDAY:
                c.add( Calendar.DATE, -1);
                break;
            case Calendar.WEDNESDAY:
                c.add( Calendar.DATE, -2);
                break;
            case Calendar.THURSDAY:
                c.add( Calendar.DATE, -3);
                break;
            case Calendar.FRIDAY:
                c.add( Calendar.DATE, -4);
                break;
            case Calendar.SATURDAY:
                c.add( Calendar.DATE, -5);
                break;
            // Sunday goes back six days, so it counts as the last day of the week: Sunday the 14th
            // returns Monday the 8th, not Monday the 15th.
            case Calendar.SUNDAY:
                c.add( Calendar.DATE, -6);
                break;
        }
        return c.getTime();
    }

    /**
     * Alimente les chaines passées en paramètres avec les morceaux correspondants à ce qui doit être afficher dans le champ de la liste des cultures
     * à partir d'un select sur la table CULTURE
     * @param context Contexte de l'application
     * @param sCulDes StringBuilder contenant le select sur ce qui doit apparaitre sur la première ligne d'un champ
     * @param sJoins StringBuilder contenant les JOINS à effectuer avec les cultures pour récupérer les champs à afficher
     * @param nomTableCul Nom de la table des cultures (non utilisé : les jointures portent toujours sur CULTURE)
     */
    public static void appendDesignationColumns( Context context, StringBuilder sCulDes, StringBuilder sJoins, String nomTableCul )
    {
        // Reads one boolean preference per displayable field, then appends that field's SQL
        // expression to sCulDes and any table it needs to sJoins. The caller merges both into one
        // SELECT on CULTURE. Fields appear in the fixed order of the if blocks below, whatever
        // order the user ticked them in.
        Resources res = context.getResources();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Only the first five designations default to true. Every lot, phase, criterion and extra
        // column stays off until the user turns it on.
        boolean designationCulture_Des1         = prefs.getBoolean(res.getString(R.string.pref_dialog_designationCulture_Des1), true );
        boolean designationCulture_Des2         = prefs.getBoolean(res.getString(R.string.pref_dialog_designationCulture_Des2), true );
        boolean designationCulture_Des3         = prefs.getBoolean(res.getString(R.string.pref_dialog_designationCulture_Des3), true );
        boolean designationCulture_Des4         = prefs.getBoolean(res.getString(R.string.pref_dialog_designationCulture_Des4), true );
        boolean designationCulture_Des5         = prefs.getBoolean(res.getString(R.string.pref_dialog_designationCulture_Des5), true );
        boolean designationCulture_IdLotProd    = prefs.getBoolean(res.getString(R.string.pref_dialog_designationCulture_IdLotProd), false );

        boolean designationCulture_NoSerie      = prefs.getBoolean(res.getString(R.string.pref_dialog_designationCulture_NoSerie), false );
        boolean designationCulture_LotIdPhase   = prefs.getBoolean(res.getString(R.string.pref_dialog_designationCulture_LotIdPhase1), false );
        boolean designationCulture_TypePhase    = prefs.getBoolean(res.getString(R.string.pref_dialog_designationCulture_TypePhase), false );
        boolean designationCulture_LotIdPhase2  = prefs.getBoolean(res.getString(R.string.pref_dialog_designationCulture_LotIdPhase2), false );

        boolean designationCulture_PhaDes1      = prefs.getBoolean(res.getString(R.string.pref_dialog_designationCulture_PhaDes1), false );
        boolean designationCulture_PhaDes2      = prefs.getBoolean(res.getString(R.string.pref_dialog_designationCulture_PhaDes2), false );
        boolean designationCulture_PhaDes3      = prefs.getBoolean(res.getString(R.string.pref_dialog_designationCulture_PhaDes3), false );
        boolean designationCulture_PhaDes4      = prefs.getBoolean(res.getString(R.string.pref_dialog_designationCulture_PhaDes4), false );
        boolean designationCulture_PhaDes5      = prefs.getBoolean(res.getString(R.string.pref_dialog_designationCulture_PhaDes5), false );
        boolean designationCulture_LotQteObjVente = prefs.getBoolean(res.getString(R.string.pref_dialog_designationCulture_LotQteObjVente), false );

        boolean designationCulture_Criter1 = prefs.getBoolean(res.getString(R.string.pref_dialog_designationCulture_criter1), false );
        boolean designationCulture_Criter2 = prefs.getBoolean(res.getString(R.string.pref_dialog_designationCulture_criter2), false );
        boolean designationCulture_Criter3 = prefs.getBoolean(res.getString(R.string.pref_dialog_designationCulture_criter3), false );
        boolean designationCulture_Criter4 = prefs.getBoolean(res.getString(R.string.pref_dialog_designationCulture_criter4), false );
        boolean designationCulture_Criter5 = prefs.getBoolean(res.getString(R.string.pref_dialog_designationCulture_criter5), false );
        boolean designationCulture_Criter6 = prefs.getBoolean(res.getString(R.string.pref_dialog_designationCulture_criter6), false );
        boolean designationCulture_Criter7 = prefs.getBoolean(res.getString(R.string.pref_dialog_designationCulture_criter7), false );
        boolean designationCulture_Criter8 = prefs.getBoolean(res.getString(R.string.pref_dialog_designationCulture_criter8), false );
        boolean designationCulture_Criter9 = prefs.getBoolean(res.getString(R.string.pref_dialog_designationCulture_criter9), false );
        boolean designationCulture_Criter10 = prefs.getBoolean(res.getString(R.string.pref_dialog_designationCulture_criter10), false );
        boolean designationCulture_Criter11 = prefs.getBoolean(res.getString(R.string.pref_dialog_designationCulture_criter11), false );
        boolean designationCulture_Criter12 = prefs.getBoolean(res.getString(R.string.pref_dialog_designationCulture_criter12), false );
        boolean designationCulture_Criter13 = prefs.getBoolean(res.getString(R.string.pref_dialog_designationCulture_criter13), false );
        boolean designationCulture_Criter14 = prefs.getBoolean(res.getString(R.string.pref_dialog_designationCulture_criter14), false );
        boolean designationCulture_Criter15 = prefs.getBoolean(res.getString(R.string.pref_dialog_designationCulture_criter15), false );
        boolean designationCulture_Criter16 = prefs.getBoolean(res.getString(R.string.pref_dialog_designationCulture_criter16), false );
        boolean designationCulture_Criter17 = prefs.getBoolean(res.getString(R.string.pref_dialog_designationCulture_criter17), false );
        boolean designationCulture_Criter18 = prefs.getBoolean(res.getString(R.string.pref_dialog_designationCulture_criter18), false );

        boolean designationCulture_CulDateDebut = prefs.getBoolean(res.getString(R.string.pref_dialog_designationCulture_culdatedebut), false );
        boolean designationCulture_CulUprCode = prefs.getBoolean(res.getString(R.string.pref_dialog_designationCulture_culuprcode), false );
        boolean designationCulture_CulComplement = prefs.getBoolean(res.getString(R.string.pref_dialog_designationCulture_cul_complement), false );
        boolean designationCulture_CulLotSemence = prefs.getBoolean(res.getString(R.string.pref_dialog_designationCulture_cul_lot_semence), false );


        // Each appended expression is followed by " || ' ' || ", so fields are separated by one
        // space. Whenever anything is appended, sCulDes ends with a dangling concatenation
        // operator that the caller must close with one more operand. If no flag is on, neither
        // builder changes.
        String label = "";
        if (designationCulture_Des1)
        {
            label = "CULDESIGNATION1";
            sCulDes.append( label );
            sCulDes.append(" || ' ' || ");
        }
        if (designationCulture_Des2)
        {
            label = "CULDESIGNATION2";
            sCulDes.append( label );
            sCulDes.append(" || ' ' || ");
        }
        if (designationCulture_Des3)
        {
            label = "CULDESIGNATION3";
            sCulDes.append(label);
            sCulDes.append(" || ' ' || ");
        }
        if (designationCulture_Des4)
        {
            // coalesce is needed because a LEFT JOIN leaves NULL when no DESIGN4 row matches, and
            // in SQL concatenating NULL turns the whole label into NULL.
            label = "coalesce(D4.PARDESIGNATION,'')";
            sCulDes.append(label);
            sCulDes.append(" || ' ' || ");
            // The column and its join are added together, so the alias D4 exists exactly when the
            // expression that uses it does.
            sJoins.append( " LEFT JOIN DESIGN4 D4 ON CULTURE.CULDS4CODE = D4.PARCODEPARAM ");
        }
        if (designationCulture_Des5)
        {
            label = "coalesce(D5.PARDESIGNATION,'')";
            sCulDes.append(label);
            sCulDes.append(" || ' ' || ");
            sJoins.append( " LEFT JOIN DESIGN5 D5 ON CULTURE.CULDS5CODE = D5.PARCODEPARAM ");
        }
        if (designationCulture_IdLotProd)
        {
            // CULIDLOTPROD is a CULTURE column, so this field needs no join, unlike the lot fields
            // below that read LP.
            label = "coalesce(CULIDLOTPROD,'')";
            sCulDes.append(label);
            sCulDes.append(" || ' ' || ");
        }
        if (designationCulture_NoSerie)
        {
            // The LP alias is not joined here; the LOTPROD join for it is appended after all
            // columns are chosen.
            label = "coalesce(LP.LOTNUMSERIE,'')";
            sCulDes.append(label);
            sCulDes.append(" || ' ' || ");
        }
        if (designationCulture_LotIdPhase)
        {
            label = "coalesce(LP.LOTIDPHASE,'')";
            sCulDes.append(label);
            sCulDes.append(" || ' ' || ");
        }
        if (designationCulture_TypePhase)
        {
            // PHASE is joined further down, and only when this flag is on.
            label = "coalesce(PHASE.PHATPHCODE,'')";
            sCulDes.append(label);
            sCulDes.append(" || ' ' || ");
        }

        // Each of the eighteen criteria follows the same pattern: the table name serves as its own
        // alias, and CULTURE.CULCRnCODE points at its PARCODEPARAM. A missing code gives an empty
        // string.
        if (designationCulture_Criter1)
        {
            label = "coalesce(CRITER1.PARDESIGNATION ,'')";
            sCulDes.append(label);
            sCulDes.append(" || ' ' || ");
            sJoins.append(" LEFT JOIN CRITER1 ON CULTURE.CULCR1CODE = CRITER1.PARCODEPARAM ");
        }
        if (designationCulture_Criter2)
        {
            label = "coalesce(CRITER2.PARDESIGNATION ,'')";
            sCulDes.append(label);
            sCulDes.append(" || ' ' || ");
            sJoins.append( " LEFT JOIN CRITER2 ON CULTURE.CULCR2CODE = CRITER2.PARCODEPARAM ");
        }
        if (designationCulture_Criter3)
        {
            label = "coalesce(CRITER3.PARDESIGNATION ,'')";
            sCulDes.append(label);
            sCulDes.append(" || ' ' || ");
            sJoins.append( " LEFT JOIN CRITER3 ON CULTURE.CULCR3CODE = CRITER3.PARCODEPARAM ");
        }
        if (designationCulture_Criter4)
        {
            label = "coalesce(CRITER4.PARDESIGNATION ,'')";
            sCulDes.append(label);
            sCulDes.append(" || ' ' || ");
            sJoins.append( " LEFT JOIN CRITER4 ON CULTURE.CULCR4CODE = CRITER4.PARCODEPARAM ");
        }
        if (designationCulture_Criter5)
        {
            label = "coalesce(CRITER5.PARDESIGNATION ,'')";
            sCulDes.append(label);
            sCulDes.append(" || ' ' || ");
            sJoins.append( " LEFT JOIN CRITER5 ON CULTURE.CULCR5CODE = CRITER5.PARCODEPARAM ");
        }
        if (designationCulture_Criter6)
        {
            label = "coalesce(CRITER6.PARDESIGNATION ,'')";
            sCulDes.append(label);
            sCulDes.append(" || ' ' || ");
            sJoins.append( " LEFT JOIN CRITER6 ON CULTURE.CULCR6CODE = CRITER6.PARCODEPARAM ");
        }
        if (designationCulture_Criter7)
        {
            label = "coalesce(CRITER7.PARDESIGNATION ,'')";
            sCulDes.append(label);
            sCulDes.append(" || ' ' || ");
            sJoins.append( " LEFT JOIN CRITER7 ON CULTURE.CULCR7CODE = CRITER7.PARCODEPARAM ");
        }
        if (designationCulture_Criter8)
        {
            label = "coalesce(CRITER8.PARDESIGNATION ,'')";
            sCulDes.append(label);
            sCulDes.append(" || ' ' || ");
            sJoins.append( " LEFT JOIN CRITER8 ON CULTURE.CULCR8CODE = CRITER8.PARCODEPARAM ");
        }
        if (designationCulture_Criter9)
        {
            label = "coalesce(CRITER9.PARDESIGNATION ,'')";
            sCulDes.append(label);
            sCulDes.append(" || ' ' || ");
            sJoins.append( " LEFT JOIN CRITER9 ON CULTURE.CULCR9CODE = CRITER9.PARCODEPARAM ");
        }
        if (designationCulture_Criter10)
        {
            label = "coalesce(CRITER10.PARDESIGNATION ,'')";
            sCulDes.append(label);
            sCulDes.append(" || ' ' || ");
            sJoins.append( " LEFT JOIN CRITER10 ON CULTURE.CULCR10CODE = CRITER10.PARCODEPARAM ");
        }
        if (designationCulture_Criter11)
        {
            label = "coalesce(CRITER11.PARDESIGNATION ,'')";
            sCulDes.append(label);
            sCulDes.append(" || ' ' || ");
            sJoins.append( " LEFT JOIN CRITER11 ON CULTURE.CULCR11CODE = CRITER11.PARCODEPARAM ");
        }
        if (designationCulture_Criter12)
        {
            label = "coalesce(CRITER12.PARDESIGNATION ,'')";
            sCulDes.append(label);
            sCulDes.append(" || ' ' || ");
            sJoins.append( " LEFT JOIN CRITER12 ON CULTURE.CULCR12CODE = CRITER12.PARCODEPARAM ");
        }
        if (designationCulture_Criter13)
        {
            label = "coalesce(CRITER13.PARDESIGNATION ,'')";
            sCulDes.append(label);
            sCulDes.append(" || ' ' || ");
            sJoins.append( " LEFT JOIN CRITER13 ON CULTURE.CULCR13CODE = CRITER13.PARCODEPARAM ");
        }
        if (designationCulture_Criter14)
        {
            label = "coalesce(CRITER14.PARDESIGNATION ,'')";
            sCulDes.append(label);
            sCulDes.append(" || ' ' || ");
            sJoins.append( " LEFT JOIN CRITER14 ON CULTURE.CULCR14CODE = CRITER14.PARCODEPARAM ");
        }
        if (designationCulture_Criter15)
        {
            label = "coalesce(CRITER15.PARDESIGNATION ,'')";
            sCulDes.append(label);
            sCulDes.append(" || ' ' || ");
            sJoins.append( " LEFT JOIN CRITER15 ON CULTURE.CULCR15CODE = CRITER15.PARCODEPARAM ");
        }
        if (designationCulture_Criter16)
        {
            label = "coalesce(CRITER16.PARDESIGNATION ,'')";
            sCulDes.append(label);
            sCulDes.append(" || ' ' || ");
            sJoins.append( " LEFT JOIN CRITER16 ON CULTURE.CULCR16CODE = CRITER16.PARCODEPARAM ");
        }
        if (designationCulture_Criter17)
        {
            label = "coalesce(CRITER17.PARDESIGNATION ,'')";
            sCulDes.append(label);
            sCulDes.append(" || ' ' || ");
            sJoins.append( " LEFT JOIN CRITER17 ON CULTURE.CULCR17CODE = CRITER17.PARCODEPARAM ");
        }
        if (designationCulture_Criter18)
        {
            label = "coalesce(CRITER18.PARDESIGNATION ,'')";
            sCulDes.append(label);
            sCulDes.append(" || ' ' || ");
            sJoins.append( " LEFT JOIN CRITER18 ON CULTURE.CULCR18CODE = CRITER18.PARCODEPARAM ");
        }

        if (designationCulture_CulDateDebut)
        {
            // strftime is the SQLite date function; it turns the start date into day/month/year,
            // e.g. 2024-03-05 becomes 05/03/2024. A NULL date gives ''.
            label = "coalesce(strftime('%d/%m/%Y', CULDATEDEBUT),'')";
            sCulDes.append(label);
            sCulDes.append(" || ' ' || ");
        }

        if (designationCulture_CulUprCode)
        {
            label = "coalesce(CULUPRCODE,'')";
            sCulDes.append(label);
            sCulDes.append(" || ' ' || ");
        }
        if (designationCulture_CulComplement)
        {
            label = "coalesce(CULCOMPLEMENT,'')";
            sCulDes.append(label);
            sCulDes.append(" || ' ' || ");
        }
        if (designationCulture_CulLotSemence)
        {
            label = "coalesce(CULLOTSEMENCE,'')";
            sCulDes.append(label);
            sCulDes.append(" || ' ' || ");
        }


        // A newline literal is inserted only when both lines have content. That means at least one
        // of Des1 to Des5, IdLotProd, NoSerie, LotIdPhase or TypePhase, and at least one sale-lot
        // or sale-phase field. Criteria, start date, UPR code, complement and seed-lot flags do
        // not count for the first line.
        if ( ( designationCulture_Des1 || designationCulture_Des2 || designationCulture_Des3
                || designationCulture_Des4 || designationCulture_Des5 || designationCulture_IdLotProd
                || designationCulture_NoSerie || designationCulture_LotIdPhase || designationCulture_TypePhase)
                &&
                ( designationCulture_LotIdPhase2 || designationCulture_LotQteObjVente || designationCulture_PhaDes1 || designationCulture_PhaDes2
                || designationCulture_PhaDes3 || designationCulture_PhaDes4 || designationCulture_PhaDes5)
            )
            sCulDes.append("'\n'||");

        // The fields from here on read the sale lot LP_VENTE and its phase PHASE_VENTE, and make
        // up the second line of the label.
        if ( designationCulture_LotIdPhase2 )
        {
            label = "coalesce(LP_VENTE.LOTIDPHASE,'')";
            sCulDes.append(label);
            sCulDes.append(" || ' ' || ");
        }
        if (designationCulture_LotQteObjVente)
        {
            // Unlike the other fields, a missing sale quantity shows as '0' rather than an empty
            // string.
            label = "coalesce(LP_VENTE.LOTQTEOBJVENTE,'0')";
            sCulDes.append(label);
            sCulDes.append(" || ' ' || ");
        }
        if (designationCulture_PhaDes1)
        {
            label = "coalesce(PHASE_VENTE.PHADESIGNATION1,'')";
            sCulDes.append(label);
            sCulDes.append(" || ' ' || ");
        }
        if (designationCulture_PhaDes2)
        {
            label = "coalesce(PHASE_VENTE.PHADESIGNATION2,'')";
            sCulDes.append(label);
            sCulDes.append(" || ' ' || ");
        }
        if (designationCulture_PhaDes3)
        {
            label = "coalesce(PHASE_VENTE.PHADESIGNATION3,'')";
            sCulDes.append(label);
            sCulDes.append(" || ' ' || ");
        }
        if (designationCulture_PhaDes4)
        {
            label = "coalesce(D4_VENTE.PARDESIGNATION,'')";
            sCulDes.append(label);
            sCulDes.append(" || ' ' || ");
        }
        if (designationCulture_PhaDes5)
        {
            label = "coalesce(D5_VENTE.PARDESIGNATION,'')";
            sCulDes.append(label);
            sCulDes.append(" || ' ' || ");
        }

        // Every lot or phase field reads through LP, so one LOTPROD join serves them all. Because
        // it is an INNER JOIN, a crop without a matching lot drops out of the result whenever any
        // of these flags is on. IdLotProd is absent from this list because it reads CULTURE
        // directly.
        if (designationCulture_NoSerie || designationCulture_LotIdPhase || designationCulture_TypePhase
                || designationCulture_LotIdPhase2 || designationCulture_LotQteObjVente || designationCulture_PhaDes1
                || designationCulture_PhaDes2 || designationCulture_PhaDes3 || designationCulture_PhaDes4 || designationCulture_PhaDes5)
            sJoins.append(" INNER JOIN LOTPROD LP ON CULTURE.CULIDLOTPROD = LP.LOTIDLOTPROD ");

        // LP_VENTE is reached through LP.LOTVENTEID, so it must come after the LP join. Each sale
        // flag also appears in the condition above, so LP is always present when this join is
        // added.
        if (designationCulture_LotIdPhase2 || designationCulture_LotQteObjVente || designationCulture_PhaDes1
                || designationCulture_PhaDes2 || designationCulture_PhaDes3 || designationCulture_PhaDes4 || designationCulture_PhaDes5)
            sJoins.append(" INNER JOIN LOTPROD LP_VENTE ON LP_VENTE.LOTIDLOTPROD = LP.LOTVENTEID ");

        // Joins the phase of the production lot itself, which supplies PHATPHCODE for the
        // TypePhase field.
        if (designationCulture_TypePhase)
            sJoins.append(" INNER JOIN PHASE ON LP.LOTIDPHASE = PHASE.PHAIDPHASE ");
        // PHASE_VENTE depends on LP_VENTE, which is added whenever any PhaDes flag is on, so the
        // join order stays valid.
        if (designationCulture_PhaDes1 || designationCulture_PhaDes2 || designationCulture_PhaDes3|| designationCulture_PhaDes4 || designationCulture_PhaDes5)
            sJoins.append(" INNER JOIN PHASE PHASE_VENTE ON LP_VENTE.LOTIDPHASE = PHASE_VENTE.PHAIDPHASE ");
        // The sale-phase designation tables are LEFT JOINs under their own aliases D4_VENTE and
        // D5_VENTE. They can coexist with the crop's own D4 and D5 joins.
        if (designationCulture_PhaDes4)
            sJoins.append(" LEFT JOIN DESIGN4 D4_VENTE ON PHASE_VENTE.PHADS4CODE = D4_VENTE.PARCODEPARAM ");
        if (designationCulture_PhaDes5)
            sJoins.append(" LEFT JOIN DESIGN5 D5_VENTE ON PHASE_VENTE.PHADS5CODE = D5_VENTE.PARCODEPARAM ");

    }

    /**
     * Splits out the red, green and blue bytes and subtracts each from 255. For example,
     * 0xFF336699 gives r=51, g=102, b=153, which invert to 204, 153, 102, that is 0xFFCC9966.
     */
    public static int invertColor( int iColor )
    {
        int r = iColor >> 16 & 0xff;
        int g = iColor >> 8 & 0xff;
        int b = iColor & 0xff;
        // Color.rgb always sets alpha to 255, so any transparency in the input is dropped.
        return Color.rgb( 255-r, 255-g, 255-b);
    }

    /**
     * Never returns null: when FtpHelper finds no stored parameters, an empty DownloadRequest is
     * returned instead. Exceptions from reading the parameters propagate to the caller.
     */
    public static DownloadRequest loadFtpConfig(Context context ) throws Exception {
        DownloadRequest downloadRequest = FtpHelper.readParams( context, true );
        if ( downloadRequest == null )
            downloadRequest = new DownloadRequest();
        return downloadRequest;
    }

    /**
     * Builds a display string made of the current user's name, followed by the FTP profile name in
     * parentheses when one is set.
     */
    public static String describeFtpServer( Context context )
    {
        String userName = AppConfig.getInstance(context).getCurrentUser().getName();
        String ftpProfileName = null;
        try {
            DownloadRequest request = FtpHelper.readParams( context, false );
            if ( request != null )
                ftpProfileName = request.getName();
        } catch (Exception e ) {
            // A failure to read the FTP parameters is only logged, and the method falls back to
            // the user name alone.
            AppUtils.logException ( e );
        }
        if ( (ftpProfileName == null) || ( ftpProfileName.equals("") ) )
            return userName;
        // Each single quote in the profile name is doubled, the escaping used inside SQL string
        // literals; the user name is not changed. For example, user "u1" with profile "l'est"
        // gives "u1(l''est)".
        return userName+"("+ftpProfileName.replaceAll("'", "''")+")";
    }

    /**
     * Returns null when the back stack is empty, which includes a tab added without
     * addToBackStack.
     */
    public static Fragment getCurrentFragment(FragmentActivity activity)
    {
        FragmentManager fManager = activity.getSupportFragmentManager();
        final int iManagerStackCount = fManager.getBackStackEntryCount();
        if ( iManagerStackCount > 0 )
        {
            // The top entry's name is used as a fragment tag. This works because showTabFragment
            // gives each tab the same string as tag and as back-stack name.
            return fManager.findFragmentByTag(fManager.getBackStackEntryAt(iManagerStackCount - 1).getName());
        }
        return null;
    }


    /**
     * Force sHasPermanentMenuKey à false pour ne plus tenir compte de la touche "menu" matérielle.
     * @param context Contexte de l'application
     */
    static public void disablePermanentMenuKey( Context context)
    {
        // Uses reflection to set ViewConfiguration's private sHasPermanentMenuKey to false, so
        // hasPermanentMenuKey reports no hardware menu key for this process.
        try {
            ViewConfiguration config = ViewConfiguration.get(context);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if(menuKeyField != null) {
                menuKeyField.setAccessible(true);
                // The field is static, so the config instance passed here is ignored by
                // reflection. Calling ViewConfiguration.get first still makes sure the class is
                // loaded and the value set before this write.
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ex) {
            // Any reflection failure is logged and swallowed, leaving the platform's menu-key
            // behaviour unchanged.
            AppUtils.logException ( ex );
        }
    }


    /**
     * Downloads the server's version file, reads a timestamp from its second line and compares it
     * with the local last-send time in preferences. Returns true only when the local time is
     * strictly later. An empty second line returns false. A date that cannot be parsed throws a
     * ParseException to the caller.
     */
    public static boolean isServerDataOlder(Context context, DownloadRequest downloadRequest ) throws Exception {
        Resources res = context.getResources();
        boolean serverDataOlder = false;
        FileDownloader downloader = new FileDownloader();
        try {
            try {
                // Connection errors are rethrown with the FTP-connect message prefixed, so the
                // caller sees a readable reason.
                downloader.configure( downloadRequest, context);
            }catch (Exception e ) {
                throw new Exception(context.getString(R.string.msg_ErrorFTPConnect)+" : "+AppUtils.getErrorMessage(e));
            }

            // The remote directory is the "get" type prefix plus the app folder plus the request's
            // name. uploadVersionToFtp writes under the "send" prefix instead.
            String localPath = res.getString(R.string.Ftp_type_get)+res.getString(R.string.Ftp_Rep_App)+downloadRequest.getName();
            String fileName = res.getString(R.string.FileVersionName);
            String remotePath = localPath+"/"+fileName;
            String destDir = AppConfig.getInstance(context).getImportDataDir(context);
            // The downloaded copy is saved in the import directory as the version file name plus
            // ".onFTP", so it gets its own local file name.
            String destName = fileName+".onFTP";
            downloader.downloadFile(remotePath, destDir, destName );

            final String serverVersion = AppUtils.readSecondLine(context, destDir, destName );

            if (!serverVersion.isEmpty())
            {
                // The server writes day-first with seconds, while the preference is stored
                // year-first to the minute, so each side needs its own format.
                SimpleDateFormat sdf1 = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                Date dateServerVersion = sdf1.parse(serverVersion);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                final String strMyVersion = PreferenceManager.getDefaultSharedPreferences(context)
                        .getString(context.getString(R.string.pref_DateTime_LastSendData), "0000-00-00 00:00");
                Date dateMyVersion = sdf.parse(strMyVersion);
                // For example, a local value of 2024-03-05 10:00 against a server value of
                // 05/03/2024 09:30:00 gives true. Equal times give false.
                serverDataOlder = (dateMyVersion.compareTo(dateServerVersion) > 0);
            }
            return serverDataOlder;
        }
        finally
        {
            // Runs on success and on failure. Errors from disableCache are only logged, so they
            // neither hide the returned value nor replace an exception already thrown.
            if ( downloader.isConnected() ) {
                try {
                    downloader.disableCache();
                } catch (Exception e ) {
                    AppUtils.logException ( e );
                }
            }
        }
    }

    /**
     * Wraps each code in single quotes and joins them with the separator. For example, ["A","B"]
     * with ',' gives 'A','B'. An empty list gives "".
     */
    public static String joinQuoted(char separator, List<String> listCodesReviseurs)
    {
        StringBuilder stringBuilder = new StringBuilder();
        for (String receveur : listCodesReviseurs)
        {
            // The builder already holds at least two quote characters after the first element,
            // even if that element is empty, so every later element gets a separator.
            if (stringBuilder.length() != 0) {
                stringBuilder.append(separator).append("'").append(receveur).append("'");
            }
            else
                stringBuilder.append("'").append(receveur).append("'");
        }
        return stringBuilder.toString();
    }

    /**
     * Creates a local info file, connects, makes sure the remote directory tree exists, uploads
     * the file, calls disableCache and then deletes the local file. Each failing step throws an
     * Exception carrying its own message prefix.
     */
    public static void uploadVersionToFtp(Context context, DownloadRequest downloadRequest ) throws Exception {
        File version = FtpHelper.createInfoFile(context, null);
        FileDownloader downloader = new FileDownloader();
        try {
            downloader.configure( downloadRequest, context);
        } catch ( Exception e){
            throw new Exception(context.getString(R.string.msg_ErrorFTPConnect)+" : "+AppUtils.getErrorMessage(e));
        }
        // The target directory uses the "send" type prefix, while isServerDataOlder reads from the
        // "get" prefix under the same app folder and request name.
        String remotePath = context.getString(R.string.Ftp_type_send)
                +context.getString(R.string.Ftp_Rep_App)+downloadRequest.getName();
        try {
            // The remote directories are created before the upload so that the target path exists
            // on the server.
            FtpHelper.createRemoteDirs(context, downloader, downloadRequest);
            downloader.uploadFile(version.getAbsolutePath(), version.getName(), remotePath);
        } catch ( Exception e)
        {
            throw new Exception(context.getString(R.string.Exception_upload_version)+" : "+AppUtils.getErrorMessage(e));
        }
        try {
            // Unlike isServerDataOlder, a failure here is rethrown rather than logged, so the call
            // fails even though the upload succeeded.
            downloader.disableCache();
        } catch (Exception e )
        {
            throw new Exception(context.getString(R.string.msg_ErrorDisconnect)+" : "+AppUtils.getErrorMessage(e));
        }
        // The local info file is removed only after the upload and disableCache have both
        // succeeded. When an earlier step throws, the file stays on disk.
        FileUtils.deleteLocalCopy( context, version.getAbsolutePath() );

    }

    /**
     * Locks the activity's orientation: landscape on devices that OrientationLock reports as
     * tablets, reverse landscape on all others.
     */
    public static void requestStorageAccess( Activity parent )
    {
        if( OrientationLock.isTablet( parent ) )
        {
            OrientationLock.lockLandscape(parent);
        }
        else
        {
            OrientationLock.lockReverseLandscape(parent);
        }
    }

    /**
     * Shows an instance of pTabClass, created with args, in the android.R.id.tabcontent container.
     * The same class never stacks twice on the back stack.
     */
    public static Fragment showTabFragment(FragmentActivity aParent, Class pTabClass, Bundle args)
    {
        // The class's hash code, as a string, serves both as fragment tag and back-stack name.
        // getCurrentFragment relies on the two being equal.
        final int slideTabId = pTabClass.hashCode();
        Fragment slideTabFragment = Fragment.instantiate(aParent, pTabClass.getName(), args);

        FragmentManager manager = aParent.getSupportFragmentManager();
        // Pops any earlier entry for this tab class together with everything above it. Reopening a
        // tab therefore trims the stack back to that point instead of adding a duplicate.
        manager.popBackStack(Integer.toString(slideTabId), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // The pop and this commit are both queued and run in order later. The returned fragment is
        // not yet attached when the method returns.
        manager.beginTransaction()
                .replace(android.R.id.tabcontent, slideTabFragment, Integer.toString(slideTabId))
                .addToBackStack(Integer.toString(slideTabId))
                .commit();
        return slideTabFragment;
    }

}
