package app.binding;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import listeners.ModelListener;
import fr.ralrevex.android.hm1.R;
import app.util.AppUtils;
import app.util.ImageRotation;
import app.util.KeyboardUtils;
import app.widget.DisplayTextView;
import dataset.ClientDataSet;
import dataset.DataField;
import dataset.FieldDef;
import dataset.Record;

/**
 * Adaptador que enlaza las filas de un ClientDataSet con las vistas de un RecyclerView.
 */
public abstract class RecordListAdapter extends RecyclerView.Adapter<RecordViewHolder> implements ModelProvider {

    private int defaultLayoutId;
    private String[] extraTags;
    public ClientDataSet dataSet;
    private int progressInterval;
    private int progressLayoutId = R.layout.progressRow;
    private View progressView;
    public boolean bindEnabled = true;
    private LayoutInflater inflater;
    View focusedView;
    private ViewGroup parentView;
    private String itemTag;
    private boolean isSpinner;
    private boolean isBinding;
    private boolean alwaysRebind;
    public Context context;

    /**
     * Constructor de la clase adaptadora.
     * @param context Contexto.
     * @param rowLayoutId ID del layout para cada fila.
     * @param dataSet Objeto ClientDataSet que contiene los datos.
     * @param extraTags Etiquetas extra que se desean manejar para cada fila.
     */
    public RecordListAdapter(Context context, int rowLayoutId, ClientDataSet dataSet, String[] extraTags) {
        super();
        this.dataSet = dataSet;
        defaultLayoutId = rowLayoutId;
        inflater = LayoutInflater.from(context);
        if (extraTags != null) {
            this.extraTags = extraTags;
        } else {
            this.extraTags = new String[0];
        }
        dataSet.addListener(createDataSetObserver());
        this.context = context;
        isSpinner = false;
    }

    private View createView(ViewGroup parent, int position) {
        View rowView = null;
        int layoutId = defaultLayoutId;
        int currentPos = toDataPosition(position);
        Record lRowCDS = dataSet.getRow(currentPos);
        if (lRowCDS != null) {
            layoutId = getLayoutIdFor(lRowCDS, currentPos);
        }
        rowView = inflater.inflate(layoutId, parent, false);
        // The layout id is stored on the row so bindRow can tell when a recycled row was built
        // from a different layout than the record now needs, and inflate again.
        rowView.setTag(0x02000001, layoutId);
        if (isSpinner) {
            TextView lTextView = (TextView) rowView.findViewWithTag("Spinner_Item");
            lTextView.setTag(itemTag);
            lTextView.setGravity(Gravity.LEFT);
            lTextView.setTextSize(16);
        }
        FocusChangeListener lForFocusListener = new FocusHandler(rowView);
        ClickListener lForClickListener = new ClickHandler(rowView);
        CompoundButton.OnCheckedChangeListener lForListener = new CheckedHandler(rowView);
        for (FieldDef field : dataSet.fieldDefs) {
            if (field.isEditable()) {
                View fieldView = rowView.findViewWithTag(field.name);
                if (fieldView != null) {
                    ViewTags.setTaggedByKey(rowView, fieldView, field.name);

                    // The exact class is compared, so only plain TextView and DisplayTextView get
                    // no handlers; subclasses such as EditText still get them.
                    if (!fieldView.getClass().equals(TextView.class) &&
                            !fieldView.getClass().equals(DisplayTextView.class)) {
                        // AdapterView refuses click listeners (Android throws for
                        // setOnClickListener on it), so it only gets item-selection handling in
                        // bindSpinner.
                        if (!(fieldView instanceof AdapterView<?>)) {
                            fieldView.setOnFocusChangeListener(lForFocusListener);
                            fieldView.setOnClickListener(lForClickListener);
                        }
                        // This generic handler is replaced by bindCheckBox when shouldHandleView
                        // accepts the view, since a button keeps only one checked listener.
                        if (fieldView instanceof CompoundButton) {
                            ((CompoundButton) fieldView).setOnCheckedChangeListener(
                                    lForListener);
                        }
                    }

                    // onBindView runs before the automatic binders so a subclass can prepare the
                    // control first, such as giving a spinner its adapter.
                    onBindView(fieldView, rowView, field.name);

                    // bindEditText replaces the focus listener set above, and bindCheckBox
                    // replaces the checked listener, so these calls must stay after the generic
                    // ones.
                    if (shouldHandleView(fieldView, rowView, field.name)) {
                        if (fieldView instanceof EditText) {
                            // Resuelve EditText
                            bindEditText((EditText) fieldView, rowView, field.name);
                        } else if (fieldView instanceof AdapterView<?>) {
                            // Resuelve AdapterView (Spinner o ListView)
                            bindSpinner((AdapterView<?>) fieldView, rowView, field.name);
                        } else if (fieldView instanceof CompoundButton) {
                            // Resuelve CheckBox
                            bindCheckBox((CompoundButton) fieldView, rowView, field.name);
                        }
                    }
                }
            }
        }
        // Extra tags get the same listeners and onBindView, but never the automatic field binding.
        for (String tag : extraTags) {
            View tagView = rowView.findViewWithTag(tag);
            if (tagView != null) {
                ViewTags.setTaggedByKey(rowView, tagView, tag);

                if (!tagView.getClass().equals(TextView.class) &&
                        !tagView.getClass().equals(DisplayTextView.class)) {
                    if (!(tagView instanceof AdapterView<?>)) {
                        tagView.setOnFocusChangeListener(lForFocusListener);
                        tagView.setOnClickListener(lForClickListener);
                    }
                    if (tagView instanceof CompoundButton) {
                        ((CompoundButton) tagView).setOnCheckedChangeListener(
                                lForListener);
                    }
                }

                onBindView(tagView, rowView, tag);
            }
        }
        // onViewCreated runs before the background check, so click listeners it puts on the row
        // still get the selectable background.
        onViewCreated(rowView);
        final boolean lSetBackGroundResource =
                rowView.hasOnClickListeners() || (Build.VERSION.SDK_INT >= 30 && rowView.hasOnLongClickListeners());
        if (lSetBackGroundResource) {
            final TypedValue outValue = new TypedValue();
            context.getTheme()
                    .resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
            rowView.setBackgroundResource(outValue.resourceId);
        }
        return rowView;
    }

    /**
     * Indica si el control debe enlazarse automaticamente con el contenido del field
     * (EditText, AdapterView o CompoundButton). Por defecto devuelve false.
     */
    protected boolean shouldHandleView(View fieldView, View rowView, String key) {
        return false;
    }

    /**
     * El layout Id por defecto se paso como parametro en el constructor, pero a veces
     * queremos manipular un layout diferente dependiendo de las caracteristicas del registro activo,
     * una vez obtenido el layout id se pasa a un inflador y listo con el crea la nueva vista.
     */
    protected int getLayoutIdFor(Record cr, int position) {
        return defaultLayoutId;
    }

    /**
     * Evento que se dispara de ultimas despues de que RecordListAdapter haya construido el rowView y lo
     * haya enlazado a todo el comportamiento esperado.
     *
     * @param rowView Vista que se construyo.
     */
    protected void onViewCreated(View rowView) {

    }

    /**
     * Permite vaciar datos.
     */
    public void clearItems() {
        dataSet.clear();
        notifyDataSetChanged();
    }

    /**
     * Libera el foco actual que pueda exisitir.
     */
    public void releaseFocus() {
        if (focusedView != null) {
            if (focusedView.hasFocus()) {
                focusedView.clearFocus();
            }
            KeyboardUtils.hideKeyboard(context, focusedView);
        }
        focusedView = null;
    }

    /**
     * Devuelve la cantidad de registros en la lista.
     *
     * @return Cantidad de filas a visualizar.
     */
    public int getRowCount() {
        int lCount = getItemCount();
        return lCount;
    }

    /**
     * Permite mover la posición lógica del registro activo en el dataset.
     */
    public Object selectRow(int position) {
        // Returns null when the dataset is closed or the position cannot be reached; otherwise the
        // dataset, now positioned on that row.
        if (dataSet.isClosed() || !dataSet.goTo(position)) {
            return null;
        }
        return dataSet;
    }

    /**
     * Se le pasa una posicion en la lista a posicion de registro.
     *
     * @param listPos Posición de la fila en la lista.
     * @return Posición de registro en el dataset.
     */
    public int toDataPosition(int listPos) {
        return listPos;
    }

    /**
     * Indica si el adaptador se encuentra enlazando los datos del dataset a las vistas. Este estado
     * es muy util a la hora desarrollar clases heredadas, el proposito de este estado es evitar
     * llamadas recursivas.
     *
     * @return true si se encuentra en un proceso automatico de enlace de datos, de lo
     * contrario false.
     */
    public boolean isBinding() {
        return isBinding;
    }

    /**
     * Rebinds a holder to a list position, inflating again when needed. isBinding stays true
     * throughout so the setChecked, setText and setSelection calls below do not write back into
     * the dataset.
     */
    public final void bindRow(RecordViewHolder holder, final int position) {
        final boolean lEnableBinding = true;
        View rowView = holder.getRowView();
        ViewGroup parent = holder.container;
        isBinding = lEnableBinding;
        int currentPos = toDataPosition(position);
        Record lRowCDS = dataSet.getRow(currentPos);
        int layoutId = defaultLayoutId;
        if (lRowCDS != null) {
            layoutId = getLayoutIdFor(lRowCDS, currentPos);
        }
        final boolean lShouldInflate =
                alwaysRebind || rowView == null || !rowView.getTag(0x02000001).equals(layoutId);
        if (lShouldInflate) {
            rowView = createView(parent, position);
            holder.replaceRowView(rowView);
        }
        // The data position is stored on every bind because holders are recycled; the row
        // listeners read this tag to select their record.
        rowView.setTag(R.id.rowPosition, currentPos);
        if (bindEnabled) {
            boolean lIsProgressRow = progressInterval != 0 && currentPos % progressInterval == 0 && lRowCDS == null;
            if (lIsProgressRow) {
                onProgressRow(rowView, currentPos);
                if (progressView == null) {
                    progressView = inflater.inflate(progressLayoutId, parent, false);
                }
                rowView = progressView;
                holder.replaceRowView(rowView);
                ProgressBar lProgressBar = (ProgressBar) rowView.findViewWithTag("PROGRESS");
                lProgressBar.setVisibility(View.VISIBLE);
            } else if (lRowCDS != null) {
                // Resuelve los cambios a los controles comunes: EditText, CheckBox y Spinner
                for (FieldDef field : dataSet.fieldDefs) {
                    if (field.isEditable()) {
                        View fieldView = ViewTags.getTaggedByKey(rowView, field.name);
                        if (fieldView != null) {
                            if (fieldView instanceof CompoundButton) {
                                boolean b = lRowCDS.getField(field.name).asBoolean();
                                ((CompoundButton) fieldView).setChecked(b);
                            } else if (fieldView instanceof TextView) {
                                TextView lTextView = ((TextView) fieldView);
                                final String text = getDisplayValue(lRowCDS, field.name);
                                // Text is only set when it differs, which avoids moving the cursor
                                // and firing text watchers for nothing.
                                boolean lTextDiff = !lTextView.getText().toString().equals(text);
                                if (lTextDiff) {
                                    lTextView.setText(text);
                                }
                            } else if (fieldView instanceof ImageView) {
                                DataField lDF = lRowCDS.getField(field.name);
                                final ImageView imageView = (ImageView) fieldView;

                                // Integer fields are loaded as resource ids. Otherwise an empty
                                // value clears the image so a recycled row does not keep the
                                // previous picture.
                                if (lDF.getDefinition().type == FieldDef.FieldType.dtfInteger) {
                                    com.bumptech.glide.Glide.with(context).load(lDF.getInt()).into(imageView);
                                } else {
                                    String f = lDF.getDisplayText();
                                    if (f.isEmpty()) {
                                        com.bumptech.glide.Glide.with(context).clear(imageView);
                                    } else {
                                        loadImage(imageView, f);
                                    }
                                }
                            }
                            // onBindRowView runs after the automatic value is set, so a subclass
                            // can override it; AdapterView selection still happens afterwards.
                            onBindRowView(fieldView, rowView, field.name, lRowCDS, currentPos);
                            if (fieldView instanceof AdapterView<?>) {
                                final int lDefaultId = View.NO_ID;
                                // If no item matches the field value, the selection target stays
                                // View.NO_ID.
                                int id = lDefaultId;
                                final String value = lRowCDS.getField(field.name).getDisplayText();
                                AdapterView<?> lAdapterView = (AdapterView<?>) fieldView;
                                Adapter adapter = lAdapterView.getAdapter();
                                if (adapter instanceof ModelProvider) {
                                    final ClientDataSet lRowsCDS = ((ModelProvider) adapter).getModel();
                                    id = lRowsCDS.indexOfRow(new String[]{field.name},
                                            new String[]{value});
                                } else if (adapter instanceof ArrayAdapter<?>) {
                                    String val;
                                    // The search runs from the end and stops at the first hit, so
                                    // with duplicate labels the last one in the adapter is
                                    // selected.
                                    for (int i = adapter.getCount() - 1; i >= 0; i--) {
                                        val = adapter.getItem(i).toString();
                                        if (val.equals(value)) {
                                            id = i;
                                            break;
                                        }
                                    }
                                }
                                // Selection is only changed when it differs, which avoids an extra
                                // selection event.
                                if (id != lAdapterView.getSelectedItemPosition()) {
                                    lAdapterView.setSelection(id);
                                }
                            }
                        }
                    }
                }
                // Resuelve los cambios a las vistas extra
                for (String tag : extraTags) {
                    View tagView = ViewTags.getTaggedByKey(rowView, tag);
                    if (tagView != null) {
                        onBindRowView(tagView, rowView, tag, lRowCDS, currentPos);
                    }
                }
            } else {
                AppUtils.logWarning("ERROR ListAdapterAncestor_ClientDataSet", "getAdapterViewHolder: lRowCDS est null");
            }
        }
        isBinding = !lEnableBinding;
    }

    protected void onDataUpdated() {
    }

    /**
     * Crea un nuevo ViewHolder con la vista de la fila.
     *
     * @param parent   ViewGroup en la cual se integraran las vistas de usuario.
     * @param viewType Tipo de vista.
     * @return Nuevo ViewHolder.
     */
    @Override
    public final RecordViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Binding is flagged while creating, since createView calls onBindView and the binders,
        // which may raise change events.
        final boolean lEnableBinding = true;
        isBinding = lEnableBinding;
        parentView = parent;
        int position = toDataPosition(viewType);
        // createView receives the view type where it expects a position. A layout that does not
        // fit the real position is fixed in bindRow, which inflates again when the stored layout
        // id differs.
        View lRowView = createView(parent, viewType);
        lRowView.setTag(R.id.rowPosition, position);
        isBinding = !lEnableBinding;
        RecordViewHolder lHolder = new RecordViewHolder(context, parent, lRowView);
        return lHolder;
    }

    /**
     * Indica que debe pintarse al mostrarse la fila de progreso.
     */
    protected void onProgressRow(View rowView, int position) {

    }

    /**
     * Valor que se muestra en la interfaz cuando se enlaza un control de usuario, facilita
     * el hecho de realizar ajustes.
     */
    protected String getDisplayValue(Record row, String key) {
        return row.getField(key).getDisplayText();
    }

    /**
     * Boolean cancela el enlace del control de usuario sin realizar cambios.
     */
    protected boolean canChangeValue(View rowView, View fieldView, String key, String newValue, String oldValue) {
        return true;
    }

    /**
     * Metodo auxiliar para el enlace de las ImageView.
     */
    public void loadImage(ImageView imageView, String f) {
        int imgId;
        try {
            // The string is first looked up as a drawable name (getIdentifier returns 0 when there
            // is none), then read as a numeric resource id.
            imgId = context.getResources().getIdentifier(f, "drawable", context.getPackageName());
            if (imgId == 0) {
                imgId = Integer.parseInt(f);
            }
            com.bumptech.glide.Glide.with(context).load(imgId).into(imageView);
        } catch (NumberFormatException ignored) {
            com.bumptech.glide.Glide.with(context).load(f).into(imageView);

            ImageRotation.setViewRotation(context, f, imageView);
        }
    }

    protected void bindSpinner(AdapterView<?> spinner, View rowView, String key) {
        spinner.setOnItemSelectedListener(new ItemSelectedHandler(this, rowView, key));
    }

    /**
     * Evento para enviar el estado "checked" del control al campo correspondiente al key. Funciona
     * para cualquier control de usuario tipo "CompoundButton".
     */
    protected void bindCheckBox(CompoundButton checkBox, View rowView, String key) {
        checkBox.setOnCheckedChangeListener(new CheckedChangeHandler(this, rowView, key));
    }

    private TextWatcher textWatcher;

    /**
     * Evento para enviar la información escrita en el EditText correspondiente al dataset.
     * Basta con evitar llamar a este metodo base en la implementación correspondiente
     * sobreescribiendo este evento sin llamada "super".
     */
    protected void bindEditText(final EditText editText, View rowView, String key) {
        // Escribe y actualiza el dataset
        editText.setOnFocusChangeListener(new EditTextFocusHandler(this, rowView, editText, key));
        // One watcher is shared by every EditText of this adapter; it only switches the dataset to
        // edit mode. The value itself is written when focus is lost.
        if (textWatcher == null) {
            textWatcher = new TextWatcher() {

                @Override
                public void afterTextChanged(Editable s) {
                    if (!isBinding()) {
                        if (dataSet.getState() == ClientDataSet.EditState.BROWSE) {
                            // Pone el dataset en modo edicion.
                            dataSet.edit();
                        }
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            };
        }
        // This flag on the EditText keeps repeated binds from adding the same watcher twice.
        // ViewTags uses the same key for its map on row views.
        if (editText.getTag(0x02000000) == null) {
            editText.addTextChangedListener(textWatcher);
            editText.setTag(0x02000000, true);
        }
    }

    protected abstract void onBindView(View fieldView, View rowView, String key);

    /**
     * Evento que se debe sobreescribir para realizar las manipulaciones de etiquetas. En este evento
     * se recibe el valor del rowView, el control de usuario y la etiqueta,
     * a partir de eso se pasa el valor al objeto correspondiente.
     *
     * @param fieldView Control de usuario a ser manipulado.
     * @param rowView Contenedor de la vista.
     * @param key       Nombre del campo o etiqueta.
     * @param row       Información a enviar a la etiqueta.
     * @param position  Posicion de registro en el dataset.
     */
    protected abstract void onBindRowView(View fieldView, View rowView, String key, Record row, int position);

    /**
     * Este evento es muy similar al evento "onBindRowView", pero esta esta fuertemente ligado al evento
     * basado en interfaces "OnFocusChange", de este evento se obtiene el cambio de valor
     * en algun control tipo caja de texto o spinner, ademas tambien informa el valor antiguo.
     *
     * @param fieldView  Contro a bindear.
     * @param rowView  Vista.
     * @param key Etiqueta definida en la correspondiente implementación donde se consultara el
     *                  valor anterior y a la que se enviara el nuevo valor.
     * @param newValue  El parametro newValue representa el nuevo valor.
     * @param oldValue  Parametro que representa el antiguo valor.
     */
    protected abstract void onValueChanged(View fieldView, View rowView, String key, String newValue, String oldValue);

    @Override
    public ClientDataSet getModel() {
        return dataSet;
    }

    @Override
    public int getItemCount() {
        // A closed dataset reports zero rows whatever getRowCount returns.
        int count = dataSet.getRowCount();
        if (dataSet.isClosed()) {
            count = 0;
        }
        return count;
    }

    @Override
    public long getItemId(int position) {
        if (dataSet.isClosed()) {
            // -1 when closed; otherwise the position itself, so ids change when rows are inserted
            // or removed.
            return -1;
        }
        return position;
    }

    @Override
    protected void finalize() throws Throwable {
        context = null;
        super.finalize();
    }

    @Override
    public void onBindViewHolder(RecordViewHolder holder, int position) {
        bindRow(holder, position);
    }

    protected class FocusHandler extends FocusChangeListener {

        public FocusHandler(View anchor) {
            super(anchor);
        }

        @Override
        protected void onFocusItem(View v, boolean hasFocus, View anchor) {
        }
    }

    protected class ClickHandler extends ClickListener {

        public ClickHandler(View anchor) {
            super(anchor);
        }

        @Override
        protected void onItemClick(View v, View anchor) {
        }
    }

    protected abstract class FocusChangeListener implements View.OnFocusChangeListener {

        private View anchor;

        public FocusChangeListener(View anchor) {
            this.anchor = anchor;
        }

        @Override
        public final void onFocusChange(View v, boolean hasFocus) {
            // Every row handler first moves the dataset to the row's stored position and only then
            // calls the subclass hook, so the hook sees the current record.
            int lCurrentPosition = (Integer) anchor.getTag(R.id.rowPosition);
            selectRow(lCurrentPosition);
            onFocusItem(v, hasFocus, anchor);
        }

        protected abstract void onFocusItem(View v, boolean hasFocus, View anchor);
    }

    /**
     * Clase base para los eventos clic de los controles de una fila; antes de llamar a
     * "onItemClick" posiciona el dataset en el registro de la fila.
     */
    public abstract class ClickListener implements View.OnClickListener {

        private View anchor;

        public ClickListener(View anchor) {
            this.anchor = anchor;
        }

        @Override
        public final void onClick(View v) {
            int lCurrentPosition = (Integer) anchor.getTag(R.id.rowPosition);
            selectRow(lCurrentPosition);
            onItemClick(v, anchor);
        }

        protected abstract void onItemClick(View v, View anchor);
    }

    protected abstract class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

        private View anchor;

        public CheckedChangeListener(View anchor) {
            this.anchor = anchor;
        }

        @Override
        public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            int lCurrentPosition = (Integer) anchor.getTag(R.id.rowPosition);
            selectRow(lCurrentPosition);
            onCheckedItem(buttonView, isChecked, anchor);
        }

        protected abstract void onCheckedItem(CompoundButton buttonView, boolean isChecked, View anchor);
    }

    protected class CheckedHandler extends CheckedChangeListener {

        public CheckedHandler(View anchor) {
            super(anchor);
        }

        @Override
        protected void onCheckedItem(CompoundButton buttonView, boolean isChecked, View anchor) {

        }
    }

    protected abstract class ItemSelectedListener implements AdapterView.OnItemSelectedListener {

        private final View anchor;
        private final String key;

        public ItemSelectedListener(View anchor, String key) {
            this.anchor = anchor;
            this.key = key;
        }

        @Override
        public final void onItemSelected(AdapterView<?> parent,
                                         View v,
                                         int position,
                                         long id) {
            int lCurrentPosition = (Integer) anchor.getTag(R.id.rowPosition);
            // The cursor moves even during binding; only writing the new value is skipped while
            // binding.
            selectRow(lCurrentPosition);
            // Verifica cambios
            if (!isBinding()) {
                String oldValue = dataSet.getField(key).getDisplayText();
                String newValue = null;
                Adapter adapter = parent.getAdapter();
                if (adapter instanceof ModelProvider) {
                    final ClientDataSet lRowsCDS = ((ModelProvider) adapter).getModel();
                    // A ModelProvider adapter has its own dataset moved to the chosen position,
                    // and the field with the same key is read from it.
                    lRowsCDS.goTo(position);
                    newValue = lRowsCDS.getField(key).getDisplayText();
                } else if (adapter instanceof ArrayAdapter<?>) {
                    Object item = adapter.getItem(position);
                    newValue = String.valueOf(item);
                }

                // A null old value always counts as a change.
                if (oldValue == null || !oldValue.equals(newValue)) {
                    onItemChanged(parent, position, anchor, key, newValue, oldValue);
                }
            }
        }

        protected abstract void onItemChanged(View v, int pos, View anchor, String key, String newValue, String oldValue);

        @Override
        public final void onNothingSelected(AdapterView<?> parent) {
        }
    }

    private ModelListener createDataSetObserver() {
        ModelListener sDataObserver = new ModelListener() {
            private RecyclerView recyclerView;

            private boolean isListScrolling() {
                // parentView is only known after the first onCreateViewHolder, so the RecyclerView
                // is looked up lazily.
                if (recyclerView == null && parentView instanceof RecyclerView) {
                    recyclerView = (RecyclerView) parentView;
                }
                // RecyclerView throws when it is notified while computing layout. During scrolling
                // or layout the notification is skipped and the change appears on the next bind.
                return recyclerView != null && (recyclerView.getScrollState() != RecyclerView.SCROLL_STATE_IDLE || recyclerView.isComputingLayout());
            }

            @Override
            public void onDataSetChanged(ClientDataSet instance) {
                super.onDataSetChanged(instance);
                if (!isBinding()) {
                    if (!isListScrolling()) {
                        notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void onStateChanged(final ClientDataSet instance) {
                super.onStateChanged(instance);
                onDataUpdated();
                if (!isBinding()) {
                    if (!isListScrolling()) {
                        final int row = instance.getRowIndex();
                        final int maxRow = instance.size() - 1;
                        switch (instance.getState()) {
                            case INSERT:
                                // Rows after the insert are also marked changed so their stored
                                // positions are refreshed. With size 10 and row 3: maxRow 9, count
                                // 7, rows 3 to 9.
                                notifyItemInserted(row);
                                if (row < maxRow) {
                                    int count = maxRow - row + 1;
                                    notifyItemRangeChanged(row, count);
                                }
                                break;
                            case EDIT:
                                notifyItemChanged(row);
                                break;
                            case DELETE:
                                // As with insert, later rows are marked changed to refresh their
                                // stored positions.
                                notifyItemRemoved(row);
                                if (row <= maxRow) {
                                    int count = maxRow - row + 1;
                                    notifyItemRangeChanged(row, count);
                                }
                                break;
                            default:
                                // Otro estado: si quedo vacio, refresca todo.
                                if (instance.isEmpty()) {
                                    notifyDataSetChanged();
                                }
                                break;
                        }
                    }
                }
            }

            @Override
            public void onFieldChanged(final ClientDataSet instance, String field, String oldValue) {
                super.onFieldChanged(instance, field, oldValue);
                // Field changes are only forwarded when the context is an Activity, because
                // runOnUiThread is needed for calls off the main thread.
                if (context instanceof Activity) {
                    // The row is captured before posting, so a later cursor move does not change
                    // which row is refreshed.
                    final int row = instance.getRowIndex();
                    if (Looper.myLooper() == Looper.getMainLooper()) {
                        if (!isBinding()) {
                            if (!isListScrolling()) {
                                notifyItemChanged(row);
                            }
                        }
                    } else {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!isBinding()) {
                                    if (!isListScrolling()) {
                                        notifyItemChanged(row);
                                    }
                                }
                            }
                        });
                    }
                }
            }
        };
        return sDataObserver;
    }
}
