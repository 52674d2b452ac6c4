/*
 * Reads the user macro map that Confluence keeps in Bandana's global context; the BandanaManager
 * comes in through the autowired setter.
 */
package com.calnetor.confluence.plugins.smarttemplates.service;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.renderer.UserMacroConfig;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UserMacroLibraryManager {

    private BandanaManager bandanaManager;

    @Autowired
    public void setBandanaManager(BandanaManager bandanaManager) {
        this.bandanaManager = bandanaManager;
    }

    public  Map<String, UserMacroConfig> getUserMacros() {
        Object value = bandanaManager.getValue(new ConfluenceBandanaContext(), "atlassian.confluence.user.macros");
        // When nothing is stored, a new empty HashMap comes back, so callers never get null; a
        // stored value is cast unchecked to the map type.
        return (value == null ? new HashMap<String, UserMacroConfig>() : (Map<String, UserMacroConfig>) value);
    }
}
