/*
 * Binds a ClientDataSet to a layout for display only, since hasCustomBinding stays false and no
 * edit listeners are attached.
 */
package app.binding;

import android.content.Context;
import android.view.View;

import dataset.ClientDataSet;

public class SimpleViewBinder extends ViewBinder{

  public SimpleViewBinder(Context context, ClientDataSet model, View rootView){
    super(context, model, rootView);
    // An empty model shows nothing until a later data change.
    refresh();
  }

  @Override
  public void applyViewState(View view, String key){

  }
}
