/*
 * Opens the operation-type picker for a SuiviFormAdapter form, reading the adapter's resources,
 * context, host and model. On tablets a searchable dialog over TYPEOPERATIONCULTURE writes the
 * chosen code to LEVTYPEOPCULTURECODE after asking the host to recalculate. On phones an
 * Act_FragContainer screen is started with the same table, columns and layout, and its result goes
 * to the hosting follow-up screen.
 */
package app.grid;

import android.content.Intent;
import android.view.View;

import fr.ralrevex.android.hm1.Act_FragContainer;
import fr.ralrevex.android.hm1.Act_SuiviControle_Mobile;
import fr.ralrevex.android.hm1.Act_SuiviCultural_Mobile;
import fr.ralrevex.android.hm1.R;

import java.util.HashMap;

import app.binding.RefinableSearchAdapter;
import app.progress.FilterableSelectionDialog;
import app.util.OrientationLock;
import app.util.AppUtils;

class TypeSuiviClickListener implements View.OnClickListener {

    final SuiviFormAdapter adapter;

    /**
     * Holds the adapter only; each click builds a fresh column map and picker.
     */
    TypeSuiviClickListener(SuiviFormAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {

        // When the button can take focus, a field being edited loses it first, so
        // SuiviFormAdapter.onFocusChange stores that value before the picker opens.
        v.requestFocus();

        final String title =
                adapter.resources.getString(R.string.Lab_TypeSuivi) + ": ";

        final HashMap<String, RefinableSearchAdapter.MatchMode> columns = new HashMap<>();
        // The code column must match exactly, the label by substring.
        columns.put("PARCODEPARAM", RefinableSearchAdapter.MatchMode.EQUAL);
        columns.put("PARDESIGNATION", RefinableSearchAdapter.MatchMode.CONTAIN);

        // =========================
        // TABLETTE
        // =========================
        if (OrientationLock.isTablet(adapter.context)) {

            // No filter argument is passed, unlike the sector picker's SECACTIF filter.
            FilterableSelectionDialog dlgSearch =
                    FilterableSelectionDialog.create(
                            adapter.context,
                            true,
                            "TYPEOPERATIONCULTURE",
                            columns,
                            R.layout.rowlv_dialog_selected_repcode,
                            title
                    );

            dlgSearch.setSelectListener(row -> {

                String code = (String) row.get("PARCODEPARAM");
                String libelle = (String) row.get("PARDESIGNATION");

                // host.refreshEvent runs before the code is written and on every selection, even
                // when the code is the current one; unlike the sector picker there is no
                // isRefreshing or unchanged-value check.
                adapter.host.refreshEvent();

                adapter.getModel().getField("LEVTYPEOPCULTURECODE").setAsString(code);
            });

            dlgSearch.showInActivity(adapter.context);

        }
        // =========================
        // TELEPHONE
        // =========================
        else {

            // The phone screen gets no filter extra, matching the tablet dialog.
            Intent intent = new Intent(adapter.context, Act_FragContainer.class);

            intent.putExtra(
                    adapter.resources.getString(R.string.ExtraFragContainer),
                    Act_FragContainer.FragContainerType.ChoixParam
            );

            intent.putExtra(
                    adapter.resources.getString(R.string.Extra_FragContainer_DChoixParam_FieldCode),
                    "PARCODEPARAM"
            );

            intent.putExtra(
                    adapter.resources.getString(R.string.Extra_FragContainer_DChoixParam_Table),
                    "TYPEOPERATIONCULTURE"
            );

            intent.putExtra(
                    adapter.resources.getString(R.string.Extra_FragContainer_DChoixParam_ListOfField),
                    columns
            );

            intent.putExtra(
                    adapter.resources.getString(R.string.Extra_FragContainer_DChoixParam_Title),
                    title
            );

            intent.putExtra(
                    adapter.resources.getString(R.string.Extra_FragContainer_DChoixParam_Layout),
                    R.layout.rowlv_dialog_selected_repcode
            );

            // The two phone follow-up screens start the picker under request code 1500, which their
            // onActivityResult reads. In any other context no picker opens.
            if (adapter.context instanceof Act_SuiviCultural_Mobile) {

                ((Act_SuiviCultural_Mobile) adapter.context)
                        .startActivityForResult(intent, 1500);
            } else if (adapter.context instanceof Act_SuiviControle_Mobile) {

                ((Act_SuiviControle_Mobile) adapter.context)
                        .startActivityForResult(intent, 1500);
            }

            // The enter transition is applied after the start calls, whether or not a screen was
            // started.
            AppUtils.applyEnterTransition(adapter.context);
        }
    }
}
