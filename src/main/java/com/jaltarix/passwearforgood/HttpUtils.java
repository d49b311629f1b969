/*
 * Connects the licence screens to the server. One method registers a scanned activation token and
 * stores the licence only if its signature matches the email. The other refreshes the stored
 * single factor and authentication settings from the server's config. Both keep their results in
 * Storage.
 */
package com.jaltarix.passwearforgood;

import android.content.Context;
import android.content.Intent;

import com.google.common.base.Optional;
import com.jaltarix.passwear.sdk.Storage;

import org.json.JSONException;
import org.json.JSONObject;

public final class HttpUtils {

    private HttpUtils() {}

    public static void dealWithUserActivationToken(JaltarixActivity activity, Intent data) {

        // The scan result is read as a JSON object with a token field; if parsing fails, the token
        // stays empty and registration is still attempted with it.
        String userActivationToken = data.getStringExtra("SCAN_RESULT");

        Context context = activity.getApplicationContext();

        String token = "";
        try {
            JSONObject obj = new JSONObject(userActivationToken);
            token = obj.getString("token");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Blocks until the server answers or the HTTP timeout runs out.
        HttpResult<License> httpResult = HttpService.SINGLETON.registerForLicense(token);

        Optional<License> optionalLicense = httpResult.getContent();

        if (optionalLicense.isPresent()) {
            License license =  optionalLicense.get();
            final LicenseValidator validator = new LicenseValidator(license.getEmail());
            if (validator.validate(license.getLicense())) {
                Storage.getInstance().setLicenceStateRenewed(context);
                Storage.getInstance().setEmail(context, license.getEmail());
                Storage.getInstance().setLicense(context, license.getLicense());
                // The class comparison is exact, so subclasses of these activities get no
                // follow-up screen.
                if (activity.getClass() == ProvisioningActivity.class) {
                    ProvisioningActivity.Stage.QR_HANDHOLD.startActivity(activity);
                } else if (activity.getClass() == UnlockScreenActivity.class) {
                    activity.startActivity(new Intent(context, UnlockScreenActivity.class));
                }
            } else {
                ProvisioningActivity.Stage.ZBAR_LICENCE_SCANNER_REQUEST.startActivity(activity);
                activity.show(com.jaltarix.passwear.sdk.Error.ERROR_LICENSE_NOT_FOUND);
            }
        } else {
            ProvisioningActivity.Stage.ZBAR_LICENCE_SCANNER_REQUEST.startActivity(activity);
            // The HTTP status picks the error, and it is 0 when no response was read.
            activity.show(com.jaltarix.passwear.sdk.Error.fromCode(httpResult.getStatus()));
        }
    }

    public static void checkLicenseServerStatus(final Context context) {
        final Storage storage = Storage.getInstance();
        License license = new License(storage.getEmail(context), storage.getLicense(context));
        HttpService.SINGLETON.checkLicence(license, new HttpService.Callback() {
            // Runs on the AsyncTask worker thread; a null object with code 0 changes nothing.
            @Override
            public void call(JSONObject filterValues, int httpCode) {
                // 404 and 410 mark the licence expired and skip the config entirely.
                if (httpCode == 404 || httpCode == 410) {
                    storage.setLicenceStateExpired(context, httpCode);
                } else {
                    if (filterValues != null) {
                        try {
                            // has() together with parseBoolean of toString accepts both JSON true
                            // and the string "true". A missing key, or the {"value": ...} wrapper
                            // for plain text, counts as false.
                            boolean isSingleFactor = (filterValues.has("single_factor") && Boolean.parseBoolean(filterValues.get("single_factor").toString()));
                            boolean isBlueToothAuth = (filterValues.has("bluetooth_authentication") && Boolean.parseBoolean(filterValues.get("bluetooth_authentication").toString()));
                            boolean isConfRequired = (filterValues.has("confirmation_required") && Boolean.parseBoolean(filterValues.get("confirmation_required").toString()));

                            // If the server's single factor value differs from one stored earlier,
                            // only a device reset is flagged, and the stored settings stay
                            // unchanged.
                            boolean deviceReset = storage.hasSingleFactorStateBeenSet(context) && storage.getSingleFactorState(context) != isSingleFactor;
                            if (deviceReset) {
                                storage.setDeviceResetWanted(context, true);
                            } else {
                                storage.setSingleFactorState(context, isSingleFactor);
                                String authType;
                                // Bluetooth with confirmation gives "BC", Bluetooth alone gives
                                // "BT", and anything else gives "QR"; for example,
                                // {"bluetooth_authentication":true} stores "BT".
                                if (isBlueToothAuth)
                                    if (isConfRequired)
                                        authType = "BC";
                                    else
                                        authType = "BT";
                                else
                                    authType = "QR";
                                storage.setUpdatedAuthType(context, authType);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }
}
