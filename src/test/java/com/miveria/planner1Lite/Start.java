/*
 * Runs the app interactively as a JUnit test. main runs Start's own session test, which starts
 * MainActivity through User and then reads one command per line from standard input. Each command
 * goes to User or to the device and host helpers, then Anfitrion.servicios runs and the screen is
 * printed. The loop ends on quit, at end of input or when no screen is left.
 */
package com.miveria.planner1Lite;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;

/**
 * Starts the app under Robolectric at MainActivity, with the server stand-in on 127.0.0.1, prints
 * the screen and then reads commands from standard input, printing the screen after each:
 * tap ID|TEXT, type ID TEXT, pick SPINNER TEXT, menu ID, back, wait SECONDS, server TABLE, quit.
 * Devices and host: picture FILE (next photo), qr TEXT (a QR code before the camera), location
 * LAT LNG (GPS fix), tab TAG (entrada/salida), boot (BOOT_COMPLETED), local (table pAsistencia),
 * finger FILE|none (on the fingerprint sensor), erase PAGE (empties a page of the module).
 */
@RunWith(PlannerTestRunner.class)
public class Start {

    public static void main(String[] args) {
        // Set before JUnit creates the runner, so Robolectric sees it when it starts.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // The exit status is 0 only when the session test passed.
        System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void session() throws Exception {
        User user = new User();
        Dispositivos.permisoUbicacion();
        Dispositivos.sonidos();
        user.start(MainActivity.class);
        System.out.print(user.screen());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        // Stops at end of input or at a line reading quit; surrounding spaces are ignored.
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            // At most three parts, so the last part keeps its inner spaces, as type needs for
            // TEXT.
            String[] w = line.trim().split("\\s+", 3);
            try {
                switch (w[0]) {
                    // substring(4) skips "tap ", so the target may contain spaces; a bare "tap"
                    // throws and is printed below.
                    case "tap": user.tap(line.trim().substring(4)); break;
                    case "type": user.type(w[1], w.length > 2 ? w[2] : ""); break;
                    case "pick": user.pick(w[1], w[2]); break;
                    case "menu": user.menu(w[1]); break;
                    case "back": user.back(); break;
                    case "wait": user.waitFor(Duration.ofSeconds(Long.parseLong(w[1]))); break;
                    case "finger": Finger.place(w[1]); break;
                    case "erase": Finger.erase(Integer.parseInt(w[1])); break;
                    case "picture": Dispositivos.foto(w[1]); break;
                    // Commands that change device or host state call settle, so the app handles
                    // the change before the screen is printed.
                    case "qr": Dispositivos.qr(line.trim().substring(3)); user.settle(); break;
                    case "location": Dispositivos.ubicacion(Double.parseDouble(w[1]), Double.parseDouble(w[2])); user.settle(); break;
                    case "tab": Anfitrion.pestana(user.current(), w[1]); user.settle(); break;
                    case "boot": Anfitrion.arranque(); break;
                    // continue skips the services and the screen print, because these commands
                    // only print data.
                    case "local": System.out.println(Anfitrion.pendientes()); continue;
                    case "server": System.out.println(User.server().rows(w[1])); continue;
                    default: System.out.println("?"); continue;
                }
            } catch (RuntimeException e) {
                System.out.println("(" + e + ")");
            }
            // Runs after every command that gets this far, including those that threw.
            Anfitrion.servicios();
            if (user.current() == null) {
                System.out.println("(the app has no screen left)");
                return;
            }
            System.out.print(user.screen());
        }
    }
}
