// Stand-in for the GD runtime's inter-container controller: the receiver of the intents IccActivity hands off.
package com.solmetro.gt.icc.controller;

import android.content.ComponentName;
import android.content.Intent;

public interface IccController {

	void handleIntent(Intent intent, ComponentName caller);
}
