/*
 * Lets ViewBinder reach the ClientDataSet behind an adapter to match spinner rows.
 */
package app.binding;

import dataset.ClientDataSet;

/**
 * @see ClientDataSet
 */
public interface ModelProvider{

  ClientDataSet getModel();

}
