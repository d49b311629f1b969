// Stand-in for Google Play services: which nodes of the in-process WearableBus advertise a capability.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public class CapabilityApi {
	public static final int FILTER_ALL = 0;
	public static final int FILTER_REACHABLE = 1;

	public interface CapabilityListener {
		void onCapabilityChanged(CapabilityInfo capabilityInfo);
	}

	public static class GetCapabilityResult implements Result {
		private final CapabilityInfo capability;

		GetCapabilityResult(CapabilityInfo capability) {
			this.capability = capability;
		}

		public CapabilityInfo getCapability() {
			return capability;
		}

		@Override
		public Status getStatus() {
			return new Status(Status.SUCCESS);
		}
	}

	/** All nodes on the bus are reachable, so both filters give the same nodes. */
	public PendingResult<GetCapabilityResult> getCapability(GoogleApiClient client, String capability, int filter) {
		return new PendingResult<GetCapabilityResult>(new GetCapabilityResult(WearableBus.capability(client.getNodeId(), capability)));
	}

	public void addCapabilityListener(GoogleApiClient client, CapabilityListener listener, String capability) {
		WearableBus.addCapabilityListener(client.getNodeId(), listener, capability);
	}

	public void removeCapabilityListener(GoogleApiClient client, CapabilityListener listener, String capability) {
		// The capability argument is ignored, so the listener is dropped for every capability it
		// was added for, where Play services removes it only for the named one.
		WearableBus.removeCapabilityListener(listener);
	}
}
