package cs.fsu.iFall;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class iFallThresholds extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//Every value saved here lands in the default preferences the service reads
		addPreferencesFromResource(R.xml.pref);
	}
}
