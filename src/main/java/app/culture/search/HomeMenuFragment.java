/*
 * Home screen of nine buttons that lead to the app's modules. onViewCreated looks up the buttons
 * and sets this fragment as their click listener; it must run before onResume reads them. Each
 * resume re-reads AppConfig: when it is ready, eight buttons are enabled, otherwise they are
 * disabled. In both cases the fabrication button's visibility follows StockQueries.hasBafDefSys,
 * and the title colours are reapplied. A click is forwarded to the host Act_Base as one setter
 * call per button, and colorFor maps button ids to EventType colours.
 */
package app.culture.search;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.culture.StockQueries;
import data.AppConfig;
import app.event.EventType;

import fr.ralrevex.android.graphique.CustomHomeButton;
import fr.ralrevex.android.hm1.Act_Base;
import fr.ralrevex.android.hm1.R;

public class HomeMenuFragment extends BaseFragment implements View.OnClickListener {

    private CustomHomeButton countingButton;
    private CustomHomeButton lossButton;
    private CustomHomeButton sortieButton;
    /**
     * Enabled and disabled with the others, but given no title colour, because colorFor has no
     * case for it.
     */
    private CustomHomeButton eventsButton;
    private CustomHomeButton movementButton;
    /**
     * Wired for clicks, but this fragment never enables, disables or colours the synchronize
     * button.
     */
    private CustomHomeButton synchronizeButton;
    private CustomHomeButton suiviCulturalButton;
    private CustomHomeButton suiviControleButton;
    private CustomHomeButton fabricationButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_home_menu, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Read on every resume, so a readiness change made while another screen was open shows
        // when the user returns here.
        AppConfig config = AppConfig.getInstance(getActivity());

        // Readiness only switches enabled state, and it affects every button except synchronize.
        if (config.ready) {
            countingButton.enableButton();
            eventsButton.enableButton();
            movementButton.enableButton();
            lossButton.enableButton();
            sortieButton.enableButton();
            suiviCulturalButton.enableButton();
            suiviControleButton.enableButton();
            fabricationButton.enableButton();
            // INVISIBLE hides the button but keeps its slot in the layout. The same check runs in
            // both branches, so a not-ready config with hasBafDefSys true shows the fabrication
            // button, but disabled.
            if (StockQueries.hasBafDefSys(getActivity())) {
                fabricationButton.setVisibility(View.VISIBLE);
            } else {
                fabricationButton.setVisibility(View.INVISIBLE);
            }
        } else {
            countingButton.disableButton();
            eventsButton.disableButton();
            movementButton.disableButton();
            lossButton.disableButton();
            sortieButton.disableButton();
            suiviCulturalButton.disableButton();
            suiviControleButton.disableButton();
            fabricationButton.disableButton();
            if (StockQueries.hasBafDefSys(getActivity())) {
                fabricationButton.setVisibility(View.VISIBLE);
            } else {
                fabricationButton.setVisibility(View.INVISIBLE);
            }
        }

        // Title colours are set last, after the enabled state has been changed.
        applyButtonColors();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // getViewById comes from BaseFragment. Each cast assumes the view at that id is a
        // CustomHomeButton; otherwise a ClassCastException is thrown.
        countingButton = (CustomHomeButton) getViewById(R.id.Btn_Home_Counting);
        lossButton = (CustomHomeButton) getViewById(R.id.Btn_Home_Loss);
        sortieButton = (CustomHomeButton) getViewById(R.id.Btn_Home_Sortie);
        eventsButton = (CustomHomeButton) getViewById(R.id.Btn_Home_Events);
        movementButton = (CustomHomeButton) getViewById(R.id.Btn_Home_Movement);
        synchronizeButton = (CustomHomeButton) getViewById(R.id.Btn_Home_Synchronize);
        suiviCulturalButton = (CustomHomeButton) getViewById(R.id.Btn_Home_SuiviCultural);
        suiviControleButton = (CustomHomeButton) getViewById(R.id.Btn_Home_SuiviControle);
        fabricationButton = (CustomHomeButton) getViewById(R.id.Btn_Home_Fabrication);

        // One listener serves all nine buttons, and onClick tells them apart by view id.
        countingButton.setOnClickListener(this);
        lossButton.setOnClickListener(this);
        sortieButton.setOnClickListener(this);
        eventsButton.setOnClickListener(this);
        movementButton.setOnClickListener(this);
        synchronizeButton.setOnClickListener(this);
        suiviCulturalButton.setOnClickListener(this);
        suiviControleButton.setOnClickListener(this);
        fabricationButton.setOnClickListener(this);
    }

    @Override
    protected boolean isFullScreen() {
        return false;
    }

    @Override
    public void onClick(View v) {
        // The base class's activity field is cast, so the host must be an Act_Base.
        Act_Base activity = (Act_Base) this.activity;

        // Each listed button calls its matching setter on the host; an id that is not listed does
        // nothing.
        switch (v.getId()) {
            case R.id.Btn_Home_Counting:
                activity.setCountingIcon();
                break;

            case R.id.Btn_Home_Events:
                activity.setEventsIcon();
                break;

            case R.id.Btn_Home_Movement:
                activity.setMovementIcon();
                break;

            case R.id.Btn_Home_Loss:
                activity.setLossIcon();
                break;

            case R.id.Btn_Home_Sortie:
                activity.setSortieIcon();
                break;

            case R.id.Btn_Home_Synchronize:
                activity.setSynchronizeIcon();
                break;

            case R.id.Btn_Home_SuiviControle:
                activity.setSuiviControleIcon();
                break;

            case R.id.Btn_Home_SuiviCultural:
                activity.setSuiviCulturalIcon();
                break;

            case R.id.Btn_Home_Fabrication:
                activity.setFabIcon();
                break;
        }
    }

    /**
     * Maps a home button id to its EventType colour. Ids without a case, such as the events and
     * synchronize buttons, give 0, the int for fully transparent black. It is static, so it needs
     * only a Context, not a fragment instance.
     */
    public static int colorFor(Context context, int buttonId) {
        switch (buttonId) {
            case R.id.Btn_Home_Counting:
                return EventType.COUNTING.getColor(context);
            case R.id.Btn_Home_Movement:
                return EventType.MOVEMENT.getColor(context);
            case R.id.Btn_Home_Loss:
                return EventType.LOSS.getColor(context);
            case R.id.Btn_Home_Sortie:
                return EventType.SORTIE.getColor(context);
            case R.id.Btn_Home_SuiviCultural:
                return EventType.SUIVICULTURAL.getColor(context);
            case R.id.Btn_Home_SuiviControle:
                return EventType.SUIVICONTROLE.getColor(context);
            case R.id.Btn_Home_Fabrication:
                return EventType.FABRICATION.getColor(context);
            default:
                return 0;
        }
    }

    /**
     * Looks up all seven colours first, then sets each as the title background of its button. The
     * events and synchronize buttons are left unchanged.
     */
    private void applyButtonColors() {
        int countingColor = colorFor(context, R.id.Btn_Home_Counting);
        int movementColor = colorFor(context, R.id.Btn_Home_Movement);
        int lossColor = colorFor(context, R.id.Btn_Home_Loss);
        int sortieColor = colorFor(context, R.id.Btn_Home_Sortie);
        int suiviCulturalColor = colorFor(context, R.id.Btn_Home_SuiviCultural);
        int suiviControleColor = colorFor(context, R.id.Btn_Home_SuiviControle);
        int fabricationColor = colorFor(context, R.id.Btn_Home_Fabrication);

        countingButton.setBckgroudColorForTitle(countingColor);
        movementButton.setBckgroudColorForTitle(movementColor);
        lossButton.setBckgroudColorForTitle(lossColor);
        sortieButton.setBckgroudColorForTitle(sortieColor);
        suiviCulturalButton.setBckgroudColorForTitle(suiviCulturalColor);
        suiviControleButton.setBckgroudColorForTitle(suiviControleColor);
        fabricationButton.setBckgroudColorForTitle(fabricationColor);
    }
}
