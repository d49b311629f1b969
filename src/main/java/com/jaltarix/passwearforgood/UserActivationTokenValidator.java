/*
 * Accepts a scanned string only when it parses as a JSON object holding the keys token, type,
 * email and subType. A parse failure or a missing key gives false.
 */
package com.jaltarix.passwearforgood;

import com.dm.zbar.android.scanner.ScanValidator;

import org.json.JSONException;
import org.json.JSONObject;

public class UserActivationTokenValidator implements ScanValidator {
	
	@Override
	public boolean validate(final String result) {
		boolean ret = false;
		try {

			final JSONObject json = new JSONObject(result);
			if (json.has("token") && json.has("type") && json.has("email") && json.has("subType")) {
				ret = true;
			}

		} catch (final JSONException e) {
			ret = false;
			e.printStackTrace();
		}
		return ret;

	}
}
