/*
 * An action response that carries a status byte plus an array of gateway regions set after
 * construction.
 */
package com.telrovik.common.engine;

import com.telrovik.android.entities.GatewayRegion;

public class RetrieveGatewayRegionsResponse extends ActionResponse {

    private GatewayRegion[] gatewayRegions;

    public RetrieveGatewayRegionsResponse(byte i_status) {
        super(i_status);
    }

    public GatewayRegion[] getGatewayRegionList() {
        return gatewayRegions;
    }

    /**
     * Package-private; keeps the given array itself, not a copy.
     */
    void setGatewayRegionList(GatewayRegion[] i_GatewayRegionArray) {
        gatewayRegions = i_GatewayRegionArray;

    }
}
