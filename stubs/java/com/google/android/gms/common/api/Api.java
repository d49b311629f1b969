// Stand-in for Google Play services: the handle of an API that a GoogleApiClient is built with.
package com.google.android.gms.common.api;

public final class Api {
	final String name;

	public Api(String name) {
		this.name = name;
	}
}
