/*
 * Checks the encounter reports that the app posts to the namespace/instance path. An Ingress goes
 * out on the first sighting, carrying battery data from the ranged beacon. An Egress goes out once
 * the beacon has gone unseen for ten seconds, or once reporting stops. Each post's outcome reaches
 * an EncounterService caller's callback. Simulated time moves only through AndroidHost.runFor, and
 * each request call waits for a posted body that holds the given text.
 */
package org.veldeza.vitalscaregiver;

import com.lorlerex.backgroundbeacontracker.EncounterService;
import com.lorlerex.backgroundbeacontracker.model.Encounter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.MockResponse;

import org.altbeacon.beacon.Beacon;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Encounter reporting (job 17). */
public class EncounterTest extends AppTestBase {

    /**
     * The path holds the namespace and the instance without their 0x prefix; the beacon built
     * below with id 0x0123456789ab ends up at this same path.
     */
    private static final String ENCOUNTER = "POST /encounter/edd1ebeac04e5defa017/0123456789ab";

    @Test
    public void firstSightingIsIngressAndTenSecondsUnseenIsEgress() throws Exception {
        startApp();
        ranged("0123456789ab/2950");
        String ingress = request(ENCOUNTER, "Ingress").getBody().readUtf8();
        // The two times come from the clock, so they are matched only by their shape. The fixed
        // values are lat and long 0.0, signal -60.0 and voltage 2950, which is the number after
        // the slash given to ranged.
        assertTrue(ingress, ingress.matches("\\{\"time\":\"[-0-9T:.]+Z\",\"lat\":0.0,\"long\":0.0,\"signal\":-60.0,\"status\":\"Ingress\","
                + "\"batteryData\":\\{\"voltage\":2950,\"pduCount\":1000,\"uptime\":600,\"timestamp\":\"[-0-9T:.]+Z\"},\"device\":\"Android CG\"}"));
        ranged("0123456789ab/2950");
        AndroidHost.runFor(6000);
        ranged();
        // The beacon has been unseen for 6 s, under the ten-second limit, so no Egress request is
        // expected yet.
        assertEquals("seen 6 s ago", 0, count("Egress", 1, 300));
        // Another 4.5 s makes 10.5 s unseen, past the limit, so the following ranging pass brings
        // the Egress.
        AndroidHost.runFor(4500);
        ranged();
        request(ENCOUNTER, "Egress");
    }

    @Test
    public void trackedBeaconsGetEgressWhenReportingEnds() throws Exception {
        startApp();
        ranged("0123456789ab");
        request(ENCOUNTER, "\"signal\":-60.0,\"status\":\"Ingress\",\"device\"");
        // Stopping the service sends an Egress for the beacon that is still tracked, with no
        // unseen time having passed.
        exec("stopService", "[]");
        request(ENCOUNTER, "Egress");
    }

    @Test
    public void eachOutcomeReachesTheCallersCallback() throws Exception {
        createService(true);
        List<String> outcomes = new CopyOnWriteArrayList<>();
        EncounterService.ResultCallback callback = new EncounterService.ResultCallback() {
            @Override
            public void onSubmitted(Beacon beacon, Encounter encounter) {
                outcomes.add("submitted");
            }

            @Override
            public void onError(Beacon beacon, EncounterService.ErrorCode errorCode, String errorMessage) {
                outcomes.add(errorCode.name());
            }
        };
        EncounterService encounters = new EncounterService(host);
        Beacon beacon = new Beacon.Builder().setId1(NAMESPACE).setId2("0x0123456789ab").setRssi(-60).build();
        // Answers are used in order: the Ingress post gets 200 with an empty JSON object, and the
        // Egress post gets 404, which the callback sees as BEACON_NOT_FOUND.
        answers.add(new MockResponse().setBody("{}"));
        answers.add(new MockResponse().setResponseCode(404));
        encounters.addIngressEncounter(beacon, callback);
        request(ENCOUNTER, "Ingress");
        AndroidHost.runFor(300);
        encounters.addEgressEncounter(beacon, callback);
        request(ENCOUNTER, "Egress");
        AndroidHost.runFor(300);
        assertEquals("[submitted, BEACON_NOT_FOUND]", outcomes.toString());
    }
}
