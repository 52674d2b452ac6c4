/*
 * Exposes the site base URL, taken from GeneralUtils, to actions that extend this class.
 */
package com.calnetor.confluence.plugins.confiforms.action;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

public class BaseUrlAwareConfluenceActionSupport extends ConfluenceActionSupport {

    public String getBaseUrl() {
        return GeneralUtils.getBaseUrl();
    }

}
