package app.culture.search;

import android.content.Context;

import data.AppConfig;

public abstract class BaseFragment extends ui.BaseFragment {

  protected boolean resumed;
  protected AppConfig settings;

  @Override
  public void onAttach(Context context) {

    super.onAttach(context);
    settings = AppConfig.getInstance(context);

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

  public void onDataUpdated() { }

}
