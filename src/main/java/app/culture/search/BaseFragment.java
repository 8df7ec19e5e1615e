/*
 * Gives the search fragments shared lifecycle state: onAttach loads the app settings and keeps the
 * host when it can close details, and onPause/onResume keep a flag of whether the fragment is in
 * the foreground.
 */
package app.culture.search;

import android.content.Context;

import data.AppConfig;

public abstract class BaseFragment extends ui.BaseFragment {

  /**
   * Host of a details fragment, which closes the details it shows.
   */
  public interface DetailsHost {
    void closeDetails();
  }

  protected boolean resumed;
  protected AppConfig settings;
  /**
   * The host activity when it shows details (null under other hosts).
   */
  protected DetailsHost ownerActivity;

  @Override
  public void onAttach(Context context) {

    super.onAttach(context);
    settings = AppConfig.getInstance(context);
    if (context instanceof DetailsHost) {
      ownerActivity = (DetailsHost) context;
    }

  }

  @Override
  public void onPause() {

    super.onPause();
    resumed = false;

  }

  @Override
  public void onResume() {

    super.onResume();
    resumed = true;

  }

  /**
   * Does nothing here; a subclass may override it.
   */
  public void onDataUpdated() { }

}
