/*
 * Runs the action for a tapped event row as a button-highlighting task. The button is colored
 * before the work, and doInBackground selects the row and either opens the editor or flags the row
 * for details. finishColor then clears the color and, when the row was flagged, calls showDetails.
 */
package app.grid;

import android.widget.Button;

import fr.ralrevex.android.hm1.R;

import dataset.ClientDataSet;

class RowClickTask extends EventAdapter.ButtonColorTask {
    final RowClickListener listener;

    public RowClickTask(RowClickListener listener, Button button) {
        // The qualified super call gives ButtonColorTask its enclosing EventAdapter.
        listener.adapter.super(button);
        this.listener = listener;
    }

    // set for movement events, whose details are opened once the task has finished
    boolean refresh = false;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        listener.button.setBackgroundColor(listener.adapter.context.getResources().getColor(R.color.holo_blue_lev0));
    }

    @Override
    protected void onPostExecute(Object result) {
        finishColor((String) result);
    }

    @Override
    protected void finishColor(String result) {
        super.finishColor(result);
        listener.button.setBackgroundColor(listener.adapter.context.getResources().getColor(android.R.color.transparent));
        if (refresh) {
            listener.adapter.showDetails();
        }
    }

    @Override
    protected String doInBackground(Object... params) {
        refresh = false;
        EventAdapter adapter = listener.adapter;
        adapter.currentLine = (ClientDataSet) adapter.models.get(listener.position);
        String eventType = adapter.currentLine.getField("LEVTYPE").asString();
        // Movement rows always defer to showDetails. Other rows get openEditor(true) when
        // LEVVALIDITY is 2; otherwise the first row gets openEditor(false), and later rows get
        // false only for a cultural follow-up. For example, a control follow-up on a later row
        // with validity 1 gets true.
        if(adapter.currentLine.isFirstRow()){
             if(eventType.equals(adapter.resources.getString(R.string.lab_LevTypeDeplacement))){
                 refresh=true;
             }else {
                   if(adapter.currentLine.getField("LEVVALIDITY").asInteger()==2)
                       adapter.openEditor(true);
                          else{
                       adapter.openEditor(false);
                   }
             }
            }else{
            if(eventType.equals(adapter.resources.getString(R.string.lab_LevTypeDeplacement))){
               refresh=true;
            }else {
                if(adapter.currentLine.getField("LEVVALIDITY").asInteger()==2)
                   adapter.openEditor(true);
                    else{
                        if(eventType.equals(adapter.resources.getString(R.string.lab_LevTypeSuiviCultural)))
                             adapter.openEditor(false);
                            else
                             adapter.openEditor(true);
                    }

            }

             }

        // The null result reaches finishColor unchanged.
        return null;
    }
}
