package ctrip.android.pushsdk.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * The own push channel's packets, framed as the channel sends them and decoded by
 * ProtocolHandler.
 */
@RunWith(RobolectricTestRunner.class)
public class ProtocolHandlerTest {

    private static BasePackage roundTrip(String json) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PushConnection.writePackage(new DataOutputStream(bytes), json);
        return ProtocolHandler.decodePackage(
                PushConnection.readPackage(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()))));
    }

    @Test
    public void serverPacketsDecodeAndClientPacketsEncode() throws Exception {
        PushMessage push = (PushMessage) roundTrip("{\"ver\":1,\"svc\":6,\"acid\":\"a1\",\"mid\":\"7\","
                + "\"expired\":1700000000000,\"body\":\"订单已审批\",\"title\":\"Trip\",\"ext\":\"{\\\"uri\\\":\\\"https://x.example/p\\\"}\"}");
        assertEquals("a1", push.acid);
        assertEquals("7", push.mid);
        assertEquals("1700000000000", push.expired);
        assertEquals("订单已审批", push.body);
        assertEquals("Trip", push.title);
        assertEquals("https://x.example/p", new JSONObject(push.extension).getString("uri"));

        LoginResponse login = (LoginResponse) roundTrip("{\"ver\":1,\"svc\":2,\"acid\":\"a1\",\"alive\":30,\"cacheIdExpire\":600}");
        assertEquals("a1", login.acid);
        assertEquals(30, login.keepAliveIntelval);
        assertEquals(600, login.cacheIdExpire);
        assertEquals(0, login.cacheBodyExpire);
        assertTrue(roundTrip("{\"ver\":1,\"svc\":4}") instanceof HeartbeatResponse);
        assertTrue(roundTrip("{\"ver\":1,\"svc\":3,\"acid\":\"a1\"}") instanceof NoMessageResponse);
        assertNull(roundTrip("{\"ver\":1,\"svc\":99}"));

        JSONObject loginRequest = new JSONObject(ProtocolHandler.encodeLoginRequest("a1"));
        assertEquals(1, loginRequest.getInt("ver"));
        assertEquals(1, loginRequest.getInt("svc"));
        assertEquals("a1", loginRequest.getString("acid"));
        assertEquals(4, new JSONObject(ProtocolHandler.encodeHeartBeatRequest()).getInt("svc"));
        JSONObject ack = new JSONObject(ProtocolHandler.encodePushMsgAct("a1", "7"));
        assertEquals(7, ack.getInt("svc"));
        assertEquals("7", ack.getString("mid"));
    }

    @Test
    public void malformedPacketsAreProtocolErrors() throws Exception {
        String[] bad = {
                "{\"ver\":1,\"svc\":6,\"acid\":\"a1\"",                              // cut off
                "{\"ver\":1,\"svc\":6,\"acid\":\"a1\",\"expired\":\"0\",\"body\":\"b\"}", // push without mid
                "{\"ver\":1,\"svc\":2}",                                            // login without acid
                "{\"ver\":1}",                                                      // no service code
        };
        for (String packet : bad) {
            try {
                roundTrip(packet);
                fail("decoded: " + packet);
            } catch (ProtocolException expected) {
            }
        }
        for (int length : new int[]{0, -1, PushConnection.MAX_PACKAGE_LENGTH + 1}) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            new DataOutputStream(bytes).writeInt(length);
            try {
                PushConnection.readPackage(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
                fail("frame length accepted: " + length);
            } catch (ProtocolException expected) {
            }
        }
    }
}
