package cn.drasatra.uniplugin;

import org.junit.Test;

/**
 * The host's part, from the command line: starts the host, calls the module method with the
 * options JSON, then taps the given views (R.id names) in order on the screen on top; a number
 * instead lets that many ms of phone time pass. In the options, $clip and $image stand for a
 * real clip (5 s, 1280x720) and photo (1280x960) in the phone's storage, as a user's album holds.
 * Prints each step's screen, callback and event.
 * <pre>
 * mvn -q test -Dtest=HostExample -Dcall=shootVideo -Doptions='{"id":"1"}' -Dtaps=captureButton,3000,captureButton
 * </pre>
 */
public class HostExample extends Phone.Base {
    @Test
    public void run() {
        Phone phone = Phone.start();
        phone.print = true;
        System.out.println("== host started\n   screen: " + phone.screen());
        String options = System.getProperty("options", "{\"id\":\"1\"}");
        if (options.contains("$clip")) {
            options = options.replace("$clip", Phone.clip(5, 1280, 720, 0));
        }
        if (options.contains("$image")) {
            options = options.replace("$image", Phone.image(1280, 960));
        }
        phone.call(System.getProperty("call", "shootVideo"), options);
        for (String tap : System.getProperty("taps", "").split(",")) {
            if (tap.matches("\\d+")) {
                phone.idle(Long.parseLong(tap));
            } else if (!tap.isEmpty()) {
                phone.tap(tap);
            }
        }
    }
}
