/*
 * Builds the list of web-service configurations shown on a user's profile page. doDefault loads
 * all configs and keeps those for which the static isOwner passes, which covers every config for
 * administrators. It also keeps only configs whose restrictions grant access, sorts them by name
 * and fills lastTimeUsed from the cache when the cached value is numeric. The results then replace
 * the contents of wsConfigs.
 */
package com.calnetor.confluence.plugins.confiforms.action;

import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.user.actions.AbstractUserProfileAction;
import com.atlassian.xwork.HttpMethod;
import com.atlassian.xwork.PermittedMethods;
import com.calnetor.confluence.plugins.confiforms.action.config.WSConfig;
import com.calnetor.confluence.plugins.confiforms.service.StorageManager;
import com.calnetor.confluence.plugins.confiforms.service.cache.ConfiFormsCacheManager;
import com.calnetor.confluence.plugins.confiforms.util.ComparatorFactory;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class UserSettingsAction extends AbstractUserProfileAction {

	protected StorageManager storageManager;
	public void setStorageManager(StorageManager storageManager) {
		this.storageManager = storageManager;
	}

	private ConfiFormsCacheManager confiFormsCacheManager;
	
	public void setConfiFormsCacheManager(ConfiFormsCacheManager confiFormsCacheManager) {
		this.confiFormsCacheManager = confiFormsCacheManager;
	}
	
    /**
     * Final, so doDefault refills it rather than reassigning it.
     */
    private final List<WSConfig> wsConfigs = new ArrayList<>();
    public List<WSConfig> getWsConfigs() {
		return wsConfigs;
	}

	@PermittedMethods({HttpMethod.GET, HttpMethod.POST})
	public String doDefault() throws Exception {
		// This local list shadows the field; all filtering and sorting happens on it before it is
		// copied across.
		final List<WSConfig> wsConfigs = storageManager.loadWsConfigs();
		
		wsConfigs.removeIf(wsConfig -> !isOwner(wsConfig, permissionManager, userAccessor));
		
		// A config must pass both the ownership and the restriction filter to remain.
		wsConfigs.removeIf(config -> 
			BaseAction.hasAccessToConfig(
				config.getRestrictionsSet(), 
				userAccessor,
				AuthenticatedUserThreadLocal.getUsername()
			) == false
		);
		
		wsConfigs.sort(ComparatorFactory.getComparator("name"));
		
		if (confiFormsCacheManager != null) {
			// lastTimeUsed will be loaded from cache
			for (WSConfig config : wsConfigs) {
				// Contents are keyed by config id; a missing or non-numeric value leaves
				// lastTimeUsed unchanged.
				String contents = confiFormsCacheManager.getContents(config.getId(), -1);
				if (GeneralUtils.isLongNumber(contents))
					config.setLastTimeUsed(GeneralUtils.toLong(contents));
			}
		}

		// Clear-then-add keeps the same list instance the getter returns.
		this.wsConfigs.clear();
		this.wsConfigs.addAll(wsConfigs);

		return SUCCESS;
	}
	
	public static boolean isOwner(WSConfig wsConfig, PermissionManager permissionManager, UserAccessor userAccessor){
		// A null config counts as owned, and a user with administrative access owns every config.
		if (wsConfig == null || MacroUtils.isHasAdministrativeAccess(permissionManager, userAccessor)) 
			return true;
		
	    // A non-admin can never own a config that has no owners.
	    if (!wsConfig.hasOwners()) 
	        return false;
	        
	    // check requestor's username
	    String usr = AuthenticatedUserThreadLocal.getUsername();
	    if (StringUtils.isNotBlank(usr)) {
	    	boolean match = false;
	    	if (StringUtils.isNotBlank(wsConfig.getOwners())) {
	        	// Owners are comma-separated and trimmed before an exact, case-sensitive
	        	// comparison; for owners "ownerA, ownerB", user "ownerB" matches.
	        	final String[] owners = wsConfig.getOwners().split(",");
	        	for (String s : owners) {
	        		if (GeneralUtils.unnullify(usr).trim().equals(GeneralUtils.unnullify(s).trim())) {
	        			match = true;
	        			break;
	        		}
	        	}
	    	}
	    	// Groups are consulted only when no username matched.
	    	if (!match && StringUtils.isNotBlank(wsConfig.getOwnerGroups())) {
	    		final String[] ownerGroups = wsConfig.getOwnerGroups().split(",");
	        	for (String ownerGroup : ownerGroups) {
	        		if (MacroUtils.isInGroup(userAccessor, usr, GeneralUtils.unnullify(ownerGroup).trim())) {
	        			match = true;
	        			break;
	        		}
	        	}
	    	}
	    	
	    	return match;
	    }
	    
	    // A blank username, such as an anonymous request, is never an owner unless the
	    // administrative check above already passed.
	    return false;
	}
	
}
