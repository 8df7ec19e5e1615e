package app.binding;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.ArrayList;

import dataset.ClientDataSet;
import dataset.FieldDef;
import listeners.ModelListener;
import app.util.AppUtils;

/**
 * Adapter where each row of the parent dataset is a group, and the dataset at the same index in
 * models holds that group's children. Rows are read by moving each dataset's cursor. The view
 * builders restore the cursor afterwards, but getGroup and getChild leave it on the row they read.
 */
public abstract class ExpandableBinder extends BaseExpandableListAdapter implements ModelProvider{
    /**
     * Modelo de datos
     */
    protected ClientDataSet model;
    /**
     * Modelos de datos hijos. Por cada registro padre existe un registro ClientDataSet que contiene
     * los registros (Hijos).
     */
    public ArrayList models;
    /**
     * Layout del grupo (Padre). Se requiere para {@link LayoutInflater#inflate(int res, ViewGroup
     * root)}
     */
    private final int groupLayout;
    /**
     * Layout de los hijos. Se requiere para {@link LayoutInflater#inflate(int res, ViewGroup root)}
     */
    private final int childLayout;
    /**
     * Contexto necesario para el inflate {@link LayoutInflater#from(Context)}
     */
    public Context context;
    /**
     * ViewGroup que se emplea para el binding de los controles.
     */
    ViewGroup parentView;
    /**
     * Listado de key extra, para para bindear vistas que no se relacionen con el modelo
     */
    private final String[] childKeys;
    /**
     * Listado de key extra, para para bindear vistas que no se relacionen con el modelo
     */
    private final String[] groupKeys;
    private final LayoutInflater inflater;

    /**
     * Constructor de esta clase (ExpandableBinder)
     *
     * @param context
     * @param groupLayout archivo xml de layout del padre (grupo)
     * @param childLayout archivo xml de layout de los hijos (child)
     * @param childKeys Campos de los hijos que no se relacionan con los datasets hijos para
     * bindeo personalizado. Pueden ser vistas que NO heredan de {@link AdapterView} a excepcion de
     * Spinner (Se le puede asignar un listener) pero si vistas que extienden de {@link
     * TextView} {@link CompoundButton} o {@link ViewGroup} (Subgrupo) de lo
     * contrario se hiere la implementacion del ExpandableBinder.
     * @param groupKeys Campos de los grupos que no se relacionan al <b>parentDataSet</b> para bindeo
     * personalizado. Pueden ser vistas que NO heredan de <b>AdapterView<</b> a excepcion de Spinner
     * (Se le puede asignar un listener) pero si vistas que extienden de <b>TextView</b> o
     * <b>CompoundButton</b> o <b>ViewGroup</b> (Subgrupo) de lo contrario se hiere la
     * implementacion.
     * @param parentDataSet Dataset del grupo
     * @param childDatasets Datasets de los subgrupos
     */
    public ExpandableBinder(Context context, ClientDataSet parentDataSet,
                            ArrayList childDatasets, int groupLayout,
                            int childLayout, String[] childKeys, String[] groupKeys){
        this.context = context;
        this.model = parentDataSet;
        // The parent dataset gets its own listener, which rebuilds the list or updates single
        // views when the data changes.
        model.addListener(createGroupListener());
        models = childDatasets;
        // Each child dataset gets its own listener. A null list throws here, and any element that
        // is not a ClientDataSet fails the cast.
        for(Object moo : childDatasets){
            ((ClientDataSet) moo).addListener(createChildListener());
        }
        this.inflater = LayoutInflater.from(context);
        this.groupLayout = groupLayout;
        this.childLayout = childLayout;
        // Null key lists become empty arrays, so the binding loops need no null check.
        if(childKeys != null){
            this.childKeys = childKeys;
        }else{
            this.childKeys = new String[0];
        }
        if(groupKeys != null){
            this.groupKeys = groupKeys;
        }else{
            this.groupKeys = new String[0];
        }
    }

    @Override
    public ClientDataSet getModel(){
        return model;
    }

    /**
     * Only swaps the references. Listeners stay on the datasets given to the constructor, and the
     * list is not notified here.
     */
    public void updateModels(ClientDataSet parentDataSet, ArrayList moo){
        this.model = parentDataSet;
        this.models = moo;
    }

    /**
     * Returns the child dataset itself, positioned on the requested row, not a copy of the row;
     * callers read fields from its current row. Returns null when AppUtils.isEmptyValue reports
     * the list empty, when the entry is null, or when goTo fails. A groupPosition outside the list
     * throws from models.get.
     */
    @Override
    public Object getChild(int groupPosition, int childPosition){
        if(AppUtils.isEmptyValue(models)){
            return null;
        }else{
            ClientDataSet childDataSet = ((ClientDataSet) models.get(groupPosition));
            if((childDataSet != null) && childDataSet.goTo(childPosition)){
                return childDataSet;
            }else{
                return null;
            }
        }
    }

    @Override
    public long getChildId(int groupPosition, int childPosition){
        // Ids equal positions, and hasStableIds reports them stable, so an id follows a position,
        // not a data row.
        return childPosition;
    }

    /**
     * Recorre los campos del dataset hijo, asigna los listeners del hijo a cada vista encontrada y
     * llama a onBindChildView por cada una.
     */
    @Override
    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View view,
                             ViewGroup parent){
        // A recycled view is reused, and values and listeners are set again on every tagged view
        // found below.
        if(view == null){
            view = inflater.inflate(childLayout, parent, false);
        }
        ClientDataSet ownerDataSet = AppUtils.isEmptyValue(models) ? null
            : (ClientDataSet) models.get(groupPosition);
        // Saved before getChild moves the cursor; it is restored at the end of the block below.
        int initialPostion = (ownerDataSet != null) ? ownerDataSet.getRowIndex() : 0;
        ClientDataSet childDataSet = (ClientDataSet) getChild(groupPosition,
            childPosition);
        if(childDataSet != null){
            // Encodes both positions, e.g. group 3, child 12 gives "Group3Child12". The child
            // listeners parse the child number back from this tag.
            view.setTag("Group" + groupPosition + "Child" + childPosition);
            int fieldCount = childDataSet.fieldDefs.size();
            for(int x = 0; x < fieldCount; x++){
                FieldDef field = childDataSet.fieldDefs.get(x);
                View fragmentView = view.findViewWithTag(field.name);
                if(fragmentView != null){
                    // CompoundButton extends TextView, so it has to be tested first.
                    if(fragmentView instanceof CompoundButton){
                        ((CompoundButton) fragmentView).setOnCheckedChangeListener(null);
                        ((CompoundButton) fragmentView).setChecked(childDataSet.getField(field.name).asBoolean());
                        ((CompoundButton) fragmentView).setOnCheckedChangeListener(new ChildCheckListener(view, groupPosition));
                    }else if(fragmentView instanceof TextView){
                        ((TextView) fragmentView).setText(childDataSet.getField(field.name)
                            .getDisplayText());
                    }
                    fragmentView.setOnFocusChangeListener(new ChildFocusListener(view, groupPosition));
                    fragmentView.setOnClickListener(new ChildClickListener(view, groupPosition));
                    // Called after the default listeners are set, so a subclass can replace them
                    // for this view.
                    onBindChildView(fragmentView, view, field.name, groupPosition);
                }
            }
            for(String tag : this.childKeys){
                View fragmentView = view.findViewWithTag(tag);
                if(fragmentView != null){
                    // AdapterView throws on setOnClickListener, so adapter views in childKeys get
                    // no click or focus listener. They can still get their own listener in
                    // onBindChildView.
                    if(!(fragmentView instanceof AdapterView)){
                        fragmentView.setOnFocusChangeListener(new ChildFocusListener(view, groupPosition));
                        fragmentView.setOnClickListener(new ChildClickListener(view, groupPosition));
                    }
                    if(fragmentView instanceof CompoundButton){
                        ((CompoundButton) fragmentView).setOnCheckedChangeListener(new ChildCheckListener(view, groupPosition));
                    }
                    onBindChildView(fragmentView, view, tag, groupPosition);
                }
            }
            // Only inside the null check, since a missing dataset leaves no cursor to restore.
            childDataSet.goTo(initialPostion);
        }
        return view;
    }

    @Override
    public int getChildrenCount(int groupPosition){
        if(AppUtils.isEmptyValue(models)){
            return 0;
        }else{
            // The child count is the row count of the dataset at the group's index, and 0 when
            // that entry is null.
            ClientDataSet childDataSet = (ClientDataSet) models.get(groupPosition);
            return ((childDataSet != null) ? childDataSet.getRowCount() : 0);
        }
    }

    @Override
    public Object getGroup(int groupPosition){
        // Moves the parent cursor to the row and returns the dataset itself, or null when goTo
        // fails. The listeners call it only for this cursor move.
        if(model.goTo(groupPosition)){
            return this.model;
        }else{
            return null;
        }
    }

    @Override
    public int getGroupCount(){
        // Without a child list there are no groups, even if the parent dataset has rows.
        return (models != null) ? (model.getRowCount()) : 0;
    }

    @Override
    public long getGroupId(int groupPosition){
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View view, ViewGroup parent){
        // Kept for the field-change listeners, which look up row views by position in this parent.
        this.parentView = parent;
        if(view == null){
            view = inflater.inflate(this.groupLayout, parent, false);
        }
        // Saved before getGroup moves the cursor and restored at the end, even when the group row
        // does not exist.
        int initialPostion = model.getRowIndex();
        if(getGroup(groupPosition) != null){
            // The group listeners parse the position back from this tag, e.g. "Group7" becomes 7.
            view.setTag("Group" + groupPosition);
            int fieldCount = model.fieldDefs.size();
            for(int x = 0; x < fieldCount; x++){
                FieldDef field = model.fieldDefs.get(x);
                View fragmentView = view.findViewWithTag(field.name);
                if(fragmentView != null){
                    if(fragmentView instanceof CompoundButton){
                        ((CompoundButton) fragmentView).setChecked(model.getField(field.name).asBoolean());
                        ((CompoundButton) fragmentView).setOnCheckedChangeListener(new GroupCheckListener(view));
                    }else if(fragmentView instanceof TextView){
                        ((TextView) fragmentView).setText(model.getField(field.name)
                            .getDisplayText());
                    }
                    fragmentView.setOnFocusChangeListener(new GroupFocusListener(view));
                    fragmentView.setOnClickListener(new GroupClickListener(view));
                    onBindGroupView(parent, fragmentView, field.name, view, groupPosition);
                }
            }
            for(String tag : this.groupKeys){
                View fragmentView = view.findViewWithTag(tag);
                if(fragmentView != null){
                    if(!(fragmentView instanceof AdapterView)){
                        fragmentView.setOnFocusChangeListener(new GroupFocusListener(view));
                        fragmentView.setOnClickListener(new GroupClickListener(view));
                    }
                    if(fragmentView instanceof CompoundButton){
                        ((CompoundButton) fragmentView).setOnCheckedChangeListener(new GroupCheckListener(view));
                    }
                    onBindGroupView(parent, fragmentView, tag, view, groupPosition);
                }
            }
        }
        model.goTo(initialPostion);
        return view;
    }

    @Override
    public boolean hasStableIds(){
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition){
        return true;
    }

    /**
     * Este metodo se llama por cada vista del hijo vinculada a un campo o a una key extra, cada que
     * se construye la vista del hijo.
     *
     * @param fieldView: la vista vinculada al campo
     * @param childView: la vista del hijo
     * @param field: campo vinculado
     * @param groupPosition index del padre
     */
    protected abstract void onBindChildView(View fieldView, View childView, String field, int groupPosition);

    /**
     * @param parentView: ExpandableListView
     * @param fieldView: la vista vinculada al campo
     * @param field: campo vinculado
     * @param groupView: la vista del padre
     * @param groupPosition index del padre
     */
    protected abstract void onBindGroupView(ViewGroup parentView, View fieldView, String field,
                                            View groupView, int groupPosition);

    /**
     * Base for group listeners. The position is read from the group view's tag when the event
     * fires, not when the view was bound, so a recycled view reports the group it shows now.
     */
    protected abstract class AbstractGroupCheckListener implements CompoundButton.OnCheckedChangeListener{

        private final View groupView;

        public AbstractGroupCheckListener(View groupView){
            this.groupView = groupView;
        }

        @Override
        public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
            // A tag not in the "Group" plus number form throws NumberFormatException.
            int groupPosition = Integer.parseInt(((String) groupView.getTag()).replace("Group", ""));
            // Called only to move the parent cursor to this group, so the hook reads that group's
            // fields from model.
            getGroup(groupPosition);
            onGroupChecked(buttonView, isChecked, groupView);
        }

        protected abstract void onGroupChecked(CompoundButton buttonView, boolean isChecked, View groupView);
    }

    public abstract class AbstractGroupClickListener implements View.OnClickListener{

        private final View groupView;

        public AbstractGroupClickListener(View groupView){
            this.groupView = groupView;
        }

        @Override
        public final void onClick(View v){
            int groupPosition = Integer.parseInt(((String) groupView.getTag()).replace("Group", ""));
            getGroup(groupPosition);
            onGroupClick(v, groupView);
        }

        protected abstract void onGroupClick(View v, View groupView);

    }

    protected abstract class AbstractGroupFocusListener implements View.OnFocusChangeListener{

        private final View groupView;

        public AbstractGroupFocusListener(View groupView){
            this.groupView = groupView;
        }

        @Override
        public final void onFocusChange(View v, boolean hasFocus){
            // The cursor moves only on focus gain; the hook runs on both gain and loss.
            if(hasFocus){
                int groupPosition = Integer.parseInt(((String) groupView.getTag()).replace("Group", ""));
                getGroup(groupPosition);
            }
            onGroupFocusChanged(v, hasFocus, groupView);
        }

        protected abstract void onGroupFocusChanged(View v, boolean hasFocus, View groupView);

    }

    /**
     * Base for child listeners. The group position is fixed when the listener is built, while the
     * child position comes from the view's tag when the event fires.
     */
    protected abstract class AbstractChildCheckListener implements CompoundButton.OnCheckedChangeListener{

        private final View childView;
        private final int groupPosition;

        public AbstractChildCheckListener(View childView, int groupPosition){
            this.childView = childView;
            this.groupPosition = groupPosition;
        }

        @Override
        public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
            String tagValue = (String) childView.getTag();
            int groupPosition = this.groupPosition;
            // The first "d" in the tag is the one in "Child", so "Group3Child12" yields 12.
            int childPosition = Integer.parseInt(tagValue.substring(tagValue.indexOf("d") + 1));
            // Called only to move the child dataset's cursor to this row before the hook runs.
            getChild(groupPosition, childPosition);

            onChildChecked(buttonView, isChecked, childView, groupPosition);
        }

        protected abstract void onChildChecked(CompoundButton buttonView, boolean isChecked, View childView, int groupPosition);
    }

    public abstract class AbstractChildClickListener implements View.OnClickListener{

        private final View childView;
        private final int groupPosition;

        public AbstractChildClickListener(View childView, int groupPosition){
            this.childView = childView;
            this.groupPosition = groupPosition;
        }

        @Override
        public final void onClick(View v){
            String tagValue = (String) childView.getTag();
            int groupPosition = this.groupPosition;
            int childPosition = Integer.parseInt(tagValue.substring(tagValue.indexOf("d") + 1));
            getChild(groupPosition, childPosition);

            onChildClick(v, childView, groupPosition);
        }

        protected abstract void onChildClick(View v, View childView, int groupPosition);
    }

    protected abstract class AbstractChildFocusListener implements View.OnFocusChangeListener{

        private final View childView;
        private final int groupPosition;

        public AbstractChildFocusListener(View childView, int groupPosition){
            this.childView = childView;
            this.groupPosition = groupPosition;
        }

        @Override
        public final void onFocusChange(View v, boolean hasFocus){
            if(hasFocus){
                String tagValue = (String) childView.getTag();
                int groupPosition = this.groupPosition;
                int childPosition = Integer.parseInt(tagValue.substring(tagValue.indexOf("d") + 1));
                getChild(groupPosition, childPosition);
            }
            onChildFocusChanged(v, hasFocus, childView, groupPosition);
        }

        protected abstract void onChildFocusChanged(View v, boolean hasFocus, View childView, int groupPosition);
    }

    /**
     * The default listeners keep only the cursor moves of their base classes, because their hooks
     * are empty.
     */
    protected class ChildCheckListener extends AbstractChildCheckListener{

        public ChildCheckListener(View childView, int groupPosition){
            super(childView, groupPosition);
        }

        @Override
        protected void onChildChecked(CompoundButton buttonView, boolean isChecked, View childView, int groupPosition){}

    }

    protected class ChildFocusListener extends AbstractChildFocusListener{

        public ChildFocusListener(View childView, int groupPosition){
            super(childView, groupPosition);
        }

        @Override
        protected void onChildFocusChanged(View v, boolean hasFocus, View childView, int groupPosition){}
    }

    protected class ChildClickListener extends AbstractChildClickListener{

        public ChildClickListener(View childView, int groupPosition){
            super(childView, groupPosition);
        }

        @Override
        protected void onChildClick(View v, View childView, int groupPosition){}
    }

    protected class GroupCheckListener extends AbstractGroupCheckListener{

        public GroupCheckListener(View groupView){
            super(groupView);
        }

        @Override
        protected void onGroupChecked(CompoundButton buttonView, boolean isChecked, View groupView){}

    }

    protected class GroupFocusListener extends AbstractGroupFocusListener{

        public GroupFocusListener(View groupView){
            super(groupView);
        }

        @Override
        protected void onGroupFocusChanged(View v, boolean hasFocus, View groupView){}
    }

    protected class GroupClickListener extends AbstractGroupClickListener{

        public GroupClickListener(View groupView){
            super(groupView);
        }

        @Override
        protected void onGroupClick(View v, View groupView){}

    }

    /**
     * Nivel padre. Notifica cuando cambian los datos o el modo pasa a INSERT o DELETE, y actualiza
     * la vista del campo que cambio.
     */
    private ModelListener createGroupListener(){
        // Listener for the parent dataset.
        return new ModelListener(){

            @Override
            public void onDataChanged(ClientDataSet dataSet){
                super.onDataChanged(dataSet);
                notifyDataSetChanged();
            }

            @Override
            public void onModeChanged(ClientDataSet dataSet){
                super.onModeChanged(dataSet);
                // Only INSERT and DELETE rebuild the list. Other mode changes leave it as it is.
                if(dataSet.getState() == ClientDataSet.EditState.INSERT
                    || dataSet.getState() == ClientDataSet.EditState.DELETE){
                    notifyDataSetChanged();
                }
            }

            @Override
            public void onFieldChanged(ClientDataSet dataSet, String scrap, String fieldName){
                super.onFieldChanged(dataSet, scrap, fieldName);
                // Updates one view in place instead of rebuilding the list. It only works when
                // parentView, taken from the last getGroupView call, is an AdapterView.
                if(parentView instanceof AdapterView){
                    AdapterView parent = (AdapterView) parentView;
                    int firstVisiblePosition = parent.getFirstVisiblePosition();
                    int newPosition = dataSet.getRowIndex();
                    if(parent instanceof ExpandableListView){
                        newPosition = ((ExpandableListView) parent).getFlatListPosition(
                            ExpandableListView.getPackedPositionForGroup(newPosition));
                    }
                    // Converts the data row to an index among the visible rows, e.g. row 12 with
                    // the first visible row at 10 gives child 2. A row off screen gives null and
                    // is skipped.
                    View view = parent.getChildAt(newPosition - firstVisiblePosition);
                    if(view != null){
                        view = view.findViewWithTag(fieldName);
                        // CheckBox is a TextView subclass, so it is tested first.
                        // Boolean.parseBoolean is true only for "true" in any letter case, so any
                        // other text leaves the box unchecked.
                        if(view instanceof CheckBox){
                            ((CheckBox) view).setChecked(Boolean.parseBoolean(scrap));
                        }else if(view instanceof TextView){
                            ((TextView) view).setText(scrap);
                        }
                    }
                }

            }
        };
    }

    /**
     * Nivel hijo. Notifica cuando cambian los datos o el modo pasa a INSERT o DELETE, y actualiza
     * la vista del campo que cambio.
     */
    private ModelListener createChildListener(){
        // Same as the group listener, registered on each child dataset. The field-change lookup
        // maps the child dataset's row index to its flat list position.
        return new ModelListener(){

            @Override
            public void onDataChanged(ClientDataSet dataSet){
                super.onDataChanged(dataSet);
                notifyDataSetChanged();
            }

            @Override
            public void onModeChanged(ClientDataSet dataSet){
                super.onModeChanged(dataSet);
                if(dataSet.getState() == ClientDataSet.EditState.INSERT
                    || dataSet.getState() == ClientDataSet.EditState.DELETE){
                    notifyDataSetChanged();
                }
            }

            @Override
            public void onFieldChanged(ClientDataSet dataSet, String scrap, String fieldName){
                super.onFieldChanged(dataSet, scrap, fieldName);
                if(parentView instanceof AdapterView){
                    AdapterView parent = (AdapterView) parentView;
                    int firstVisiblePosition = parent.getFirstVisiblePosition();
                    int newPosition = dataSet.getRowIndex();
                    if(parent instanceof ExpandableListView){
                        ExpandableListView list = (ExpandableListView) parent;
                        int groupPosition = (models != null) ? models.indexOf(dataSet) : -1;
                        // A child of a collapsed or unknown group has no row on screen.
                        newPosition = (groupPosition >= 0 && list.isGroupExpanded(groupPosition))
                            ? list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(
                                groupPosition, newPosition))
                            : -1;
                    }
                    // Same arithmetic as the group listener: row index minus the first visible
                    // position, with off-screen rows skipped.
                    View view = parent.getChildAt(newPosition - firstVisiblePosition);
                    if(view != null){
                        view = view.findViewWithTag(fieldName);
                        if(view instanceof CheckBox){
                            ((CheckBox) view).setChecked(Boolean.parseBoolean(scrap));
                        }else if(view instanceof TextView){
                            ((TextView) view).setText(scrap);
                        }
                    }
                }

            }
        };
    }

}
