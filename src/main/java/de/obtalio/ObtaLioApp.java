/*
 * Starts the application by picking the configuration path, setting process-wide system properties
 * and the locale, then on the Swing event thread applying the system look and feel, loading
 * AppConfig and opening the main window around MainPanel. Loading happens on the event thread, so
 * a failure is shown in a modal dialog and ends the process with exit code 1 before any window
 * exists.
 */
package de.obtalio;

import de.obtalio.config.AppConfig;
import de.obtalio.ui.MainPanel;

import java.awt.Dimension;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Program entry point. Loads the configuration and shows the UI.
 */
public final class ObtaLioApp {

    private ObtaLioApp() {
    }

    public static void main(String[] args) {
        Path config;
        // An explicit first argument wins outright. Otherwise config/mq-browser.json under the
        // working directory is used, and the home-directory file replaces it only if the first is
        // absent and the second exists. When neither exists, the default path is kept, so the load
        // error names it.
        if (args.length > 0) {
            config = Path.of(args[0]);
        } else {
            config = Path.of("config", "mq-browser.json");
            Path fallback = Path.of(System.getProperty("user.home"), ".mq-browser.json");
            if (!Files.exists(config) && Files.exists(fallback)) {
                config = fallback;
            }
        }
        // Effectively final copy, so the event-thread lambda below can capture it.
        final Path configFile = config;

        // Use non-IBM cipher suite mappings unless set explicitly.
        if (System.getProperty("com.ibm.mq.cfg.useIBMCipherMappings") == null) {
            System.setProperty("com.ibm.mq.cfg.useIBMCipherMappings", "false");
        }

        // Keep English locale defaults for the UI and the standard dialogs.
        Locale.setDefault(Locale.ENGLISH);
        JComponent.setDefaultLocale(Locale.ENGLISH);

        SwingUtilities.invokeLater(() -> {
            try {
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            } catch (Exception ignore) {
                // System L&F not available – continue with default L&F
            }

            AppConfig appConfig;
            try {
                appConfig = AppConfig.load(configFile);
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(null,
                        "Could not load the configuration:\n" + configFile.toAbsolutePath()
                                + "\n\n" + ex.getMessage(),
                        "MQ Browser", JOptionPane.ERROR_MESSAGE);
                System.exit(1);
                // Not reached after exit, but it lets the compiler see appConfig as definitely
                // assigned below.
                return;
            }

            // In trial builds, statusText triggers the one-time daysLeft computation before
            // MainPanel is built. The title is computed only once, so it does not change while the
            // window stays open.
            JFrame frame = new JFrame("MQ Browser – read queues (browse only)"
                    + (Trial.isTrialBuild() ? "  ·  " + Trial.statusText() : ""));
            MainPanel main = new MainPanel(appConfig);
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.setContentPane(main);
            // Pressing Enter anywhere in the window activates the button that the panel
            // designates.
            frame.getRootPane().setDefaultButton(main.defaultButton());
            frame.setSize(1500, 950);
            frame.setMinimumSize(new Dimension(1000, 650));
            frame.setLocationRelativeTo(null);
            frame.setVisible(true);
        });
    }
}
