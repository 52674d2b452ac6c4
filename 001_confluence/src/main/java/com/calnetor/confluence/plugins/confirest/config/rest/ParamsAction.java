/*
 * Lists the parameter names a configuration URL expects, each as a ConfigParam with an empty
 * value. It reuses only SaveAction's bound configUrl and replaces execute, so nothing is saved.
 */
package com.calnetor.confluence.plugins.confirest.config.rest;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.calnetor.confluence.plugins.confirest.config.ConfiDocConfig;
import com.calnetor.confluence.servlet.ConfigParam;

import java.util.ArrayList;
import java.util.List;

@UnrestrictedAccess
public class ParamsAction extends SaveAction {

    private List<ConfigParam> configParams;

    @Override
    public String doDefault() throws Exception {
        return execute();
    }

    @Override
    public String execute() throws Exception {
        ConfiDocConfig config = new ConfiDocConfig();
        config.setUrl(configUrl);
        // Names come from a temporary config built from the URL alone, and the same config
        // supplies each entry's database-connection flag.
        String[] paramNames = config.getParams();

        configParams = new ArrayList<ConfigParam>();
        for (String name : paramNames) {
            configParams.add(new ConfigParam(name, "", config.isDatabaseConnection()));
        }
        return "success";
    }

    public List<ConfigParam> getConfigParams() {
        return configParams;
    }
}
