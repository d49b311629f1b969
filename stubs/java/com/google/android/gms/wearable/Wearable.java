// Stand-in for Google Play services' wearable API: its entry points, all backed by the in-process WearableBus.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;

public class Wearable {
	public static final Api API = new Api("Wearable.API");
	public static final MessageApi MessageApi = new MessageApi();
	public static final NodeApi NodeApi = new NodeApi();
	public static final CapabilityApi CapabilityApi = new CapabilityApi();
}
