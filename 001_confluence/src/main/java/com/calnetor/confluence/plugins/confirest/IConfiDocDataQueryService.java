/*
 * Contract for fetching data by configuration id with request parameters, and for listing the
 * available configurations.
 */
package com.calnetor.confluence.plugins.confirest;

import java.io.IOException;
import java.util.Map;

public interface IConfiDocDataQueryService
{

    String requestData(String configID, Map<String, String> parameters, boolean includeParams) throws IOException;

    Map<String, String> getConfigurations();

}
