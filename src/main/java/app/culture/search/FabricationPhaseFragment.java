/*
 * Lets the user pick a fabrication phase type from a list and then moves on to lot selection. In
 * onCreate the fragment takes the host's fabInput dataset. Once its view exists, it starts a
 * background task that loads the phase types through a PhasTypeParamForm. When the task finishes,
 * the loaded table is bound to the list. Tapping a row copies that row's code and designation into
 * fabInput and shows a LotListFragment. The host activity must be an Act_Fabrication, because
 * every access casts to it.
 */
package app.culture.search;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import app.binding.BaseDataAdapter;
import app.grid.RowClickFormView;
import app.stock.PhasTypeParamForm;
import app.util.ProgressTask;

import dataset.ClientDataSet;

import fr.ralrevex.android.hm1.Act_Fabrication;
import fr.ralrevex.android.hm1.R;

public class FabricationPhaseFragment extends Fragment {

    //region Champs

    private ListView phaseList;

    /**
     * Refers to the same dataset object as the controller's fabInput, so values written here are
     * seen by anything else that reads that field.
     */
    private ClientDataSet store;

    //endregion   

    //region Constructeurs et initialisation

    public static FabricationPhaseFragment newInstance(Bundle args) {
        FabricationPhaseFragment fragment = new FabricationPhaseFragment();
        fragment.setArguments(args);
        return fragment;
    }

    //endregion

    //region Override

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast means the host must be an Act_Fabrication; any other activity throws a
        // ClassCastException here.
        store = ((Act_Fabrication) getActivity()).getController().fabInput;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_fabrication_phase, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity() != null) {
            ((Act_Fabrication) getActivity()).setTitleAndSubtitle(getString(R.string.Act_Label_Fabrication), getString(R.string.Fabrication_type_phase));
        }
        phaseList = (ListView) view.findViewById(R.id.lv_phases);
        PhaseLoadTask phaseLoadTask = new PhaseLoadTask(getActivity(), ProgressTask.ProgressMode.PROGRESS_ON);
        phaseLoadTask.execute("");
    }

    //endregion


    private class PhaseLoadTask extends ProgressTask {

        PhasTypeParamForm loader;

        public PhaseLoadTask(Context context, ProgressTask.ProgressMode mode) {
            super(context, mode);
        }

        @Override
        protected String doInBackground2(Object... params) {
            super.doInBackground2(params);
            try {
                // The loader is created once and reused if the task body runs again; only
                // loadTypes is repeated.
                if (loader == null)
                    loader = new PhasTypeParamForm(getActivity());
                loader.loadTypes();
            } catch (Exception e) {
                // Failures come back as text: the exception's message, or toString when it has no
                // message. Success returns an empty string.
                return e.getMessage()!=null?e.getMessage():e.toString();
            }
            return "";
        }

        @Override
        protected void onPostExecute2(String errorMsg) {
            super.onPostExecute2(errorMsg);
            // Runs when a row is clicked. It writes the row's PARCODEPARAM and PARDESIGNATION into
            // FABTYPEPHASEID and FABTYPEPHASEDESIGNATION before LotListFragment is shown.
            BaseDataAdapter.RowBinder binder = (row, view) -> {
                String parCodeParam = row.getField("PARCODEPARAM").getString();
                String parDesignation = row.getField("PARDESIGNATION").getString();

                store.getField("FABTYPEPHASEID").setString(parCodeParam);
                store.getField("FABTYPEPHASEDESIGNATION").setString(parDesignation);

                ((Act_Fabrication) getActivity()).showFragment(LotListFragment.newInstance(null));
            };
            // The loader is null only if its constructor threw; then there is no table to bind.
            if (loader == null)
                return;
            String[] binded = {"ROW_CLICK"};
            // The adapter is given the loader's paramTable, with ROW_CLICK as its single binding
            // and the binder above.
            RowClickFormView adapter = new RowClickFormView(getActivity(), R.layout.rowlv_fabrication_phase, loader.paramTable, binded, binder);

            phaseList.setAdapter(adapter);

        }
    }
}
