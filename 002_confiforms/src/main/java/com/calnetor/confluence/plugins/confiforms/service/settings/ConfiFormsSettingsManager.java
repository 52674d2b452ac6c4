/*
 * Reads and writes plugin-wide settings in Confluence's Bandana store under the global context,
 * turning each short setting name into a full key with toFullParameter. Every getter reads its key
 * at call time, so nothing is cached here and a saved value is seen on the next read. Unset or
 * unparsable values fall back to defaults: most flags read false when unset, but JavaScript,
 * Velocity, content indexing, strict validation and parallel filtering read true, and numeric
 * limits use fixed defaults, some with range checks. loadSettings gathers the boolean flags into
 * ConfiFormsSettings rows, and isKnownParameter tells which short names this class recognises.
 * setBandanaManager must be called before any other instance method.
 */
package com.calnetor.confluence.plugins.confiforms.service.settings;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

public class ConfiFormsSettingsManager {

    /**
     * Set only through setBandanaManager; any getter or save called before that throws
     * NullPointerException.
     */
    private BandanaManager bandanaManager;
    /**
     * Default for getMaxSpacesCount when the stored value is missing, not a number or negative.
     */
    public final static int MAX_SPACES_COUNT_SUPPORTED = 1000;
    /**
     * Keys are the package name, "_" and the short name. For example, "js" becomes
     * "com.calnetor.confluence.plugins.confiforms.service.settings_js".
     */
    private static final String javaScriptEnabled = toFullParameter("js");
    private static final String velocitySupportEnabled = toFullParameter("velocity");
    private static final String isAccountsOnly = toFullParameter("acconly");
    private static final String isMigrationAssistantEnabled = toFullParameter("migrationAssistant");
    private static final String isWhitelistEnforced = toFullParameter("whitelistEnforcement");
    private static final String isRecordsLimitsEnforced = toFullParameter("recordsLimitsEnforcement");
    private static final String isBypassReadOnlyMode = toFullParameter("bypassReadOnlyMode");
    private static final String isTurnOffFlatteningLimits = toFullParameter("turnOffFlatteningLimits");
    private static final String isSenderRestricted = toFullParameter("senderRestricted");
    private static final String allowedSpacesConfig = toFullParameter("allowedSpaces");
    private static final String maxIFTTTsPerAction = toFullParameter("maxIFTTTs");
    private static final String maxSpacesCount = toFullParameter("maxSpacesCount");
    private static final String apiToken = toFullParameter("apiToken");
    private static final String maxRecordsInView = toFullParameter("maxRecordsInView");
    private static final String defaultSender = toFullParameter("defaultSender");
    private static final String defaultFooter = toFullParameter("defaultFooter");
    private static final String mustEscapeValue = toFullParameter("mustEscapeValue");
    private static final String allowReadsDisabled = toFullParameter("allowReadsDisabled");
    private static final String bypassAttachmentCreatePermission = toFullParameter("bypassAttachmentCreatePermission");
    private static final String contentIndexing = toFullParameter("contentIndexing");
    private static final String strictFormValidation = toFullParameter("strictFormValidation");
    private static final String maxInsightObjectsPerRequest = toFullParameter("insightObjectsMaxCountPerRequest");
    private static final String maxIssuesPerRequest = toFullParameter("issuesMaxCountPerRequest");
    private static final String connectionTimeout = toFullParameter("connectionTimeout");
    private static final String allowUsersToDefineOwnConnections = toFullParameter("allowUserConnections");
    public static final String parallelLoadingEnabled = toFullParameter("parallelLoadingEnabled");
    public static final String actualDeleteSupportEnabled = toFullParameter("actualDeleteSupportEnabled");
    private static final String parallelFilteringEnabled = toFullParameter("parallelFilteringEnabled");
    private static final String confiFormsServer = toFullParameter("confiFormsServer");
    
    public void setBandanaManager(BandanaManager bandanaManager) {
        this.bandanaManager = bandanaManager;
    }

    /**
     * Takes the short name and stores the string under the global context with no space scope. Any
     * name is accepted here; isKnownParameter is the separate check for recognised names.
     */
    public void saveSettings(String parameterName, String paramState) {
        bandanaManager.setValue(new ConfluenceBandanaContext(), toFullParameter(parameterName), paramState);
    }

    /**
     * Static keys and runtime lookups both go through this method, so a short name saved by
     * saveSettings matches the key a getter reads.
     */
    public static String toFullParameter(String parameterName) {
    	return ConfiFormsSettingsManager.class.getPackage().getName() + "_" + parameterName;
    }
    
    /**
     * The stored flag means disabled, so the result is inverted: unset gives true, "true" in any
     * case gives false, and "false" or any other text gives true. This matches reverse=true for
     * "js" in loadSettings.
     */
    public boolean isJavaScriptEnabled() {
        final Object value = bandanaManager.getValue(new ConfluenceBandanaContext(), javaScriptEnabled);
        return (value == null || !Boolean.parseBoolean(value.toString()));
    }
    
    /**
     * Inverted in the same way as isJavaScriptEnabled: a stored "true" turns Velocity support off.
     */
    public boolean isVelocitySupportEnabled() {
    	 final Object value = bandanaManager.getValue(new ConfluenceBandanaContext(), velocitySupportEnabled);
         return (value == null || !Boolean.parseBoolean(value.toString()));
    }

    /**
     * Null gives false. Both sides carry the same package prefix, so this amounts to matching the
     * short name exactly and case-sensitively, for example "js" matches and "JS" does not. A new
     * setting must be added to this chain to be recognised.
     */
    public boolean isKnownParameter(String parameter) {
        return parameter != null && (
        		javaScriptEnabled.equals(toFullParameter(parameter)) || 
        		velocitySupportEnabled.equals(toFullParameter(parameter)) ||
        		isMigrationAssistantEnabled.equals(toFullParameter(parameter)) ||
        		isWhitelistEnforced.equals(toFullParameter(parameter)) ||
        		isAccountsOnly.equals(toFullParameter(parameter)) ||
        		isRecordsLimitsEnforced.equals(toFullParameter(parameter)) ||
        		maxRecordsInView.equals(toFullParameter(parameter)) ||
        		maxInsightObjectsPerRequest.equals(toFullParameter(parameter)) ||
        		maxIssuesPerRequest.equals(toFullParameter(parameter)) ||
        		connectionTimeout.equals(toFullParameter(parameter)) ||
        		maxIFTTTsPerAction.equals(toFullParameter(parameter)) ||
        		maxSpacesCount.equals(toFullParameter(parameter)) ||
        		apiToken.equals(toFullParameter(parameter)) ||
        		isBypassReadOnlyMode.equals(toFullParameter(parameter)) ||
        		isSenderRestricted.equals(toFullParameter(parameter)) ||
        		defaultSender.equals(toFullParameter(parameter)) ||
        		defaultFooter.equals(toFullParameter(parameter)) ||
        		isTurnOffFlatteningLimits.equals(toFullParameter(parameter)) ||
        		mustEscapeValue.equals(toFullParameter(parameter)) ||
        		bypassAttachmentCreatePermission.equals(toFullParameter(parameter)) ||
        		allowReadsDisabled.equals(toFullParameter(parameter)) ||
        		allowedSpacesConfig.equals(toFullParameter(parameter)) ||
        		allowUsersToDefineOwnConnections.equals(toFullParameter(parameter)) ||
        		contentIndexing.equals(toFullParameter(parameter)) ||
        		strictFormValidation.equals(toFullParameter(parameter)) ||
        		parallelLoadingEnabled.equals(toFullParameter(parameter)) ||
        		actualDeleteSupportEnabled.equals(toFullParameter(parameter)) ||
        		parallelFilteringEnabled.equals(toFullParameter(parameter)) ||
        		confiFormsServer.equals(toFullParameter(parameter))
        );
	}

    /**
     * Builds the boolean settings only; numeric and text settings such as maxIFTTTs, apiToken and
     * allowedSpaces are not listed. Each status is read from the store now, and the short names
     * must match the ones given to toFullParameter. The list from Arrays.asList has a fixed size.
     */
    public List<ConfiFormsSettings> loadSettings() {
        return Arrays.asList(
                new ConfiFormsSettings("js", "JavaScript support (Enable/Disable custom JavaScript in ConfiForms)", isJavaScriptEnabled(), true),
                new ConfiFormsSettings("velocity", "Velocity templates inside IFTTT macros support (Enable/Disable Velocity templating)", isVelocitySupportEnabled(), true),
                new ConfiFormsSettings("acconly", "Force ConfiForms to use accounts only for recipients/senders in IFTTT rules", isAccountsOnly(), false),
                new ConfiFormsSettings("migrationAssistant", "Enable/Disable Migration Assistant (option in form's Admin UI)", isMigrationAssistantEnabled(), false),
                new ConfiFormsSettings("whitelistEnforcement", "Whitelist check for outbound connection is enforced", isWhitelistEnforced(), false),
                new ConfiFormsSettings("recordsLimitsEnforcement", "Enforce limits on ConfiForms views created by users (Restrict 'NO LIMIT' option)", isRecordsLimitsEnforced(), false),
                new ConfiFormsSettings("bypassReadOnlyMode", "Bypass Confluence readonly mode (ConfiForms will continue to operate even if the readonly mode for Confluence is enabled)", isBypassReadOnlyMode(), false),
                new ConfiFormsSettings("bypassAttachmentCreatePermission", "Bypass Confluence page permissions when uploading attachments through the form (This can also be set on each form individually)", isBypassAttachmentCreatePermission(), false),
                new ConfiFormsSettings("turnOffFlatteningLimits", "By default, flattening entries works for records having maximum 3 multi-value fields, and also for the forms having less than 5000 records. You can turn these limits off, but be aware that it might dramatically load your system", isTurnOffFlatteningLimits(), false),
                new ConfiFormsSettings("senderRestricted", "Restrict senders to current user account only (users are not allowed to override this in their configurations). By default, users are allowed to set sender's in ConfiForms IFTTT macro ('Send Email' action). You can restrict this here.", isSenderRestricted(), false),
                new ConfiFormsSettings("mustEscapeValue", "Always escapes the value stored with ConfiForms when rendered (to prevent possible XSS when values are transformed with virtual functions)", isMustEscapeValue(), false),
                new ConfiFormsSettings("allowReadsDisabled", "Disable using of 'Allow data reads even if a user does not have read access on the page' option on forms and enforce following Confluence permissions strictly", isAllowReadsDisabled(), false),
                new ConfiFormsSettings("allowUserConnections", "Allow users to define and manage own connections. Visible under user profile settings", isAllowUserConnectionsEnabled(), false),
                new ConfiFormsSettings("contentIndexing", "Globally enable/disable ConfiForms content indexing. By default (when form is set with enabled export and not restricted), ConfiForms will attempt to provide a content extractor to Confluence to extract the form's content to make it searchable via Confluence search", isEnabledConfiFormsContentIndexing(), true),
                new ConfiFormsSettings("strictFormValidation", "Enable/disable strict form validation rules - fields naming conventions and rules, field max length (60 symbols) ", isStrictFormValidationEnforced(), false),
                new ConfiFormsSettings("actualDeleteSupportEnabled", "Enable/disable support for actual deletes. By default, ConfiForms uses soft deletes which allows forms to have fast way of generating record IDs, but this requires phantom records to be never deleted physically from the database. You can switch to a less performant method, which will allow you to physically clean up the storage. This actually works (and performs) better for the old forms that have many deleted records. Please note that disabling this option after you have deleted physically records in a database may cause unpredictable results and side effects", isActualDeleteSupportEnabled(), false),
                new ConfiFormsSettings("parallelLoadingEnabled", "Enable/disable parallel (multi-threaded) loading for the data storage. This may increase memory consumption (short spikes while loading)", isParallelLoadingEnabled(), false),
                new ConfiFormsSettings("parallelFilteringEnabled", "Enable/disable parallel (multi-threaded) data filtering. Parallel filtering is never used for expressions using _count, but used otherwise (by default) to speed up the performance. This may increase memory consumption (short spikes while filtering)", isParallelFilteringEnabled(), false)
                );
    }
    
    /**
     * Boolean.parseBoolean accepts only "true" in any case, so unset, "yes" or "1" all give false;
     * the other default-false flags below follow the same rule.
     */
    public boolean isAccountsOnly() {
        final Object value = bandanaManager.getValue(new ConfluenceBandanaContext(), isAccountsOnly);
        return (value != null && Boolean.parseBoolean(value.toString()));
    }

    /**
     * Returns "" when unset, never null; isRestrictedFor depends on this.
     */
    public String loadRestrictedSpaces() {
        final Object value = bandanaManager.getValue(new ConfluenceBandanaContext(), allowedSpacesConfig);
        return value == null? "" : value.toString();
    }
    
    /**
     * Returns "" when unset, never null.
     */
    public String getApiToken() {
        final Object value = bandanaManager.getValue(new ConfluenceBandanaContext(), apiToken);
        return value == null? "" : value.toString();    	
    }

	/**
	 * Unset or non-numeric values give 200. "1.5" passes isNumber but fails integer parsing, so
	 * toInt also gives 200. There is no range check here, so "-5" is returned as -5.
	 */
	public Integer getMaxIFTTTsPerAction() {
		final Object value = bandanaManager.getValue(new ConfluenceBandanaContext(),
				maxIFTTTsPerAction);
		if (value != null && NumberUtils.isNumber(value.toString())) {
			return NumberUtils.toInt(value.toString(), 200);
		} else {
			return 200;
		}
	}

    /**
     * Only negative numbers are replaced: "-1" gives 1000, "0" gives 0, "abc" gives 1000.
     */
    public Integer getMaxSpacesCount() {
        final Object value = bandanaManager.getValue(new ConfluenceBandanaContext(), maxSpacesCount);
        if (value != null && NumberUtils.isNumber(value.toString())) {
            int spacesSupported = NumberUtils.toInt(value.toString(), MAX_SPACES_COUNT_SUPPORTED);
            return spacesSupported < 0? MAX_SPACES_COUNT_SUPPORTED: spacesSupported;
        } else {
            return MAX_SPACES_COUNT_SUPPORTED;
        }
    }

    /**
     * True means the space is outside the allowed list. An empty or blank list gives false for
     * every key. With "DEV,OPS", "DEV" gives false and "HR" gives true. Entries are not trimmed,
     * so with "DEV, OPS" the entry is " OPS" and "OPS" reads as restricted.
     */
    public boolean isRestrictedFor(String spaceKey) {
        String restrictedSpaces = loadRestrictedSpaces();
            return restrictedSpaces != null && !restrictedSpaces.trim().isEmpty()
                    && new HashSet<String>(Arrays.asList(restrictedSpaces.split(",")))
                    .contains(spaceKey) == false;
    
    }

	public boolean isMigrationAssistantEnabled() {
        final Object value = bandanaManager.getValue(new ConfluenceBandanaContext(), isMigrationAssistantEnabled);
        return (value != null && Boolean.parseBoolean(value.toString()));
	}

	public boolean isWhitelistEnforced() {
        final Object value = bandanaManager.getValue(new ConfluenceBandanaContext(), isWhitelistEnforced);
        return (value != null && Boolean.parseBoolean(value.toString()));
	}

	public boolean isRecordsLimitsEnforced() {
        final Object value = bandanaManager.getValue(new ConfluenceBandanaContext(), isRecordsLimitsEnforced);
        return (value != null && Boolean.parseBoolean(value.toString()));
	}

	public boolean isBypassReadOnlyMode() {
        final Object value = bandanaManager.getValue(new ConfluenceBandanaContext(), isBypassReadOnlyMode);
        return (value != null && Boolean.parseBoolean(value.toString()));
	}

	public boolean isTurnOffFlatteningLimits() {
        final Object value = bandanaManager.getValue(new ConfluenceBandanaContext(), isTurnOffFlatteningLimits);
        return (value != null && Boolean.parseBoolean(value.toString()));
	}
	
	public boolean isSenderRestricted() {
        final Object value = bandanaManager.getValue(new ConfluenceBandanaContext(), isSenderRestricted);
        return (value != null && Boolean.parseBoolean(value.toString()));
	}
	
	/**
	 * Checks only that some non-blank text is stored; the value is not checked to be a number.
	 */
	public boolean hasMaxRecordsInView() {
		return StringUtils.isNotBlank(getMaxRecordsInView());
	}

	/**
	 * Returns null when unset, unlike loadRestrictedSpaces which returns "".
	 */
	public String getMaxRecordsInView() {
        final Object value = bandanaManager.getValue(new ConfluenceBandanaContext(), maxRecordsInView);
        return value == null? null : value.toString();
	}	
	
	/**
	 * Returns null when unset.
	 */
	public String getDefaultSender() {
        final Object value = bandanaManager.getValue(new ConfluenceBandanaContext(), defaultSender);
        return value == null? null : value.toString();
	}

	/**
	 * Returns null when unset.
	 */
	public String getDefaultFooter() {
        final Object value = bandanaManager.getValue(new ConfluenceBandanaContext(), defaultFooter);
        return value == null? null : value.toString();
	}
	
	/**
	 * Accepts only 1 to 5000; anything else, unset or non-numeric gives 100. For example "6000"
	 * gives 100, "0" gives 100 and "300" gives 300.
	 */
	public int getMaxInsightObjectsPerRequest() {
        final Object value = bandanaManager.getValue(new ConfluenceBandanaContext(), maxInsightObjectsPerRequest);
        if (value != null && NumberUtils.isNumber(value.toString())) {
            int max = NumberUtils.toInt(value.toString(), 100);
            return (max>0&&max<=5000)?max:100; 
        } else {
            return 100;
        }
	}
	
	/**
	 * Accepts only 1 to 2000, otherwise 250. For example "2500" gives 250.
	 */
	public int getMaxIssuesPerRequest() {
        final Object value = bandanaManager.getValue(new ConfluenceBandanaContext(), maxIssuesPerRequest);
        if (value != null && NumberUtils.isNumber(value.toString())) {
            int max = NumberUtils.toInt(value.toString(), 250);
            return (max>0&&max<=2000)?max:250; 
        } else {
            return 250;
        }
	}

	/**
	 * Accepts only 1 to 600, otherwise 30. For example "0" or "900" give 30.
	 */
	public int getConnectionTimeout() {
        final Object value = bandanaManager.getValue(new ConfluenceBandanaContext(), connectionTimeout);
        if (value != null && NumberUtils.isNumber(value.toString())) {
            int max = NumberUtils.toInt(value.toString(), 30);
            return (max>0&&max<=600)?max:30; 
        } else {
            return 30;
        }
	}
	
	public boolean isMustEscapeValue() {
        final Object value = bandanaManager.getValue(new ConfluenceBandanaContext(), mustEscapeValue);
        return (value != null && Boolean.parseBoolean(value.toString()));
	}
	
	public boolean isAllowReadsDisabled() {
        final Object value = bandanaManager.getValue(new ConfluenceBandanaContext(), allowReadsDisabled);
        return (value != null && Boolean.parseBoolean(value.toString()));
	}
	
	public boolean isAllowUserConnectionsEnabled() {
        final Object value = bandanaManager.getValue(new ConfluenceBandanaContext(), allowUsersToDefineOwnConnections);
        return (value != null && Boolean.parseBoolean(value.toString()));
	}
	
	/**
	 * Defaults to true when unset; only a stored value other than "true" turns it off. It is still
	 * listed with reverse=false.
	 */
	public boolean isStrictFormValidationEnforced() {
        final Object value = bandanaManager.getValue(new ConfluenceBandanaContext(), strictFormValidation);
        return value == null || Boolean.parseBoolean(value.toString());
	}
	
	public boolean isParallelLoadingEnabled() {
        final Object value = bandanaManager.getValue(new ConfluenceBandanaContext(), parallelLoadingEnabled);
        return (value != null && Boolean.parseBoolean(value.toString()));
	}
	
	public boolean isActualDeleteSupportEnabled() {
        final Object value = bandanaManager.getValue(new ConfluenceBandanaContext(), actualDeleteSupportEnabled);
        return (value != null && Boolean.parseBoolean(value.toString()));
	}
	
	/**
	 * Defaults to true when unset, like isStrictFormValidationEnforced.
	 */
	public boolean isParallelFilteringEnabled() {
        final Object value = bandanaManager.getValue(new ConfluenceBandanaContext(), parallelFilteringEnabled);
        return value == null || Boolean.parseBoolean(value.toString());
	}
	
	/**
	 * Inverted like isJavaScriptEnabled: a stored "true" disables indexing and unset enables it,
	 * matching reverse=true in loadSettings.
	 */
	public boolean isEnabledConfiFormsContentIndexing() {
        final Object value = bandanaManager.getValue(new ConfluenceBandanaContext(), contentIndexing);
        return value == null || !Boolean.parseBoolean(value.toString());
	}

	public boolean isBypassAttachmentCreatePermission() {
        final Object value = bandanaManager.getValue(new ConfluenceBandanaContext(), bypassAttachmentCreatePermission);
        return (value != null && Boolean.parseBoolean(value.toString()));
	}


    /** The base URL of the cloud server that migrated forms are sent to; "" when unset. */
    public String getConfiFormsServer() {
        final Object value = bandanaManager.getValue(new ConfluenceBandanaContext(), confiFormsServer);
        return value == null ? "" : value.toString();
    }

    /**
     * A snapshot row for display, built by loadSettings. The status is the getter's result at
     * build time and is not re-read. The constructor is package-private, so rows are made only
     * from within this package.
     */
    public static class ConfiFormsSettings {

        private final String parameterName;
        private final String parameterDescription;
        private final boolean parameterStatus;
        /**
         * "Reverse" definition is used to display a parameter as opposing to its logical sense.
         * e.g. JavaScript support parameter is enabled by default only to be disabled or not used.
         * Logically it means option is enabled (from language meaning) but for administrators 
         * it means that it is disabled (if its is option 'on' it means it is disabled and option 
         * 'off' meaning the JS support is enabled by default)
         */
        private final boolean reverse;

        ConfiFormsSettings(String parameterName, String parameterDescription, boolean parameterStatus, boolean reverse) {
            this.parameterName = parameterName;
            this.parameterDescription = parameterDescription;
            this.parameterStatus = parameterStatus;
            this.reverse = reverse;
        }

        public String getParameterName() {
            return parameterName;
        }

        public String getParameterDescription() {
            return parameterDescription;
        }

        /**
         * Returns the same value as isParameterStatus; both accessor styles are kept.
         */
        public boolean getParameterStatus() {
            return parameterStatus;
        }

        public boolean isParameterStatus() {
			return parameterStatus;
		}

		public boolean isReverse() {
			return reverse;
		}

    }
}
