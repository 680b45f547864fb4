package com.vallanor.bestnasheed;

import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Overrides onCreatePreferences with an empty body, so the subclass adds no behaviour of its own there.
 */
public class AndromoPreferencesFragment extends PreferenceFragmentCompat
{

  @Override
  public final void onCreatePreferences(android.os.Bundle savedInstanceState, String rootKey)
  {
  }
}
