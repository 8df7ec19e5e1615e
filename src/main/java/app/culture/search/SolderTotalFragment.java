/*
 * Total-balance step of a fabrication: the planted and remaining quantities are both shown in
 * editable fields and checked on validation. onCreate takes the controller from the host
 * Act_Fabrication. Valid input writes the remaining quantity into fabInput and saves with true. It
 * then finishes the activity in UPDATE mode, or returns to the root fragment otherwise.
 */
package app.culture.search;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import app.culture.FloatParser;
import app.stock.FabricationRecords;
import app.util.Dialogs;

import fr.ralrevex.android.hm1.Act_Fabrication;
import fr.ralrevex.android.hm1.R;

public class SolderTotalFragment extends Fragment {

    private FabricationRecords culture;

    public static SolderTotalFragment newInstance(Bundle args) {
        SolderTotalFragment fragment = new SolderTotalFragment();
        fragment.setArguments(args);
        return fragment;
    }

    //endregion

    //region Override

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActivity() != null) {
            ((Act_Fabrication) getActivity()).setTitleAndSubtitle(getString(R.string.Act_Label_Fabrication), getString(R.string.Fabrication_solder_culture_details)+" - "+getString(R.string.Fabrication_Solde_total));
            // Shared controller whose fabInput supplies both quantities and receives the remaining
            // one.
            culture = ((Act_Fabrication) getActivity()).getController();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_fabrication_solder_culture, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        EditText planteText = (EditText) view.findViewById(R.id.fabrication_QtePlant);
        EditText restanteText = (EditText) view.findViewById(R.id.fabrication_QteRestante);
        Button finishCulture = (Button) view.findViewById(R.id.validerCulture);

        planteText.setText(culture.fabInput.getField("FABQTEPLANT").getString());
        restanteText.setText(String.valueOf(culture.fabInput.getField("FABQTERESTANTE").getNumber()));

        ((Act_Fabrication) getActivity()).tintButton(finishCulture);

        finishCulture.setOnClickListener((View v) -> {
            // Same rule as the distribution screen: both fields must be non-empty and remaining
            // must not exceed planted, so 30 against 50 passes. Only the remaining quantity is
            // written back; an edited planted value is used for the check alone.
            float plante = FloatParser.parseFloatOrDefault(planteText.getText().toString(), 0);
            float restante = FloatParser.parseFloatOrDefault(restanteText.getText().toString(), 0);
            if (restante > plante || planteText.getText().toString().isEmpty() || restanteText.getText().toString().isEmpty()) {
                Dialogs.showDialogRes(getActivity(), R.string.err, R.string.Fabrication_Qte_Restante_erreur);
            } else {
                culture.fabInput.getField("FABQTERESTANTE").setString(restanteText.getText().toString());
                culture.save(true);
                // The mode is read when the button is clicked, not stored when the fragment is
                // created.
                if (culture.getMode() == Act_Fabrication.EditMode.UPDATE)
                    getActivity().finish();
                else
                    ((Act_Fabrication) getActivity()).popToRootFragment();
            }

        });
    }

    //endregion
}
