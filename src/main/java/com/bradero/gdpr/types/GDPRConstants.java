/*
 * Holds the storage name and the key strings for GDPR consent data: the consent value, its date
 * and whether it was sent.
 */
package com.bradero.gdpr.types;

public class GDPRConstants {
	public static final String BRADERO_GDPR_STORAGE_NAME	  = "gdpr_prefs";
	public static final String BRADERO_GDPR_CONSENT_KEY 	  = "gh_gdpr_consent";
	public static final String BRADERO_GDPR_OPTION_DATE 	  = "gh_gdpr_option_date";
	public static final String BRADERO_GDPR_OPTION_SENT_KEY = "gh_gdpr_consent_sent";
}
