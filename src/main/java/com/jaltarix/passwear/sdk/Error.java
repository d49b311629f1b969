/*
 * Lists every error the SDK can report. Each constant carries a category, a numeric code and two
 * string resource ids, one for the message and one for a recovery hint. fromCode() turns a numeric
 * code back into its constant and falls back to ERROR_UNKNOWN.
 */
package com.jaltarix.passwear.sdk;

public enum Error
{
	/**
	 * Constants with no recovery hint use R.string.empty_string as their second resource.
	 */
	ERROR_LICENSE_OVER_CAPACITY(                   ErrorType.LICENSE,   403,  R.string.error_license_over_capacity_msg,      R.string.error_license_over_capacity_recovery),
	ERROR_LICENSE_NOT_FOUND(                       ErrorType.LICENSE,   404,  R.string.error_license_not_found_msg,          R.string.error_license_not_found_recovery),
	ERROR_LICENSE_EMAIL_NOT_ALLOWABLE(             ErrorType.LICENSE,   406,  R.string.error_license_email_not_allowable_msg,R.string.empty_string),
	ERROR_LICENSE_EXPIRED(                         ErrorType.LICENSE,   410,  R.string.error_license_expired_msg,            R.string.error_license_expired_recovery),
	ERROR_LICENSE_GENERIC(                         ErrorType.LICENSE,   500,  R.string.error_license_generic,                R.string.empty_string),
	ERROR_LICENSE_NO_CONNECTIVITY(                 ErrorType.LICENSE,   0,    R.string.error_license_no_connectivity_msg,    R.string.error_license_no_connectivity_recovery),

	ERROR_AUTH_WEARABLE_FAILED(                    ErrorType.AUTH,      1,    R.string.error_auth_wearable_failed_msg,       R.string.empty_string),
	ERROR_AUTH_PASSWORD_FAILED(                    ErrorType.AUTH,      2,    R.string.error_auth_password_failed_msg,       R.string.empty_string),
	ERROR_AUTH_OLD_PASSWORD_FAILED(                ErrorType.AUTH,      3,    R.string.error_auth_old_password_failed_msg,   R.string.empty_string),

	ERROR_WEARABLE_NOT_CONNECTED(                  ErrorType.WEARABLE,  10,   R.string.error_wearable_not_connected_msg,     R.string.error_wearable_not_connected_recovery),
	/**
	 * Codes are not in declaration order: 16 and 17 follow 10 and 15, and 41 comes before 30, so
	 * nothing may rely on ordinal order matching the codes.
	 */
	ERROR_SPECIFIC_WEARABLE_NOT_CONNECTED(         ErrorType.WEARABLE,  16,   R.string.error_specific_wearable_not_connected_msg,     R.string.error_specific_wearable_not_connected_recovery),
	ERROR_WEARABLE_NACKED(                         ErrorType.WEARABLE,  11,   R.string.error_wearable_nacked_msg,             R.string.empty_string),
	ERROR_WEARABLE_DENIED(                         ErrorType.WEARABLE,  12,   R.string.error_wearable_denied_msg,             R.string.empty_string),
	ERROR_WEARABLE_VERIFY_FAILED(                  ErrorType.WEARABLE,  13,   R.string.error_wearable_verify_failed_msg,      R.string.empty_string),
	ERROR_WEARABLE_CRYPTO_FAILED(                  ErrorType.WEARABLE,  14,   R.string.error_wearable_crypto_failed_msg,      R.string.empty_string),
	ERROR_WEARABLE_APP_NOT_INSTALLED(              ErrorType.WEARABLE,  15,   R.string.error_wearable_app_not_installed_msg,  R.string.empty_string),
	ERROR_SPECIFIC_WEARABLE_APP_NOT_INSTALLED(     ErrorType.WEARABLE,  17,   R.string.error_wearable_app_not_installed_msg,  R.string.error_specific_wearable_app_not_installed_recovery),
	/**
	 * The timeouts with codes 20 to 23 share one message resource and differ only in their
	 * recovery hint. ERROR_SPECIFIC_WEARABLE_APP_NOT_INSTALLED likewise reuses the general
	 * not-installed message.
	 */
	ERROR_WEARABLE_MESSAGE_TIMEOUT(                ErrorType.WEARABLE,  20,   R.string.error_wearable_message_timeout_msg,    R.string.empty_string),
	ERROR_WEARABLE_OPEN_TIMEOUT(                   ErrorType.WEARABLE,  21,   R.string.error_wearable_message_timeout_msg,    R.string.error_wearable_open_timeout_recovery),
	ERROR_WEARABLE_PROV_TIMEOUT(                   ErrorType.WEARABLE,  22,   R.string.error_wearable_message_timeout_msg,    R.string.error_wearable_prov_timeout_recovery),
	ERROR_WEARABLE_RPRV_TIMEOUT(                   ErrorType.WEARABLE,  23,   R.string.error_wearable_message_timeout_msg,    R.string.error_wearable_rprv_timeout_recovery),
	ERROR_WEARABLE_BT_TIMEOUT(                     ErrorType.WEARABLE,  41,   R.string.error_wearable_bt_timeout_msg,         R.string.error_wearable_bt_timeout_recovery),
	ERROR_WEARABLE_PROVISION_NOT_VALID(            ErrorType.WEARABLE,  30,   R.string.error_wearable_provision_not_valid_msg,R.string.empty_string),
	ERROR_WEARABLE_AUTH_NOT_VALID(                 ErrorType.WEARABLE,  31,   R.string.error_wearable_auth_not_valid_msg,     R.string.empty_string),

	/**
	 * Its category is LICENSE, even though code 32 sits among the wearable codes.
	 */
	ERROR_LICENSE_INVALID_TOKEN(                   ErrorType.LICENSE,   32,   R.string.error_license_invalid_token_msg,      R.string.error_license_invalid_token_recovery),

	ERROR_HANDHELD_CAMERA_MISSING(                 ErrorType.HANDHELD,  40,   R.string.error_no_camera,                       R.string.empty_string),

	/**
	 * Code -1 with both resources empty; fromCode() also returns it for any code that no constant
	 * carries.
	 */
	ERROR_UNKNOWN(                                 ErrorType.HANDHELD,  -1,   R.string.empty_string,                          R.string.empty_string);

	/**
	 * Groups errors; each category has its own label resource.
	 */
	public enum ErrorType
	{
		LICENSE(       R.string.error_type_license),
		AUTH(          R.string.error_type_auth),
		WEARABLE(      R.string.error_type_wearable),
		HANDHELD(      R.string.error_type_handheld);

		/**
		 * String resource id of the category label, set once by the constructor.
		 */
		int resourceId;

		ErrorType( int _resourceId)
		{
			this.resourceId = _resourceId;
		}

		public int getResourceId()
		{
			return resourceId;
		}
	}

	/**
	 * Set once by the constructor; no shown code writes them afterwards.
	 */
	ErrorType errorType;
	int       errorCode;
	int       msgResourceId;
	int       recoveryResourceId;

	/**
	 * Scans values() in declaration order and returns the first match. The shown codes are all
	 * distinct, so at most one matches: fromCode(22) gives ERROR_WEARABLE_PROV_TIMEOUT, and
	 * fromCode(99) gives ERROR_UNKNOWN.
	 */
	public static Error fromCode( int code)
	{
		for ( Error error : values())
		{
			if ( error.errorCode == code)
			{
				return error;
			}
		}

		return ERROR_UNKNOWN;
	}

	Error( ErrorType _errorType, int _errorCode, int _msgResourceId, int _recoveryResourceId)
	{
		errorType          = _errorType;
		errorCode          = _errorCode;
		msgResourceId      = _msgResourceId;
		recoveryResourceId = _recoveryResourceId;
	}

	public ErrorType getErrorType()
	{
		return errorType;
	}

	public int getErrorCode()
	{
		return errorCode;
	}

	public int getMsgResourceId()
	{
		return msgResourceId;
	}

	public int getRecoveryResourceId()
	{
		return recoveryResourceId;
	}
}
