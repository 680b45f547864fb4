package com.vallanor.bestnasheed;

import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Overrides a() with an empty body, so the subclass adds no behaviour of its own there.
 */
public class AndromoPreferencesFragment extends PreferenceFragmentCompat
{

  @Override
  public final void a()
  {
  }
}
