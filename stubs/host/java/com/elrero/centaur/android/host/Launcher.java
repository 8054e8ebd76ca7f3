package com.elrero.centaur.android.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elrero.centaur.android.ConfigurationParserFile;
import com.elrero.centaur.android.MIVpnService;
import com.elrero.centaur.android.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Host stand-in for the launcher: starts the gateway stand-in and writes the app's debug config
 * (Download/MITunnelCfg.json) pointing at it, then starts the app as a phone's launcher does
 * (GlobalState, then MainActivity created, started and resumed) and runs the main looper for a few
 * seconds. It prints the texts that the main screen shows, writes a screenshot to
 * target/main-screen.png, sends one ICMP echo request into the tun and prints the reply.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Request.method(Launcher.class, "launch"));
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The run's profile: the gateway stand-in on this machine, pinned, with the KeyChain alias. */
    public static JSONObject profile(String deviceId, int port) throws Exception {
        return new JSONObject().put("Server", "127.0.0.1").put("Port", port)
                .put("ClientCertAlias", "tunnel-client").put("ServerCertificate", VpnGateway.certificatePem())
                .put("DeviceUUID", deviceId).put("ConfigUUID", "config-1").put("AuthName", "user@example.com")
                .put("Service", "IP_ANY").put("quickRetryIntervalSec", 1);
    }

    /** Writes the profile where a non-release package reads its config file. */
    public static void writeDebugConfig(JSONObject profile) throws Exception {
        File file = new File(ConfigurationParserFile.CFG_PATH);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), profile.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void launch() throws Exception {
        VpnGateway gateway = new VpnGateway("device-1");
        writeDebugConfig(profile("device-1", gateway.port()));
        AndroidHost.install(MIVpnService.class);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AndroidHost.run(activity, 6000);

        View root = activity.getWindow().getDecorView();
        System.out.println("==== Main screen ====");
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());

        TunDevice tun = TunDevice.current();
        if (tun != null) {
            byte[] request = IpPackets.echoRequest(InetAddress.getByName(VpnGateway.TUNNEL_IP).getAddress(),
                    new byte[]{10, 9, 8, 7}, 1, 1, "ping".getBytes(StandardCharsets.US_ASCII));
            tun.send(request);
            byte[] reply = tun.receive(5000);
            System.out.println("Echo request into the tun: " + hex(request));
            System.out.println("Reply from the tun:        " + (reply == null ? "none" : hex(reply)));
        }
        gateway.close();
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
