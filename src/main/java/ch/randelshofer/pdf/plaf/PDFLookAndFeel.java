package ch.randelshofer.pdf.plaf;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

/**
 * The borders of the PDF components: "PagePanel.border" around the panel and "Page.border"
 * around the page drawn in it.
 */
public class PDFLookAndFeel {

    private static PDFLookAndFeel instance;

    private final Map<String, Border> borders = new HashMap<String, Border>();

    private PDFLookAndFeel() {
        // Eight pixels of empty space on every side of the panel.
        borders.put("PagePanel.border", BorderFactory.createEmptyBorder(8, 8, 8, 8));
        borders.put("Page.border", BorderFactory.createLineBorder(Color.GRAY));
    }

    /**
     * Creates the single instance on first use. Synchronized so two threads never build two
     * instances.
     */
    public static synchronized PDFLookAndFeel getInstance() {
        if (instance == null) {
            instance = new PDFLookAndFeel();
        }
        return instance;
    }

    /** Returns the border for the key, or null for an unknown key. */
    public Border getBorder(String key) {
        return borders.get(key);
    }
}
