/*
 * Binds the event rows of a culture into an expandable list and turns clicks into delete, edit and
 * detail actions. Each bind callback sets currentLine from models for the row being bound, and the
 * click listeners in this package set it again before calling showDeleteDialog, openEditor or
 * showDetails. Those three methods act on whatever row was last stored there. Labels, visibility
 * and colors are all chosen by comparing LEVTYPE with event-type strings from resources. The
 * CultureEventStore supplies the parent culture table, follow-up updates, the invalidated-events
 * flag and movement lookups.
 */
package app.grid;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import fr.ralrevex.android.hm1.Act_Base;
import fr.ralrevex.android.hm1.Act_Counting;
import fr.ralrevex.android.hm1.Act_Counting_Mobile;
import fr.ralrevex.android.hm1.Act_Fabrication;
import fr.ralrevex.android.hm1.Act_FragContainer;
import fr.ralrevex.android.hm1.Act_Movement;
import fr.ralrevex.android.hm1.Act_Movement_Mobile;
import fr.ralrevex.android.hm1.Act_Out;
import fr.ralrevex.android.hm1.Act_Out_Mobile;
import fr.ralrevex.android.hm1.Act_SuiviControle;
import fr.ralrevex.android.hm1.Act_SuiviControle_Mobile;
import fr.ralrevex.android.hm1.Act_SuiviCultural;
import fr.ralrevex.android.hm1.Act_SuiviCultural_Mobile;
import fr.ralrevex.android.hm1.R;

import app.binding.ExpandableBinder;
import app.culture.ScanPreferences;
import app.culture.StockQueries;
import app.culture.search.EventsEncoursFragment;
import app.culture2.EventDetailsFragment;
import app.stock.CultureEventStore;
import app.util.AppUtils;
import app.util.Dialogs;
import app.util.OrientationLock;
import dataset.ClientDataSet;
import app.movement.MovementType;

import java.util.ArrayList;

public class EventAdapter extends ExpandableBinder {
    /**
     * Source of the parent culture table (cultureTable) read for CULCODE, and of the follow-up,
     * invalidation and movement queries used below.
     */
    private CultureEventStore controller;
    Resources resources;

    /**
     * Row shared by binding and the actions. Every bind callback overwrites it, and
     * showDeleteDialog, openEditor and showDetails read it, so a caller must set it to the target
     * row just before invoking them.
     */
    public ClientDataSet currentLine;
    /**
     * Movement lines loaded by showDetails; each call replaces it with a fresh table.
     */
    private ClientDataSet lot;
    /**
     * View tags that the bind callbacks compare against to find the delete icon and the group
     * expand/collapse icon.
     */
    private final String deleteTag = "BtnDelete";
    private final String collapseTag = "IM_COLLAPES";

    /**
     * Passes the data and layout settings to the binder, and keeps the controller and the
     * context's resources for string and color lookups.
     */
    public EventAdapter(Context context, ClientDataSet dataSet, ArrayList wobjects, int parent, int child, String[] parentField, String[] childField, CultureEventStore controller) {
        super(context, dataSet, wobjects, parent, child, parentField, childField);
        this.controller = controller;
        resources = context.getResources();
    }

    @Override
    protected void onBindChildView(View view, View parent, String tag, int position) {
        // The child position indexes models directly; each entry is the data set for one event
        // row.
        currentLine = (ClientDataSet) models.get(position);
        String eventType = currentLine.getField("LEVTYPE").asString();
        // The parent culture code comes from the controller's culture table at its current cursor.
        // The goTo further down moves that cursor only after this read.
        String parentCulCode = controller.cultureTable.getField("CULCODE").asString();
        String childCulCode = currentLine.getField("LEVCULCODE").asString();
        String childCulOriginCode = currentLine.getField("LEVCULORIGINE").asString();
        // True when the event stays within its own culture. For movements this decides between
        // showing sectors (same code) and showing the other culture (different codes).
        boolean isSameCode = childCulCode.equals(childCulOriginCode);
        if (view instanceof Button) {
            if (tag.equals("ROW_CLICK_CHILD")) {
                // The child position is passed both as the group position and as the row position;
                // RowClickTask later uses the second one to re-select the row.
                view.setOnClickListener(new RowClickListener(this, parent, position, (Button) view, position));
            }
        } else if (view instanceof ImageView) {
            ImageView button = (ImageView) view;
            if (tag.equals(deleteTag)) {
                button.setOnClickListener(new DeleteClickListener(this, parent, position));
                // With no rows, the icon's visibility is left unchanged. On the first row it is
                // shown unless LEVVALIDITY is 2. On later rows it is shown only for a cultural
                // follow-up whose LEVVALIDITY is not 2, so a counting event on a later row is
                // hidden whatever its validity.
                if (currentLine.getRowCount() != 0) {
                    if (!currentLine.isFirstRow()) {
                        if (eventType.equals(resources.getString(R.string.lab_LevTypeSuiviCultural)) && currentLine.getField("LEVVALIDITY").asInteger() != 2) {
                            button.setVisibility(View.VISIBLE);
                        } else {
                            button.setVisibility(View.GONE);
                        }
                    }
                    else {  if (currentLine.getField("LEVVALIDITY").asInteger() == 2)
                        button.setVisibility(LinearLayout.GONE);
                    else {
                            button.setVisibility(View.VISIBLE);
                    }
                }
                }
            }
        } else if (view instanceof TextView) {
            TextView tv = (TextView) view;
            // Moves the culture table cursor to this child position each time a text view is
            // bound.
            controller.cultureTable.goTo(position);
            // The next three tags pick a quantity caption, a type name and a date caption from
            // LEVTYPE; an unmatched type leaves the text as it was.
            if (tag.equals("Lab_Qty")) {
                if (eventType.equals(resources.getString(R.string.lab_LevTypeCounting)))
                    tv.setText(resources.getString(R.string.Lab_EventsEncours_QtyCounted));
                else if (eventType.equals(resources.getString(R.string.lab_LevTypeDeplacement)))
                    tv.setText(resources.getString(R.string.Lab_EventsEncours_QtyMoved));
                else if (eventType.equals(resources.getString(R.string.lab_LevTypePrelevement)))
                    tv.setText(resources.getString(R.string.Lab_EventsEncours_QtyPrelevee));
                else if (eventType.equals(resources.getString(R.string.lab_LevTypeLoss)))
                    tv.setText(resources.getString(R.string.Lab_EventsEncours_QtyLost));
                else if (eventType.equals(resources.getString(R.string.lab_LevTypeSortie)))
                    tv.setText(resources.getString(R.string.Lab_EventsEncours_QtySortie));
                else if (eventType.equals(resources.getString(R.string.lab_LevTypeSuiviCultural)))
                    tv.setText(resources.getString(R.string.Lab_EventsEncours_QtySuivi));
                else if (eventType.equals(resources.getString(R.string.lab_LevTypeSuiviControle)))
                    tv.setText(resources.getString(R.string.Lab_EventsEncours_Qty));
                else if (eventType.equals(resources.getString(R.string.lab_LevTypeFabrication)))
                    tv.setText(resources.getString(R.string.Lab_EventsEncours_QtyFabriquer));
            } else if (tag.equals("LEVTYPE")) {
                if (eventType.equals(resources.getString(R.string.lab_LevTypeCounting)))
                    tv.setText(resources.getString(R.string.lab_Filter_Type_Comptage));
                else if (eventType.equals(resources.getString(R.string.lab_LevTypeDeplacement)))
                    tv.setText(resources.getString(R.string.lab_Filter_Deplacement));
                else if (eventType.equals(resources.getString(R.string.lab_LevTypePrelevement)))
                    tv.setText(resources.getString(R.string.lab_Filter_Prelevement));
                else if (eventType.equals(resources.getString(R.string.lab_LevTypeLoss)))
                    tv.setText(resources.getString(R.string.lab_Filter_Loss));
                else if (eventType.equals(resources.getString(R.string.lab_LevTypeSortie)))
                    tv.setText(resources.getString(R.string.lab_Filter_Sortie));
                else if (eventType.equals(resources.getString(R.string.lab_LevTypeSuiviCultural)))
                    tv.setText(resources.getString(R.string.lab_Filter_Suivi_cultural));
                else if (eventType.equals(resources.getString(R.string.lab_LevTypeSuiviControle)))
                    tv.setText(resources.getString(R.string.lab_Filter_Suivi_controle));
                else if (eventType.equals(resources.getString(R.string.lab_LevTypeFabrication)))
                    tv.setText(resources.getString(R.string.lab_Filter_Type_Fabrication));
            } else if (tag.equals("LAB_DATE")) {
                if (eventType.equals(resources.getString(R.string.lab_LevTypeCounting)))
                    tv.setText(resources.getString(R.string.Lab_EventsEncours_DateCounted));
                else if (eventType.equals(resources.getString(R.string.lab_LevTypeDeplacement)))
                    tv.setText(resources.getString(R.string.Lab_EventsEncours_DateMove));
                else if (eventType.equals(resources.getString(R.string.lab_LevTypePrelevement)))
                    tv.setText(resources.getString(R.string.Lab_EventsEncours_DatePrelevee));
                else if (eventType.equals(resources.getString(R.string.lab_LevTypeLoss)))
                    tv.setText(resources.getString(R.string.Lab_EventsEncours_DateLoss));
                else if (eventType.equals(resources.getString(R.string.lab_LevTypeSortie)))
                    tv.setText(resources.getString(R.string.Lab_EventsEncours_DateSortie));
                else if (eventType.equals(resources.getString(R.string.lab_LevTypeSuiviCultural)))
                    tv.setText(resources.getString(R.string.Lab_EventsEncours_DateSuivi));
                else if (eventType.equals(resources.getString(R.string.lab_LevTypeSuiviControle)))
                    tv.setText(resources.getString(R.string.Lab_EventsEncours_Date));
                else if (eventType.equals(resources.getString(R.string.lab_LevTypeFabrication)))
                    tv.setText(resources.getString(R.string.Lab_EventsEncours_DateFabrication));
            } else if (tag.equals("LAB_CULTURE")) {
                // Shown only for a movement across cultures. Example: with LEVCULCODE 12 and
                // LEVCULORIGINE 7, a parent CULCODE of 7 gives lab_CulDes and the number 12; a
                // parent CULCODE of 12 gives lab_CulOrg and 7.
                if (eventType.equals(resources.getString(R.string.lab_LevTypeDeplacement)) && !isSameCode) {
                    tv.setText((parentCulCode.equals(childCulOriginCode)) ? resources.getString(R.string.lab_CulDes) : resources.getString(R.string.lab_CulOrg));
                    tv.setVisibility(View.VISIBLE);
                } else {
                    tv.setVisibility(View.GONE);
                }
            } else if (tag.equals("LAB_NUM_CULTURE")) {
                if (eventType.equals(resources.getString(R.string.lab_LevTypeDeplacement)) && !isSameCode) {
                    // Shows whichever of the two codes is not the parent's, matching the label
                    // chosen above.
                    tv.setText((parentCulCode.equals(childCulOriginCode)) ? childCulCode : childCulOriginCode);
                    tv.setVisibility(View.VISIBLE);
                } else {
                    tv.setVisibility(View.GONE);
                }
            }
        } else if (view instanceof LinearLayout) {
            LinearLayout ll = (LinearLayout) view;
            if (tag.equals("Ll_SECTORS")) {
                // The sectors block appears only for a movement within one culture, which is the
                // opposite of the culture label case above.
                if (eventType.equals(resources.getString(R.string.lab_LevTypeDeplacement)) && isSameCode)
                    ll.setVisibility(View.VISIBLE);
                else ll.setVisibility(View.GONE);
            }
            else if (tag.equals("Ll_QtyViableLayout")) {
                String viableQty = currentLine.getField("LEVQTEVIABLE").asString();
                // The viable quantity shows for exit or loss events only when the preference
                // enables its entry and LEVQTEVIABLE is non-empty; any other combination hides it.
                if ((eventType.equals(resources.getString(R.string.lab_LevTypeSortie)) || eventType.equals(resources.getString(R.string.lab_LevTypeLoss)))
                        && ScanPreferences.isViableQuantityEntryEnabled(context) && viableQty != null && !"".equals(viableQty)) {
                    view.setVisibility(View.VISIBLE);

                } else
                    view.setVisibility(View.GONE);
            }
        }
    }


    @Override
    protected void onBindGroupView(ViewGroup parent, View view, String tag, View childAtPosition, int groupPosition) {
        // Group views use the group position to index models, so currentLine becomes the group's
        // data set.
        currentLine = (ClientDataSet) models.get(groupPosition);
        ExpandableListView expandableListView = (ExpandableListView) parent;
        if (view instanceof Button) {
            Button button = (Button) view;
            if (tag.equals("ROW_CLICK_PARENT")) {
                // An alpha of 100 out of 255 makes the button background partly transparent;
                // ParentClickListener applies it again on each click.
                button.getBackground().setAlpha(100);
                button.setOnClickListener(new ParentClickListener(this, childAtPosition, button, expandableListView, groupPosition));
            }
        } else if (view instanceof ImageView) {
            ImageView imageView = (ImageView) view;
            // The icon reflects the current expansion state, so it flips each time the group is
            // rebound after a toggle.
            if (tag.equals(collapseTag))
                imageView.setImageResource((expandableListView.isGroupExpanded(groupPosition)) ? R.drawable.ic_navigation_collapse : R.drawable.ic_navigation_expand);
        } else if (view instanceof TextView) {
            TextView textView = (TextView) view;
            if (tag.equals("CULCODE")) {
                // LEVTYPE is read from the group's row to tell fabrication groups apart.
                String eventType = currentLine.getField("LEVTYPE").asString();
                boolean isFabricationEvent = eventType.equals(resources.getString(R.string.lab_LevTypeFabrication));
                // Fabrication groups are red and others green; the paler shade of each is used
                // while the controller reports invalidated events.
                if (controller.hasInvalidatedEvents())
                    textView.setBackgroundColor(context.getResources().getColor(isFabricationEvent ? R.color.red300 : R.color.vert_pale));
                else
                    textView.setBackgroundColor(context.getResources().getColor(isFabricationEvent ? R.color.red500 : R.color.Vert));


            }
        }
    }

    /**
     * Highlights a button while a background task runs: onPreExecute sets the blue background, and
     * finishColor clears it to transparent. Subclasses supply doInBackground and call finishColor
     * from onPostExecute.
     */
    public abstract class ButtonColorTask extends AsyncTask {
        private Button button;

        public ButtonColorTask(Button button) {
            this.button = button;
        }

        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the UI thread before doInBackground, so the highlight appears
            // as soon as execute is called.
            super.onPreExecute();
            button.setBackgroundColor(context.getResources().getColor(R.color.holo_blue_lev0));
        }

        /**
         * This is not an AsyncTask callback itself, so it runs only when a subclass calls it, for
         * example from onPostExecute.
         */
        protected void finishColor(String result) {
            super.onPostExecute(result);
            button.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
        }
    }

    /**
     * Asks for confirmation before deleting currentLine: No only dismisses, and Yes deletes and
     * refreshes the list. currentLine is read when Yes is pressed, not when the dialog opens.
     */
    public void showDeleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(resources.getString(R.string.EventsEncours_Delete_Title));
        builder.setMessage(resources.getString(R.string.EventsEncours_Delete_Msg));

        builder.setNegativeButton(resources.getString(R.string.Btn_No), null);
        builder.setPositiveButton(resources.getString(R.string.Btn_Yes), (dialog, which) -> {
            String eventType = currentLine.getField("LEVTYPE").asString();
            // LEVTYPE is read before the cursor moves. Every type except cultural follow-up moves
            // to the first row, so the fields read below and delete act on that row. Cultural
            // follow-up keeps the current row.
            if (!eventType.equals(resources.getString(R.string.lab_LevTypeSuiviCultural)))
                currentLine.first();

            // Follow-up control events update their follow-up record through the controller before
            // the row itself is deleted below.
            if (eventType.equals(resources.getString(R.string.lab_LevTypeSuiviControle))) {
                controller.updateFollowUpControl(currentLine.getField("LEVCULCODE").asInteger(),
                        currentLine.getField("LEVIDLIGEVENEMENT").asInteger(),
                        context.getString(R.string.lab_LevTypeSuiviControle));
            }




            // Fabrication rows are removed by cascade only when the culture has no other events.
            // Otherwise an error alert is shown and nothing is deleted, but the refresh below
            // still runs.
            if(eventType.equals(resources.getString(R.string.lab_LevTypeFabrication))){
                int culcode = currentLine.getField("LEVCULCODE").asInteger();
                int luId = currentLine.getField("LEVIDLIGEVENEMENT").asInteger();
                if(StockQueries.hasOtherEvents(context, culcode, luId)){
                    Dialogs.showAlert(context,resources.getString(R.string.err),"La"+" culture "+culcode+" est associée à d\'autre évènement !"+" Merci de les supprimer avans de supprimer la fabrication");
                } else {
                    StockQueries.deleteEventCascade(context, luId, culcode );
                }
            } else {
                // Every type other than fabrication deletes the current row of the data set
                // directly.
                currentLine.delete();
            }
            // The refresh happens only when the context is an Act_Base. The search fragment
            // re-applies its filter, and if the model has no rows left the whole back stack is
            // popped, because a null name with POP_BACK_STACK_INCLUSIVE pops every entry.
            if (context instanceof Act_Base) {
                Act_Base activity = (Act_Base) context;
                Fragment f = activity.getCurrentFragment();
                if (f instanceof EventsEncoursFragment) {
                    ((EventsEncoursFragment) f).applyFilter();
                }
                if (model.getRowCount() == 0) {
                    activity.getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
                // Rebinds the list so the deleted row disappears.
                notifyDataSetChanged();
            }
        });
        builder.show();
    }

    /**
     * Starts the editor activity for currentLine's event type, using a tablet or phone variant,
     * and passes disableEvent as the Extra_DisableEvent flag. Loss and exit share the out activity
     * and are told apart by the MovementType extra. Fabrication uses the same activity on both
     * layouts, with the edit flag set.
     */
    public void openEditor(boolean disableEvent) {
        final String eventType = currentLine.getField("LEVTYPE").asString();
        Intent intent_startActivity = new Intent();

        // OrientationLock.isTablet chooses between the tablet activities and their _Mobile
        // counterparts.
        if ((OrientationLock.isTablet(context))) {
            if (eventType.equals(resources.getString(R.string.lab_LevTypeCounting)))
                intent_startActivity.setClass(context, Act_Counting.class);
            else if (eventType.equals(resources.getString(R.string.lab_LevTypeLoss))) {
                intent_startActivity.putExtra(context.getString(R.string.Extra_Out_Type), MovementType.PERTE);
                intent_startActivity.setClass(context, Act_Out.class);
            } else if (eventType.equals(resources.getString(R.string.lab_LevTypeSortie))) {
                intent_startActivity.putExtra(context.getString(R.string.Extra_Out_Type), MovementType.SORTIE);
                intent_startActivity.setClass(context, Act_Out.class);
            } else if (eventType.equals(resources.getString(R.string.lab_LevTypeSuiviCultural)))
                intent_startActivity.setClass(context, Act_SuiviCultural.class);
            else if (eventType.equals(resources.getString(R.string.lab_LevTypeSuiviControle)))
                intent_startActivity.setClass(context, Act_SuiviControle.class);
            else if (eventType.equals(resources.getString(R.string.lab_LevTypeDeplacement)))
                intent_startActivity.setClass(context, Act_Movement.class);
            else if (eventType.equals(resources.getString(R.string.lab_LevTypeFabrication))) {
                intent_startActivity.setClass(context, Act_Fabrication.class);
                intent_startActivity.putExtra(resources.getString(R.string.Extra_isFabricationEdit), true);
            }
        } else {
            if (eventType.equals(resources.getString(R.string.lab_LevTypeCounting)))
                intent_startActivity.setClass(context, Act_Counting_Mobile.class);
            else if (eventType.equals(resources.getString(R.string.lab_LevTypeLoss))) {
                intent_startActivity.putExtra(context.getString(R.string.Extra_Out_Type), MovementType.PERTE);
                intent_startActivity.setClass(context, Act_Out_Mobile.class);
            } else if (eventType.equals(resources.getString(R.string.lab_LevTypeSortie))) {
                intent_startActivity.putExtra(context.getString(R.string.Extra_Out_Type), MovementType.SORTIE);
                intent_startActivity.setClass(context, Act_Out_Mobile.class);
            } else if (eventType.equals(resources.getString(R.string.lab_LevTypeSuiviCultural)))
                intent_startActivity.setClass(context, Act_SuiviCultural_Mobile.class);
            else if (eventType.equals(resources.getString(R.string.lab_LevTypeSuiviControle)))
                intent_startActivity.setClass(context, Act_SuiviControle_Mobile.class);
            else if (eventType.equals(resources.getString(R.string.lab_LevTypeDeplacement)))
                intent_startActivity.setClass(context, Act_Movement_Mobile.class);
            else if (eventType.equals(resources.getString(R.string.lab_LevTypeFabrication))) {
                intent_startActivity.setClass(context, Act_Fabrication.class);
                intent_startActivity.putExtra(resources.getString(R.string.Extra_isFabricationEdit), true);

            }
        }
        // Extras common to every type: list position 0, the event line id, the disable flag, and a
        // one-element list holding the row's culture code.
        intent_startActivity.putExtra(resources.getString(R.string.Extra_AdapterLotStock_to_Event_PosInList), 0);
        intent_startActivity.putExtra(resources.getString(R.string.Extra_IdEventLine), currentLine.getField("LEVIDLIGEVENEMENT").asInteger());
        intent_startActivity.putExtra(resources.getString(R.string.Extra_DisableEvent), disableEvent);

        ArrayList<Integer> listOfIdLot = new ArrayList<>();
        listOfIdLot.add(currentLine.getField("LEVCULCODE").asInteger());
        intent_startActivity.putExtra(resources.getString(R.string.Extra_AdapterLotStock_to_Counting_ListOfIds), listOfIdLot);
        // Launches with request code 0 only when the context is an Act_Base; otherwise nothing is
        // started.
        if (context instanceof Act_Base)
            ((Act_Base) context).startActivityForResult(intent_startActivity, 0);
    }

    /**
     * Shows currentLine's event. When LEVCULCODE equals LEVCULORIGINE it calls openEditor(true);
     * otherwise it loads the event's movement lines and shows them, or shows an info dialog when
     * there are none.
     */
    public void showDetails() {
        int eventId = currentLine.getField("LEVIDLIGEVENEMENT").asInteger();
        int originCode = currentLine.getField("LEVCULORIGINE").asInteger();
        if (currentLine.getField("LEVCULCODE").asInteger() == originCode) {
            openEditor(true);
        } else {
            // A new movement table is created and filled for this event id on each call.
            lot = controller.createMovementTable();
            controller.loadMovementsForEvent(lot, eventId);
            if (lot.getRowCount() != 0) {
                // Tablets show the details fragment in the current activity; phones start a
                // fragment-container activity with the event id, the movement flag and the details
                // container type.
                if (OrientationLock.isTablet(context)) {
                    EventDetailsFragment fragment = EventDetailsFragment.getInstance(context, true, eventId);
                    fragment.showInActivity(context);
                } else {
                    Intent intent = new Intent(context, Act_FragContainer.class);
                    intent.putExtra(resources.getString(R.string.ExtraFragContainerIDEvent), eventId);
                    intent.putExtra(resources.getString(R.string.ExtraFragContainerIsMouvement), true);
                    intent.putExtra(resources.getString(R.string.ExtraFragContainer), Act_FragContainer.FragContainerType.ShowDetailsEvent);
                    ((Act_Base) context).startActivityForResult(intent, 0);
                    // Applies the enter transition after the activity has started; the cast on the
                    // line above assumes the context is an Act_Base.
                    AppUtils.applyEnterTransition(context);
                }
            } else {
                // When there are no movement lines, an OK-only dialog reports it.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(resources.getString(R.string.DialogEvent_showDetailsLot_Title));
                builder.setMessage(resources.getString(R.string.DialogEvent_showDetailsLot_Msg));
                builder.setPositiveButton(resources.getString(R.string.Btn_OK), null);
                builder.show();
            }
        }
    }
}
