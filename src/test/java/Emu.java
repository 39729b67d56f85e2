/*
 * Builds one emulated device per JVM. init gives Common an EmulatorContext holding a display
 * component that shows nothing plus J2SE input, display and font parts, then passes command-line
 * style options, starts the record store manager and installs an empty MIDlet as current; the
 * static emulator field turns later calls into no-ops.
 */
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** Sets MicroEmulator's 240x320 device up in-process: images, fonts and record stores (in memory) work in tests. */
public final class Emu {
    private static Common emulator;

    /**
     * An empty MIDlet, so code that asks the bridge for the current MIDlet gets one.
     */
    public static class TestMidlet extends MIDlet {
        protected void startApp() {
        }

        protected void pauseApp() {
        }

        protected void destroyApp(boolean unconditional) {
        }
    }

    /**
     * Synchronized around the null check so test classes that call it repeatedly share a single
     * emulator.
     */
    public static synchronized void init() {
        if (emulator != null) {
            return;
        }
        EmulatorContext context = new EmulatorContext() {
            final DisplayComponent display = new NoUiDisplayComponent();
            final InputMethod input = new J2SEInputMethod();
            final DeviceDisplay screen = new J2SEDeviceDisplay(this);
            final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return display;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return screen;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            // Resolved through Emu's class, so a name without a leading slash is taken relative to
            // Emu's package.
            public InputStream getResourceAsStream(String name) {
                return Emu.class.getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        emulator = new Common(context);
        // Options as on a command line: record stores kept in memory, and a resizable device sized
        // 240 by 320.
        emulator.initParams(new ArrayList(Arrays.asList("--rms", "memory", "--resizableDevice", "240", "320")),
                new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        emulator.getRecordStoreManager().init(emulator);
        MIDletBridge.setCurrentMIDlet(new TestMidlet());
    }
}
