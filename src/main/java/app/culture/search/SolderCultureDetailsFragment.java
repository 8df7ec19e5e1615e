/*
 * Final step of a fabrication balance with distribution. It shows the planted quantity, lets the
 * user edit the remaining quantity and lists the culture rows. onCreate takes the controller and
 * its edit mode from the host Act_Fabrication. The finish button checks the two quantities, writes
 * the remaining one into fabInput and saves with false. It then finishes the activity in UPDATE
 * mode, or returns to the root fragment otherwise.
 */
package app.culture.search;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.culture.FloatParser;
import app.grid.SimpleFormView;
import app.stock.FabricationRecords;
import app.util.Dialogs;
import app.util.KeyboardUtils;

import fr.ralrevex.android.hm1.Act_Fabrication;
import fr.ralrevex.android.hm1.R;

public class SolderCultureDetailsFragment extends Fragment {

    //region Champs

    private Act_Fabrication.EditMode mode;

    /**
     * List of the controller's cultureRows; its view is also used to hide the keyboard on finish.
     */
    private ListView detailList;

    private FabricationRecords culture;

    //endregion   

    //region Constructeurs et initialisation

    public static SolderCultureDetailsFragment newInstance(Bundle args) {
        SolderCultureDetailsFragment fragment = new SolderCultureDetailsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    //endregion

    //region Override

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActivity() != null) {
            ((Act_Fabrication) getActivity()).setTitleAndSubtitle(getString(R.string.Fabrication_solder_culture_details), getString(R.string.Fabrication_Solde_avec_répartition));
            culture = ((Act_Fabrication) getActivity()).getController();
            // Captured once here; the finish button does not see a later change of mode.
            mode = culture.getMode();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_fabrication_solder_culture_details, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Button finishButton = (Button) view.findViewById(R.id.solderCultureFinish);
        TextView planteText = (TextView) view.findViewById(R.id.fabrication_QtePlant);
        EditText restanteText = (EditText) view.findViewById(R.id.fabrication_QteRestante);

        planteText.setText(culture.fabInput.getField("FABQTEPLANT").getString());
        // The number is turned into text by string concatenation.
        restanteText.setText(culture.fabInput.getField("FABQTERESTANTE").getNumber()+"");

        detailList = (ListView) view.findViewById(R.id.lvSolderCulture);

        ((Act_Fabrication) getActivity()).tintButton(finishButton);
        finishButton.setOnClickListener((v) -> {
            KeyboardUtils.hideKeyboard(detailList);

            // Both fields are parsed with 0 as the default, but blank fields are also refused in
            // the check below. Example: planted 100 and remaining 40 pass; remaining 120 against
            // planted 100 shows the error dialog.
            float plante = FloatParser.parseFloatOrDefault(planteText.getText().toString(), 0);
            float restante = FloatParser.parseFloatOrDefault(restanteText.getText().toString(), 0);
            if (restante > plante || planteText.getText().toString().isEmpty() || restanteText.getText().toString().isEmpty()) {
                Dialogs.showDialogRes(getActivity(), R.string.err, R.string.Fabrication_Qte_Restante_erreur);
            } else {
                // The text as typed, not the parsed float, is stored in FABQTERESTANTE.
                culture.fabInput.getField("FABQTERESTANTE").setString(restanteText.getText().toString());
                // Passes false here, while SolderTotalFragment passes true for the total balance.
                culture.save(false);
                if (mode == Act_Fabrication.EditMode.UPDATE)
                    getActivity().finish();
                else
                    ((Act_Fabrication) getActivity()).popToRootFragment();
            }

        });
        ((Act_Fabrication) getActivity()).tintButton(finishButton);
        String[] binded = {"ROW_CLICK"};
        // Rows come from the controller's cultureRows, with ROW_CLICK as the only binding.
        SimpleFormView adapter = new SimpleFormView(getActivity(), R.layout.rowlv_fabrication_solder_culture_details, culture.cultureRows, binded);
        detailList.setAdapter(adapter);
    }

    //endregion
}
