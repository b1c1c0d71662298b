/*
 * HTTP tests of server rules in VendorServer, each against a server started on a free port. call
 * sends a GET to api.Servlet whose method parameter is the query string as given, and parses the
 * JSON reply into a Map. assertReply then compares its message and code. One test walks PIN checks
 * through registration, reset and login; the other walks device binding refusals.
 */
package vendor;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import static org.junit.Assert.assertEquals;

/** Server rules that the screens don't reach well: PIN checks and device binding refusals. */
public class VendorServerTest {

    private VendorServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which getPort then reports.
        server = VendorServer.start(0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The query is appended without URL encoding: the method name, then "&name=value" pairs.
     */
    private Map<?, ?> call(String query) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort()
                + "/LocationService/api.Servlet?method=" + query).openConnection();
        // getInputStream throws for an HTTP error status, so every checked reply must come back
        // with a success status.
        try (InputStream in = c.getInputStream()) {
            return new Gson().fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), Map.class);
        }
    }

    private void assertReply(int code, String message, Map<?, ?> reply) {
        assertEquals(message, reply.get("message"));
        // Gson parses JSON numbers in a raw Map as Double, hence the conversion through Number.
        assertEquals(code, ((Number) reply.get("code")).intValue());
    }

    @Test
    public void onlyThePinIssuedForTheNumberIsAccepted() throws Exception {
        call("SendPIN&phoneNo=13911112222&expireTm=180");
        call("SendPIN&phoneNo=13933334444&expireTm=180");
        String pin = VendorServer.lastPin("13911112222");
        // Always differs from the issued PIN: "000000" gives "000001", anything else gives
        // "000000".
        String wrong = pin.equals("000000") ? "000001" : "000000";

        assertReply(1, "验证码错误", call("CheckPIN&phoneNo=13911112222&pin=" + wrong));
        assertReply(1, "验证码错误", call("Register&phoneNo=13911112222&pin=" + wrong + "&password=abc"));
        // A PIN issued to another number is refused.
        assertReply(1, "验证码错误", call("Register&phoneNo=13933334444&pin=" + pin + "&password=abc"));
        // A correct PIN does not let an unregistered number reset a password.
        assertReply(1, "该手机号未注册", call("ResetPassword&phoneNo=13911112222&pin=" + pin + "&password=abc"));
        // The PIN is still accepted after the failed tries above, and only once per number.
        assertReply(0, "注册成功", call("Register&phoneNo=13911112222&pin=" + pin + "&password=abc"));
        assertReply(1, "该手机号已注册", call("Register&phoneNo=13911112222&pin=" + pin + "&password=abc"));
        assertReply(0, "登录成功", call("Login&account=13911112222&password=abc"));

        // expireTm=0 and the 20 ms sleep let the PIN expire before it is used.
        call("SendPIN&phoneNo=13800000000&expireTm=0");
        Thread.sleep(20);
        assertReply(1, "验证码错误", call("ResetPassword&phoneNo=13800000000&pin="
                + VendorServer.lastPin("13800000000") + "&password=x"));
        // The refused reset left this account's password at 123456.
        assertReply(0, "登录成功", call("Login&account=13800000000&password=123456"));
    }

    @Test
    public void aDeviceIsBoundOnceAndOnlyWithItsSerialNumber() throws Exception {
        // Unknown device, wrong serial number and already bound device are refused in turn; a
        // correct pair binds once, and a second bind is refused.
        assertReply(1, "设备不存在", call("BindDevice&userId=1001&deviceId=869999999999999&extraCode=SN0001"));
        assertReply(1, "设备序列号错误", call("BindDevice&userId=1001&deviceId=860000000000002&extraCode=SN0001"));
        assertReply(1, "该设备已被绑定", call("BindDevice&userId=1001&deviceId=860000000000003&extraCode=SN0003"));
        assertReply(0, "绑定成功", call("BindDevice&userId=1001&deviceId=860000000000002&extraCode=SN0002"));
        assertReply(1, "该设备已被绑定", call("BindDevice&userId=1001&deviceId=860000000000002&extraCode=SN0002"));
    }
}
