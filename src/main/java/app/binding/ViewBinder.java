package app.binding;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import dataset.BooleanStrings;
import dataset.ClientDataSet;
import dataset.DataField;
import dataset.FieldDef;
import listeners.ModelListener;
import app.util.ImageRotation;

/**
 * Clase que enlaza los datos de ClientDataSet con los controles en un layout.
 * <p>
 * Esta clase intercambia informacion automaticamente entre un modelo de ClientDataSet y su
 * layout. Se instancia enviando un {@link ClientDataSet} (model), un contexto y la vista (layout)
 * donde se realizara el binding. y la clase se encarga de todo.
 * </p>
 * <p>
 * Las vistas se buscan con el metodo {@link View#findViewWithTag(Object)}
 * </p>
 * <p>
 * Un control soportado, debe tener definido una propiedad TAG (en el xml del layout) con el mismo
 * nombre de campo que va a renderizar.
 * Por ejemplo para el campo 'nombre_campo' el control (o vista) debe tener la propiedad
 * <pre>
 *  tag = nombre_campo
 * </pre>
 * Los controles soportados y aplicaciones son:
 * *{@link EditText} para vistas que permiten editar texto
 * *{@link TextView} para vistas con texto que no se pueden editar.
 * *{@link CompoundButton} (la clase mas conocida es {@link CheckBox})
 * *{@link AdapterView} (la clase mas conocida o usada es {@link Spinner})
 * *{@link AutoCompleteTextView}
 * *Se pueden emplear vistas similares que heredan o extienden de las clases anteriores. Algunas
 * mas específicas...
 * </p>
 */
public abstract class ViewBinder extends ModelListener implements ModelProvider{

  /**
   * When false, refreshViews and refreshView return without touching any view. User edits still
   * reach the model, because the edit listeners check only isRefreshing.
   */
  public boolean bindingEnabled = true;
  protected final View rootView;
  public final Context context;
  /**
   * Tags of views that are looked up and passed to onViewBound and applyViewState but are not tied
   * to any model field. Never null after construction.
   */
  private final String[] extraKeys;
  /**
   * Clase base para enlazar los datos de un ClientDataSet con controles en un layout.
   *
   * @param context Contexto
   * @param model Clientdataset con los datos
   * @param rootView vista donde se enlazaran los datos
   * @param viewKeys keys de vistas no vinculadas a datos
   */
  public ViewBinder(Context context,
                    ClientDataSet model, View rootView, String[] viewKeys){
    this.rootView = rootView;
    this.model = model;
    // Registers this binder with the model, so the model's data, mode and field events drive the
    // refreshes below.
    model.addListener(this);
    this.context = context;
    // A null list becomes an empty array, so the loops over extraKeys need no null check.
    this.extraKeys = viewKeys != null ? viewKeys : new String[0];
  }

  /**
   * Clase base para enlazar los datos de un ClientDataSet con controles en un layout.
   *
   * @param context Contexto
   * @param model Clientdataset con los datos
   * @param rootView vista donde se enlazaran los datos
   *
   */
  public ViewBinder(Context context,
                    ClientDataSet model, View rootView){

    this(context, model, rootView, null);

  }

  /**
   * Indica si se deben asignar los listeners de edicion a la vista del campo.
   */
  protected boolean hasCustomBinding(View view, String key){
    // Default false: views are still found and passed to onViewBound, but no edit listeners are
    // attached, so user changes never reach the model unless a subclass returns true.
    return false;
  };

  /**
   * Hook called once for each view found, field or extra key, during initialization and before any
   * edit listener is attached.
   */
  protected void onViewBound(View view, View rootView, String key){};

  /**
   * Runs lazily from the first refreshViews call on a non-empty model. Only editable fields are
   * looked up, and a field without a tagged view is skipped. With no root view it returns before
   * setting initialized, so each later refresh calls it again.
   */
  private void initViews(){
    if(rootView == null){
      return;
    }
    Object keys[] = model.fieldDefs.toArray();
    for(int i = 0, length = keys.length; i < length; i++){
      FieldDef fieldDef = (FieldDef) keys[i];
      if(!fieldDef.isEditable()){
        continue;
      }
      View view = rootView.findViewWithTag(fieldDef.name);
      if(view == null){
        continue;
      }
      // Stores the view under its key; later lookups go through ViewTags.getTaggedByKey instead of
      // searching the tree with findViewWithTag.
      ViewTags.setTaggedByKey(rootView, view, fieldDef.name);
      onViewBound(view, rootView, fieldDef.name);
      if(!hasCustomBinding(view, fieldDef.name)){
        continue;
      }
      // AutoCompleteTextView extends EditText, so it must be tested first or it would get the
      // plain EditText binding.
      if(view instanceof AutoCompleteTextView){
        bindAutoComplete((AutoCompleteTextView) view, fieldDef.name);
      }else if(view instanceof EditText){
        bindEditText((EditText) view, fieldDef.name);
      }else if(view instanceof AdapterView){
        bindSpinner((AdapterView) view, fieldDef.name);
      }else if(view instanceof CompoundButton){
        bindCheckBox((CompoundButton) view, fieldDef.name);
      }
    }

    for(String key : extraKeys){
      View view = rootView.findViewWithTag(key);
      if(view == null){
        continue;
      }
      ViewTags.setTaggedByKey(rootView, view, key);
      onViewBound(view, rootView, key);
    }
    initialized = true;
  }

  /**
   * Pushes one field's current value into its stored view. Non-editable fields and fields whose
   * view was not found in initViews are skipped.
   */
  private void refreshView(String field){
    if(!bindingEnabled || rootView == null
        || !model.getField(field).getDefinition().isEditable()){
      return;
    }
    View view = ViewTags.getTaggedByKey(rootView, field);
    if(view == null){
      return;
    }
    // Order matters: CompoundButton and AutoCompleteTextView are both TextView subclasses, so they
    // must be matched before the generic TextView branch.
    if(view instanceof CompoundButton){
      ((CompoundButton) view).setChecked(model.getField(field).asBoolean());
    }else if(view instanceof AutoCompleteTextView){
      AutoCompleteTextView textView = (AutoCompleteTextView) view;
      textView.getAdapter();
      // The false argument keeps the dropdown from filtering on a value set by code.
      textView.setText(getValue(field), false);
    }else if(view instanceof TextView){
      TextView text = (TextView) view;
      String value = getValue(field);
      // Setting only a changed text avoids firing the shared TextWatcher, which would move a
      // BROWSE model into edit or append. It also keeps the caret where the user left it.
      if(!text.getText().toString().equals(value)){
        text.setText(value);
      }
    }else if(view instanceof ImageView){
      DataField dField = model.getField(field);
      ImageView imageView = (ImageView) view;
      // Integer fields are passed to Glide as a number, which Glide treats as a drawable resource
      // id. Other types use the display text as an image path.
      if(dField.getDefinition().type == FieldDef.FieldType.dtfInteger){
        Glide.with(context).load(dField.getInt()).into(imageView);
      }else{
        String path = dField.getDisplayText();
        if(path.isEmpty()){
          Glide.with(context).clear(imageView); //Limpiamos la imagen del control en caso que el campo quede vacio
        }
        else{
          Glide.with(context).load(path).into(imageView);
          ImageRotation.setViewRotation(context, path, imageView);
        }
      }
    }else if(view instanceof AdapterView){
      String filter = model.getField(field).getDisplayText();
      AdapterView spinner = (AdapterView) view;
      // Stays -1 when the adapter is neither a ModelProvider nor an ArrayAdapter, or when no item
      // matches.
      int index = -1;
      Adapter adapter = spinner.getAdapter();
      if(adapter instanceof ModelProvider){
        // Finds the row of the adapter's own dataset whose field with the same name equals this
        // field's display text.
        index = ((ModelProvider) adapter).getModel()
            .indexOfRow(new String[]{field}, new String[]{filter});
      }else if(adapter instanceof ArrayAdapter){
        // Scans from the end, so if the same item appears more than once, the last matching
        // position is chosen.
        for(int w = adapter.getCount() - 1; w >= 0; w--){
          if(adapter.getItem(w).toString().equals(filter)){
            index = w;
            break;
          }
        }
      }
      // An unchanged position is not set again, which avoids another onItemSelected call.
      if(index != spinner.getSelectedItemPosition()){
        spinner.setSelection(index);
      }
    }
  }

  /**
   * Called for every stored view, field or extra key, on each full refresh, after the field's
   * value has been written into it.
   */
  public abstract void applyViewState(View view, String key);

  @Override
  public ClientDataSet getModel(){
    return model;
  }

  /**
   * CientDataSet donde se enlazaran los datos. Se asigna en el constructor {@link
   * ViewBinder#ViewBinder(Context, ClientDataSet, View)}
   */
  protected ClientDataSet model;
  /**
   * Clase usada para escuchar cambios al vuelo en los campos. Hereda de {@link TextWatcher}.
   */
  private TextWatcher focusListener;
  private boolean refreshing, initialized;

  /**
   * Refresca las vistas cuando cambian los datos del modelo.
   */
  @Override
  public void onDataChanged(ClientDataSet dataSet){
    super.onDataChanged(dataSet);
    refreshViews();
  }

  /**
   * Refresca las vistas cuando cambia el modo del modelo, salvo si se esta escribiendo en un
   * campo de texto.
   */
  @Override
  public void onModeChanged(ClientDataSet dataSet){
    // While the user types, afterTextChanged has already moved the model out of BROWSE. A full
    // refresh on that mode change would overwrite the text being entered.
    super.onModeChanged(dataSet);
    if(!editing){
      refreshViews();
    }
  }

  @Override
  public void onFieldChanged(ClientDataSet dataSet, String value, String field){
    super.onFieldChanged(dataSet, value, field);
    // Refreshes only this field and does not set the refreshing flag, so the edit listeners on
    // that view are not suppressed.
    refreshView(field);
  }

  /**
   * Refresca la vista. Manda a llamar el metodo {@link ViewBinder#refreshViews()}
   */
  public void refresh(){
    refreshViews();
  }

  /**
   * Limpia el {@link ViewBinder#model}, es decir manda llamar el metodo {@link ClientDataSet#clear()}
   *
   */
  public void clear(){
    model.clear();
  }

  /**
   * Limpia el enfoque en la vista root.
   */
  public void clearFocus(){
    rootView.clearFocus();
  }

  /**
   * Ejecuta #refreshView por cada control.
   *
   * @see ViewBinder#refreshView(String)
   */
  protected void refreshViews(){
    // An empty model leaves the views as they are and postpones initialization until rows exist.
    if(model.size() <= 0 || !bindingEnabled){
      return;
    }
    if(!initialized){
      initViews();
    }
    // While true, the edit listeners ignore the change events raised by the values written below.
    // A refresh therefore never writes back into the model or starts an edit.
    refreshing = true;
    Object keys[] = model.fieldDefs.toArray();
    for(int i = 0, length = keys.length; i < length; i++){
      FieldDef fieldDef = (FieldDef) keys[i];
      if(!fieldDef.isEditable()){
        continue;
      }
      View view = ViewTags.getTaggedByKey(rootView, fieldDef.name);
      if(view == null){
        continue;
      }
      refreshView(fieldDef.name);
      applyViewState(view, fieldDef.name);
    }

    for(String key : extraKeys){
      View view = ViewTags.getTaggedByKey(rootView, key);
      if(view == null){
        continue;
      }
      applyViewState(view, key);
    }
    refreshing = false;
  }

  /**
   * Helper para el estado del binding.
   *
   * @return si el binder esta enlazando datos al control o no.
   */
  public boolean isRefreshing(){
    return refreshing;
  }

  /**
   * The value shown in views and also compared against user input. Overriding it changes both.
   */
  protected String getValue(String field){
    return model.getField(field).getDisplayText();
  }

  /**
   * Evento que se arroja cuando cambia el valor del campo. Se puede implementar indistintamente el
   * origen del evento (si fue un spinner, un edittext, etc)
   *
   * @param v el control
   * @param field el campo
   * @param value el nuevo valor
   *
   */
  protected void onValueChanged(View v, String field, String value){}
  /**
   * Emula el cambio de registro en el ClientDataSet asociado al control (Spinner). La clase puede
   * ser ArrayAdapter o cualquier clase que nos arroje a partir del getAdapter()
   *
   * 1. Almacena el valor inicial 2. Recupera el valor tecleado o seleccionado 3. Se compara valor
   * seleccionado contra valor inicial 4. Si fueron diferentes se hace un {@link
   * ClientDataSet#append()} o un {@link ClientDataSet#edit()}. 5. La cantidad real de registros
   * determina el metodo a usar. 6. Asigno el valor seleccionado en el campo correspondiente.
   *
   * Es importante manejar un valor nulo, solo asignando un "0" o vacio para que se admita relaciones
   * vacias
   *
   * @param spinner control a rastrear
   * @param field campo correspondiente
   *
   */

  protected void bindSpinner(AdapterView spinner, final String field){
    // Compares the model's display text with the selected item, and equal values do nothing. In
    // BROWSE the model is edited, or appended to when it has no rows. In any other state the value
    // is written into the current record directly.
    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id){
        if(isRefreshing()){
          return;
        }
        String value = model.getField(field).getDisplayText();
        // Stays null when the adapter is neither type, and that null is then written into the
        // field.
        String newValue = null;
        Object adapter = parent.getAdapter();
        if(adapter instanceof ModelProvider){
          ClientDataSet relModel = ((ModelProvider) adapter).getModel();
          // Moves the adapter dataset's cursor to the selected row and reads the field with the
          // same name there, so that dataset must define this field.
          relModel.goTo(position);
          newValue = relModel.getField(field).getDisplayText();
        }else if(adapter instanceof ArrayAdapter){
          newValue = String.valueOf(((ArrayAdapter) adapter).getItem(position));
        }
        if(value != null && value.equals(newValue)){
          return;
        }
        if(model.getState() == ClientDataSet.EditState.BROWSE){
          if(model.getRowCount() != 0){
            model.edit();
          }else{
            model.append();
          }
        }
        model.getField(field).setInputText(newValue);
        ViewBinder.this.onValueChanged(parent, field, newValue);
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent){}
    });
  }

  /**
   * Emula el cambio de registro en el ClientDataSet asociado al control (AutoCompleteTextView). La
   * clase puede ser ArrayAdapter o cualquier clase que nos arroje a partir del getAdapter()
   *
   * 1. Almacena el valor inicial 2. Recupera el valor seleccionado 3. Se compara valor seleccionado
   * contra valor inicial 4. Si fueron diferentes se hace un {@link ClientDataSet#append()} o un
   * {@link ClientDataSet#edit()}. 5. La cantidad real de registros determina el metodo a usar. 6.
   * Asigno el valor seleccionado en el campo correspondiente.
   *
   * Es importante manejar un valor nulo, solo asignando un "0" o vacio para que se admita relaciones
   * vacias
   *
   * @param textView control a rastrear
   * @param field campo correspondiente
   *
   */
  protected void bindAutoComplete(final AutoCompleteTextView textView, final String field){
    textView.setOnItemClickListener((parent, view, position, id) -> {
      if(isRefreshing()){
        return;
      }
      String value = ViewBinder.this.getValue(field);
      String newValue = null;
      textView.getAdapter();
      // String.valueOf turns a null item into the text "null".
      newValue = String.valueOf(parent.getItemAtPosition(position));
      if(value != null && value.equals(newValue)){
        return;
      }
      if(ViewBinder.this.model.getState() == ClientDataSet.EditState.BROWSE){
        if(ViewBinder.this.model.getRowCount() != 0){
          ViewBinder.this.model.edit();
        }else{
          ViewBinder.this.model.append();
        }
      }
      ViewBinder.this.model.getField(field).setInputText(newValue);
      ViewBinder.this.onValueChanged(textView, field, newValue);
    });
  }

  /**
   * Emula el cambio de registro en el ClientDataSet asociado al control (CompoundButton [CheckBox,
   * RadioButton]).
   *
   * 1. Almacena el valor inicial 2. Recupera el valor seleccionado 3. Se compara valor seleccionado
   * contra valor inicial 4. Si fueron diferentes se hace un {@link ClientDataSet#edit()} 5. Asigno
   * el valor seleccionado en el campo correspondiente.
   *
   * @param checkBox control a rastrear
   * @param field campo correspondiente
   *
   */
  protected void bindCheckBox(CompoundButton checkBox, final String field){
    // Booleans are compared as text from BooleanStrings.formatBoolean, so the field's display text
    // must use the same format to count as unchanged. Unlike the other bindings, an empty model is
    // not appended to; only BROWSE is switched to edit.
    checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
      if(isRefreshing()){
        return;
      }
      String initialValue = model.getField(field).getDisplayText();
      String currentValue = BooleanStrings.formatBoolean(isChecked);
      if(!currentValue.equals(initialValue)){
        if(model.getState() == ClientDataSet.EditState.BROWSE){
          model.edit();
        }
        model.getField(field).setInputText(currentValue);
        ViewBinder.this.onValueChanged(buttonView, field, currentValue);
      }
    });
  }

  private boolean editing = false;

  @SuppressLint("ResourceType")
  protected void bindEditText(final EditText text, final String field){


    // Gaining focus selects all the text. Losing focus commits the typed text to the model. The
    // editing flag is cleared before the refreshing check, so it is cleared even during a refresh.
    text.setOnFocusChangeListener((v, hasFocus) -> {
      if(hasFocus){
        focusedView = v;
        text.setSelectAllOnFocus(true);
        text.selectAll();
        return;
      }
      editing = false;
      if(isRefreshing()){
        return;
      }
      String value = ViewBinder.this.getValue(field);
      String newValue = String.valueOf(text.getText());
      boolean changed = true;
      if(value != null && value.equals(newValue)){
        changed = false;
      }
      if(!changed){
        return;
      }
      if(ViewBinder.this.model.getState() == ClientDataSet.EditState.BROWSE){
        if(ViewBinder.this.model.getRowCount() != 0){
          ViewBinder.this.model.edit();
        }else{
          ViewBinder.this.model.append();
        }
      }
      ViewBinder.this.model.getField(field).setInputText(newValue);
      ViewBinder.this.onValueChanged(v, field, newValue);
    });
    if(focusListener == null){
      // One watcher instance is shared by every bound EditText. It writes no text; it only moves
      // the model out of BROWSE at the first keystroke.
      focusListener = new TextWatcher(){
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after){}

        @Override
        public void onTextChanged(CharSequence text, int start, int before, int count){}

        @Override
        public void afterTextChanged(Editable s){
          if(isRefreshing()){
            return;
          }
          if(model.getState() == ClientDataSet.EditState.BROWSE){
            // Set before the call, so any mode-change event raised by edit() or append() already
            // sees typing in progress and skips the full refresh.
            editing = true;
            if(model.getRowCount() != 0){
              model.edit();
            }else{
              model.append();
            }
          }
        }
      };
    }
    // Marca en el tag para no agregar el TextWatcher mas de una vez
    if(text.getTag(33554432) == null){
      text.addTextChangedListener(focusListener);
      text.setTag(33554432, true);
    }
  }

  private View focusedView;

}
