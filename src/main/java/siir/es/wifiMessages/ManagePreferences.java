/*
 * Shows the checkboxes from R.xml.preferences; each change is saved to the default shared
 * preferences that the activity reads.
 */
package siir.es.wifiMessages;

import android.os.Bundle;
import android.preference.PreferenceActivity;

// Pantalla de preferencias: vibrar, sonido y aviso antes de llamar
public class ManagePreferences extends PreferenceActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
