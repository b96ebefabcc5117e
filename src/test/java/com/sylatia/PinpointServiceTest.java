package com.sylatia;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.sylatia.common.pinpoint.Demographic;
import com.sylatia.common.pinpoint.User;
import com.sylatia.common.retrofit.pinpoint.PinpointService;
import com.sylatia.common.retrofit.pinpoint.model.Location;

import org.junit.Test;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class PinpointServiceTest extends SdkTestCase {

    @Test
    public void pushTokenUpdatesTheSignedEndpoint() throws Exception {
        Demographic demographic = new Demographic();
        demographic.setPlatform("Android");
        String status = PinpointService.getInstance().registerPushToken("push-token-1", demographic,
                Map.of("level", List.of("3")), Map.of("score", "10"), new Location(), new User(), SDK_KEY)
                .get(10, TimeUnit.SECONDS);

        assertEquals("202", status);
        JsonObject endpoint = backend.getAcceptedEndpoints().get(0);
        assertEquals("push-token-1", endpoint.get("Address").getAsString());
        assertEquals("GCM", endpoint.get("ChannelType").getAsString());
        assertEquals("NONE", endpoint.get("OptOut").getAsString());
        assertEquals("Android", endpoint.getAsJsonObject("Demographic").get("Platform").getAsString());
        assertEquals("3", endpoint.getAsJsonObject("Attributes").getAsJsonArray("level").get(0).getAsString());
    }
}
