/*
 * Holds an in-memory table with two string columns, a parameter code and a designation. The
 * constructor declares both columns, so the table is ready before loadTypes fills it from the
 * TYPEPHAS query.
 */
package app.stock;

import android.content.Context;

import dataset.ClientDataSet;
import dataset.FieldDef;
import repository.BaseRepository;

public class PhasTypeParamForm extends BaseRepository {

    public ClientDataSet paramTable;

    public PhasTypeParamForm(Context context) {
        super(context);
        initTable();
    }

    private void initTable() {
        paramTable = new ClientDataSet(context);
        paramTable.fields.add(new FieldDef("PARCODEPARAM", FieldDef.FieldType.dtfString));
        paramTable.fields.add(new FieldDef("PARDESIGNATION", FieldDef.FieldType.dtfString));
    }

    public void loadTypes() {
        paramTable.openQuery("SELECT PARCODEPARAM, PARDESIGNATION FROM TYPEPHAS");
    }
}
